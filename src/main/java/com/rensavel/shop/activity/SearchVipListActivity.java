/*
 * Searches a paged member list by keyword and shows the results in a pull-to-refresh list. A new
 * search starts at page 1 and replaces the list (flag 0); it is started by the search icon, the
 * keyboard's send or Enter key, or a pull-down. A pull-up asks for the next page and appends to
 * the list (flag 1). Each request is signed and sent through the base class, and its JSON reply
 * fills vipCells, which the adapter reads directly. A reply entry holding "END" sets isEnd, which
 * stops further pull-ups until a new search. Tapping a row opens a detail screen, or, when isShop
 * is not "0", stores the card in StaticValues and closes.
 */
package com.rensavel.shop.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.JsonParseUtils;
import com.rensavel.shop.util.StringUtils;
import com.rensavel.shop.util.Tools;

import java.net.URLEncoder;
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

public class SearchVipListActivity extends AbsListViewBaseActivity implements View.OnClickListener {

	ImageView iv_back,iv_search;
	EditText ev_keyword;
	DisplayImageOptions options;
	ItemForVipListAdapter vipListAdapter;
	/**
	 * Read from the intent in init; "0" opens a detail screen on tap and skips the request for an
	 * empty keyword, while any other value picks a card on tap and lets an empty keyword still be
	 * sent.
	 */
	String isShop = "0";
	/**
	 * The adapter is given this same list, so clearing or appending here changes the rows shown
	 * after loadComplete calls notifyDataSetChanged.
	 */
	List<VipInfo> vipCells = new ArrayList<VipInfo>();

	/**
	 * Last page requested; a failed pull-up steps it back so the same page is asked for again.
	 */
	int pageNum = 1;
	boolean isEnd = false;
	String keyWord = "";

	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Filled by JsonParseUtils.parseVipInfo as rows are parsed and handed to the adapter along
	 * with vipCells.
	 */
	Map<String, List<VipExtraInfo>> vipExtraInfoMap = new HashMap<String, List<VipExtraInfo>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(SearchVipListActivity.this,
				R.layout.c1_viplist_search_activity,
				SearchVipListActivity.class);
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
		// The displayed-URI set is static and outlives this screen, so it is cleared here so that
		// images fade in again on the next visit.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}

	public void init() {
		isShop="0";
		if (getIntent().getStringExtra("isShop") != null) {
			isShop = getIntent().getStringExtra("isShop");
		}
		
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_tx)
				.showImageForEmptyUri(R.drawable.default_tx)
				.showImageOnFail(R.drawable.default_tx)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(
						true)
				.build();
		
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		ev_keyword = (EditText) findViewById(R.id.ev_keyword);

		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		ev_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				// Accepts the IME send action or a hardware Enter key event; other editor actions
				// are left unhandled and return false.
				if (actionId == EditorInfo.IME_ACTION_SEND || 
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					isEnd = false;
					pageNum = 1;
					goToSearch(pageNum, 0);
					handled = true;
				}

				return handled;
			}
		});
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// isEnd is cleared here and by a new search, so paging can continue past a
				// previously seen end marker.
				isEnd = false;
				pageNum = 1;
				goToSearch(pageNum, 0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Once an END entry has been seen, no request is sent, and CompleteTask runs in
				// place of the request.
				if (!isEnd) {
					pageNum += 1;
					goToSearch(pageNum, 1);
				} else {
					Tools.toastStr(SearchVipListActivity.this,getString(R.string.nomore_tips));
					new CompleteTask().execute();
				}
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list's header view takes position 0
				position = position - 1;
				if(isShop.equals("0")){
					Intent intent = new Intent();
					intent.putExtra("realName", vipCells.get(position).getName());
					intent.putExtra("balance", vipCells.get(position).getAllXiaoFei());
					intent.putExtra("avatar", vipCells.get(position).getAvatar());
					intent.putExtra("kahao", vipCells.get(position).getKahao());
					intent.setClass(SearchVipListActivity.this, VipDetailActivity.class);
					startActivity(intent);
				}else{
					// The total field is split on underscores, and only a four-part value gives a
					// phone, taken from the second part; for example "a_b_c_d" yields "b", while
					// other shapes leave global_card_phone unchanged.
					String ary_total[] = vipCells.get(position).getAllXiaoFei().split("_");
					StaticValues.global_card_name = vipCells.get(position).getName();
					if(ary_total != null){
						if(ary_total.length == 4){
							StaticValues.global_card_phone = ary_total[1];
						}
					}
					StaticValues.global_card_open = true;
					SearchVipListActivity.this.finish();
				}
			}
		});
		vipListAdapter = new ItemForVipListAdapter();
		vipListAdapter.initMe(SearchVipListActivity.this, vipCells, vipExtraInfoMap, imageLoader,
				options, animateFirstListener);
		mPullRefreshListView.setAdapter(vipListAdapter);
		// In "0" mode the empty list is just settled; otherwise setRefreshing puts the list into a
		// refreshing state, which in this library calls onPullDownToRefresh, so page 1 is
		// requested at once.
		if(isShop.equals("0")){
			loadComplete();
		}else{
			mPullRefreshListView.setRefreshing(false);
		}
	}
	
	public void goToSearch(int pageNum, int pullFlag){
		keyWord=ev_keyword.getText().toString();
		// An empty keyword in "0" mode sends nothing and only ends the refresh indicator.
		if (TextUtils.isEmpty(keyWord) && isShop.equals("0")) {
			new CompleteTask().execute();
		} else {
			// The keyword is trimmed, URL-encoded with the platform default charset, then passed
			// through StringUtils.replaceSymbol.
			String urlencodeKeyStr = StringUtils.replaceSymbol(URLEncoder.encode(keyWord.trim()));
			goToGetVipList(pageNum, pullFlag, urlencodeKeyStr);
		}
	}

	public void loadComplete() {
		vipListAdapter.notifyDataSetChanged();
		mPullRefreshListView.onRefreshComplete();
	}

	public void goToGetVipList(int pageNum, int pullFlag, String keyword) {
		// The signature covers company id, page, encoded keyword and session in that order, while
		// the request parameters carry only the sign, the action "com_memlist" and the session.
		String signStr = ParameterTools.getSign(new String[] { "comname", "page", "key", "session" }, new String[] {
				Tools.getValue(this, "companyid"), pageNum + "", keyword,Tools.getSession(this)});
		RequestParams rp = ParameterTools.getRequestParams(
				new String[] { "sign", "act", "session" }, new String[] { signStr,
						"com_memlist",Tools.getSession(this)});
		requestVipList("http://service.example", "/app_com.php", rp, pullFlag);
	}

	public void requestVipList(String urlHead, String urlBody, RequestParams rp, final int flag) {
		// Flag 0 or 1 is kept final so the callback can tell a fresh search from an appended page.
		request(urlHead, urlBody, rp, flag, mHttpc, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"),SearchVipListActivity.this);
					}
					// sm stays null when the reply has no "status" object, and that null is passed
					// on to ifError unchanged.
					if (!ExceptionToastTools.ifError(sm,SearchVipListActivity.this)) {
						JSONObject jData = jObj.getJSONObject("data");
						JSONArray jsonArr = jData.getJSONArray("com_memlist");
						// Flag 0 replaces the current rows and flag 1 appends to them; any other
						// flag parses nothing.
						if (flag == 0) {
							getVipCells(jsonArr);
						} else if (1 == flag) {
							getMoreVipCells(jsonArr);
						}
					} else {
						// Undoes the increment from onPullUpToRefresh; for example page 3 failing
						// drops pageNum back to 2, so the next pull-up asks for 3 again.
						if (flag == 1) {
							pageNum = pageNum - 1;
						}
					}
					// Runs for both success and error status, so the list is redrawn and the
					// refresh indicator is stopped either way.
					loadComplete();
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply or missing "data" array also rolls back a pull-up page.
					if (flag == 1) {
						pageNum = pageNum - 1;
					}
					new CompleteTask().execute();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Tools.toastStr(SearchVipListActivity.this,getString(R.string.exception_connect_faile));
				if (flag == 1) {
					pageNum = pageNum - 1;
				}
				new CompleteTask().execute();
			}
		});
	}

	public void getViplistInfoFromJson(JSONArray jsonArr) {
		if (jsonArr != null) {
			int len = jsonArr.length();
			for (int i = 0; i < len; i++) {
				JSONObject json = (JSONObject) jsonArr.opt(i);
				// An entry with an "END" key only marks the last page and never becomes a row;
				// every other entry is parsed into a VipInfo.
				if (json.has("END")) {
					isEnd = true;
				} else {
					VipInfo vipInfo = JsonParseUtils.parseVipInfo(json,SearchVipListActivity.this,vipExtraInfoMap);
					vipCells.add(vipInfo);
				}
			}
		}
	}

	public void getVipCells(JSONArray jsonArr) {
		// Clearing before parsing means a new search never mixes with rows from an earlier
		// keyword.
		vipCells.clear();
		getViplistInfoFromJson(jsonArr);
	}

	public void getMoreVipCells(JSONArray jsonArr) {
		getViplistInfoFromJson(jsonArr);
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so the URIs already faded in are shared by every instance and
		 * are safe to touch from loader callbacks.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Only the first completed load of each URI fades in over 500 ms; later loads of
				// the same URI appear without animation.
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
		case R.id.iv_search:
			// Resets paging the same way as the keyboard action, so a new search can pass an
			// earlier END marker.
			isEnd = false;
			pageNum = 1;
			goToSearch(pageNum, 0);
			break;
		default:
			break;
		}
	}
}
