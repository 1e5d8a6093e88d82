/*
 * Shows a shop's VIP note categories (VipType rows) as editable rows and keeps them in step with
 * the server and the local greenDAO database. init() shows cached rows when offline, then always
 * requests the list. A successful reply replaces the shop's rows in the database and in typeList,
 * and displayBeizhuInfoList then inflates one row per entry into rlList at the same index. Renames
 * and additions go through submitBeizhu, which blocks names already stored, and then a save
 * request. A delete waits for a confirm dialog, whose positive button acts on nowBeizhuIndex. Each
 * change also refreshes StaticValues.autoStringsVip with the current names.
 */
package com.rensavel.shop.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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
import com.rensavel.shop.dao.VipExtraInfo;
import com.rensavel.shop.dao.VipExtraInfoDao;
import com.rensavel.shop.dao.VipType;
import com.rensavel.shop.dao.VipTypeDao;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.DBService;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.StringUtils;
import com.rensavel.shop.util.Tools;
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

/**
 * typeList holds the data and rlList holds the row views, matched by index. addBeiZhu appends a
 * view before any VipType exists, so for an unsaved new row rlList is one longer than typeList.
 */
public class VipBeizhuTypeListActivity extends AbsListViewBaseActivity implements OnClickListener {

	TextView tv_addType;
	RelativeLayout top_bar;
	LinearLayout ll_parent_layout;
    DisplayImageOptions options;
    /**
     * Page counter used by queryDataFromDB's paging. The network handlers step it back after a
     * failed flag-1 load.
     */
    int pageNum = 1;
    /**
     * Reset to false on each pull-down refresh.
     */
    boolean isEnd = false;
    /**
     * Lets addBeiZhu add one unsaved row at a time. addBeiZhu clears it when it adds a row, and a
     * successful save or a list rebuild sets it again.
     */
    boolean canNewBeizhu = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // init() must run after this call because its findViewById lookups need the layout to be
        // in place.
        Template.initMe(this, R.layout.beizhutypelist_activity, VipListActivity.class);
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
        // The set of faded-in image URIs is static, so it is cleared here. Without this, images
        // would not fade in again on the next visit.
        AnimateFirstDisplayListener.displayedImages.clear();
        super.onBackPressed();
    }
    ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * With val 0, the list is rebuilt from the database. Otherwise the next page is read only when
     * the list holds exactly pageNum*20 rows, meaning the last page was full. Example: pageNum 1
     * with 20 rows asks for page 2. If nothing comes back, pageNum returns to 1 and a "no more"
     * toast shows. With 13 rows, only the refresh is finished and the same toast shows.
     */
    @Override
    public void queryDataFromDB(int val) {
        if (val == 0) {
        	typeList.clear();
        	queryData(Tools.getValue(this, "account"), 1, 20);
            new CompleteTask().execute();
            mPullToRefreshScrollView.scrollTo(0, 0);
        } else {
            if (pageNum * 20 == typeList.size()) {
                boolean b = queryData(Tools.getValue(this, "account"), ++pageNum, 20);
                if (!b) {
                    pageNum--;
                    Tools.toastStr(this, getString(R.string.nomore_tips));
                }
                loadComplete();
            } else {
                new CompleteTask().execute();
                Tools.toastStr(this, getString(R.string.nomore_tips));
            }
        }
        super.queryDataFromDB(val);
    }

	/**
	 * Appends every stored VipType of the shop, ordered by typeid, to typeList. The query does not
	 * use index or num. Returns true only when at least one row was found, and leaves typeList
	 * untouched when none was.
	 */
	boolean queryData(String shopid,int index,int num){
		boolean b=false;
		List<VipType> l = DBService.getInstance(this).getmDaoSession().getVipTypeDao().queryRaw("where shopid=?  order by typeid asc", shopid);
		if(l != null && l.size() != 0){
			typeList.addAll(l);
			b=true;
		}
        Tools.log("------num:" + typeList.size());
		return b;
	}
	
	TextView top_title;
	ImageView iv_back, iv_search, iv_delete;

	/**
	 * Binds the top bar and list views and sets the refresh listener. It then shows cached rows
	 * when offline and starts the server request.
	 */
	public void init() {
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);

		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);

		top_title.setText(getString(R.string.type_topbar_title_text));
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);

		ll_parent_layout=(LinearLayout) findViewById(R.id.ll_parent_layout);
		rl_beizhutype_layout=(LinearLayout) findViewById(R.id.rl_beizhutype_layout);
		tv_addType=(TextView) findViewById(R.id.tv_addType);
		tv_addType.setOnClickListener(this);
		top_bar = (RelativeLayout) findViewById(R.id.top_bar);
        mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_list);
        mPullToRefreshScrollView.scrollTo(0, 0);
        // Only the pull-down gesture is enabled, so the pull-up callback below stays empty.
        mPullToRefreshScrollView.setMode(Mode.PULL_DOWN_TO_REFRESH);
        mPullToRefreshScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
			
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				isEnd=false;
				goToGetTypeList();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				
			}
		});
		// When offline, cached rows are drawn first. The request still follows, and its failure
		// handler only toasts and ends the refresh, so the cached rows stay on screen.
		if (!(Tools.NetIsLive(this))) {
            loadCacheList();
        }
        goToGetTypeList();
	}

	/**
	 * Rebuilds the shared autocomplete name list from typeList in the same order. It runs after
	 * each save and delete.
	 */
	void changeAutoStrings(){
		StaticValues.autoStringsVip.clear();
		for(int i=0;i<typeList.size();i++){
			StaticValues.autoStringsVip.add(typeList.get(i).getName());
		}
	}
	
	/**
	 * Refills typeList from the database and draws it without any network call.
	 */
	private void loadCacheList() {
		typeList.clear();
		queryData(Tools.getValue(this, "account"), 1, 20);
        new CompleteTask().execute();
        displayBeizhuInfoList();
    }

    /**
     * The signature covers comname, btype "1" and session, while the posted params carry only
     * sign, act and session. Flag 0 marks a full reload.
     */
    private void goToGetTypeList() {
        String signStr = ParameterTools.getSign(new String[]{"comname", "btype", "session"}, new String[]{
                Tools.getValue(this, "companyid"), "1", Tools.getSession(this)
        });
        RequestParams rp = ParameterTools.getRequestParams(new String[]{"sign", "act", "session"},
                new String[]{signStr, "com_beizhucatelist", Tools.getSession(this)});
        requestTypeList("http://api.shop.example", "/app_com.php", rp, 0);
    }

    /**
     * Flag 0 replaces and redraws the list. Flag 1 is a paging load and only steps pageNum back
     * when the server reports an error. On success, JSON error and network failure alike,
     * loadComplete stops the pull indicator.
     */
    public void requestTypeList(String urlHead, String urlBody, RequestParams rp, final int flag) {
        request(urlHead, urlBody, rp, flag, mHttpc, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonStr = new String(responseBody);
                Tools.log("-----responseBody " + jsonStr);
                try {
                    JSONObject jObj = new JSONObject(jsonStr);
                    StatusModel sm = null;
                    if (jObj.has("status")) {
                        sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"), VipBeizhuTypeListActivity.this);
                    }
                    if (!(ExceptionToastTools.ifError(sm, VipBeizhuTypeListActivity.this))) {
                        // A missing data or com_beizhucatelist key throws JSONException, which
                        // leads to the connect-failed toast below.
                        JSONArray jsonArr = jObj.getJSONObject("data").getJSONArray("com_beizhucatelist");

                        if (flag == 0) {
                            getTypeCells(jsonArr);
                            displayBeizhuInfoList();
                        } 
                    } else {
                        if (flag == 1) {
                            pageNum--;
                        }
                    }
                    loadComplete();
                    if (flag == 0) {
                        mPullToRefreshScrollView.scrollTo(0, 0);
                    }
                    // Marks the first load as done for the base class field.
                    firstLoad = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    Tools.toastStr(VipBeizhuTypeListActivity.this, getString(R.string.exception_connect_faile));
                    loadComplete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Tools.toastStr(VipBeizhuTypeListActivity.this, getString(R.string.exception_connect_faile));
                if (flag == 1) {
                    pageNum--;
                }
                loadComplete();
            }
        });
    }

    /**
     * Mirrors the server list into the database. It first deletes all of the shop's VipType rows,
     * then inserts each entry and appends it to typeList. Entries are built from id and cname,
     * stamped with the current date, and keep the server's order.
     */
    private void getTypeCells(JSONArray jArr) {
    	QueryBuilder<VipType> qb=DBService.getInstance(this).getmDaoSession().getVipTypeDao().queryBuilder();
        DeleteQuery<VipType> bd = qb.where(VipTypeDao.Properties.Shopid.eq(Tools.getValue(this, "account")))
                .buildDelete();
        bd.executeDeleteWithoutDetachingEntities();
        typeList.clear();
        // A null array, or one whose text contains an "END": key, counts as empty. The shop then
        // ends with no rows in either the database or typeList.
        if (!(jArr == null || jArr.toString().contains("\"END\":"))) {
            int length = jArr.length();
        	for (int i=0; i<length;i++){
        		JSONObject o = jArr.optJSONObject(i);
        		VipType vipType = new VipType();
        		vipType.setShopid(Tools.getValue(VipBeizhuTypeListActivity.this, "account"));
        		vipType.setTypeid(o.optString("id"));
        		vipType.setName(o.optString("cname"));
        		vipType.setDate(new Date());
        		// After the bulk delete, this lookup finds a row only if the same typeid appeared
        		// earlier in this array. Reusing that row's id makes insertOrReplace overwrite it
        		// instead of adding a second row.
        		List<VipType> l = DBService.getInstance(this)
                        .getmDaoSession().getVipTypeDao()
                        .queryRaw("where shopid=? and typeid=?", Tools.getValue(VipBeizhuTypeListActivity.this, "account"),vipType.getTypeid());
        		if(l.size()!=0){
        			vipType.setId(l.get(0).getId());
        		}
        		DBService.getInstance(VipBeizhuTypeListActivity.this).getmDaoSession().getVipTypeDao().insertOrReplace(vipType);
        		typeList.add(vipType);
        	}
        }
    }
    
	LinearLayout rl_beizhutype_layout;
	List<VipType> typeList=new ArrayList<VipType>();
	List<RelativeLayout> rlList=new ArrayList<RelativeLayout>();
	/**
	 * Rebuilds every row view from typeList and refills the autocomplete names. removeAllViews
	 * also drops any unsaved new row, so canNewBeizhu is set back to true.
	 */
	private void displayBeizhuInfoList() {
		canNewBeizhu=true;
		rl_beizhutype_layout.removeAllViews();
		rlList.clear();
		StaticValues.autoStringsVip.clear();
		for(int  i=0;i<typeList.size();i++){
			Tools.log("------------displayBeizhuInfoList");
			StaticValues.autoStringsVip.add(typeList.get(i).getName());
			displayBeiZhuCell(typeList.get(i),i);
		}
	}
	
	/**
	 * Inflates a row for an existing type and tags each of its views with the row's index, which
	 * the listeners read back. When the field loses focus, an unchanged name just returns the row
	 * to display style, and a changed name is submitted under the type's id.
	 */
	void displayBeiZhuCell(final VipType vipType, int index){
		
		final RelativeLayout rl=(RelativeLayout) RelativeLayout.inflate(this, R.layout.beizhutype_view, null);
		rl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeEdit((int)v.getTag());
			}
		});
		final LinearLayout ll_title=(LinearLayout) rl.findViewById(R.id.ll_title);
		final EditText et_title=(EditText) rl.findViewById(R.id.et_title);
		final ImageView iv_save=(ImageView) rl.findViewById(R.id.iv_save);
		final ImageView iv_delete=(ImageView) rl.findViewById(R.id.iv_delete);
		et_title.setText(vipType.getName());
		rl.setTag(index);
		et_title.setTag(index);
		iv_save.setTag(index);
		iv_delete.setTag(index);
		et_title.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					changeEdit((int) v.getTag());
				}
				else{
					if(et_title.getText().toString().equals(vipType.getName())){
						changeToDisable(rl);
						ll_parent_layout.requestFocus();
					}
					else{
						submitBeizhu(vipType.getTypeid(),et_title.getText().toString());
					}
				}
			}
		});
		ll_title.setBackgroundColor(this.getResources().getColor(R.color.loginBg));
		et_title.setBackgroundColor(this.getResources().getColor(R.color.loginBg));
		et_title.setEnabled(false);
		et_title.setEnabled(true);
		iv_save.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.VISIBLE);
		iv_save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(et_title.getText().toString().equals(vipType.getName())){
					changeToDisable(rl);
					ll_parent_layout.requestFocus();
				}
				else{
					submitBeizhu(vipType.getTypeid(),et_title.getText().toString());
				}
			}
		});
		iv_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Tools.log("------iv_delete:"+rlList.size()+"   :"+typeList.size());
				// Deleting is allowed only when the two lists have the same size. While an unsaved
				// new row exists, a tap on delete is ignored.
				if(rlList.size()==typeList.size()){
					Tools.log("------iv_delete:"+(rlList.size()==typeList.size()));
					nowBeizhuIndex=(int)v.getTag();
					confirmDeleteDialog();
				}
			}
		});
		rlList.add(rl);
		rl_beizhutype_layout.addView(rl);
	}
	 int nowBeizhuIndex;
	/**
	 * The limit comes from the stored "beizhu_mem_cate_max" value and defaults to 3 when that
	 * value is empty. Example: with a limit of 3 and 3 types, a toast reports the maximum. A
	 * non-numeric stored value makes parseInt throw NumberFormatException.
	 */
	void addBeiZhu(){
		if(canNewBeizhu){
			String numStr=Tools.getValue(this, "beizhu_mem_cate_max");
			if(TextUtils.isEmpty(numStr)){
				numStr="3";
			}
			if(typeList.size()>=Integer.parseInt(numStr)){
				Tools.toastStr(this, "每个商家最多有"+numStr+"种备注类型");
			}
			else{
				canNewBeizhu=!canNewBeizhu;
		final RelativeLayout rl=(RelativeLayout) RelativeLayout.inflate(this, R.layout.beizhutype_view, null);
		rl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeEdit((Integer)v.getTag());
			}
		});
		final LinearLayout ll_title=(LinearLayout) rl.findViewById(R.id.ll_title);
		final EditText et_title=(EditText) rl.findViewById(R.id.et_title);
		final ImageView iv_save=(ImageView) rl.findViewById(R.id.iv_save);
		final ImageView iv_delete=(ImageView) rl.findViewById(R.id.iv_delete);
		// The tag is set to rlList.size() while the lists are in step, which is one past the last
		// type. Example: with 2 types the new row is tagged 2.
		rl.setTag(rlList.size());
		et_title.setTag(rlList.size());
		iv_save.setTag(rlList.size());
		iv_delete.setTag(rlList.size());
		et_title.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					changeEdit((Integer) v.getTag());
				}
				else{
					String beizhuid="";
					// A tag at or past typeList's size means the row is not saved yet. The id
					// stays empty, so the request creates a new type instead of renaming one.
					if(typeList.size()>(Integer)v.getTag()){
						beizhuid=typeList.get((Integer)v.getTag()).getTypeid();
					}
					submitBeizhu(beizhuid,et_title.getText().toString());
					
				}
			}
		});
		// The new row starts in edit style: bordered title and white field.
		ll_title.setBackgroundResource(R.drawable.a1_login_border);
		et_title.setBackgroundResource(android.R.color.white);
		iv_save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String beizhuid="";
				if(typeList.size()>(Integer)v.getTag()){
					beizhuid=typeList.get((Integer)v.getTag()).getTypeid();
				}
				submitBeizhu(beizhuid,et_title.getText().toString());
			}
		});
		iv_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(rlList.size()==typeList.size()){
					nowBeizhuIndex=(Integer) v.getTag();
					confirmDeleteDialog();
				}
			}
		});
		rlList.add(rl);
		rl_beizhutype_layout.addView(rl);
			}
		}
	}
	
	/**
	 * Records the row as current for saves and deletes. It puts that row in edit style and focuses
	 * its field, and sets every other row back to display style.
	 */
	void changeEdit(int index){
		nowBeizhuIndex=index;
		for(int i=0; i<rlList.size();i++){
			if(i==index){
				Tools.log("------------changeToEdite:"+i);
				changeToEdit(rlList.get(i));
				rlList.get(i).findViewById(R.id.et_title).requestFocus();
			}
			else{
				changeToDisable(rlList.get(i));
			}
		}
	}
	
	/**
	 * Edit style hides both the save and delete icons and gives the title a border and a white
	 * background.
	 */
	void changeToEdit(RelativeLayout rl){
		LinearLayout ll_title=(LinearLayout) rl.findViewById(R.id.ll_title);
		EditText et_title=(EditText) rl.findViewById(R.id.et_title);
		ImageView iv_save=(ImageView) rl.findViewById(R.id.iv_save);
		ImageView iv_delete=(ImageView) rl.findViewById(R.id.iv_delete);
		iv_delete.setVisibility(View.INVISIBLE);
		iv_save.setVisibility(View.INVISIBLE);
		ll_title.setBackgroundResource(R.drawable.a1_login_border);
		et_title.setBackgroundColor(getResources().getColor(android.R.color.white));
	}
	
	/**
	 * Display style shows the delete icon, hides save and paints both title views with the loginBg
	 * color.
	 */
	void changeToDisable(RelativeLayout rl){
		LinearLayout ll_title=(LinearLayout) rl.findViewById(R.id.ll_title);
		EditText et_title=(EditText) rl.findViewById(R.id.et_title);
		ImageView iv_save=(ImageView) rl.findViewById(R.id.iv_save);
		ImageView iv_delete=(ImageView) rl.findViewById(R.id.iv_delete);
		iv_delete.setVisibility(View.VISIBLE);
		iv_save.setVisibility(View.INVISIBLE);
		et_title.setEnabled(false);
		et_title.setEnabled(true);
		ll_title.setBackgroundColor(getResources().getColor(R.color.loginBg));
		et_title.setBackgroundColor(getResources().getColor(R.color.loginBg));
	}
	
	/**
	 * After all rows are reset, moving focus to the parent layout takes it away from any field.
	 */
	void changeAllDisableResetParentFocusable(){
		changeAllDisable();
    	ll_parent_layout.requestFocus();
	}
	
	void changeAllDisable(){
		for(int i=0; i<rlList.size();i++){
			changeToDisable(rlList.get(i));
		}
	}
	
    /**
     * The title is URL-encoded, then passed through replaceSymbol before signing. With an empty
     * beizhuid the signature leaves out cateid and describes a new type; otherwise it includes
     * cateid and describes a rename. Both cases send act com_beizhucateadd.
     */
    public void goToSaveBeiZhu(String btype, String beizhuid, String title) {
    	String encodedTitle = StringUtils.replaceSymbol(URLEncoder.encode(title));
    	String signStr;
    	if(TextUtils.isEmpty(beizhuid)){
    		signStr = ParameterTools.getSign(new String[]{"btype", "catename", "comname", "session"}, new String[]{
            		btype, encodedTitle, Tools.getValue(this, "companyid"), Tools.getSession(this)
            });
    	}
    	else{
    		signStr = ParameterTools.getSign(new String[]{"btype", "catename", "cateid", "comname", "session"}, new String[]{
	            		btype, encodedTitle, beizhuid, Tools.getValue(this, "companyid"), Tools.getSession(this)
                });
    	}
        RequestParams rp = ParameterTools.getRequestParams(new String[]{"sign", "act", "session"},
                new String[]{signStr, "com_beizhucateadd", Tools.getSession(this)});
        requestSaveBeiZhu("http://api.shop.example", "/app_com.php", rp, title, beizhuid);
    }

    /**
     * One progress dialog is shared by save and delete. It is created on first use and shown as
     * non-cancelable while a request runs.
     */
    MyProgressDialog dialog;
    /**
     * For a new type, the server's id comes from data.com_beizhucateadd and the VipType is built
     * here. For a rename, typeList[nowBeizhuIndex] is changed in place, which relies on changeEdit
     * having set that index when the row was focused. The finally block dismisses the dialog even
     * when the JSON cannot be parsed.
     */
    public void requestSaveBeiZhu(String urlHead, String urlBody, RequestParams rp, final String title, final String beizhuid) {
    	 if (dialog == null) {
             dialog = new MyProgressDialog(this);
         }
         dialog.setCancelable(false);
         dialog.show();
         String url = new StringBuilder(String.valueOf(urlHead)).append(urlBody).toString();
         mHttpc.post(url, rp, new AsyncHttpResponseHandler() {
             @Override
             public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                 String jsonStr = new String(responseBody);
                 Tools.log("-----responseBody " + jsonStr);
                 try {
                     JSONObject jObj = new JSONObject(jsonStr);
                     StatusModel sm = null;
                     if (jObj.has("status")) {
                         sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"), VipBeizhuTypeListActivity.this);
                     }
                     if (!(ExceptionToastTools.ifError(sm, VipBeizhuTypeListActivity.this))) {
                         JSONObject jsonObj = jObj.getJSONObject("data");
                         VipType vipType=new VipType();
                         if(TextUtils.isEmpty(beizhuid)){
                        	 String cateid = jsonObj.optString("com_beizhucateadd");
                             vipType.setName(title);
                             vipType.setShopid(Tools.getValue(VipBeizhuTypeListActivity.this, "account"));
                             vipType.setTypeid(cateid);
                         }
                         else{
                        	 typeList.get(nowBeizhuIndex).setName(title);
                        	 vipType=typeList.get(nowBeizhuIndex);
                         }
                         vipType.setDate(new Date());
                         
     	        		// The upsert is keyed on shopid and typeid. An existing row's id is
     	        		// reused, so insertOrReplace updates that row instead of duplicating it.
     	        		List<VipType> l = DBService.getInstance(VipBeizhuTypeListActivity.this)
                                 .getmDaoSession().getVipTypeDao()
                                 .queryRaw("where shopid=? and typeid=? ", Tools.getValue(VipBeizhuTypeListActivity.this, "account"),vipType.getTypeid());
     	        		if(l.size()!=0){
     	        			vipType.setId(l.get(0).getId());
     	        		}
     	        		DBService.getInstance(VipBeizhuTypeListActivity.this).getmDaoSession().getVipTypeDao().insertOrReplace(vipType);
                         // Only a new type is appended. Its row view is already the last entry of
                         // rlList, so both lists are the same size again.
                         if(TextUtils.isEmpty(beizhuid)){
                        	 typeList.add(vipType);
                         }
                         changeAutoStrings();
                     	changeAllDisableResetParentFocusable();
                     	ll_parent_layout.requestFocus();
                     	canNewBeizhu=true;
                     }
                 } catch (JSONException e) {
                     e.printStackTrace();
                 } finally {
                     dialog.dismiss();
                 }
             }

             @Override
             public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                 Tools.toastStr(VipBeizhuTypeListActivity.this, getString(R.string.exception_connect_faile));
                 dialog.dismiss();
             }
         });
    }
    
    /**
     * The signature covers btype, comname, cateid and session. The index is passed on so the
     * success handler can remove the matching entry.
     */
    public void goToDeleteBeiZhu(String btype, String beizhuid, final int index) {
    	String signStr = ParameterTools.getSign(new String[]{"btype", "comname", "cateid", "session"}, new String[]{
            		btype, Tools.getValue(this, "companyid"), beizhuid, Tools.getSession(this)
                });
    	RequestParams rp = ParameterTools.getRequestParams(new String[]{"sign", "act", "session"},
                new String[]{signStr, "com_beizhucatedel", Tools.getSession(this)});
        requestDeleteBeiZhu("http://api.shop.example", "/app_com.php", rp, index, beizhuid);
    }
    
    /**
     * The delete counts as done only when the data object's text contains "OK". Any other reply
     * shows a delete-failed toast and changes nothing.
     */
    public void requestDeleteBeiZhu(String urlHead, String urlBody, RequestParams rp, final int index, final String typeid) {
    	 if (dialog == null) {
             dialog = new MyProgressDialog(this);
         }
         dialog.setCancelable(false);
         dialog.show();
         String url = new StringBuilder(String.valueOf(urlHead)).append(urlBody).toString();
         mHttpc.post(url, rp, new AsyncHttpResponseHandler() {
             @Override
             public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                 String jsonStr = new String(responseBody);
                 Tools.log("-----responseBody " + jsonStr);
                 try {
                     JSONObject jObj = new JSONObject(jsonStr);
                     StatusModel sm = null;
                     if (jObj.has("status")) {
                         sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"), VipBeizhuTypeListActivity.this);
                     }
                     if (!(ExceptionToastTools.ifError(sm, VipBeizhuTypeListActivity.this))) {
                         JSONObject jsonObj = jObj.getJSONObject("data");
                         if(jsonObj.toString().contains("OK")){
                             // The database delete reads typeList.get(index), so it must run
                             // before the entry is removed from typeList.
                             DBService.getInstance(VipBeizhuTypeListActivity.this)
                             .getmDaoSession().getVipTypeDao().delete(typeList.get(index));
                        	 // Removes all VipExtraInfo rows whose viptypeid matches the deleted
                        	 // type, so no extra info is left pointing to it.
                        	 QueryBuilder<VipExtraInfo> qb=DBService.getInstance(VipBeizhuTypeListActivity.this).getmDaoSession().getVipExtraInfoDao().queryBuilder();
                     		DeleteQuery<VipExtraInfo> bd = qb.where(VipExtraInfoDao.Properties.Viptypeid.eq(typeid)).buildDelete();
                     		bd.executeDeleteWithoutDetachingEntities();
                        	 typeList.remove(index);
                             displayBeizhuInfoList();
                             changeAutoStrings();
                         }
                         else{
                        	 Tools.toastStr(VipBeizhuTypeListActivity.this, "删除失败！");
                         }
                     }
                 } catch (JSONException e) {
                     e.printStackTrace();
                 } finally {
                     dialog.dismiss();
                 }
             }

             @Override
             public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                 Tools.toastStr(VipBeizhuTypeListActivity.this, getString(R.string.exception_connect_faile));
                 dialog.dismiss();
             }
         });
    }

    
    /**
     * Any stored row of this shop whose name matches the title exactly blocks the save and shows a
     * same-category toast. Only a title with no match is posted, with btype "1".
     */
    void submitBeizhu( String id, String title){
    	 List<VipType> l1=DBService.getInstance(this).getmDaoSession().getVipTypeDao().queryRaw("where shopid=? and name=? ", Tools.getValue(this, "account"),title);
         if(l1.size()==0){
         	goToSaveBeiZhu("1",id,title);
         }
         else{
        	 Tools.toastStr(this, "已有相同分类！");
         }
    }
    
    /**
     * Looks up the type's id by index in typeList and starts the delete request.
     */
    void deleteBeiZhu(int index){
    	goToDeleteBeiZhu("1", typeList.get(index).getTypeid(), index);
    }
    /**
     * Fades an image in over 500 ms only the first time its URI finishes loading. The record of
     * URIs is a static synchronized list, so it is shared by all instances until onBackPressed
     * clears it.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // The add button goes through addBeiZhu, which enforces the type limit and the single
            // unsaved row.
            case R.id.tv_addType:
            	addBeiZhu();
                break;
        }
    }

	/**
	 * Request code 43 ties this dialog to the check in onPositiveButtonClicked. A confirm then
	 * deletes the row stored in nowBeizhuIndex.
	 */
	private void confirmDeleteDialog() {
		SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setMessage("确定要删除备注？")
				.setPositiveButtonText(R.string.button_ok).setNegativeButtonText(R.string.button_cancel)
				.setRequestCode(43).setTag("custom-tag").show();
	}

	@Override
	public void onCancelled(int requestCode) {
		super.onCancelled(requestCode);
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Only this screen's delete dialog triggers a delete; other request codes are passed to
		// the base class alone.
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
     * Ends the pull-to-refresh animation. It is called on every outcome of a list request.
     */
    public void loadComplete() {
        mPullToRefreshScrollView.onRefreshComplete();
    }
    
    /**
     * A press that starts outside the focused EditText moves focus to the parent layout and is not
     * passed on to the views. The field's focus-loss listener then saves or reverts the row. All
     * other touches take the usual path: the window first, then onTouchEvent.
     */
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				return false;
			}
			else{
				return super.dispatchTouchEvent(ev);
			}
		}
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Compares the touch point with the field's bounds from getLocationInWindow. The comparisons
	 * are strict, so a touch exactly on an edge counts as outside. Example: a field with left 40
	 * and width 200 treats x 240 as outside. When no EditText has focus, it returns false and
	 * leaves focus where it is.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				ll_parent_layout.requestFocus();
				return true;
			}

		}
		return false;
	}
}
