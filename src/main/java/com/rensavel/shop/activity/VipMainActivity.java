/*
 * Shows one member's profile, bills and editable beizhu notes, keyed by the kahao passed in the
 * intent and the stored "account" value as shop id. Each screen load first fills the header, bill
 * list and beizhu cells from the local greenDAO cache, then posts a signed request and overwrites
 * both the screen and the cache with the server reply. Pull-down reloads page one and pull-up
 * appends the next page. Beizhu cells live in beizhuList, kept index-parallel with the saved
 * entries in beizhuInfoList; nowRl marks the cell being edited, and a touch outside it saves,
 * discards or just deactivates that cell.
 */
package com.rensavel.shop.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rensavel.shop.R;
import com.rensavel.shop.StaticValues;
import com.rensavel.shop.adapter.ItemForVipBilListAdapter;
import com.rensavel.shop.dao.VipBill;
import com.rensavel.shop.dao.VipExtraInfo;
import com.rensavel.shop.dao.VipExtraInfoDao;
import com.rensavel.shop.dao.VipInfo;
import com.rensavel.shop.dao.VipType;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.DBService;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.JsonParseUtils;
import com.rensavel.shop.util.StringUtils;
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.ListViewInScrollView;
import com.rensavel.shop.view.MyAutoCompleteTextView;
import com.rensavel.shop.view.MyProgressDialog;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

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

public class VipMainActivity extends AbsListViewBaseActivity implements
		View.OnClickListener {

	/**
	 * Member fields read from the intent by getValueFromIntent. After checkNull they are never
	 * null; a missing extra becomes "".
	 */
	String kahao = "";
	String realName = "";
	String balance = "";
	String avatar = "";
	String level = "";
	String usertype = "";
	/**
	 * Only tested for null. Once queryTypeList has run it is non-null, even when empty, and the
	 * cell builders then attach autoTextAdapter.
	 */
	String[] autoStrings;
	ArrayAdapter<String> autoTextAdapter;
	MyProgressDialog dialog;
	/**
	 * Focus sink: moving focus here takes it off every beizhu field before cells are removed or
	 * set back to read-only.
	 */
	EditText et_tmp;

	DisplayImageOptions options;

	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	TextView top_title;
	ImageView iv_back, iv_search, iv_addbeizhu, iv_delete,iv_editType;
	ImageView iv_avatar;
	ImageView iv_level;
	TextView tv_name;
	ImageView iv_sex;
	TextView tv_nickname;
	TextView tv_balance;
	TextView tv_kahao;
	RelativeLayout rl_head;
	LinearLayout rl_beizhu_layout;
	LinearLayout ll_innerscroll;
	LinearLayout ll_listview_parent;

	VipInfo vipInfo = new VipInfo();
	/**
	 * On-screen beizhu cells, in the same order as beizhuInfoList. It can hold one extra unsaved
	 * cell at the end, added by addBeiZhu.
	 */
	List<RelativeLayout> beizhuList = new ArrayList<RelativeLayout>();
	List<VipExtraInfo> beizhuInfoList = new ArrayList<VipExtraInfo>();
	List<VipType> viptypeList = new ArrayList<VipType>();
	/**
	 * Backing list of vipBillListAdapter, so it is cleared or appended in place and never
	 * reassigned.
	 */
	List<VipBill> billCells = new ArrayList<VipBill>();
	ListView mInnerListView;
	ItemForVipBilListAdapter vipBillListAdapter;
	/**
	 * 1-based page of the last bill request. Failed pull-ups decrement it again so the next
	 * pull-up retries the same page.
	 */
	int pageNum = 1;
	/**
	 * Set by an "END" element in a bill page. Pull-up then only finishes the refresh animation.
	 */
	boolean isEnd = false;
	/**
	 * False while an unsaved new cell exists, so at most one new cell can be open at a time.
	 */
	boolean canNewBeizhu = true;
	/**
	 * Index of the cell whose delete icon was tapped. The dialog callback receives only a request
	 * code, so the index is kept here.
	 */
	int nowBeizhuIndex;
	
	/**
	 * Cell currently in edit mode. While non-null, dispatchTouchEvent checks every ACTION_DOWN
	 * against its bounds.
	 */
	RelativeLayout nowRl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: views must be bound by init before queryTypeList, setValue and loadData
		// write to them.
		Template.initMe(this, R.layout.d1_vipbill_list_activity,
				VipMainActivity.class);
		getValueFromIntent();
		init();
		queryTypeList();
		setValue();
		loadData();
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
		// firstLoad comes from the base class. onCreate has already loaded, so the first resume
		// only clears the flag. Later resumes, such as returning from the type editor, rebuild the
		// dropdown adapters and reload everything.
		if (!firstLoad) {
			changeAllAdapter();
			setValue();
			loadData();
		}
		if (firstLoad)
			firstLoad = !firstLoad;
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
		// Clears the shared fade-in record so the avatar animates again the next time a member
		// screen opens.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}

	public void getValueFromIntent() {
		kahao = checkNull(getIntent().getStringExtra("kahao"));
		realName = checkNull(getIntent().getStringExtra("realName"));
		balance = checkNull(getIntent().getStringExtra("balance"));
		avatar = checkNull(getIntent().getStringExtra("avatar"));
		level = checkNull(getIntent().getStringExtra("level"));
		usertype = checkNull(getIntent().getStringExtra("usertype"));

	}

	public String checkNull(String value) {
		// Maps both null and "" to "". Any other string is returned unchanged.
		String result = "";
		if (!TextUtils.isEmpty(value)) {
			result = value;
		}
		return result;
	}

	public void init() {
		et_tmp = (EditText) findViewById(R.id.et_tmp);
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
		iv_editType.setOnClickListener(this);
		iv_addbeizhu.setOnClickListener(this);

		top_title.setText(getString(R.string.d1_topbar_title_text));
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		iv_addbeizhu.setVisibility(View.VISIBLE);
		iv_editType.setVisibility(View.VISIBLE);

		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		iv_level = (ImageView) findViewById(R.id.iv_level);
		tv_name = (TextView) findViewById(R.id.tv_name);
		iv_sex = (ImageView) findViewById(R.id.iv_sex);
		tv_balance = (TextView) findViewById(R.id.tv_balance);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_kahao = (TextView) findViewById(R.id.tv_kahao);
		rl_head = (RelativeLayout) findViewById(R.id.rl_head);
		rl_beizhu_layout = (LinearLayout) findViewById(R.id.rl_beizhu_layout);
		ll_innerscroll = (LinearLayout) findViewById(R.id.ll_innerscroll);
		ll_listview_parent = (LinearLayout) findViewById(R.id.ll_listview_parent);
		mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.sv_scroll);
		mPullToRefreshScrollView.scrollTo(0, 0);
		// BOTH enables pull-down, which resets to page 1 with flag 0 and replaces the list, and
		// pull-up, which requests pageNum+1 with flag 1 and appends.
		mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						isEnd = false;
						pageNum = 1;
						goToGetVipList(pageNum, 0, kahao);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						if (!isEnd) {
							pageNum++;
							goToGetVipList(pageNum, 1, kahao);
						} else {
							Tools.toastStr(VipMainActivity.this,
									getString(R.string.nomore_tips));
							// No request is sent at the end of the list, so the refresh still has
							// to be finished here or the footer would stay spinning.
							new CompleteTask().execute();
						}
					}
				});

		mInnerListView = (ListViewInScrollView) findViewById(R.id.pull_refresh_list);
		mInnerListView.requestDisallowInterceptTouchEvent(true);
		mInnerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});
		// Returning true consumes every touch on the inner list. It never scrolls by itself and
		// scrolling is left to the outer pull-to-refresh scroll view.
		mInnerListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				Tools.log("-------mInnerListView:");
				return true;
			}
		});
		mInnerListView.setFocusableInTouchMode(true);
		mInnerListView.setFocusable(true);
		mInnerListView.setClickable(true);
		vipBillListAdapter = new ItemForVipBilListAdapter();
		vipBillListAdapter.initMe(this, billCells, imageLoader, options,
				animateFirstListener);
		mInnerListView.setAdapter(vipBillListAdapter);
		Tools.log("---------divider:" + mInnerListView.getDividerHeight());
		// Settles the empty adapter and any refresh state before the first data arrives.
		loadComplete();

	}

	/**
	 * Height is a fixed 60 dp per row plus the dividers between rows. Example: 3 rows with 60 dp =
	 * 90 px and a 2 px divider gives 270 + 2*(3-1) = 274 px. With no rows nothing is applied,
	 * because totalHeight stays 0.
	 */
	public void resizeListView() {
		BaseAdapter listAdapter = vipBillListAdapter;
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		if (listAdapter.getCount() > 0) {
			totalHeight = Tools.dip2px(this, 60) * listAdapter.getCount();
		}

		ViewGroup.LayoutParams params = mInnerListView.getLayoutParams();
		params.height = totalHeight
				+ (mInnerListView.getDividerHeight() * (listAdapter.getCount() - 1));
		if (totalHeight != 0) {
			// The params object read from mInnerListView, with its new height, is applied to
			// ll_listview_parent.
			ll_listview_parent.setLayoutParams(params);
		}
		Tools.log("----totalheight:" + params.height);
	}

	public void setValue() {
		// Level icon comes from the intent values. setAllVipInfo later updates the other header
		// views but not this one.
		iv_level.setImageResource(Tools.getLevelResourceID(usertype, level));
		tv_kahao.setText(kahao);
		tv_balance.setText(balance);
		tv_name.setText(realName);
		if (imageLoader != null && options != null
				&& animateFirstListener != null) {
			// The avatar value is a path appended to a fixed storage host; the options show
			// default_tx while loading, for an empty URI or on failure.
			imageLoader.displayImage("http://storage.shop.example" + avatar,
					iv_avatar, options, animateFirstListener);
		}
	}

	/**
	 * Cache first, so the screen fills at once, then the server's page 1 with flag 0, which
	 * replaces the cached rows.
	 */
	public void loadData() {
		isEnd = false;
		pageNum = 1;
		loadCacheList();
		goToGetVipList(pageNum, 0, kahao);
	}

	/**
	 * Finishes a pull-to-refresh half a second later, from a background sleep, instead of within
	 * the current call. It is used on every path that ends a request or a refusal.
	 */
	private class CompleteTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				// An interrupted sleep is ignored and completion still runs.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {

			vipBillListAdapter.notifyDataSetChanged();
			// 不能少的，否则不能再次重新
			mPullToRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}

	}

	public void loadCacheList() {
		Tools.log("-------------kahao:"+kahao);
		// At most the first matching cached member fills the header. With no cache row the intent
		// values from setValue stay shown.
		List<VipInfo> l = DBService.getInstance(this).getmDaoSession()
				.getVipInfoDao()
				.queryRaw("where shopid=? and kahao=? ", Tools.getValue(this, "account"), kahao);
		
		if (l != null && l.size() > 0) {
			vipInfo = l.get(0);
			setAllVipInfo();
		}
		billCells.clear();
		// First page of cached bills, 20 rows, for this shop and kahao.
		queryData(Tools.getValue(this, "account"), 1, 20);
		// Cached beizhu entries, newest extrainfoid first, rebuilt into cells by the next two
		// calls.
		beizhuInfoList = DBService.getInstance(this).getmDaoSession()
				.getVipExtraInfoDao()
				.queryRaw("where shopid=? and vipid=? order by extrainfoid desc", Tools.getValue(this, "account"), kahao);
		resetBeizhuInfoList();
		displayBeizhuInfoList();
		new CompleteTask().execute();
		vipBillListAdapter.notifyDataSetChanged();
	}

	@Override
	public void queryDataFromDB(int flag) {
		// Flag 0 reloads the first 20 cached bills. Any other flag pages further into the cache.
		if (flag == 0) {
			billCells.clear();
			queryData(Tools.getValue(this, "account"), 1, 20);
			new CompleteTask().execute();
			vipBillListAdapter.notifyDataSetChanged();
			mPullToRefreshScrollView.scrollTo(0, 0);
		} else {
			// The next page is read only when every earlier page was full. Example: pageNum 3 and
			// 40 loaded rows means (3-1)*20 = 40, so rows 40..59 are queried. With 35 loaded rows
			// the last page was partial and the "no more" toast is shown instead.
			if ((pageNum - 1) * 20 == billCells.size()) {
				boolean b = queryData(Tools.getValue(this, "account"), pageNum, 20);
				if (!b) {
					// An empty page rolls pageNum back so the next attempt asks for the same page.
					pageNum--;
					Tools.toastStr(this, getString(R.string.nomore_tips));
				}
				new CompleteTask().execute();
			} else {
				new CompleteTask().execute();
				Tools.toastStr(this, getString(R.string.nomore_tips));
			}
		}
		super.queryDataFromDB(flag);
	}

	void queryTypeList() {
		viptypeList.clear();
		// Type names come from the cached VipType rows of this shop, highest typeid first.
		viptypeList = DBService.getInstance(this).getmDaoSession()
				.getVipTypeDao()
				.queryRaw("where shopid=?  order by typeid desc", Tools.getValue(this, "account"));
		List<String> typeNames = new ArrayList<String>();
		if (viptypeList != null && viptypeList.size() != 0) {
			for (VipType vipType : viptypeList) {
				typeNames.add(vipType.getName());
			}
		}
		autoStrings = typeNames.toArray(new String[typeNames.size()]);
		// The shared static list is refilled in place. Every dropdown adapter is built on this
		// list, so names added later by requestSaveBeiZhu also appear in the dropdowns.
		StaticValues.autoStringsVip.clear();
		StaticValues.autoStringsVip.addAll(typeNames);
		Tools.log("----queryTypeList");
		autoTextAdapter = new ArrayAdapter<String>(this,
				R.layout.textview_dropdown_beizhutype,
				StaticValues.autoStringsVip);
		autoTextAdapter.notifyDataSetChanged();
		changeAllAdapter();
	}

	/**
	 * Gives every existing cell's title field a fresh adapter over the shared name list.
	 * autoTextAdapter ends up as the last one built and is reused for cells created later. With no
	 * cells it is left unchanged.
	 */
	void changeAllAdapter() {
		AutoCompleteTextView et_title;
		for (int i = 0; i < beizhuList.size(); i++) {
			et_title = (MyAutoCompleteTextView) beizhuList.get(i).findViewById(
					R.id.et_title);
			if (StaticValues.autoStringsVip != null) {
				autoTextAdapter = new ArrayAdapter<String>(this,
						R.layout.textview_dropdown_beizhutype,
						StaticValues.autoStringsVip);
				et_title.setAdapter(autoTextAdapter);
			}
		}

	}

	boolean queryData(String shopid, int pageNum, int numPerPage) {

		// SQLite "limit offset,count". The offset is always computed with a page size of 20; e.g.
		// pageNum 2 gives "limit 20,20". Results are appended to billCells and false means the
		// page was empty.
		List<VipBill> l = DBService
				.getInstance(this)
				.getmDaoSession()
				.getVipBillDao()
				.queryRaw(
						"where shopid=? and kahao=? limit ?,?",
						shopid, kahao, (pageNum - 1) * 20 + "", numPerPage + "");
		if (l == null || l.size() == 0) {
			return false;
		} else {
			billCells.addAll(l);
			return true;
		}

	}

	/**
	 * Refreshes the bill rows and ends any pull-to-refresh in progress.
	 */
	public void loadComplete() {
		vipBillListAdapter.notifyDataSetChanged();
		mPullToRefreshScrollView.onRefreshComplete();
	}

	public void goToGetVipList(int pageNum, int pullFlag, String kahao) {
		// The page number and kahao go only into ParameterTools.getSign together with the company
		// id and session. The posted parameters are just sign, act "com_meminfo" and session.
		String signStr = ParameterTools.getSign(
				new String[] { "comname", "page", "kahao", "session" },
				new String[] { Tools.getValue(this, "companyid"), pageNum + "",
						kahao, Tools.getSession(this) });
		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { signStr,
				"com_meminfo", Tools.getSession(this) });
		requestVipList("http://api.shop.example", "/app_com.php", rp,
				pullFlag);
	}

	public void requestVipList(String urlHead, String urlBody,
			RequestParams rp, final int flag) {
		// request and mHttpc come from the base class. flag 0 means a full reload and 1 means
		// append next page, and the handler below branches on it.
		request(urlHead, urlBody, rp, flag, mHttpc,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						final String jsonStr = new String(responseBody);
						Tools.log("-----responseBody " + jsonStr);
						try {
							JSONObject jObj = new JSONObject(jsonStr);
							StatusModel sm = null;
							if (jObj.has("status")) {
								sm = StatusModel.getStatusFromJson(
										jObj.getJSONObject("status"),
										VipMainActivity.this);
							}
							// The branches below run only when ifError reports no error for the
							// parsed status, which is null when the reply has no "status".
							if (!ExceptionToastTools.ifError(sm,
									VipMainActivity.this)) {
								// MyRecord is read before the flag branch. If it is missing,
								// getJSONArray throws and the catch rolls back a pull-up.
								JSONArray jsonArr = jObj.getJSONObject("data")
										.getJSONObject("com_meminfo")
										.getJSONArray("MyRecord");
								if (flag == 0) {
									if (jObj.getJSONObject("data")
											.getJSONObject("com_meminfo")
											.has("MYinfo")) {
										JSONObject jsonObj = jObj
												.getJSONObject("data")
												.getJSONObject("com_meminfo")
												.getJSONObject("MYinfo");
										getVipInfoFromJson(jsonObj);
										setAllVipInfo();
									}
									// Beizhu cells are always removed on a full reload but rebuilt
									// only when the reply carries "beizhuinfo".
									resetBeizhuInfoList();
									if (jObj.getJSONObject("data")
											.getJSONObject("com_meminfo")
											.has("beizhuinfo")) {
										JSONArray beizhuArr = jObj
												.getJSONObject("data")
												.getJSONObject("com_meminfo")
												.getJSONArray("beizhuinfo");
										getBeizhuInfoFromJson(beizhuArr);
										displayBeizhuInfoList();
									}
									// Replaces the bill list; getBillListInfoFromJson also caches
									// each bill and sets isEnd on the end marker.
									getBillCells(jsonArr);
								} else if (1 == flag) {
									getMoreBillCells(jsonArr);
								}
							} else {
								if (flag == 1)
									pageNum--;
							}

							loadComplete();
							if (flag == 0) {
								mPullToRefreshScrollView.scrollTo(0, 0);
							}
							// Also clears the base-class flag, so a later onResume does a full
							// reload.
							firstLoad = false;
						} catch (JSONException e) {
							e.printStackTrace();
							if (flag == 1)
								pageNum--;
							new CompleteTask().execute();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Tools.toastStr(VipMainActivity.this,
								getString(R.string.exception_connect_faile));
						if (flag == 1)
							pageNum--;
						new CompleteTask().execute();
					}

				});
	}

	/**
	 * Clears only the views and beizhuList. beizhuInfoList, the saved data, is untouched, so
	 * displayBeizhuInfoList can rebuild the cells from it.
	 */
	void resetBeizhuInfoList() {
		// Focus is moved first so no beizhu field still holds focus while its cell is removed.
		et_tmp.requestFocus();
		canNewBeizhu = true;
		rl_beizhu_layout.removeAllViews();
		beizhuList.clear();
	}

	/**
	 * Cell i gets tag i, which keeps beizhuList and beizhuInfoList aligned by index.
	 */
	void displayBeizhuInfoList() {
		for (int i = 0; i < beizhuInfoList.size(); i++) {
			displayBeiZhuCell(beizhuInfoList.get(i), i);
		}
	}

	/**
	 * Replaces vipInfo and upserts the cache. Missing keys become "" through optString.
	 */
	public void getVipInfoFromJson(JSONObject jObj) {
		
		if (jObj != null) {
			VipInfo vb = new VipInfo();
			vb.setKahao(jObj.optString("kahao"));
			vb.setName(jObj.optString("realname"));
			vb.setNickname(jObj.optString("nickname"));
			vb.setAvatar(jObj.optString("avatar"));
			vb.setSex(jObj.optString("sex"));
			vb.setAddtime(jObj.optString("addtime"));
			vb.setAllXiaoFei(jObj.optString("AllXiaoFei"));
			vb.setShopid(Tools.getValue(this, "account"));
			vipInfo = vb;
			List<VipInfo> l = DBService.getInstance(this).getmDaoSession()
					.getVipInfoDao()
					.queryRaw("where shopid=? and kahao=?", Tools.getValue(this, "account"), kahao);
			// Reusing the existing row id makes insertOrReplace overwrite that member's cached row
			// instead of adding a second one. The lookup uses this screen's kahao, not the one in
			// the JSON.
			if (l.size() != 0) {
				vb.setId(l.get(0).getId());
			}
			DBService.getInstance(VipMainActivity.this).getmDaoSession()
					.getVipInfoDao().insertOrReplace(vb);

		}
	}

	public void getBeizhuInfoFromJson(JSONArray jArr) {
		beizhuInfoList.clear();
		if (jArr != null) {
			QueryBuilder<VipExtraInfo> qb = DBService.getInstance(this)
					.getmDaoSession().getVipExtraInfoDao().queryBuilder();
			// All cached entries of this member are deleted before the server list is inserted, so
			// entries removed on the server also vanish locally.
			DeleteQuery<VipExtraInfo> bd = qb.where(
					VipExtraInfoDao.Properties.Shopid.eq(Tools.getValue(this,
							"account")), VipExtraInfoDao.Properties.Vipid
							.eq(kahao)).buildDelete();
			bd.executeDeleteWithoutDetachingEntities();
			int length = jArr.length();

			for (int i = 0; i < length; ++i) {
				JSONObject o = jArr.optJSONObject(i);
				VipExtraInfo vei = new VipExtraInfo();
				vei.setShopid(Tools.getValue(this, "account"));
				vei.setVipid(kahao);
				// Entries are keyed by the server "id" as extrainfoid; "cid", "cname" and "beizhu"
				// fill the type id, name and content.
				vei.setExtrainfoid(o.optString("id"));
				vei.setViptypeid(o.optString("cid"));
				vei.setName(o.optString("cname"));
				vei.setContent(o.optString("beizhu"));
				// Date is the local insert time, not a server value.
				vei.setDate(new Date());
				List<VipExtraInfo> l = DBService
						.getInstance(this)
						.getmDaoSession()
						.getVipExtraInfoDao()
						.queryRaw("where shopid=? and vipid=? and extrainfoid=?",
								Tools.getValue(this, "account"),kahao, vei.getExtrainfoid());
				if (l.size() != 0) {
					vei.setId(l.get(0).getId());
				}
				DBService.getInstance(VipMainActivity.this).getmDaoSession()
						.getVipExtraInfoDao().insertOrReplace(vei);

				beizhuInfoList.add(vei);
			}
		}
	}

	public void setAllVipInfo() {
		if (imageLoader != null && options != null
				&& animateFirstListener != null)
			imageLoader.displayImage(
					"http://storage.shop.example" + vipInfo.getAvatar(), iv_avatar,
					options, animateFirstListener);
		tv_name.setText(vipInfo.getName());
		// Only "1" shows the male icon; any other value, including "", shows the female one.
		if ("1".equals(vipInfo.getSex())) {
			iv_sex.setImageResource(R.drawable.male);
		} else {
			iv_sex.setImageResource(R.drawable.female);
		}
		tv_nickname.setText(vipInfo.getNickname());
		tv_kahao.setText(vipInfo.getKahao());
	}

	public void getBillListInfoFromJson(JSONArray jsonArr) {
		if (jsonArr != null) {
			int length = jsonArr.length();
			JSONObject json;
			for (int i = 0; i < length; i++) {
				json = (JSONObject) jsonArr.opt(i);
				// An element with an "END" key marks the last page. It sets isEnd and adds no
				// bill.
				if (json.has("END")) {
					isEnd = true;
				} else {
					VipBill vbm = JsonParseUtils.parseVipBill(json, this);
					vbm.setKahao(kahao);
					vbm.setShopid(Tools.getValue(this, "account"));

					billCells.add(vbm);

					List<VipBill> l = DBService
							.getInstance(this)
							.getmDaoSession()
							.getVipBillDao()
							.queryRaw("where shopid=? and kahao=? and billid=?",
									Tools.getValue(this, "account"),kahao, vbm.getBillid());
					// Same upsert rule as the other caches: the row id is reused when shop, kahao
					// and billid match.
					if (l.size() != 0) {
						vbm.setId(l.get(0).getId());
					}
					DBService.getInstance(VipMainActivity.this)
							.getmDaoSession().getVipBillDao()
							.insertOrReplace(vbm);

				}
			}
		}
	}

	/**
	 * Full reload replaces the bill list; getMoreBillCells below appends without clearing.
	 */
	public void getBillCells(JSONArray jsonArr) {
		billCells.clear();
		getBillListInfoFromJson(jsonArr);
	}

	public void getMoreBillCells(JSONArray jsonArr) {
		getBillListInfoFromJson(jsonArr);
	}

	public void goToSaveBeiZhu(String btype, String beizhuid, String title,
			String content, final int index) {
		// Title and content are URL-encoded and passed through replaceSymbol for the sign only.
		// The raw strings go on to requestSaveBeiZhu for the local copy.
		String encodedTitle = StringUtils.replaceSymbol(URLEncoder.encode(title));
		String encodedContent = StringUtils.replaceSymbol(URLEncoder.encode(content));
		String signStr;
		// An empty beizhuid means a new entry and beizhuid is left out of the signed keys.
		// Otherwise it is included so the server updates that entry.
		if (TextUtils.isEmpty(beizhuid))
			signStr = ParameterTools
					.getSign(new String[] { "btype", "catename", "beizhu",
							"comname", "kahao", "session" }, new String[] {
							btype, encodedTitle, encodedContent,
							Tools.getValue(this, "companyid"), kahao,
							Tools.getSession(this) });
		else
			signStr = ParameterTools.getSign(new String[] { "btype", "catename",
					"beizhu", "beizhuid", "comname", "kahao", "session" },
					new String[] { btype, encodedTitle, encodedContent, beizhuid,
							Tools.getValue(this, "companyid"), kahao,
							Tools.getSession(this) });
		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { signStr,
				"com_beizhuadd", Tools.getSession(this) });
		requestSaveBeiZhu("http://api.shop.example", "/app_com.php", rp,
				title, content, index);
	}

	public void requestSaveBeiZhu(String urlHead, String urlBody,
			RequestParams rp, final String title, final String content,
			final int index) {
		// One progress dialog is reused by the save and delete requests. It cannot be cancelled
		// and is dismissed on every outcome, including parse errors via finally.
		if (dialog == null)
			dialog = new MyProgressDialog(this);
		dialog.setCancelable(false);
		dialog.show();
		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				final String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);

				try {
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(
								jObj.getJSONObject("status"),
								VipMainActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, VipMainActivity.this)) {
						JSONObject jsonObj = jObj.getJSONObject("data")
								.getJSONObject("com_beizhuadd");
						// The server returns the type id and entry id. The entry id becomes
						// extrainfoid and is the key for both the local upsert and later deletes.
						String cateid = jsonObj.optString("cateid");
						String beizhuid = jsonObj.optString("beizhuid");
						VipExtraInfo vei = new VipExtraInfo();
						vei.setViptypeid(cateid);
						vei.setExtrainfoid(beizhuid);
						vei.setShopid(Tools.getValue(VipMainActivity.this,
								"account"));
						vei.setVipid(kahao);
						vei.setName(title);
						vei.setContent(content);
						List<VipExtraInfo> l = DBService
								.getInstance(VipMainActivity.this)
								.getmDaoSession()
								.getVipExtraInfoDao()
								.queryRaw("where shopid=? and vipid=? and extrainfoid=?",
										Tools.getValue(VipMainActivity.this,
												"account"), kahao,
										vei.getExtrainfoid());
						if (l.size() != 0) {
							vei.setId(l.get(0).getId());
						}
						List<VipType> l1 = DBService
								.getInstance(VipMainActivity.this)
								.getmDaoSession()
								.getVipTypeDao()
								.queryRaw("where shopid=? and name=? ",
										Tools.getValue(VipMainActivity.this,
												"account"), vei.getName());
						// A title that is not yet a cached type name is added to the shared
						// dropdown list and all cell adapters are rebuilt.
						if (l1.size() == 0) {
							StaticValues.autoStringsVip.add(title);
							changeAllAdapter();
						}
						DBService.getInstance(VipMainActivity.this)
								.getmDaoSession().getVipExtraInfoDao()
								.insertOrReplace(vei);
						// No cached row means a new entry, appended to match the new cell at the
						// end of beizhuList. Otherwise the entry at the cell's index is replaced.
						if (l.size() == 0) {
							beizhuInfoList.add(vei);
						} else {
							beizhuInfoList.set(index, vei);
						}
						// Ends editing: every cell goes back to read-only, a new cell may be added
						// again, and nowRl is cleared so outside touches are no longer checked.
						changeAllDisableResetParentFocusable();
						canNewBeizhu = true;
						nowRl = null;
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
				Tools.toastStr(VipMainActivity.this,
						getString(R.string.exception_connect_faile));
				dialog.dismiss();
			}

		});
	}

	public void goToDeleteBeiZhu(String beizhuid, final int index) {
		String signStr = ParameterTools.getSign(new String[] { "comname",
				"beizhuid", "session" }, new String[] {
				Tools.getValue(this, "companyid"), beizhuid,
				Tools.getSession(this) });
		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { signStr,
				"com_beizhudel", Tools.getSession(this) });
		requestDeleteBeiZhu("http://api.shop.example", "/app_com.php", rp,
				index);
	}

	public void requestDeleteBeiZhu(String urlHead, String urlBody,
			RequestParams rp, final int index) {
		if (dialog == null)
			dialog = new MyProgressDialog(this);
		dialog.setCancelable(false);
		dialog.show();
		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				final String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);

				try {
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(
								jObj.getJSONObject("status"),
								VipMainActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, VipMainActivity.this)) {
						// Uses the entity held at index, so index must still match the cell the
						// dialog was opened for.
						DBService.getInstance(VipMainActivity.this)
								.getmDaoSession().getVipExtraInfoDao()
								.delete(beizhuInfoList.get(index));
						beizhuInfoList.remove(index);
						// Cells are rebuilt so tags are renumbered. Example: deleting index 0 of 3
						// leaves two cells tagged 0 and 1.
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
				Tools.toastStr(VipMainActivity.this,
						getString(R.string.exception_connect_faile));
				dialog.dismiss();
			}

		});
	}

	void submitBeizhu(String id, String title, String content, int index) {
		// Every save is sent with btype "1".
		goToSaveBeiZhu("1", id, title, content, index);
	}

	void deleteBeiZhu(int index) {
		goToDeleteBeiZhu(beizhuInfoList.get(index).getExtrainfoid(), index);
	}

	/**
	 * Runs when a touch lands outside the active cell and chooses one of three outcomes: an
	 * unchanged saved entry is only deactivated, an empty unsaved cell is dropped, and anything
	 * else is submitted.
	 */
	void submitBeizhuWithLayout(RelativeLayout rl) {
		AutoCompleteTextView et_t = (AutoCompleteTextView) rl
				.findViewById(R.id.et_title);
		EditText et_c = (EditText) rl.findViewById(R.id.et_content);
		String beizhuid = "";
		// A new cell's tag equals beizhuInfoList.size(), so beizhuid stays "" and the save creates
		// an entry. Example: 2 saved entries, new cell tag 2, 2 > 2 is false.
		if (beizhuInfoList.size() > (Integer) rl.getTag())
			beizhuid = beizhuInfoList.get((Integer) rl.getTag())
					.getExtrainfoid();
		if (!"".equals(beizhuid)
				&& et_t.getText()
						.toString()
						.equals(beizhuInfoList.get((Integer) rl.getTag())
								.getName())
				&& et_c.getText()
						.toString()
						.equals(beizhuInfoList.get((Integer) rl.getTag())
								.getContent())) {// 没有修改时
			changeAllDisableResetParentFocusable();
			nowRl = null;
		} else if (et_t.getText().toString().equals("")
				&& et_c.getText().toString().equals("")
				&& beizhuList.size() > beizhuInfoList.size()) {
			// remove the newly added, still empty cell
			rl_beizhu_layout.removeView(beizhuList.get(beizhuList
					.size() - 1));
			beizhuList.remove(beizhuList.size() - 1);
			canNewBeizhu = true;
			nowRl = null;
		} else {// 提交要先查看是否有修改
			submitBeizhu(beizhuid, et_t.getText().toString(), et_c.getText()
					.toString(), (Integer) rl.getTag());
		}

	}

	/**
	 * Builds a read-only-looking cell for a saved entry at index. Tapping or focusing either field
	 * makes it the active cell and switches it to edit mode.
	 */
	void displayBeiZhuCell(final VipExtraInfo vei, final int index) {
		final RelativeLayout rl = (RelativeLayout) RelativeLayout.inflate(this,
				R.layout.beizhu_view, null);
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nowRl = rl;
				changeEdit((Integer) v.getTag());
			}
		});
		final LinearLayout ll_title = (LinearLayout) rl
				.findViewById(R.id.ll_title);
		LinearLayout ll_content = (LinearLayout) rl
				.findViewById(R.id.ll_content);
		final AutoCompleteTextView et_title = (MyAutoCompleteTextView) rl
				.findViewById(R.id.et_title);
		final EditText et_content = (EditText) rl.findViewById(R.id.et_content);
		ImageView iv_save = (ImageView) rl.findViewById(R.id.iv_save);
		final ImageView iv_delete = (ImageView) rl.findViewById(R.id.iv_delete);
		if (autoStrings != null)
			et_title.setAdapter(autoTextAdapter);

		et_title.setText(vei.getName());
		et_content.setText(vei.getContent());
		rl.setTag(index);
		et_title.setTag(index);
		et_content.setTag(index);
		iv_save.setTag(index);
		iv_delete.setTag(index);

		et_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							nowRl = rl;
							changeEdit((Integer) v.getTag());
						} else{//没有编辑
							// On focus loss with unchanged text the cell stays as nowRl, so the
							// next outside touch deactivates it through submitBeizhuWithLayout.
							if(et_title.getText().toString().equals(vei.getName())&& et_content.getText().toString().equals(vei.getContent()))
								nowRl = rl;
						}
					}
				});
		et_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							nowRl = rl;
							changeEdit((Integer) v.getTag());
						}else{
							if(et_title.getText().toString().equals(vei.getName())&& et_content.getText().toString().equals(vei.getContent()))
								nowRl = rl;
						}
					}
				});

		ll_title.setBackgroundColor(getResources().getColor(R.color.loginBg));
		ll_content.setBackgroundColor(getResources().getColor(R.color.loginBg));
		et_title.setBackgroundColor(getResources().getColor(R.color.loginBg));
		et_content.setBackgroundColor(getResources().getColor(R.color.loginBg));
		// The fields end up enabled. The read-only look comes only from the loginBg backgrounds
		// set above.
		et_title.setEnabled(false);
		et_content.setEnabled(false);

		et_title.setEnabled(true);
		et_content.setEnabled(true);
		iv_save.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.VISIBLE);
		iv_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The index is kept in a field because the dialog's positive callback carries only
				// the request code.
				nowBeizhuIndex = (Integer) v.getTag();
				confirmDeleteDialog();
			}
		});

		beizhuList.add(rl);
		rl_beizhu_layout.addView(rl);
	}

	void addBeiZhu() {
		if (canNewBeizhu) {
			// Maximum entries per member comes from the stored "beizhu_mem_con_max" value, with
			// "3" when it is empty. Example: 3 saved entries and no stored value gives the limit
			// toast.
			String numStr = Tools.getValue(this, "beizhu_mem_con_max");
			if(TextUtils.isEmpty(numStr))numStr="3";
			if (beizhuInfoList.size() >= Integer.parseInt(numStr)) {
				Tools.log("------size:" + beizhuInfoList.size() + "  num:"
						+ numStr);
				Tools.toastStr(this, "每个会员最多有" + numStr + "条备注");
			} else {
				// Blocks further new cells until this one is saved or discarded.
				canNewBeizhu = !canNewBeizhu;
				final RelativeLayout rl = (RelativeLayout) RelativeLayout
						.inflate(this, R.layout.beizhu_view, null);
				// The new cell starts active, so a touch outside it immediately goes through
				// submitBeizhuWithLayout.
				nowRl = rl;

				rl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						nowRl = rl;
						changeEdit((Integer) v.getTag());
					}
				});
				final LinearLayout ll_title = (LinearLayout) rl
						.findViewById(R.id.ll_title);
				final LinearLayout ll_content = (LinearLayout) rl
						.findViewById(R.id.ll_content);
				final AutoCompleteTextView et_title = (MyAutoCompleteTextView) rl
						.findViewById(R.id.et_title);
				final EditText et_content = (EditText) rl
						.findViewById(R.id.et_content);
				final ImageView iv_save = (ImageView) rl
						.findViewById(R.id.iv_save);
				final ImageView iv_delete = (ImageView) rl
						.findViewById(R.id.iv_delete);
				iv_save.setVisibility(View.INVISIBLE);

				if (autoStrings != null)
					et_title.setAdapter(autoTextAdapter);

				// Tag is the next index, equal to beizhuList.size() before the add, which is where
				// the saved entry will land in beizhuInfoList.
				rl.setTag(beizhuList.size());
				et_title.setTag(beizhuList.size());
				et_content.setTag(beizhuList.size());
				iv_save.setTag(beizhuList.size());
				iv_delete.setTag(beizhuList.size());
				et_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus){
									nowRl = rl;
								changeEdit((Integer) v.getTag());
								}
							}
						});
				et_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus){
							nowRl = rl;
						changeEdit((Integer) v.getTag());
						}
					}
				});

				// Starts with the bordered white edit look, unlike cells built by
				// displayBeiZhuCell.
				ll_title.setBackgroundResource(R.drawable.a1_login_border);
				ll_content.setBackgroundResource(R.drawable.a1_login_border);
				et_title.setBackgroundResource(android.R.color.white);
				et_content.setBackgroundResource(android.R.color.white);
				iv_delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Delete acts only after this cell has been saved, when the list sizes
						// match again. Before that, the cell has no server id to delete.
						if (beizhuList.size() == beizhuInfoList.size()) {
							nowBeizhuIndex = (Integer) v.getTag();
							confirmDeleteDialog();
						}
					}
				});

				beizhuList.add(rl);
				rl_beizhu_layout.addView(rl);
			}
		}
	}

	/**
	 * Exactly the cell at index gets the edit look and all others the read-only look. An index
	 * beyond the list leaves every cell read-only.
	 */
	void changeEdit(int index) {
		for (int i = 0; i < beizhuList.size(); i++) {
			if (i == index) {
				Tools.log("------------changeToEdite:" + i);
				changeToEdit(beizhuList.get(i));
			} else
				changeToDisable(beizhuList.get(i));
		}
	}

	void changeAllDisable() {
		for (int i = 0; i < beizhuList.size(); i++) {
			changeToDisable(beizhuList.get(i));
		}
	}

	void changeToEdit(RelativeLayout rl) {
		LinearLayout ll_title = (LinearLayout) rl.findViewById(R.id.ll_title);
		LinearLayout ll_content = (LinearLayout) rl
				.findViewById(R.id.ll_content);
		AutoCompleteTextView et_title = (MyAutoCompleteTextView) rl
				.findViewById(R.id.et_title);
		EditText et_content = (EditText) rl.findViewById(R.id.et_content);
		ImageView iv_save = (ImageView) rl.findViewById(R.id.iv_save);
		ImageView iv_delete = (ImageView) rl.findViewById(R.id.iv_delete);
		// Both icons are hidden while editing; saving happens only through an outside touch.
		iv_delete.setVisibility(View.INVISIBLE);
		iv_save.setVisibility(View.INVISIBLE);
		ll_title.setBackgroundResource(R.drawable.a1_login_border);
		ll_content.setBackgroundResource(R.drawable.a1_login_border);
		et_title.setBackgroundColor(getResources().getColor(
				android.R.color.white));
		et_content.setBackgroundColor(getResources().getColor(
				android.R.color.white));
	}

	void changeToDisable(RelativeLayout rl) {
		LinearLayout ll_title = (LinearLayout) rl.findViewById(R.id.ll_title);
		LinearLayout ll_content = (LinearLayout) rl
				.findViewById(R.id.ll_content);
		AutoCompleteTextView et_title = (MyAutoCompleteTextView) rl
				.findViewById(R.id.et_title);
		EditText et_content = (EditText) rl.findViewById(R.id.et_content);
		ImageView iv_save = (ImageView) rl.findViewById(R.id.iv_save);
		ImageView iv_delete = (ImageView) rl.findViewById(R.id.iv_delete);
		iv_delete.setVisibility(View.VISIBLE);
		iv_save.setVisibility(View.INVISIBLE);
		// Disabling and then re-enabling leaves the fields editable. Only the icons and
		// backgrounds mark the cell as read-only.
		et_title.setEnabled(false);
		et_content.setEnabled(false);
		et_title.setEnabled(true);
		et_content.setEnabled(true);

		ll_title.setBackgroundColor(getResources().getColor(R.color.loginBg));
		ll_content.setBackgroundColor(getResources()
				.getColor(R.color.loginBg));
		et_title.setBackgroundColor(getResources().getColor(R.color.loginBg));
		et_content.setBackgroundColor(getResources()
				.getColor(R.color.loginBg));
	}

	/**
	 * Request code 43 links this dialog to the deletion in onPositiveButtonClicked.
	 */
	private void confirmDeleteDialog() {
		SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
				.setMessage("确定要删除备注？").setPositiveButtonText(R.string.button_ok)
				.setNegativeButtonText(R.string.button_cancel)
				.setRequestCode(43).setTag("custom-tag").show();
	}

	@Override
	public void onCancelled(int requestCode) {
		super.onCancelled(requestCode);
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Deletes the entry whose index confirmDeleteDialog's caller stored in nowBeizhuIndex.
		if (requestCode == 43) {
			deleteBeiZhu(nowBeizhuIndex);
		}
		super.onPositiveButtonClicked(requestCode);
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		super.onNegativeButtonClicked(requestCode);
	}

	void changeAllDisableResetParentFocusable() {
		changeAllDisable();
		et_tmp.requestFocus();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only vertical bounds are compared, in screen coordinates. Example: a cell with top 400
		// and height 200 keeps touches with rawY between 400 and 600, exclusive. A touch at 650
		// triggers the save logic instead.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && nowRl != null) {
			int[] leftTop = { 0, 0 };
			nowRl.getLocationOnScreen(leftTop);
			int top = leftTop[1];
			int bottom = top + nowRl.getHeight();
			boolean inRect = ev.getRawY() < bottom && ev.getRawY() > top;
			if (!inRect) {
				Tools.log("-----------:out  nowRl");
				if (nowRl != null)
					submitBeizhuWithLayout(nowRl);
				// super is skipped, so this ACTION_DOWN reaches no view.
				return false;// 消耗掉事件 不会继续传递下去
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Fades in an image only the first time its URI finishes loading. The static synchronized list
	 * is shared by all instances and cleared in onBackPressed.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap is neither animated nor recorded, so a later successful load of the
			// same URI still fades in.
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

	@Override
	public void onClick(View v) {
		// Dispatches the top-bar icons registered in init. The search icon is hidden there but
		// still handled.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_search:
			Template.goToActivity(this, SearchVipListActivity.class);
			break;
		case R.id.iv_editType:
			Template.goToActivity(this, VipBeizhuTypeListActivity.class);
			break;
		case R.id.iv_addbeizhu:
			addBeiZhu();
			break;

		default:
			break;
		}
	}
}
