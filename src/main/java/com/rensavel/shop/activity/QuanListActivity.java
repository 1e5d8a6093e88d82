/*
 * Shows a pageable list of coupons for one selected activity, with that activity's sale and check
 * counts in a header and a dropdown for choosing another activity. On start, cached activities and
 * coupons are read from the local DAO session and shown at once, then a signed request fetches
 * fresh data from the server. A first-page response rebuilds the activity list and replaces the
 * coupons, while a later-page response appends coupons. Every parsed record is written back to the
 * database. The adapter, the database paging and the server paging all share quanCells, pageNum,
 * isEnd and itemid. The selected activity id lives in the "default_huodong" preference, so it
 * survives restarts.
 */
package com.rensavel.shop.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rensavel.shop.R;
import com.rensavel.shop.adapter.ItemForQuanListAdapter;
import com.rensavel.shop.dao.CouponInfo;
import com.rensavel.shop.dao.HuodongInfo;
import com.rensavel.shop.expandtabview.ExpandTabViewNoIcon;
import com.rensavel.shop.expandtabview.ViewSingle;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.DBService;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.JsonParseUtils;
import com.rensavel.shop.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuanListActivity extends AbsListViewBaseActivity implements View.OnClickListener {

	TextView top_title;
	ImageView iv_delete;
	ImageView iv_search;
	ImageView iv_back;
	TextView tv_alreadysale;
	TextView tv_alreadycheck;
	TextView tv_notcheck;
	ItemForQuanListAdapter quanListAdapter;
	/**
	 * Backing list handed to quanListAdapter; it is cleared and refilled in place, so the adapter
	 * always sees the same list object.
	 */
	List<CouponInfo> quanCells = new ArrayList<CouponInfo>();
	List<HuodongInfo> huodongCells = new ArrayList<HuodongInfo>();
	/**
	 * One-based page counter; a page is 20 rows, so page n starts at offset (n - 1) * 20.
	 */
	int pageNum = 1;
	/**
	 * Set once the server sends an "END" entry; only a pull-down clears it again.
	 */
	boolean isEnd = false;
	/**
	 * Id of the selected activity; it stays "" until one is read from preferences or from a server
	 * response.
	 */
	String itemid = "";
	String itemname = "";
	private ExpandTabViewNoIcon expandTabView;
	private ViewSingle viewRight;
	private ArrayList<View> mViewArray = new ArrayList<View>();

	@Override
	public void queryDataFromDB(int isPullDown) {
		// Without a stored activity there is nothing to page through, so only the refresh is
		// finished.
		String default_huoid = Tools.getValue(this, "default_huodong");
		if (!TextUtils.isEmpty(default_huoid)) {
			if (isPullDown == 0) {
				quanCells.clear();
				queryData(Tools.getValue(this, "account"), 1, 20, default_huoid);

				new CompleteTask().execute();
				mPullRefreshListView.scrollTo(0, 0);

			} else {
				// Pages only when every earlier page was full; for example, pageNum 3 with exactly
				// 40 cached coupons reads rows 40 to 59. A shorter list means the last page was
				// partial and there is no more data.
				if ((pageNum - 1) * 20 == quanCells.size()) {
					boolean b = queryData(Tools.getValue(this, "account"), pageNum, 20, default_huoid);
					if (!b) {
						// Rolls the counter back so the next pull-up asks for the same page again.
						pageNum = pageNum - 1;
						Tools.toastStr(this, getString(R.string.nomore_tips));
					}
					new CompleteTask().execute();
				} else {
					new CompleteTask().execute();
					Tools.toastStr(this, getString(R.string.nomore_tips));
				}
			}
			super.queryDataFromDB(isPullDown);
		} else {
			new CompleteTask().execute();
		}

	}

	boolean queryData(String shopid, int pageNum, int pageSize, String huodongid) {
		boolean b = false;
		if (TextUtils.isEmpty(huodongid)) {
			b = false;
		} else {
			// The offset is always built from a page size of 20, whatever pageSize is; pageNum 2
			// gives "limit 20,20".
			List<CouponInfo> l = DBService.getInstance(QuanListActivity.this).getmDaoSession().getCouponInfoDao().queryRaw("where shopid=? and huodongid=? limit ?,?", shopid, huodongid, ((pageNum - 1) * 20) + "",
					pageSize + "");

			if (l != null && l.size() != 0) {
				b = true;
				quanCells.addAll(l);
			} else {
				b = false;
			}
			Tools.log("------num:" + quanCells.size());
			// Refreshes the header counts for this activity from the cached activity list, so
			// huodongCells must be filled before this runs.
			changeTopValue(huodongid);
		}
		return b;
	}

	void getHuoDongDataFromDB(String shopid, int pageSize) {
		huodongCells.clear();
		// Uses the field pageNum for the offset; at start-up it is 1, so this reads the first
		// pageSize activities of the shop.
		List<HuodongInfo> l = DBService.getInstance(QuanListActivity.this).getmDaoSession().getHuodongInfoDao().queryRaw("where shopid=? " + " limit ?,?", shopid, ((pageNum - 1) * 20) + "", pageSize + "");

		if (l != null && l.size() != 0) {
			huodongCells.addAll(l);
			// The stored selection is only taken when cached activities exist; otherwise itemid
			// keeps its previous value.
			itemid = Tools.getValue(this, "default_huodong");
		}
		changeTopValue(itemid);
		Tools.log("------l.size():" + l.size());

	}

	/**
	 * Shows the counts of every cached activity whose id equals huodongid. If none match, the
	 * header is left unchanged.
	 */
	void changeTopValue(String huodongid) {
		if (huodongCells != null && huodongCells.size() > 0) {
			for (HuodongInfo hi : huodongCells) {
				if (huodongid.equals(hi.getHuodongid())) {
					setTopValue(hi);
				}

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.quanlist_activity, VipListActivity.class);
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
		// The fade-in history is static, so it is cleared here to let images fade in again the
		// next time this screen opens.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}

	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	DisplayImageOptions options;

	public void init() {
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);

		tv_alreadysale = (TextView) findViewById(R.id.tv_alreadysale);
		tv_alreadycheck = (TextView) findViewById(R.id.tv_alreadycheck);
		tv_notcheck = (TextView) findViewById(R.id.tv_notcheck);
		{
			RelativeLayout m_rl_top_bar = (RelativeLayout) findViewById(R.id.top_bar);
			RelativeLayout ll_select_titlelayout = (RelativeLayout) findViewById(R.id.ll_select_titlelayout);
			expandTabView = new ExpandTabViewNoIcon(this);
			viewRight = new ViewSingle(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			expandTabView.setLayoutParams(lp);
			ll_select_titlelayout.addView(expandTabView);
			expandTabView.setGravity(Gravity.CENTER);
			initTabView();
			initListener();
		}
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH lets the list refresh from the top (reload page 1) and load more from the bottom
		// (next page).
		mPullRefreshListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
				isEnd = false;
				pageNum = 1;
				goToGetQuanList(pageNum, 0);
			}

			@Override
			public void onPullUpToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
				// After the server has sent its end marker, a pull-up makes no request and only
				// ends the refresh gesture.
				if (!isEnd) {
					pageNum += 1;
					goToGetQuanList(pageNum, 1);
				} else {
					Tools.toastStr(QuanListActivity.this, getString(R.string.nomore_tips));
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
			}
		});
		quanListAdapter = new ItemForQuanListAdapter();
		quanListAdapter.initMe(this, quanCells, imageLoader, options, animateFirstListener);
		mPullRefreshListView.setAdapter(quanListAdapter);

		// Cached rows are shown first, so the list has content before the network reply arrives.
		// The request that follows starts at page 1 with flag 0.
		loadCacheList();
		goToGetQuanList(pageNum, 0);
	}

	void initTabView() {
		mViewArray.add(viewRight);
		ArrayList<String> mTextArray = new ArrayList<String>();
		mTextArray.add("全部");
		expandTabView.setValue(mTextArray, mViewArray);
		expandTabView.setTitle(viewRight.getShowText(), 0);
	}

	private void initListener() {
		viewRight.setOnSelectListener(new ViewSingle.OnSelectListener() {
			// 获得点击的列表的内容
			@Override
			public void getValue(String paixuid, String showText) {
				// Choosing an activity saves it as the default and empties the list before the new
				// data loads.
				itemid = paixuid;
				Tools.setValue(QuanListActivity.this, "default_huodong", itemid);
				quanCells.clear();

				// With the mode forced to pull-from-start, the refresh started on the next line is
				// taken as a pull-down, which resets paging and requests page 1.
				mPullRefreshListView.setmCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
				mPullRefreshListView.setRefreshing(false);
				onRefresh(viewRight, showText);
				loadComplete();
			}
		});
	}

	private void onRefresh(View view, String showText) {
		expandTabView.onPressBack();
		int position = getPosition(view);
		// A view that is not in mViewArray gives -1, and then the title is left alone.
		if (position >= 0 && !expandTabView.getTitle(position).equals(showText)) {
			expandTabView.setTitle(showText, position);
		}
		Toast.makeText(this, showText, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Compares by reference, so only the exact view objects added in initTabView match.
	 */
	private int getPosition(View tView) {
		for (int i = 0; i < mViewArray.size(); i++) {
			if (mViewArray.get(i) == tView) {
				return i;
			}
		}
		return -1;
	}

	private void loadCacheList() {
		// Activities are loaded before coupons because queryData sets the header counts by
		// searching huodongCells.
		getHuoDongDataFromDB(Tools.getValue(this, "account"), 20);
		queryData(Tools.getValue(this, "account"), pageNum, 20, Tools.getValue(this, "default_huodong"));
		itemname = Tools.getValue(this, "default_huodong_name");
		viewRight.setDataAdapter(huodongCells);
		viewRight.refreshData();
		if (huodongCells.size() != 0) {
			expandTabView.setTitle(itemname, 0);
		}
	}

	void setTopValue(HuodongInfo hdi) {
		tv_alreadysale.setText(hdi.getOrderover());
		tv_alreadycheck.setText(hdi.getCheckover());
		tv_notcheck.setText(hdi.getChecking());
	}

	private void goToGetQuanList(int pageNum, final int pullFlag) {
		// The page number and the selected activity id go into the request only through the sign.
		// The parameter pageNum hides the field of the same name here.
		String sign = ParameterTools.getSign(new String[] { "comname", "page", "itemid", "session" }, new String[] { Tools.getValue(this, "companyid"), pageNum + "", itemid, Tools.getSession(this) });
		RequestParams rp = ParameterTools.getRequestParams(new String[] { "sign", "act", "session" }, new String[] { sign, "com_huodong_detail", Tools.getSession(this) });

		requestQuanList("https://shop-api.example", "/app_com.php", rp, pullFlag);
	}

	public void requestQuanList(String urlHead, String urlBody, RequestParams rp, final int flag) {
		request(urlHead, urlBody, rp, flag, mHttpc, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] hea, byte[] responseBody) {
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel statusModel = null;
					if (jObj.has("status")) {
						statusModel = StatusModel.getStatusFromJson(jObj.getJSONObject("status"), QuanListActivity.this);
					}
					if (!ExceptionToastTools.ifError(statusModel, QuanListActivity.this)) {
						JSONObject jsonObj = jObj.getJSONObject("data").getJSONObject("com_huodong_detail");
						// Flag 0 is a first-page load: activities are rebuilt, and the coupon list
						// is replaced rather than appended to.
						if (flag == 0) {
							getHuodongCells(jsonObj);
							viewRight.setDataAdapter(huodongCells);
							viewRight.refreshData();
							if (huodongCells.size() != 0) {

								expandTabView.setTitle(itemname, 0);
							}

							getQuanCells(jsonObj.getJSONArray("couponlist"));

						} else if (1 == flag) {
							getMoreQuanCells(jsonObj.getJSONArray("couponlist"));
						}
					} else {
						// A page that failed on the server is not counted, so a later pull-up asks
						// for it again; the counter never drops below 1.
						if (flag == 1) {
							pageNum = pageNum - 1;
							if (pageNum < 1) {
								pageNum = 1;
							}
						}
					}
					// Runs after both success and error statuses, so the adapter is notified and
					// the refresh indicator stops.
					loadComplete();
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that cannot be parsed ends through CompleteTask instead of
					// loadComplete, so the adapter is not told of any change.
					new CompleteTask().execute();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Tools.toastStr(QuanListActivity.this, getString(R.string.exception_connect_faile));
				if (flag == 1) {
					pageNum = pageNum - 1;
					if (pageNum < 1) {
						pageNum = 1;
					}
				}
				new CompleteTask().execute();
			}
		});
	}

	public void getQuanCells(JSONArray jsonArr) {
		quanCells.clear();
		getQuanlistInfoFromJson(jsonArr);
	}

	public void getHuodongCells(JSONObject jsonObj) {
		if (jsonObj != null) {
			// The list is cleared before parsing. If "orderinfo" or "itemlist" is missing, the
			// exception below leaves it empty.
			huodongCells.clear();

			try {
				JSONObject orderObj = jsonObj.getJSONObject("orderinfo");
				JSONArray itemlistJson = jsonObj.getJSONArray("itemlist");
				// This local itemid hides the field; it is the activity the server marks as
				// current, and it is copied into the field below only when a listed item matches
				// it.
				String itemid = orderObj.optString("itemid");
				String title = orderObj.optString("title");
				String _orderover = orderObj.optString("orderover");
				String _checkover = orderObj.optString("checkover");
				String _notcheck = orderObj.optString("checking");
				int length = itemlistJson.length();
				for (int i = 0; i < length; i++) {
					JSONObject o = (JSONObject) itemlistJson.opt(i);

					HuodongInfo hdi = JsonParseUtils.parseHuodongInfo(o, this);
					hdi.setShopid(Tools.getValue(this, "account"));
					// Only the matching activity gets the order counts from "orderinfo" and
					// becomes the saved default along with its title; the other activities are
					// stored without those counts.
					if (itemid.equals(hdi.getHuodongid())) {
						QuanListActivity.this.itemid = itemid;
						Tools.setValue(this, "default_huodong", QuanListActivity.this.itemid);

						itemname = title;

						Tools.setValue(this, "default_huodong_name", itemname);

						hdi.setOrderover(_orderover);
						hdi.setCheckover(_checkover);
						hdi.setChecking(_notcheck);
						setTopValue(hdi);
					}
					List<HuodongInfo> l = DBService.getInstance(this).getmDaoSession().getHuodongInfoDao().queryRaw("where shopid=? and huodongid=?", Tools.getValue(this, "account"), hdi.getHuodongid());
					if (l.size() != 0) {
						// Reuses the existing row id for the same shop and activity, so
						// insertOrReplace overwrites that row rather than adding a duplicate.
						hdi.setId(l.get(0).getId());
					}
					DBService.getInstance(this).getmDaoSession().getHuodongInfoDao().insertOrReplace(hdi);
					huodongCells.add(hdi);
					Tools.log("----huodong:" + hdi.getTitle());
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	public void getMoreQuanCells(JSONArray jsonArr) {
		getQuanlistInfoFromJson(jsonArr);
	}

	public void getQuanlistInfoFromJson(JSONArray jsonArr) {
		if (jsonArr != null) {
			int length = jsonArr.length();
			CouponInfo coupon = null;
			for (int i = 0; i < length; i++) {
				JSONObject json = (JSONObject) jsonArr.opt(i);
				// An entry with an "END" key is a marker, not a coupon: it stops further pull-ups
				// and is not added to the list.
				if (json.has("END")) {
					isEnd = true;
					continue;
				} else {
					coupon = JsonParseUtils.parseQuanInfo(json, this);
					coupon.setShopid(Tools.getValue(this, "account"));
					// Coupons are tagged with the activity selected at parse time, which is also
					// the activity used by the database paging query.
					coupon.setHuodongid(itemid);
					quanCells.add(coupon);
					// Looks up an existing row by shop, activity and coupon id, so a coupon seen
					// again replaces its old row instead of being inserted twice.
					List<CouponInfo> l = DBService.getInstance(QuanListActivity.this).getmDaoSession().getCouponInfoDao().queryRaw("where shopid=? and huodongid=? and couponid=?", Tools.getValue(this, "account"),
							coupon.getHuodongid(), coupon.getCouponid());
					if (l.size() != 0) {
						coupon.setId(l.get(0).getId());
					}
					DBService.getInstance(QuanListActivity.this).getmDaoSession().getCouponInfoDao().insertOrReplace(coupon);
				}
			}
		}
	}

	/**
	 * The adapter must be notified after quanCells changes, and this also ends the pull-to-refresh
	 * animation.
	 */
	public void loadComplete() {
		quanListAdapter.notifyDataSetChanged();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void onClick(View v) {
		// Clicks on iv_search match no case and do nothing.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_scan:
			Template.goToActivity(this, I1_ScanActivity.class);
			break;
		}

	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so the record is shared by every instance of this screen and
		 * safe to use from image-loading callbacks.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Each URI fades in over 500 ms only the first time it is shown; later loads of
				// the same URI show without animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
