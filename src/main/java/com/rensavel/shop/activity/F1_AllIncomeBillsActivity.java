/*
 * Shows a merchant's income bills in a pull-to-refresh list and keeps a local database copy of
 * them. onCreate runs init to build the views and adapter, then loadData fills the list from up to
 * 20 stored rows before asking the server for page 1. A server reply with flag 0 replaces the list
 * and the two totals at the top, while flag 1 appends a page. Each parsed bill is also written to
 * the database under the "account" value. The pull handlers and the response callbacks share
 * pageNum and isEnd: a failed load-more steps pageNum back so the same page is asked for again.
 */
package com.rensavel.shop.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.rensavel.shop.adapter.ItemForAllIncomeBilListAdapter;
import com.rensavel.shop.dao.IncomeBill;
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

public class F1_AllIncomeBillsActivity extends AbsListViewBaseActivity
		implements View.OnClickListener {

	TextView top_title;
	ImageView iv_back, iv_search,iv_delete;
	TextView tv_cangetnum, tv_alreadygotnum;
	/**
	 * The list handed to the adapter; it is cleared and refilled in place and never reassigned, so
	 * the adapter sees changes once notifyDataSetChanged is called.
	 */
	List<IncomeBill> billCells = new ArrayList<IncomeBill>();
	/**
	 * The last page requested. A pull-up increments it before the request, and the error paths
	 * decrement it back.
	 */
	int pageNum = 1;
	/**
	 * Set when a server page contains an item with an "END" key; only a pull-down resets it.
	 */
	boolean isEnd = false;
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	ItemForAllIncomeBilListAdapter incomeBillListAdapter;

	/**
	 * 上啦加载更多的时候，查询本地数据库
	 * 
	 * @param flag
	 *            0为下啦刷新，table表中只取前20条数据，1为上拉加载更多
	 */
	@Override
	public void queryDataFromDB(int flag) {
		// Flag 0 rebuilds the list from the newest 20 stored rows only.
		if (flag == 0) {
			billCells.clear();
			queryData(Tools.getValue(F1_AllIncomeBillsActivity.this, "account"),
					1, 20);
			new CompleteTask().execute();
			incomeBillListAdapter.notifyDataSetChanged();
		} else {
			/** 已加载的条数与页数相符时，才从数据库取下一页 **/
			if ((pageNum - 1) * 20 == billCells.size()) {
				boolean hasData = queryData(Tools.getValue(
						F1_AllIncomeBillsActivity.this, "account"),
						pageNum, 20);
				// Nothing came back for this page, so pageNum returns to the last page that had
				// rows.
				if (!hasData) {
					pageNum--;
					Tools.toastStr(
							F1_AllIncomeBillsActivity.this,
							getString(R.string.nomore_tips));
				}
				new CompleteTask().execute();
			} else {
				new CompleteTask().execute();
				Tools.toastStr(F1_AllIncomeBillsActivity.this,
						getString(R.string.nomore_tips));
			}
		}
		super.queryDataFromDB(flag);
	}

	/**
	 * 从table表中按页取得该商户的收入账单
	 * 
	 * @param shopid
	 * @param pageNum
	 * @param numPerPage
	 */
	boolean queryData(String shopid, int pageNum, int numPerPage) {
		// Rows are newest first by Timestamp. The offset is (pageNum - 1) * 20, so page 3 skips 40
		// rows. The query parameters are passed as strings.
		List<IncomeBill> bills = DBService
				.getInstance(F1_AllIncomeBillsActivity.this).getmDaoSession()
				.getIncomeBillDao()
				.queryRaw("where shopid=? " + " order by Timestamp desc limit ?,? ", shopid,
						(pageNum - 1) * 20 + "", numPerPage + "");
		boolean hasData = false;
		// Returns true only if at least one row was appended; callers that want a fresh first page
		// must clear billCells first.
		if (bills != null && bills.size() != 0) {
			billCells.addAll(bills);
			hasData = true;
		}

		return hasData;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.f1_shopbill_list_activity,
				F1_AllIncomeBillsActivity.class);
		init();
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
		// displayedImages is static and outlives this activity, so clearing it makes images fade
		// in again the next time the screen opens.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}

	/**
	 * Returns "" for a null or empty value, otherwise the value itself.
	 */
	public String checkNull(String val) {
		String str = "";
		if (!TextUtils.isEmpty(val)) {
			str = val;
		}
		return str;
	}

	DisplayImageOptions options;

	public void init() {
		// The same placeholder image is shown while loading, for an empty URI and on failure;
		// loaded images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_tx)
				.showImageForEmptyUri(R.drawable.default_tx)
				.showImageOnFail(R.drawable.default_tx).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		top_title.setText(getString(R.string.f1_topbar_title_text));
		// The search icon gets a click listener above but is hidden here, so onClick cannot reach
		// its case from the visible UI.
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);

		tv_cangetnum = (TextView) findViewById(R.id.tv_cangetnum);
		tv_alreadygotnum = (TextView) findViewById(R.id.tv_alreadygotnum);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down (reload page 1) and pull-up (next page).
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						isEnd = false;
						pageNum = 1;
						goToGetIncomeBillList(pageNum, 0);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Once the end marker has been seen, no request is made; the refresh is
						// just wound down.
						if (!isEnd) {
							pageNum++;
							goToGetIncomeBillList(pageNum, 1);
						} else {
							Tools.toastStr(F1_AllIncomeBillsActivity.this,
									getString(R.string.nomore_tips));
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
		incomeBillListAdapter=new ItemForAllIncomeBilListAdapter();
		// The adapter gets the billCells reference itself, plus the image options and the fade
		// listener.
		incomeBillListAdapter.initMe(F1_AllIncomeBillsActivity.this, billCells, imageLoader, options, animateFirstListener);
		mPullRefreshListView.setAdapter(incomeBillListAdapter);

		loadComplete();
	}

	public void loadData() {
		// Cached rows are shown first so the list is filled before the network reply arrives.
		loadCacheList();
		goToGetIncomeBillList(pageNum, 0);
	}

	public void loadCacheList() {
		setTopInfo();
		// 清空数据列表
		billCells.clear();
		queryData(Tools.getValue(F1_AllIncomeBillsActivity.this, "account"),
				1, 20);
		setDateVisibleIntoModel();
		new CompleteTask().execute();
		incomeBillListAdapter.notifyDataSetChanged();
	}

	public void loadComplete() {
		incomeBillListAdapter.notifyDataSetChanged();
		mPullRefreshListView.onRefreshComplete();
	}

	public void goToGetIncomeBillList(int pageNum, final int flag) {
		// sign ,act ,session, page, comname
		String signStr = ParameterTools.getSign(new String[] { "comname",
				"page", "session" }, new String[] {
				Tools.getValue(F1_AllIncomeBillsActivity.this, "companyid"),
				pageNum + "", Tools.getSession(F1_AllIncomeBillsActivity.this) });
		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { signStr,
				"com_paybill",
				Tools.getSession(F1_AllIncomeBillsActivity.this) });
		requestIncomeBillList("http://api.example",
				"/app_com.php", rp, flag);
	}

	public void requestIncomeBillList(String urlHead, String urlBody, RequestParams rp,
			final int flag) {

		request(urlHead, urlBody, rp, flag, mHttpc,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String jsonStr = new String(responseBody);
						Tools.log("-----responseBody " + jsonStr);
						JSONObject jObj;
						try {
							jObj = new JSONObject(jsonStr);
							StatusModel sm = null;
							// When the reply has no "status" object, sm stays null and
							// ExceptionToastTools.ifError decides how that is treated.
							if (jObj.has("status")) {
								sm = StatusModel
										.getStatusFromJson(jObj
												.getJSONObject("status"),
												F1_AllIncomeBillsActivity.this);
							}
							if (!ExceptionToastTools.ifError(sm,
									F1_AllIncomeBillsActivity.this)) {
								// A missing data, com_paybill or MyRecord key throws
								// JSONException, which is handled by the catch below.
								JSONArray jsonArr = jObj.getJSONObject("data")
										.getJSONObject("com_paybill")
										.getJSONArray("MyRecord");

								// Flag 0 replaces the list and, if MYinfo is present, stores and
								// shows the new totals; flag 1 only appends.
								if (flag == 0) {
									if (jObj.getJSONObject("data")
											.getJSONObject("com_paybill")
											.has("MYinfo")) {
										JSONObject jsonObj = jObj
												.getJSONObject("data")
												.getJSONObject("com_paybill")
												.getJSONObject("MYinfo");
										getTopInfoFromJson(jsonObj);
										setTopInfo();
									}
									getBillCells(jsonArr);
								} else if (1 == flag) {
									getMoreBillCells(jsonArr);
								}

							} else {
								// An error status on load-more rolls pageNum back so the next
								// pull-up retries the same page.
								if (flag == 1) {
									pageNum--;
								}
							}
							// Refreshes the adapter and ends the pull-to-refresh animation.
							loadComplete();
						} catch (JSONException e) {
							e.printStackTrace();
							if (flag == 1) {
								pageNum--;
							}
							// On a parse error, loadComplete is not called, so the adapter is not
							// notified; only CompleteTask runs.
							new CompleteTask().execute();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Tools.toastStr(F1_AllIncomeBillsActivity.this,
								getString(R.string.exception_connect_faile));
						if (flag == 1) {
							pageNum--;
						}
						new CompleteTask().execute();
					}

				});
	}

	/**
	 * Saves the totals through Tools.setValue so that setTopInfo, and loadCacheList on a later
	 * launch, can show them.
	 */
	public void getTopInfoFromJson(JSONObject jObj) {
		if (jObj != null) {
			Tools.setValue(F1_AllIncomeBillsActivity.this, "alltixian",
					jObj.optString("alltixian"));
			Tools.setValue(F1_AllIncomeBillsActivity.this, "couldmoney",
					jObj.optString("couldmoney"));
		}

	}

	public void setTopInfo() {
		// A total whose stored value is empty leaves its field as it is. "alltixian" goes to
		// tv_cangetnum and "couldmoney" to tv_alreadygotnum, each followed by "元".
		if (!TextUtils.isEmpty(Tools.getValue(
				F1_AllIncomeBillsActivity.this, "alltixian"))) {
			tv_cangetnum.setText(Tools.getValue(
					F1_AllIncomeBillsActivity.this, "alltixian") + "元");
		}
		if (!TextUtils.isEmpty(Tools.getValue(
				F1_AllIncomeBillsActivity.this, "couldmoney"))) {
			tv_alreadygotnum.setText(Tools.getValue(
					F1_AllIncomeBillsActivity.this, "couldmoney") + "元");
		}
	}

	public void getIncomeBillListInfoFromJson(JSONArray jsonArr) {
		if (jsonArr != null) {
			IncomeBill bill;
			int length = jsonArr.length();
			for (int i = 0; i < length; i++) {
				// An item with "END" only sets isEnd. The loop carries on, so the other items in
				// the same array are still parsed.
				JSONObject json = (JSONObject) jsonArr.opt(i);
				if (json.has("END")) {
					isEnd = true;
				} else {
					// 格式化json数据
					bill = JsonParseUtils.parseIncomeBill(json,
							F1_AllIncomeBillsActivity.this);
					// Tags the bill with the account so queryData's shopid filter finds it later.
					bill.setShopid(Tools.getValue(
							F1_AllIncomeBillsActivity.this, "account"));
					billCells.add(bill);

					List<IncomeBill> bills = DBService
							.getInstance(F1_AllIncomeBillsActivity.this)
							.getmDaoSession()
							.getIncomeBillDao()
							.queryRaw(
									"where shopid=? and billid=?",
									Tools.getValue(
											F1_AllIncomeBillsActivity.this,
											"account"), bill.getBillid());

					// If a row with the same shopid and billid exists, its id is copied so
					// insertOrReplace overwrites it instead of adding a second row.
					if (bills.size() != 0) {
						bill.setId(bills.get(0).getId());
					}
					DBService.getInstance(F1_AllIncomeBillsActivity.this)
							.getmDaoSession().getIncomeBillDao()
							.insertOrReplace(bill);
				}
			}
		}
	}

	/** 更新数据用 */
	public void getBillCells(JSONArray jsonArr) {
		// Clearing first makes a refresh replace the list rather than append duplicates.
		billCells.clear();
		getIncomeBillListInfoFromJson(jsonArr);
		setDateVisibleIntoModel();
	}

	/** 加载更多 */
	public void getMoreBillCells(JSONArray jsonArr) {
		getIncomeBillListInfoFromJson(jsonArr);
		setDateVisibleIntoModel();
	}
	/**
	 * 设置每条数据的日期是否显示，同一日期只在第一条显示
	 */
	public void setDateVisibleIntoModel() {
		// Compares each bill with the previous one in list order, so dates d1, d1, d2 become "1",
		// "0", "1". Equal dates that are not next to each other each show again.
		String date = "";
		if (null != billCells) {
			for (IncomeBill bill : billCells) {
				if (!date.equals(bill.getTdate())) {
					date = bill.getTdate();
					bill.setIsdatevisible("1");
				} else {
					bill.setIsdatevisible("0");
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
			Template.goToActivity(F1_AllIncomeBillsActivity.this,
					SearchVipListActivity.class);
			break;

		default:
			break;
		}

	}

	/**
	 * Fades an image in for 500 ms only the first time its URI finishes loading. The URI list is
	 * static and synchronized, so it is shared by every instance of this listener and kept until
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
