/*
 * Shows the shop's member list, filled first from a local cache and then from the server, with
 * pull-down refresh and pull-up paging in pages of 20. vipCells and vipExtraInfoMap are handed to
 * ItemForVipListAdapter, so each load changes these collections in place and then notifies the
 * adapter. Server pages go through goToGetVipList and requestVipList: flag 0 replaces the list,
 * flag 1 appends to it, and each parsed member is also upserted into the VipInfo table, keyed by
 * shop account and card number. pageNum advances on pull-up and is rolled back when that request
 * fails. isEnd stops paging once the server sends an END entry.
 */
package com.rensavel.shop.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rensavel.shop.R;
import com.rensavel.shop.StaticValues;
import com.rensavel.shop.adapter.ItemForVipListAdapter;
import com.rensavel.shop.dao.VipExtraInfo;
import com.rensavel.shop.dao.VipInfo;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.DBService;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.JsonParseUtils;
import com.rensavel.shop.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipListActivity extends AbsListViewBaseActivity implements View.OnClickListener{

	ImageView iv_back, iv_search,iv_delete,iv_addmem;
	TextView top_title;
	
	ItemForVipListAdapter vipListAdapter;
	
	/**
	 * Passed to the adapter in init and afterwards only cleared and refilled in place, never
	 * reassigned.
	 */
	List<VipInfo> vipCells = new ArrayList<VipInfo>();
	/**
	 * Extra-info rows per member, keyed by card number (kahao); also passed to the adapter and to
	 * JsonParseUtils.parseVipInfo.
	 */
	Map<String,List<VipExtraInfo>> vipExtraInfoMap = new HashMap<String,List<VipExtraInfo>>();
	
	/**
	 * 1-based number of the last requested page; isEnd is reset with it on pull-down and on later
	 * resumes.
	 */
	int pageNum = 1;
	boolean isEnd = false;
	DisplayImageOptions options;
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	/****************************读取本地数据********************************/
	@Override
	public void queryDataFromDB(int loadFlag) {
		// Cache-only paging: loadFlag 0 resets to page 1 and reloads the list from the database.
		if(loadFlag == 0){
			pageNum = 1;
			vipCells.clear();
			queryData(Tools.getValue(this, "account"),pageNum,20);
			new CompleteTask().execute();
			vipListAdapter.notifyDataSetChanged();
		}else{
			Tools.log("--------------pageNum:"+pageNum);
			// Reads the next cached page only when the list holds exactly (pageNum-1)*20 rows; for
			// example, pageNum 3 with 40 rows reads rows 40 to 59.
			if((pageNum-1)*20 == vipCells.size()){
				boolean b = queryData(Tools.getValue(this, "account"),pageNum,20);
				// An empty page steps pageNum back, never below 1, and shows the no-more toast.
				if(!b){
					pageNum --;
					if(pageNum < 1){
						pageNum =1;
					}
					Tools.toastStr(VipListActivity.this, getString(R.string.nomore_tips));
				}
				new CompleteTask().execute();
			}else {
				new CompleteTask().execute();
				Tools.toastStr(VipListActivity.this, getString(R.string.nomore_tips));
			}	
		}
		super.queryDataFromDB(loadFlag);
	}
	
	/**
	 * Reads up to numPerPage cached members for shopid, newest addtime first, at offset
	 * (pageNum-1)*20, so page 2 skips 20 rows; returns true only if rows were appended.
	 */
	boolean queryData(String shopid,int pageNum, int numPerPage){//限量取
		Tools.log("-------------queryData-pageNum:"+pageNum);
		boolean b = false;
		List<VipInfo> l = DBService.getInstance(this).getmDaoSession().getVipInfoDao().queryRaw(
				"where shopid=?" +"  "+"order by addtime desc"+ " " +"limit ?,?", shopid,(pageNum-1)*20+"",numPerPage+""
				);

		if(l != null && l.size() != 0){
			vipCells.addAll(l);
			b = true;
		}

		// Reloads extra info for every member now in vipCells, not just the new page, ordered by
		// date and keyed by kahao; the card number is matched against the vipid column.
		for(int i =0;i<vipCells.size();i++){
		 Tools.log("---vipid"+vipCells.get(i).getVipid()+"{  "+vipCells.get(i).getKahao());
			List<VipExtraInfo> ll = DBService.getInstance(this).getmDaoSession().getVipExtraInfoDao().queryRaw(
					"where shopid=? and vipid=? order by date asc ", shopid,vipCells.get(i).getKahao());	
			
			vipExtraInfoMap.put(vipCells.get(i).getKahao(), ll);
		}

		return b;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.c1_viplist_activity, VipListActivity.class);
		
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
		// 当第二次进入时才请求数据
		if (!firstLoad) {
			// init has already fetched page 1, so the first resume only clears firstLoad; later
			// resumes reset paging and fetch page 1 again, which replaces the list.
			isEnd = false;
			pageNum = 1;
			goToGetVipList(pageNum,0);
		}
		if (firstLoad) {
			firstLoad = false;
		}
		// A set StaticValues.isRefreshMember is cleared here and forces a page-1 fetch, even on
		// the first resume.
		if(StaticValues.isRefreshMember){
			StaticValues.isRefreshMember = false;
			goToGetVipList(1,0);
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
		
		// displayedImages is static, so clearing it makes avatars fade in again the next time the
		// list is opened.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}
	
	public void init(){
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_tx) // resource or
															// drawable
				.showImageForEmptyUri(R.drawable.default_tx) // resource or
																// drawable
				.showImageOnFail(R.drawable.default_tx) // resource or
														// drawable
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		iv_addmem = (ImageView) findViewById(R.id.iv_addmem);	
		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		iv_addmem.setOnClickListener(this);
		
		top_title.setText(getString(R.string.c1_topbar_title_text));
		iv_search.setVisibility(View.VISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		iv_addmem.setVisibility(View.VISIBLE);
		
		/**********列表部分**********/
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down refresh and pull-up paging, which the two callbacks below handle.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					// 下拉刷新
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						isEnd = false;
						pageNum = 1;
						goToGetVipList(pageNum,0);

					}

					// 上拉加载更多
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (!isEnd) {
							// Increments pageNum before requesting; requestVipList undoes the step
							// if that page fails.
							pageNum = ++pageNum;
							goToGetVipList(pageNum,1);
						} else {
							Tools.toastStr(VipListActivity.this,getString(R.string.nomore_tips));
							new CompleteTask().execute();
						}
					}

				});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {

					}

				});
		
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Shifts by one for the header row the pull-to-refresh list places at position 0,
				// so row 1 maps to vipCells index 0.
				int pos = position - 1;
				Intent intent_vip = new Intent();
				intent_vip.putExtra("realName", vipCells.get(pos).getName());//姓名
				// The balance extra carries getAllXiaoFei, which VipDetailActivity splits on "_"
				// into phone and car.
				intent_vip.putExtra("balance", vipCells.get(pos).getAllXiaoFei());//余额
				intent_vip.putExtra("avatar", vipCells.get(pos).getAvatar());//头像字段
				intent_vip.putExtra("kahao", vipCells.get(pos).getKahao());//会员ID
				
				intent_vip.setClass(VipListActivity.this, VipDetailActivity.class);
				startActivity(intent_vip);
				
			}

		});
		
		vipListAdapter = new ItemForVipListAdapter();
		vipListAdapter.initMe(this,vipCells,vipExtraInfoMap,imageLoader,options,animateFirstListener);
		mPullRefreshListView.setAdapter(vipListAdapter);
		
		// Cached rows are shown first, then page 1 is requested; a successful response clears them
		// and replaces them.
		loadCacheList();
		goToGetVipList(pageNum,0);

	}
	
	/**
	 * Shows only the first 20 cached members; queryData's true or false result is ignored here.
	 */
	public void loadCacheList() {//更新本地缓存
		vipCells.clear();
		queryData(Tools.getValue(this, "account"),1,20);// 缓存的数量             
		new CompleteTask().execute();
		vipListAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs after a parsed response, whether its status was success or error, to redraw the list
	 * and close the refresh indicator.
	 */
	public void loadComplete(){
		vipListAdapter.notifyDataSetChanged();
		mPullRefreshListView.onRefreshComplete();
	}
	
	/***************************会员列表************************************/
	public void goToGetVipList(int pageNum,int pullFlag){
		// The sign covers comname, the page number, an empty key and the session, while the
		// request itself sends only sign, act and session, so the page argument reaches the server
		// only through the sign.
		String signStr = ParameterTools.getSign(new String[] { "comname", "page", "key", "session" }, 
				new String[] { Tools.getValue(this, "companyid"), pageNum + "", "", Tools.getSession(this)});
		RequestParams rp = ParameterTools.getRequestParams(new String[] { "sign", "act", "session" }, 
				new String[] { signStr, "com_memlist", Tools.getSession(this) });
		requestVipList("http://cards.shop.example","/app_com.php",rp,pullFlag);
	}
	
	public void requestVipList(String urlHead,String urlBody,RequestParams rp,final int flag){
		// request and mHttpc are inherited; flag says whether the response replaces (0) or extends
		// (1) the list.
		request(urlHead,urlBody,rp,flag,mHttpc,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody "+ jsonStr);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					if(jObj.has("status")){
						sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"),VipListActivity.this);
					}
					// A missing status leaves sm null, which is passed to
					// ExceptionToastTools.ifError as it is; a missing data or com_memlist key
					// throws JSONException, which the catch below handles.
					if(!ExceptionToastTools.ifError(sm, VipListActivity.this)){ 
						JSONObject jData = jObj.getJSONObject("data"); 
						JSONArray jsonArr = jData.getJSONArray("com_memlist");
						if (flag == 0) {
							// 刷新
							getVipCells(jsonArr);
						} else if (1 == flag) {
							// 加载
							getMoreVipCells(jsonArr);
						}
					}else{
						// A failed pull-up rolls pageNum back, for example from 3 to 2, so the
						// next pull-up asks for page 3 again; the floor keeps it at 1 or above.
						if(flag == 1){
							pageNum--;
							if(pageNum < 1)
								pageNum =1;
						}
					}
					loadComplete();
				} catch (JSONException e) {
					e.printStackTrace();
					if(flag == 1){
						pageNum--;
						if(pageNum < 1)
							pageNum =1;
					}
					new CompleteTask().execute();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A network failure toasts a connection error and applies the same pull-up
				// rollback.
				Tools.toastStr(VipListActivity.this, getString(R.string.exception_connect_faile));
				if(flag == 1){
					pageNum--;
					if(pageNum < 1)
						pageNum =1;
				}
				new CompleteTask().execute();
			}
		});
	}
	
	public void getViplistInfoFromJson(JSONArray jsonArr){
		if(jsonArr != null){
			int len = jsonArr.length();
			for (int i = 0; i < len; i++) {
				JSONObject json = (JSONObject) jsonArr.opt(i);
				// An element with an END key marks the last page and adds no member; later
				// elements are still processed.
				if(json.has("END")){
					isEnd = true;
				}else{
					VipInfo vi = JsonParseUtils.parseVipInfo(json, this,vipExtraInfoMap);
					//缓存数据
					vi.setShopid(Tools.getValue(this, "account"));
					vipCells.add(vi);
					
					//写缓存数据库
					List<VipInfo> l = DBService.getInstance(this).getmDaoSession().getVipInfoDao().queryRaw(
							" where shopid=? and kahao=?", 
							Tools.getValue(this, "account"),vi.getKahao());
					if(l.size() != 0){
						vi.setId(l.get(0).getId());
					}
					DBService.getInstance(this).getmDaoSession().getVipInfoDao().insertOrReplace(vi);
				}
			}
		}
	}
	
	/**
	 * Refresh: clears the list first, so page 1 replaces both cached rows and older server rows.
	 */
	public void getVipCells(JSONArray jsonArr) {
		vipCells.clear();
		getViplistInfoFromJson(jsonArr);
	}

	/**
	 * Paging: appends to the list without clearing it.
	 */
	public void getMoreVipCells(JSONArray jsonArr) {
		getViplistInfoFromJson(jsonArr);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			//返回
			finish();
			break;
		case R.id.iv_search:
			Template.goToActivity(this, SearchVipListActivity.class);
			break;
		case R.id.iv_addmem:
			Template.goToActivity(this, VipAddActivity.class);
			break;
		default:
			break;
		}
	}


	/**
	 * Fades each avatar in for 500 ms only the first time its URI is shown. Unlike the detail
	 * screen's listener, it does not round the image, and its static URI list persists until
	 * onBackPressed clears it.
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
	
}
