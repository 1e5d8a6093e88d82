/*
 * Shows one bill's header (avatar, name, amount, date) and an editable list of BillExtraInfo
 * records attached to it, stored locally through the greenDAO session and kept in step with a
 * remote API. On start the cached rows for the current shop account and orderid are drawn first,
 * then a signed com_billinfo request replaces the header and the cached rows with the server's
 * copy. Each record is drawn as an inflated cell whose tag is its list index, so beizhuList
 * (views) and beizhuInfoList (data) must stay index-aligned. Saving goes through com_beizhuadd and
 * deleting through com_beizhudel, each behind a blocking progress dialog. A touch outside the cell
 * held in nowRl submits that cell.
 */
package com.rensavel.shop.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rensavel.shop.R;
import com.rensavel.shop.StaticValues;
import com.rensavel.shop.dao.AllVipsBill;
import com.rensavel.shop.dao.BillExtraInfo;
import com.rensavel.shop.dao.BillExtraInfoDao;
import com.rensavel.shop.dao.BillType;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.DBService;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.StringUtils;
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.MyAutoCompleteTextView;
import com.rensavel.shop.view.MyProgressDialog;
import com.rensavel.shop.view.MyRelativeLayout;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment.SimpleDialogBuilder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Activity is its own click listener for the top-bar buttons. It also receives the results of
 * the confirm dialog through the onPositiveButtonClicked / onNegativeButtonClicked overrides.
 */
public class BillMainActivity extends AbsListViewBaseActivity implements
		OnClickListener {
	/**
	 * One-based page number used by queryDataFromDB for local paging. A pull-down resets it to 1,
	 * and a failed or empty load on a later page (flag 1) steps it back by one.
	 */
	int pageNum = 1;
	/**
	 * Reset to false on every pull-down; nothing in this class reads it.
	 */
	boolean isEnd = false;
	AllVipsBill billInfo;
	/**
	 * Gate for addBeiZhu. It is cleared while an unsaved new cell exists, so at most one such cell
	 * can be open. A successful save, resetBeizhuInfoList, or discarding an empty new cell sets it
	 * back to true.
	 */
	boolean canNewBeizhu = true;
	/**
	 * View list, parallel to beizhuInfoList by index. It may hold exactly one more entry than the
	 * data list while a new, unsaved cell is on screen.
	 */
	List<RelativeLayout> beizhuList=new ArrayList<RelativeLayout>();
	/**
	 * Data list behind the cells, loaded from the local table or from the server response. A
	 * cell's tag indexes into this list, so any removal must be followed by a full redraw to
	 * renumber the tags.
	 */
	List<BillExtraInfo> beizhuInfoList=new ArrayList<BillExtraInfo>();
	ArrayAdapter<String> autoTextAdapter;
	List<BillType> billtypeList=new ArrayList<BillType>();
	/**
	 * Comes from the "orderid" intent extra and stays "" when that extra is absent. It is the
	 * billid column in every local query and the value sent as "order" or "kahao" in the signed
	 * requests.
	 */
	String orderid="";
	/**
	 * Set by a cell's delete button just before the confirm dialog opens, and read back when the
	 * positive button is pressed.
	 */
	int nowBeizhuIndex;
	// hidden
	EditText et_tmp;
	DisplayImageOptions options;
	/**
	 * Shared listener whose seen-URI list is static, so the fade-in plays once per avatar URL
	 * across instances until onBackPressed clears it.
	 */
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	// top
	TextView top_title;
	ImageView iv_back;
	ImageView iv_search;
	ImageView iv_delete;
	ImageView iv_addbeizhu;
	ImageView iv_editType;
	RelativeLayout top_bar;

	// tx area
	MyRelativeLayout rl_billtop;
	ImageView iv_avatar;
	TextView tv_name;
	TextView tv_money;
	TextView tv_date;

	MyProgressDialog dialog;
	LinearLayout ll_parent_layout;
	//beizhu area
	LinearLayout rl_beizhu_layout;

	/**
	 * Paged reload from the local table. Flag 0 empties the list and loads page 1. Any other flag
	 * loads pageNum only when every earlier page was full. CompleteTask always runs so that the
	 * refresh indicator closes about half a second later.
	 */
	@Override
	public void queryDataFromDB(int flag) {
		if (flag == 0) {//下拉
			beizhuInfoList.clear();
			queryData(Tools.getValue(this, "account"), 1, 20);
			new CompleteTask().execute();
		}else if((pageNum-1)*20==beizhuInfoList.size()){
			boolean b=queryData(Tools.getValue(this, "account"), pageNum, 20);
			if(!b){
				pageNum--;
				Tools.toastStr(this, getString(R.string.nomore_tips));
			}
			new CompleteTask().execute();
		}
		else{
			new CompleteTask().execute();
			Tools.toastStr(this, getString(R.string.nomore_tips));
		}
		super.queryDataFromDB(flag);
	}
	
	/**
	 * Appends one page of rows for this shop and bill, newest extrainfoid first. The offset is
	 * always computed with 20 per page, and numPerPage only sets the limit. For pageNum 2 the
	 * query is "limit 20,20". It returns false only when the page came back null or empty, leaving
	 * the list untouched.
	 */
	boolean queryData(String shopid,int pageNum,int numPerPage) {
		List<BillExtraInfo> l=DBService
				.getInstance(this)
				.getmDaoSession()
				.getBillExtraInfoDao()
				.queryRaw(
						"where shopid=? and billid=?  order by extrainfoid desc  limit ?,?",shopid,
						orderid,(pageNum-1)*20+"",numPerPage+"");
		if(l==null||l.size()==0){
			return false;
		}else{
			beizhuInfoList.addAll(l);
			return true;
		}
	}
	/**
	 * Rebuilds the suggestion list from the BillType rows of this shop, newest typeid first. It
	 * then wraps it in a fresh adapter and pushes new adapters to every existing cell through
	 * changeAllAdapter.
	 */
	void queryTypeList(){
		billtypeList.clear();

		billtypeList=DBService
				.getInstance(this)
				.getmDaoSession()
				.getBillTypeDao()
				.queryRaw(
						"where shopid=?  order by typeid desc",Tools.getValue(this, "account"));
		List<String> typeNames=new ArrayList<String>();
		if(!(billtypeList==null)&&billtypeList.size()!=0){
			for(BillType type:billtypeList){
				typeNames.add(type.getName());
			}
		}
		// autoStrings is a static list shared with other screens. It is cleared and refilled in
		// place, so adapters built on it elsewhere see the same contents.
		StaticValues.autoStrings.clear();
		StaticValues.autoStrings.addAll(typeNames);
		Tools.log("----queryTypeList");
		autoTextAdapter = new ArrayAdapter<String>(this,
				R.layout.textview_dropdown_beizhutype, StaticValues.autoStrings);
		autoTextAdapter.notifyDataSetChanged();
		changeAllAdapter();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.billmain_activity, VipListActivity.class);
		
		getValues();
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		if (!firstLoad) {
			changeAllAdapter();
			if (!Tools.NetIsLive(this)) {
				loadCacheList();
			}
			
			setAllVipInfo();
			goToGetBillInfo(0,orderid);
			loadComplete();
		}
		if (firstLoad) {
			firstLoad = false;
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}
	/**
	 * Binds views, configures the image options and the pull-to-refresh view, then loads data. The
	 * final order matters: type suggestions first (so cells get an adapter), cached rows, the
	 * header from intent extras, then the server request that may overwrite both.
	 */
	public void init() {
		et_tmp=(EditText) findViewById(R.id.et_tmp);
		
		// Every avatar state (loading, empty URI, failure) shows the same default drawable, and
		// results are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_tx)
		.showImageForEmptyUri(R.drawable.default_tx)
		.showImageOnFail(R.drawable.default_tx).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true).build();
		
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		iv_addbeizhu = (ImageView) findViewById(R.id.iv_addbeizhu);
		iv_editType = (ImageView) findViewById(R.id.iv_editType);
		
		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		iv_addbeizhu.setOnClickListener(this);
		iv_editType.setOnClickListener(this);

		top_title.setText(getString(R.string.e1_topbar_title_text));

		// Search and delete are hidden on this screen. Only the add-record and edit-types buttons
		// are active.
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		iv_addbeizhu.setVisibility(View.VISIBLE);
		iv_editType.setVisibility(View.VISIBLE);

		ll_parent_layout = (LinearLayout) findViewById(R.id.ll_parent_layout);
		
		//addbeizhu area
		rl_beizhu_layout=(LinearLayout) findViewById(R.id.rl_beizhu_layout);
		top_bar = (RelativeLayout) findViewById(R.id.top_bar);
		// tx area
		rl_billtop=(MyRelativeLayout) findViewById(R.id.rl_billtop);
		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		tv_name = (TextView) findViewById(R.id.tv_xiaofeiren);
		tv_date = (TextView) findViewById(R.id.tv_time);
		tv_money = (TextView) findViewById(R.id.tv_xiaofei);

		// scroll view
		mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_list);
		mPullToRefreshScrollView.scrollTo(0, 0);
		// Only pull-down is enabled, so the empty onPullUpToRefresh below is never reached from
		// the UI.
		mPullToRefreshScrollView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		mPullToRefreshScrollView
				.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						isEnd = false;
						pageNum = 1;
						goToGetBillInfo(0,orderid);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
					}
				});

		queryTypeList();
		loadCacheList();
		setAllVipInfo();
		goToGetBillInfo(0,orderid);
		loadComplete();
	}
	/**
	 * Clears the list, loads only the first 20 cached rows for this bill, then rebuilds every cell
	 * from scratch.
	 */
	void loadCacheList(){
		beizhuInfoList.clear();
		queryData(Tools.getValue(this, "account"),1 , 20);
		resetBeizhuInfoList();
		displayBeizhuInfoList();
	}
	/**
	 * Copies the bill's display fields from intent extras into a new AllVipsBill. Any missing or
	 * empty extra becomes "", never null, so later setText and string joins do not receive null.
	 */
	private void getValues() {
		String name = "";
		if (!TextUtils.isEmpty(getIntent().getStringExtra("name"))) {
			name = getIntent().getStringExtra("name");
		}
		String money = "";
		if (!TextUtils.isEmpty(getIntent().getStringExtra("money"))) {
			money = getIntent().getStringExtra("money");
		}
		String tdate = "";
		if (!TextUtils.isEmpty(getIntent().getStringExtra("tdate"))) {
			tdate = getIntent().getStringExtra("tdate");
		}
		String ttime = "";
		if (!TextUtils.isEmpty(getIntent().getStringExtra("ttime"))) {
			ttime = getIntent().getStringExtra("ttime");
		}
		String avatar = "";
		if (!TextUtils.isEmpty(getIntent().getStringExtra("avatar"))) {
			avatar = getIntent().getStringExtra("avatar");
		}
		if (!TextUtils.isEmpty(getIntent().getStringExtra("orderid"))) {
			orderid = getIntent().getStringExtra("orderid");
		}
		billInfo = new AllVipsBill();
		billInfo.setAvatar(avatar);
		billInfo.setOrderid(orderid);
		billInfo.setRealname(name);
		billInfo.setMoney(money);
		billInfo.setTdate(tdate);
		billInfo.setTtime(ttime);
	}

	void loadComplete() {
		mPullToRefreshScrollView.onRefreshComplete();
	}

	/**
	 * The orderid parameter shadows the field; callers in this class pass the field. The sign
	 * covers the company id, the order id and the session, while the posted parameters carry only
	 * the sign, the action name and the session.
	 */
	public void goToGetBillInfo(final int pullFlag,String orderid) {
		String signStr = ParameterTools.getSign(new String[] { "comname",
				"order", "session" },
				new String[] { Tools.getValue(this, "companyid"),
						orderid,
						Tools.getSession(this) });
		RequestParams rp = ParameterTools
				.getRequestParams(new String[] { "sign", "act", "session" },
						new String[] { signStr, "com_billinfo",
								Tools.getSession(this) });
		requestBillInfo("http://api.vendor.example", "/app_com.php", rp,
				pullFlag);
	}

	/**
	 * Delegates the transport to the inherited request method. Flag 0 means a full reload; flag 1
	 * only matters for rolling back pageNum when the call fails.
	 */
	public void requestBillInfo(String urlHead, String urlBody,
			RequestParams rp, final int flag) {
		request(urlHead, urlBody, rp, flag, mHttpc,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String jsonStr = new String(responseBody);
						Tools.log("-----responseBody " + jsonStr);
						try {
							JSONObject jObj = new JSONObject(jsonStr);
							StatusModel sm = null;
							if (jObj.has("status"))
								sm = StatusModel.getStatusFromJson(
										jObj.getJSONObject("status"),
										BillMainActivity.this);
							// When the status reports an error no data is applied; a flag 1 call
							// also undoes its page increment.
							if (ExceptionToastTools.ifError(sm, BillMainActivity.this)) {
								
								if (flag == 1) {
									pageNum--;
								}
								
							} else {
								// Only a flag 0 response changes the screen. MYinfo, when present,
								// refreshes the header; beizhuinfo, when present, replaces the
								// local rows and redraws the cells.
								if (flag == 0) {
									if (jObj.getJSONObject("data")
											.getJSONObject("com_billinfo")
											.has("MYinfo")) {
										JSONObject jsonObj = jObj
												.getJSONObject("data")
												.getJSONObject("com_billinfo")
												.getJSONObject("MYinfo");
										getAllVipInfoFromJson(jsonObj);
										setAllVipInfo();
									}
									// The cells are cleared before the key is checked, so a
									// response without beizhuinfo leaves the record area empty
									// even though beizhuInfoList still holds the cached rows.
									resetBeizhuInfoList();
									if (jObj.getJSONObject("data")
											.getJSONObject("com_billinfo")
											.has("beizhuinfo")){
										JSONArray jsonArr = jObj
												.getJSONObject("data")
												.getJSONObject("com_billinfo")
												.getJSONArray("beizhuinfo");
										getBeizhuInfoFromJson(jsonArr);
										displayBeizhuInfoList();
									}
								}
								
								
							}
							loadComplete();

							//这一区用来处理数据返回之后的东西
							
							if (flag == 0) {
								mPullToRefreshScrollView.scrollTo(0, 0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							new CompleteTask().execute();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Tools.toastStr(BillMainActivity.this,
								getString(R.string.exception_connect_faile));
						if (flag == 1) {
							pageNum--;
						}
						
						new CompleteTask().execute();
					}
				});
	}
	/**
	 * optString yields "" for absent keys, so missing fields blank out the header rather than keep
	 * old values. tdate and ttime are not part of this payload and keep their intent values.
	 */
	public void getAllVipInfoFromJson(JSONObject jObj){
		if(jObj==null){
			
		}else{
			billInfo.setKahao(jObj.optString("kahao"));
			billInfo.setRealname(jObj.optString("realname"));
			billInfo.setMoney(jObj.optString("money"));
			billInfo.setAvatar(jObj.optString("avatar"));
		
		}
	}
	/**
	 * Replaces the local copy with the server's. First every row for this shop and orderid is
	 * deleted, then each array element is inserted and appended to the cleared list in server
	 * order, with the current time as its date.
	 */
	public void getBeizhuInfoFromJson(JSONArray jsonArr){
		beizhuInfoList.clear();
		if(jsonArr==null){
			
		}else{
			QueryBuilder<BillExtraInfo> qb = DBService
					.getInstance(BillMainActivity.this).getmDaoSession()
					.getBillExtraInfoDao().queryBuilder();
			DeleteQuery<BillExtraInfo> bd = qb
					.where(BillExtraInfoDao.Properties.Shopid
							.eq(Tools.getValue(
									BillMainActivity.this,
									"account")),
							BillExtraInfoDao.Properties.Billid
							.eq(orderid)).buildDelete();
			// The bulk delete leaves cached entity objects attached to the session; the rows
			// themselves are gone from the table.
			bd.executeDeleteWithoutDetachingEntities();
			int length=jsonArr.length();//有多少个备注
			for(int i=0;i<length;i++){
				JSONObject o=jsonArr.optJSONObject(i);
				BillExtraInfo vei=new BillExtraInfo();
				vei.setShopid(Tools.getValue(BillMainActivity.this, "account"));
				vei.setBillid(orderid);
				vei.setExtrainfoid(o.optString("id"));
				vei.setBilltypeid(o.optString("cid"));
				vei.setName(o.optString("cname"));
				vei.setContent(o.optString("beizhu"));
				vei.setDate(new Date());
				// After the bulk delete this lookup can only match a row inserted earlier in this
				// loop. If the array repeats an id, the second element reuses that row's key and
				// replaces it, while both still get appended to beizhuInfoList.
				List<BillExtraInfo> l=DBService
						.getInstance(this)
						.getmDaoSession()
						.getBillExtraInfoDao()
						.queryRaw(
								"where shopid=? and billid=? and extrainfoid=?", Tools.getValue(this, "account"),
								orderid,vei.getExtrainfoid());
				if(l.size()!=0){
					vei.setId(l.get(0).getId());
				}
				DBService
				.getInstance(this)
				.getmDaoSession()
				.getBillExtraInfoDao().insertOrReplace(vei);
				beizhuInfoList.add(vei);
			}
		}
	}
	/**
	 * Clears only the views and view list, not beizhuInfoList. Focus moves to et_tmp first so that
	 * no field inside a removed cell keeps focus.
	 */
	void resetBeizhuInfoList(){
		et_tmp.requestFocus();
		canNewBeizhu=true;
		rl_beizhu_layout.removeAllViews();//先清楚所有的view 备注层
		beizhuList.clear();//vews list
	}
	/**
	 * The loop index becomes each cell's tag, which is how later clicks map back to
	 * beizhuInfoList.
	 */
	void displayBeizhuInfoList(){
		for(int i=0;i<beizhuInfoList.size();i++){
			displayBeiZhuCell(beizhuInfoList.get(i), i);
		}
	}
	/**
	 * imageLoader comes from the base class and may not be ready yet, so the avatar is loaded only
	 * when it and the options are set. The date line joins tdate and ttime with a space, giving "
	 * " when both are empty.
	 */
	public void setAllVipInfo() {
		if(!(imageLoader==null||options==null||animateFirstListener==null))
			imageLoader.displayImage("http://images.vendor.example"
					+ billInfo.getAvatar(), iv_avatar, options,
					animateFirstListener);
		tv_name.setText(billInfo.getRealname());
		tv_money.setText(billInfo.getMoney());
		tv_date.setText(billInfo.getTdate()+" "+billInfo.getTtime());

	}
	//保存备注信息
	public void goToSaveBeiZhu(String btype,String beizhuid,String btitle,String beizhu,final int index) {
		//如果beizhuid=""就是新增备注，否则更新备注
		String encodedTitle=StringUtils.replaceSymbol(URLEncoder.encode(btitle));
		String encodedContent=StringUtils.replaceSymbol(URLEncoder.encode(beizhu));
		String signStr;
		if(TextUtils.isEmpty(beizhuid)){
			signStr = ParameterTools.getSign(new String[] {"btype", "catename",
					"beizhu", "comname", "kahao", "session" },
					new String[] {btype, encodedTitle,
							encodedContent, Tools.getValue(this, "companyid"), orderid,
							Tools.getSession(this) });
		}else{
			signStr = ParameterTools.getSign(new String[] {"btype", "catename",
					"beizhu","beizhuid", "comname", "kahao", "session" },
					new String[] {btype, encodedTitle,
							encodedContent,beizhuid, Tools.getValue(this, "companyid"), orderid,
							Tools.getSession(this) });
		}
		RequestParams rp = ParameterTools
				.getRequestParams(new String[] { "sign", "act", "session" },
						new String[] { signStr, "com_beizhuadd",
								Tools.getSession(this) });
		requestSaveBeiZhu("http://api.vendor.example", "/app_com.php", rp,btitle,beizhu,index);
	}

	/**
	 * The progress dialog is created lazily, is not cancelable, and is dismissed in both the
	 * finally block and onFailure, so it cannot stay up after a response arrives.
	 */
	public void requestSaveBeiZhu(String urlHead, String urlBody,
			RequestParams rp, final String title,final String content,final int index) {
		if (dialog == null) {
			dialog = new MyProgressDialog(this);
		}
		dialog.setCancelable(false);

		dialog.show();
		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String jsonStr = new String(responseBody);
						Tools.log("-----responseBody " + jsonStr);
						try {
							JSONObject jObj = new JSONObject(jsonStr);
							StatusModel sm = null;
							if (jObj.has("status"))
								sm = StatusModel.getStatusFromJson(
										jObj.getJSONObject("status"),
										BillMainActivity.this);
							if (ExceptionToastTools.ifError(sm, BillMainActivity.this)) {
							
							} else {
								// The server returns the category id and the record id. The id is
								// stored as extrainfoid and is how a later edit or delete finds
								// this record.
								JSONObject jsonObj = jObj
										.getJSONObject("data").getJSONObject("com_beizhuadd");
								String cateid=jsonObj.optString("cateid");
								String beizhuid=jsonObj.optString("beizhuid");
								// update to local db
								BillExtraInfo vei = new BillExtraInfo();
								vei.setBilltypeid(cateid);
								vei.setExtrainfoid(beizhuid);
								vei.setShopid(Tools.getValue(BillMainActivity.this, "account"));
								vei.setBillid(orderid);
								vei.setName(title);
								vei.setContent(content);
								// Looking up an existing local row by extrainfoid lets
								// insertOrReplace update it instead of adding a duplicate. Whether
								// the lookup hits also decides below whether this was a new record
								// or an edit.
								List<BillExtraInfo> l=DBService
										.getInstance(BillMainActivity.this)
										.getmDaoSession()
										.getBillExtraInfoDao()
										.queryRaw(
												"where shopid=? and billid=? and extrainfoid=?", Tools.getValue(BillMainActivity.this, "account"),
												orderid,vei.getExtrainfoid());
								if(l.size()!=0){
									vei.setId(l.get(0).getId());
								}
								// A title that matches no BillType name for this shop is added to
								// the shared suggestion list and the adapters are refreshed; no
								// BillType row is written.
								List<BillType> sameNameTypes=DBService
										.getInstance(BillMainActivity.this)
										.getmDaoSession()
										.getBillTypeDao()
										.queryRaw(
												"where shopid=? and name=? ", Tools.getValue(BillMainActivity.this, "account"),vei.getName());
								if(sameNameTypes.size()==0){
									StaticValues.autoStrings.add(vei.getName());
									changeAllAdapter();//更新autotextadapter显示
								}
								
									
								
								DBService
										.getInstance(BillMainActivity.this)
										.getmDaoSession()
										.getBillExtraInfoDao().insertOrReplace(vei);
								//更新list里面的内容
								if(l.size()==0){//新建
									beizhuInfoList.add(vei);
								}else{//修改
									beizhuInfoList.set(index, vei);
								}
								// Leaving edit mode: all cells return to the read-only look, a new
								// cell may be added again, and clearing nowRl stops outside
								// touches from re-submitting.
								changeAllDisableResetParentFocusable();
								canNewBeizhu=true;
								nowRl=null;
							}
						
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							dialog.dismiss();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Tools.toastStr(BillMainActivity.this,
								getString(R.string.exception_connect_faile));
						dialog.dismiss();
					}
				});
	}
	//删除备注
	public void goToDeleteBeiZhu(String beizhuid,final int index) {
		String signStr = ParameterTools.getSign(new String[] {"comname", "beizhuid",
				"session" },
				new String[] {Tools.getValue(this, "companyid"), beizhuid,
						Tools.getSession(this) });
		RequestParams rp = ParameterTools
				.getRequestParams(new String[] { "sign", "act", "session" },
						new String[] { signStr, "com_beizhudel",
								Tools.getSession(this) });
		requestDeleteBeiZhu("http://api.vendor.example", "/app_com.php", rp,index);
	}

	/**
	 * On success the entity at index is deleted locally and removed from the list, then every cell
	 * is rebuilt so tags are renumbered. For example, deleting index 1 of three records turns the
	 * old third cell's tag from 2 into 1.
	 */
	public void requestDeleteBeiZhu(String urlHead, String urlBody,
			RequestParams rp, final int index) {
		if (dialog == null) {
			dialog = new MyProgressDialog(this);
		}
		dialog.setCancelable(false);

		dialog.show();
		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String jsonStr = new String(responseBody);
						Tools.log("-----responseBody " + jsonStr);
						try {
							JSONObject jObj = new JSONObject(jsonStr);
							StatusModel sm = null;
							if (jObj.has("status"))
								sm = StatusModel.getStatusFromJson(
										jObj.getJSONObject("status"),
										BillMainActivity.this);
							if (ExceptionToastTools.ifError(sm, BillMainActivity.this)) {
							
							} else {
								// remove from db
								DBService
								.getInstance(BillMainActivity.this)
								.getmDaoSession()
								.getBillExtraInfoDao().delete(beizhuInfoList.get(index));
								
								//更新list里面的内容
								Tools.log("--------index:"+index);
								beizhuInfoList.remove(index);
								resetBeizhuInfoList();
								displayBeizhuInfoList();
							}
						
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							dialog.dismiss();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Tools.toastStr(BillMainActivity.this,
								getString(R.string.exception_connect_faile));
						dialog.dismiss();
					}
				});
	}
	/**
	 * Always saves with btype "2"; an empty id makes goToSaveBeiZhu treat this as a new record.
	 */
	void submitBeizhu(String id,String title,String content,int index){
		goToSaveBeiZhu("2",id, title, content, index);
	}
	void deleteBeiZhu(int index){
		goToDeleteBeiZhu(beizhuInfoList.get(index).getExtrainfoid(), index);
	}
	/**
	 * Decides what to do when editing of a cell ends, using the cell's tag as the list index.
	 * There are three cases: an unchanged existing record just closes editing; an empty new cell
	 * is discarded; anything else is sent to the server.
	 */
	void submitBeizhuWithLayout(RelativeLayout rl) {
		AutoCompleteTextView et_t=(AutoCompleteTextView) rl.findViewById(R.id.et_title);
		EditText et_c=(EditText) rl.findViewById(R.id.et_content);
		String beizhuid="";
		// A tag at or beyond the data list's size marks an unsaved new cell, for which beizhuid
		// stays "". With two saved records, a new cell has tag 2 and size 2 is not greater, so it
		// is treated as new.
		if(beizhuInfoList.size()>(Integer) rl.getTag()){
			beizhuid=beizhuInfoList.get((Integer) rl.getTag()).getExtrainfoid();
		}
		if(!"".equals(beizhuid)&&et_t.getText().toString().equals(beizhuInfoList.get((Integer) rl.getTag()).getName())&&et_c.getText().toString().equals(beizhuInfoList.get((Integer) rl.getTag()).getContent())){
			//修改时 无新的变动
			changeAllDisableResetParentFocusable();
			nowRl=null;
		}else if(et_t.getText().toString().equals("")&&et_c.getText().toString().equals("")&&beizhuList.size()>beizhuInfoList.size()){
			//新建时 再无内容
			rl_beizhu_layout.removeView(beizhuList.get(beizhuList.size()-1));
			beizhuList.remove(beizhuList.size()-1);
			canNewBeizhu=true;
			nowRl=null;
			et_tmp.requestFocus();
		}else{
			//新建 或者 修改时 有新的内容
			submitBeizhu(beizhuid,et_t.getText().toString(), et_c.getText().toString(), (Integer) rl.getTag());
		}
		
	}
	/**
	 * Builds the cell for a saved record in the read-only look, with delete visible and save
	 * hidden. Every clickable part carries the same index tag, and both the cell and its fields
	 * set nowRl so that outside-touch submission targets this cell.
	 */
	void displayBeiZhuCell(BillExtraInfo vei,final int index){
		final RelativeLayout rl=(RelativeLayout) RelativeLayout.inflate(BillMainActivity.this, R.layout.beizhu_bill_view, null);
		rl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nowRl=rl;
				changeEdit((Integer)v.getTag());
			}
		});
		LinearLayout ll_title=(LinearLayout) rl.findViewById(R.id.ll_title);
		LinearLayout ll_content=(LinearLayout) rl.findViewById(R.id.ll_content);
		final MyAutoCompleteTextView et_title=(MyAutoCompleteTextView) rl.findViewById(R.id.et_title);
		EditText et_content=(EditText) rl.findViewById(R.id.et_content);
		ImageView iv_save=(ImageView) rl.findViewById(R.id.iv_save);
		ImageView iv_delete=(ImageView) rl.findViewById(R.id.iv_delete);
		et_title.setText(vei.getName());
		et_content.setText(vei.getContent());
		if(!(StaticValues.autoStrings==null)){
			et_title.setAdapter(autoTextAdapter);
		}
		rl.setTag(index);
		et_title.setTag(index);
		et_content.setTag(index);
		iv_save.setTag(index);
		iv_delete.setTag(index);
		et_title.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					nowRl=rl;
					rl_billtop.setMactv(et_title);
					changeEdit((Integer)v.getTag());
				}else{
					nowRl=rl;
				}
			}
		});
		et_content.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					nowRl=rl;
					changeEdit((Integer)v.getTag());
				}else{
					nowRl=rl;
				}
			}
		});
		
		// Background colours rather than the border drawable mark the cell as not being edited;
		// changeToEdit swaps them back.
		ll_title.setBackgroundColor(getResources().getColor(R.color.loginBg));
		ll_content.setBackgroundColor(getResources().getColor(R.color.loginBg));
		et_title.setBackgroundColor(getResources().getColor(
				R.color.loginBg));
		et_content.setBackgroundColor(getResources().getColor(
				R.color.loginBg));
		et_title.setEnabled(false);
		et_content.setEnabled(false);
		et_title.setEnabled(true);
		et_content.setEnabled(true);
		
		iv_save.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.VISIBLE);
		// Remembers which record to delete and asks for confirmation; the request runs only from
		// the dialog's positive button.
		iv_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nowBeizhuIndex=(Integer) v.getTag();
				confirmDeleteDialog();
			}
		});
		beizhuList.add(rl);
		rl_beizhu_layout.addView(rl);
	}
	/**
	 * Gives every cell its own new adapter over the shared autoStrings list. The autoTextAdapter
	 * field ends up as the one from the last cell, or unchanged when there are no cells.
	 */
	void changeAllAdapter(){
		for(int i=0;i<beizhuList.size();i++){
			MyAutoCompleteTextView et_title=(MyAutoCompleteTextView) beizhuList.get(i).findViewById(R.id.et_title);
			if(!(StaticValues.autoStrings==null)){
				autoTextAdapter = new ArrayAdapter<String>(this,
						R.layout.textview_dropdown_beizhutype, StaticValues.autoStrings);
				et_title.setAdapter(autoTextAdapter);
			}
		}
	}
	/**
	 * Adds one blank editable cell at the end. The cap comes from the stored "beizhu_bill_con_max"
	 * value, with 3 used when it is empty. With a cap of 3 and three saved records the method
	 * shows a toast and adds nothing. A non-numeric stored value would make parseInt throw.
	 */
	void addBeiZhu(){
		if(canNewBeizhu){
			String numStr=Tools.getValue(this, "beizhu_bill_con_max");
			if(TextUtils.isEmpty(numStr)){
				numStr="3";
			}
			if(beizhuInfoList.size()>=Integer.parseInt(numStr)){
				Tools.toastStr(BillMainActivity.this, "每个账单最多有"+numStr+"条备注");
				return;
			}
			// Closes the gate so a second unsaved cell cannot be added until this one is saved or
			// discarded.
			canNewBeizhu=!canNewBeizhu;
			final RelativeLayout rl=(RelativeLayout) RelativeLayout.inflate(BillMainActivity.this, R.layout.beizhu_bill_view, null);
			nowRl=rl;
			rl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					nowRl=rl;
					changeEdit((Integer)v.getTag());
				}
			});
			LinearLayout ll_title=(LinearLayout) rl.findViewById(R.id.ll_title);
			LinearLayout ll_content=(LinearLayout) rl.findViewById(R.id.ll_content);
			final MyAutoCompleteTextView et_title=(MyAutoCompleteTextView) rl.findViewById(R.id.et_title);
			EditText et_content=(EditText) rl.findViewById(R.id.et_content);
			ImageView iv_save=(ImageView) rl.findViewById(R.id.iv_save);
			ImageView iv_delete=(ImageView) rl.findViewById(R.id.iv_delete);
			iv_save.setVisibility(View.INVISIBLE);
			if(!(StaticValues.autoStrings==null)){
				et_title.setAdapter(autoTextAdapter);
			}
			// The tag is the view count before adding, so the new cell's index equals its position
			// at the end of beizhuList and the position it will take in beizhuInfoList once saved.
			rl.setTag(beizhuList.size());
			et_title.setTag(beizhuList.size());
			et_content.setTag(beizhuList.size());
			iv_save.setTag(beizhuList.size());
			iv_delete.setTag(beizhuList.size());
			et_title.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						nowRl=rl;
						rl_billtop.setMactv(et_title);
						changeEdit((Integer)v.getTag());
					}else{
						nowRl=rl;
						
					}
				}
			});
			et_content.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						nowRl=rl;
						changeEdit((Integer)v.getTag());
					}else{
						nowRl=rl;
					}
				}
			});
			
			// A new cell starts in the editing look, with the border and white fields, and it is
			// already nowRl, so the first outside touch submits or discards it.
			ll_title.setBackgroundResource(R.drawable.a1_login_border);
			ll_content.setBackgroundResource(R.drawable.a1_login_border);
			et_title.setBackgroundResource(
					android.R.color.white);
			et_content.setBackgroundResource(
					android.R.color.white);
			iv_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The delete button acts only when views and records are equal in number. For
					// this cell that means after it has been saved and appended to beizhuInfoList,
					// not while it is still new.
					if(beizhuList.size()==beizhuInfoList.size()){
						nowBeizhuIndex=(Integer) v.getTag();
						confirmDeleteDialog();
					}
				}
			});
			beizhuList.add(rl);
			rl_beizhu_layout.addView(rl);
		}
	}
	/**
	 * Puts the cell at index into the editing look and every other cell into the read-only look.
	 */
	void changeEdit(int index){
		for(int i=0;i<beizhuList.size();i++){
			if(i==index){
				Tools.log("------------changeToEdite:"+i);
				changeToEdit(beizhuList.get(i));
			}else{
				changeToDisable(beizhuList.get(i));
			}
		}
	}
	void changeAllDisable(){
		for(int i=0;i<beizhuList.size();i++){
				changeToDisable(beizhuList.get(i));
		}
	}
	/**
	 * Both buttons are hidden while editing; saving happens only through an outside touch in
	 * dispatchTouchEvent.
	 */
	void changeToEdit(RelativeLayout rl){
		LinearLayout ll_title=(LinearLayout) rl.findViewById(R.id.ll_title);
		LinearLayout ll_content=(LinearLayout) rl.findViewById(R.id.ll_content);
		EditText et_title=(EditText) rl.findViewById(R.id.et_title);
		EditText et_content=(EditText) rl.findViewById(R.id.et_content);
		ImageView iv_save=(ImageView) rl.findViewById(R.id.iv_save);
		ImageView iv_delete=(ImageView) rl.findViewById(R.id.iv_delete);
		
		iv_delete.setVisibility(View.INVISIBLE);
		iv_save.setVisibility(View.INVISIBLE);
		
		ll_title.setBackgroundResource(R.drawable.a1_login_border);
		ll_content.setBackgroundResource(R.drawable.a1_login_border);
		et_title.setBackgroundColor(
				getResources().getColor(android.R.color.white));
		et_content.setBackgroundColor(
				getResources().getColor(android.R.color.white));
	}
	/**
	 * Restores the read-only look and shows the delete button. The fields stay enabled after the
	 * false/true toggle, so focus can still enter them.
	 */
	void changeToDisable(RelativeLayout rl){
		LinearLayout ll_title=(LinearLayout) rl.findViewById(R.id.ll_title);
		LinearLayout ll_content=(LinearLayout) rl.findViewById(R.id.ll_content);
		EditText et_title=(EditText) rl.findViewById(R.id.et_title);
		EditText et_content=(EditText) rl.findViewById(R.id.et_content);
		ImageView iv_save=(ImageView) rl.findViewById(R.id.iv_save);
		ImageView iv_delete=(ImageView) rl.findViewById(R.id.iv_delete);
		
		iv_delete.setVisibility(View.VISIBLE);
		iv_save.setVisibility(View.INVISIBLE);
		
		et_title.setEnabled(false);
		et_content.setEnabled(false);

		et_title.setEnabled(true);
		et_content.setEnabled(true);

		ll_title.setBackgroundColor(getResources().getColor(R.color.loginBg));
		ll_content.setBackgroundColor(getResources().getColor(R.color.loginBg));
		et_title.setBackgroundColor(getResources().getColor(
				R.color.loginBg));
		et_content.setBackgroundColor(getResources().getColor(
				R.color.loginBg));
	}
	/**
	 * Request code 43 is what onPositiveButtonClicked checks before deleting nowBeizhuIndex.
	 */
	private void confirmDeleteDialog() {
		@SuppressWarnings("rawtypes")
		SimpleDialogBuilder sdb = SimpleDialogFragment
				.createBuilder(this, BillMainActivity.this.getSupportFragmentManager())
				.setMessage("确定要删除备注？")
				.setPositiveButtonText(R.string.button_ok)
				.setNegativeButtonText(R.string.button_cancel)
				.setRequestCode(43);
		sdb.setTag("custom-tag");
		sdb.show();
	}

    @Override
    public void onCancelled(int requestCode) {
        super.onCancelled(requestCode);
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == 43) {
            deleteBeiZhu(nowBeizhuIndex);
        }
        super.onPositiveButtonClicked(requestCode);
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        super.onNegativeButtonClicked(requestCode);
    }
	/**
	 * Cell currently being edited; while non-null, dispatchTouchEvent treats a touch outside it as
	 * the end of editing.
	 */
	RelativeLayout nowRl;
	void changeAllDisableResetParentFocusable(){
		changeAllDisable();
		et_tmp.requestFocus();
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if(!(nowRl==null)){
				int[] leftTop = { 0, 0 };
				nowRl.getLocationOnScreen(leftTop);
				int top = leftTop[1];
				int bottom = top + nowRl.getHeight();
				
				// a touch outside the cell being edited submits it and is consumed
				if (!(ev.getRawY() < bottom)
						|| !(ev.getRawY() > top)) {
					Tools.log("-----------:out  nowRl");
					if(!(nowRl==null)){
						submitBeizhuWithLayout(nowRl);
					}
					return false;
				}
			}else{
				Tools.log("-----bowRl=null");
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_avatar:
			Intent intent = new Intent();
			intent.putExtra("kahao", billInfo.getKahao());
			intent.putExtra("realName", billInfo.getRealname());
			intent.putExtra("avatar", billInfo.getAvatar());
			intent.setClass(BillMainActivity.this, VipMainActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_addbeizhu:
			addBeiZhu();
			break;
		case R.id.iv_editType:
			Template.goToActivity(BillMainActivity.this, BillBeizhuTypeListActivity.class);
			break;

		default:
			break;
		}
	}

	/**
	 * Fades an image in over 500 ms only the first time its URI finishes loading. A null bitmap,
	 * or a URI already in the synchronized static list, is shown without animation.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Sleeps half a second on a background thread, then calls onRefreshComplete in onPostExecute
	 * on the main thread. This closes the pull indicator a moment after a load that had no network
	 * callback to close it.
	 */
	private class CompleteTask extends
			AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			mPullToRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

}
