/*
 * Shows a shop's member bills in a pull-to-refresh list, in one of two modes held in order_state:
 * "0" lists bills whose tradetype equals the literal '消费' (server act com_membill), and any other
 * value lists the rest (act com_userbill). Each load first fills the list from the local DAO cache
 * (loadCacheList, then queryData), then asks the server for the same page. requestAllVipsBillList
 * parses the reply, writes each bill back into the DAO with insertOrReplace, and refreshes the
 * adapter. billCells and billExtraInfoMap are handed to the adapter by reference, so every change
 * to them must be followed by notifyDataSetChanged. pageNum and isEnd carry the paging state
 * between pulls.
 */
package com.rensavel.shop.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.rensavel.shop.adapter.ItemForAllVipsBilListAdapter;
import com.rensavel.shop.dao.AllVipsBill;
import com.rensavel.shop.dao.BillExtraInfo;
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

public class E1_AllVipBillsActivity extends AbsListViewBaseActivity implements
		View.OnClickListener {
	ImageView iv_back, iv_search, iv_delete;
	TextView top_title, tv_inorout_value, tv_vipnum, tv_vipnum_title;
	ItemForAllVipsBilListAdapter vipBillListAdapter;
	DisplayImageOptions options;
	/**
	 * Shared with the adapter by reference, so it is cleared and appended in place and never
	 * reassigned; a page fetch with flag 0 replaces its contents, and a fetch with flag 1 adds to
	 * them.
	 */
	List<AllVipsBill> billCells = new ArrayList<AllVipsBill>();
	Button btn_normal, btn_chuzhi;
	/**
	 * Extra-info rows for each bill, keyed by orderid; queryData fills it, and the adapter
	 * receives the same map.
	 */
	Map<String, List<BillExtraInfo>> billExtraInfoMap = new HashMap<String, List<BillExtraInfo>>();
	/**
	 * One-based page index; page n covers rows (n-1)*20 to n*20-1, so page 3 starts at offset 40.
	 */
	int pageNum = 1;
	/**
	 * Set once a server row carries an "END" key; after that, pull-up only shows the no-more toast
	 * and closes the refresh.
	 */
	boolean isEnd = false;
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Filled in onCreate from the value stored under key "0"; "0" selects the first mode and every
	 * other value selects the second.
	 */
	String order_state = "";

	@Override
	public void queryDataFromDB(int flag) {
		// Flag 0 discards the list and reloads page 1 from the cache.
		if (flag == 0) {
			billCells.clear();
			queryData(Tools.getValue(E1_AllVipBillsActivity.this, "account"),
					1, 20);
			new CompleteTask().execute();
			vipBillListAdapter.notifyDataSetChanged();
		} else if ((pageNum - 1) * 20 == billCells.size()) {
			boolean b = queryData(
					Tools.getValue(E1_AllVipBillsActivity.this, "account"),
					pageNum, 20);
			// An empty page undoes the page step, so the next pull asks for the same page again.
			if (!b) {
				pageNum--;
				Tools.toastStr(E1_AllVipBillsActivity.this,
						getString(R.string.nomore_tips));
			}
			new CompleteTask().execute();
		} else {
			new CompleteTask().execute();
			Tools.toastStr(E1_AllVipBillsActivity.this,
					getString(R.string.nomore_tips));
		}
		super.queryDataFromDB(flag);
	}

	/**
	 * Appends one page of cached bills for the current mode to billCells and returns false when
	 * the page is empty. The offset always uses a fixed 20, whatever numPerPage is; pageNum 2
	 * gives "limit 20,20", which means rows 21 to 40. After that it reloads the extra info, sorted
	 * by date, for every bill now in billCells, not only the new page, and stores each result
	 * under its orderid.
	 */
	boolean queryData(String shopid, int pageNum, int numPerPage) {
		boolean hasData = true;
		// The first-mode query keeps rows whose tradetype equals the literal; the else branch uses
		// the opposite condition.
		if (order_state.equals("0")) {
			List<AllVipsBill> l = DBService
					.getInstance(this)
					.getmDaoSession()
					.getAllVipsBillDao()
					.queryRaw(
							"where shopid=? and tradetype = '消费' order by orderid desc  limit ?,?",
							shopid, (pageNum - 1) * 20 + "",
							numPerPage + "");
			if (l != null && l.size() != 0) {
				billCells.addAll(l);
				hasData = true;
			} else {
				hasData = false;
			}

			Tools.log("-----num:" + (pageNum - 1) * 20 + "  size:"
					+ l.size());
			for (int i = 0; i < billCells.size(); i++) {
				Tools.log("---vipid" + billCells.get(i).getOrderid()
						+ "    name:" + billCells.get(i).getRealname());
				List<BillExtraInfo> extraInfos = DBService
						.getInstance(this)
						.getmDaoSession()
						.getBillExtraInfoDao()
						.queryRaw(
								"where shopid=? and billid=? order by date asc ",
								shopid, billCells.get(i).getOrderid());
				if (extraInfos.size() != 0) {
					Tools.log("-----ll:" + extraInfos.get(0).getName());
				}
				// put replaces any earlier list for the same orderid, so running this again leaves
				// one entry per bill.
				billExtraInfoMap.put(billCells.get(i).getOrderid(), extraInfos);
			}
		} else {
			List<AllVipsBill> l = DBService
					.getInstance(this)
					.getmDaoSession()
					.getAllVipsBillDao()
					.queryRaw(
							"where shopid=? and tradetype != '消费' order by orderid desc  limit ?,?",
							shopid, (pageNum - 1) * 20 + "",
							numPerPage + "");
			if (l != null && l.size() != 0) {
				billCells.addAll(l);
				hasData = true;
			} else {
				hasData = false;
			}

			Tools.log("-----num:" + (pageNum - 1) * 20 + "  size:"
					+ l.size());
			for (int i = 0; i < billCells.size(); i++) {
				Tools.log("---vipid" + billCells.get(i).getOrderid()
						+ "    name:" + billCells.get(i).getRealname());
				List<BillExtraInfo> extraInfos = DBService
						.getInstance(this)
						.getmDaoSession()
						.getBillExtraInfoDao()
						.queryRaw(
								"where shopid=? and billid=? order by date asc ",
								shopid, billCells.get(i).getOrderid());
				if (extraInfos.size() != 0) {
					Tools.log("-----ll:" + extraInfos.get(0).getName());
				}
				billExtraInfoMap.put(billCells.get(i).getOrderid(), extraInfos);
			}
		}

		return hasData;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(E1_AllVipBillsActivity.this,
				R.layout.e1_allvipbilllist_activity,
				E1_AllVipBillsActivity.class);
		// The mode must be known before init, because init styles the two tab buttons and
		// configures the adapter from it.
		order_state = Tools.getValue(E1_AllVipBillsActivity.this, "0");
		// No stored mode falls back to "1", the second mode.
		if (order_state.equals("")) {
			order_state = "1";
		}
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
		// firstLoad comes from the base class. On the first resume the reload is skipped, because
		// onCreate already ran loadData, and the flag is cleared. Every later resume resets paging
		// and fetches page 1 again.
		if (!firstLoad) {
			isEnd = false;
			pageNum = 1;
			loadCacheList();
			goToGetAllVipsBillList(pageNum, 0);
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
		// Clearing the static record of shown images makes avatars fade in again the next time
		// this screen is opened.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}

	/**
	 * Turns null or empty input into "", so checkNull(null) and checkNull("") both return "",
	 * while "abc" is returned unchanged.
	 */
	public String checkNull(String s) {
		String rs = "";
		if (!TextUtils.isEmpty(s)) {
			rs = s;
		}
		return rs;
	}

	public void init() {
		// Images that are loading, have no URI or fail to load all show the default_tx drawable.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_tx)
				.showImageForEmptyUri(R.drawable.default_tx)
				.showImageOnFail(R.drawable.default_tx).cacheInMemory(true)
				// 缓存在内存
				.cacheOnDisk(true)// 缓存在磁盘
				.considerExifParams(true).build();

		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		btn_normal = (Button) findViewById(R.id.btn_noraml);
		btn_chuzhi = (Button) findViewById(R.id.btn_card);

		iv_back.setOnClickListener(E1_AllVipBillsActivity.this);
		iv_search.setOnClickListener(E1_AllVipBillsActivity.this);
		top_title.setText(getString(R.string.e1_topbar_title_text));

		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);

		tv_inorout_value = (TextView) findViewById(R.id.tv_inorout_value);
		tv_vipnum = (TextView) findViewById(R.id.tv_vipnum);
		tv_vipnum_title = (TextView) findViewById(R.id.tv_vipnum_title);

		// Highlights the tab that matches the restored mode; "1" highlights the btn_card button.
		if (order_state.equals("1")) {
			setXiaofeiState(false);
			setChuzhiState(true);
		} else {
			setXiaofeiState(true);
			setChuzhiState(false);
		}

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		// BOTH turns on pull-down, which reloads page 1 with flag 0, and pull-up, which loads the
		// next page with flag 1.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						isEnd = false;
						pageNum = 1;
						goToGetAllVipsBillList(pageNum, 0);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (!isEnd) {
							// pageNum is raised before the request. The failure paths in
							// requestAllVipsBillList lower it again.
							goToGetAllVipsBillList(++pageNum, 1);
						} else {
							Tools.toastStr(E1_AllVipBillsActivity.this,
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

		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the first mode opens the detail screen; in the second mode a tap does
				// nothing.
				if (!order_state.equals("1")) {
					// The clicked position is reduced by one before it indexes billCells, so row 1
					// opens billCells[0].
					position = position - 1;
					Intent intent = new Intent();
					intent.putExtra("orderid",
							billCells.get(position).getOrderid());
					intent.putExtra("name",
							billCells.get(position).getRealname());
					intent.putExtra("avatar",
							billCells.get(position).getAvatar());
					intent.putExtra("money",
							billCells.get(position).getMoney());
					intent.putExtra("tdate",
							billCells.get(position).getTdate());
					intent.putExtra("ttime",
							billCells.get(position).getTtime());

					intent.setClass(E1_AllVipBillsActivity.this,
							BillMainActivity.class);
					startActivity(intent);
				}
			}
		});

		// The adapter gets the same list and map objects this activity changes, so no copying is
		// needed when they change.
		vipBillListAdapter = new ItemForAllVipsBilListAdapter();
		vipBillListAdapter.initMe(E1_AllVipBillsActivity.this, billCells,
				billExtraInfoMap, imageLoader, options, animateFirstListener);
		vipBillListAdapter.setOrder(order_state);
		mPullRefreshListView.setAdapter(vipBillListAdapter);
		// Also ends any refresh indicator that is showing, so the list starts in the idle state.
		loadComplete();

	}

	/**
	 * Resets paging, shows cached data at once, then requests page 1 with flag 0 so the server
	 * reply replaces the list.
	 */
	public void loadData() {
		isEnd = false;
		pageNum = 1;
		loadCacheList();
		goToGetAllVipsBillList(pageNum, 0);
	}

	/**
	 * Shows the cached header totals for the current mode, then rebuilds the list from page 1 of
	 * the local cache. billCells is cleared first because queryData only appends; without the
	 * clear, cached rows would appear twice.
	 */
	public void loadCacheList() {
		// Each mode reads its own pair of stored totals, the same keys that getTopInfoFromJson
		// writes. An empty value leaves the text already on screen unchanged.
		if (order_state.equals("0")) {
			String all_xiaofei = Tools.getValue(E1_AllVipBillsActivity.this,
					"All_xiaofei");
			String mem_total = Tools.getValue(E1_AllVipBillsActivity.this, "memtotal");
			if (!TextUtils.isEmpty(all_xiaofei)) {
				tv_inorout_value.setText(all_xiaofei);
			}
			if (!TextUtils.isEmpty(mem_total)) {
				tv_vipnum.setText(mem_total);
				tv_vipnum_title.setText("会员数:");
			}
		} else {
			String total_xiaofei = Tools.getValue(E1_AllVipBillsActivity.this,
					"allxiaofei");
			String total_chuzhi = Tools.getValue(E1_AllVipBillsActivity.this,
					"allchongzhi");
			if (!TextUtils.isEmpty(total_xiaofei)) {
				tv_inorout_value.setText(total_xiaofei);
			}
			if (!TextUtils.isEmpty(total_chuzhi)) {
				tv_vipnum.setText(total_chuzhi);
				tv_vipnum_title.setText("总储值:");
			}
		}

		billCells.clear();
		queryData(Tools.getValue(E1_AllVipBillsActivity.this, "account"), 1, 20);
		// Date headers are recalculated after each rebuild because they depend on which bill sits
		// next to which.
		setDateVisibleIntoModel();
		new CompleteTask().execute();
		vipBillListAdapter.notifyDataSetChanged();
	}

	public void loadComplete() {
		vipBillListAdapter.notifyDataSetChanged();
		mPullRefreshListView.onRefreshComplete();
	}

	/**
	 * Builds a signed request for one page. The sign covers comname (the stored companyid), page
	 * and session; the parameters sent are sign, act and session. The two branches differ only in
	 * the act value, which also names the reply object that requestAllVipsBillList reads. pullFlag
	 * is passed through: 0 replaces the list and 1 appends to it.
	 */
	public void goToGetAllVipsBillList(int pageNum, int pullFlag) {
		if (order_state.equals("0")) {
			String[] pmKeys = { "comname", "page", "session" };

			String[] pmValues = {
					Tools.getValue(E1_AllVipBillsActivity.this, "companyid"),
					"" + pageNum, Tools.getSession(E1_AllVipBillsActivity.this) };

			String signStr = ParameterTools.getSign(pmKeys, pmValues);

			String[] paramKeys = { "sign", "act", "session" };
			String[] paramValues = { signStr, "com_membill",
					Tools.getSession(E1_AllVipBillsActivity.this) };
			RequestParams rp = ParameterTools.getRequestParams(paramKeys,
					paramValues);

			requestAllVipsBillList("https://czk.shop.example",
					"/app_com.php", rp, pullFlag);
		} else {
			String[] pmKeys = { "comname", "page", "session" };

			String[] pmValues = {
					Tools.getValue(E1_AllVipBillsActivity.this, "companyid"),
					"" + pageNum, Tools.getSession(E1_AllVipBillsActivity.this) };

			String signStr = ParameterTools.getSign(pmKeys, pmValues);

			String[] paramKeys = { "sign", "act", "session" };
			String[] paramValues = { signStr, "com_userbill",
					Tools.getSession(E1_AllVipBillsActivity.this) };
			RequestParams rp = ParameterTools.getRequestParams(paramKeys,
					paramValues);

			requestAllVipsBillList("https://czk.shop.example",
					"/app_com.php", rp, pullFlag);
		}
	}

	public void requestAllVipsBillList(String urlHead, String urlBody,
			RequestParams rp, final int flag) {

		// request and mHttpc come from the base class; flag is final so the handler below can read
		// it.
		request(urlHead, urlBody, rp, flag, mHttpc,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Expects a JSON object whose data.<act>.MyRecord holds the bill rows; a
						// missing key throws JSONException and falls to the catch below.
						String jsonStr = new String(responseBody);
						Tools.log("-----responseBody " + jsonStr);
						try {
							JSONObject jObj = new JSONObject(jsonStr);
							StatusModel sm = null;
							if (jObj.has("status")) {
								sm = StatusModel.getStatusFromJson(
										jObj.getJSONObject("status"),
										E1_AllVipBillsActivity.this);
							}
							// When no status object is present, sm stays null and the reply goes
							// to ifError as it is.
							if (!ExceptionToastTools
									.ifError(sm, E1_AllVipBillsActivity.this)) {
								if (order_state.equals("0")) {
									JSONArray jsonArr = jObj
											.getJSONObject("data")
											.getJSONObject("com_membill")
											.getJSONArray("MyRecord");
									// Only a first-page reply updates the header totals from the
									// optional MYinfo object, then replaces the list; a flag-1
									// reply only appends rows.
									if (flag == 0) {
										if (jObj.getJSONObject("data")
												.getJSONObject("com_membill")
												.has("MYinfo")) {
											JSONObject jsonObj = jObj
													.getJSONObject("data")
													.getJSONObject("com_membill")
													.getJSONObject("MYinfo");
											getTopInfoFromJson(jsonObj);
											setTopInfo();
										}
										getBillCells(jsonArr);
									} else if (1 == flag) {
										getMoreBillCells(jsonArr);
									}
								} else {
									JSONArray jsonArr = jObj
											.getJSONObject("data")
											.getJSONObject("com_userbill")
											.getJSONArray("MyRecord");
									if (flag == 0) {
										if (jObj.getJSONObject("data")
												.getJSONObject("com_userbill")
												.has("MYinfo")) {
											JSONObject jsonObj = jObj
													.getJSONObject("data")
													.getJSONObject("com_userbill")
													.getJSONObject("MYinfo");
											getTopInfoFromJson(jsonObj);
											setTopInfo();
										}
										getBillCells(jsonArr);
									} else if (1 == flag) {
										getMoreBillCells(jsonArr);
									}
								}

							} else {
								// The pageNum here is the field, which the pull-up handler raised.
								// Lowering it after an error reply, a parse error or a network
								// failure means that, for example, a failed page 2 leaves pageNum
								// at 1, so the next pull-up asks for page 2 again.
								if (flag == 1) {
									pageNum--;
								}
							}
							// Reached on success and after a reported error, so the refresh
							// indicator always ends and the adapter is refreshed.
							loadComplete();
						} catch (JSONException e) {
							e.printStackTrace();
							if (flag == 1) {
								pageNum--;
							}
							// CompleteTask, not loadComplete, closes the refresh after a parse
							// error; the list itself is left as it was.
							new CompleteTask().execute();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Tools.toastStr(
								E1_AllVipBillsActivity.this,
								getString(R.string.exception_connect_faile));
						if (flag == 1) {
							pageNum--;
						}
						new CompleteTask().execute();
					}

				});
	}

	/**
	 * Stores the header totals for the current mode under the keys that loadCacheList and
	 * setTopInfo read. optString stores "" for a missing field, and setTopInfo then skips it, so
	 * the screen keeps its earlier text.
	 */
	public void getTopInfoFromJson(JSONObject jObj) {
		if (jObj != null) {
			if (order_state.equals("0")) {
				Tools.setValue(E1_AllVipBillsActivity.this, "All_xiaofei",
						jObj.optString("All_xiaofei"));
				Tools.setValue(E1_AllVipBillsActivity.this, "memtotal",
						jObj.optString("memtotal"));
			} else {
				Tools.setValue(E1_AllVipBillsActivity.this, "allchongzhi",
						jObj.optString("allchongzhi"));
				Tools.setValue(E1_AllVipBillsActivity.this, "allxiaofei",
						jObj.optString("allxiaofei"));
			}
		}
	}

	/**
	 * Copies the stored totals into the header and only touches fields that have a value; the
	 * second label changes with the mode.
	 */
	public void setTopInfo() {
		if (order_state.equals("0")) {
			if (!TextUtils.isEmpty(Tools.getValue(E1_AllVipBillsActivity.this,
					"All_xiaofei"))) {
				tv_inorout_value.setText(Tools.getValue(
						E1_AllVipBillsActivity.this, "All_xiaofei"));
			}
			if (!TextUtils.isEmpty(Tools.getValue(E1_AllVipBillsActivity.this,
					"memtotal"))) {
				tv_vipnum.setText(Tools.getValue(E1_AllVipBillsActivity.this,
						"memtotal"));
				tv_vipnum_title.setText("会员数:");
			}
		} else {
			if (!TextUtils.isEmpty(Tools.getValue(E1_AllVipBillsActivity.this,
					"allxiaofei"))) {
				tv_inorout_value.setText(Tools.getValue(
						E1_AllVipBillsActivity.this,
						"allxiaofei"));
			}
			if (!TextUtils.isEmpty(Tools.getValue(E1_AllVipBillsActivity.this,
					"allchongzhi"))) {
				tv_vipnum.setText(Tools.getValue(E1_AllVipBillsActivity.this,
						"allchongzhi"));
				tv_vipnum_title.setText("总储值:");
			}
		}

	}

	/**
	 * Turns each server row into an AllVipsBill, adds it to billCells and saves it to the DAO. A
	 * row with an "END" key is only a marker: it sets isEnd and is not added to the list.
	 */
	public void getAllVipsBillListInfoFromJson(JSONArray jsonArr) {
		if (jsonArr != null) {
			int length = jsonArr.length();

			for (int i = 0; i < length; i++) {
				// Every element is cast to JSONObject, so a non-object element would fail here.
				JSONObject json = (JSONObject) jsonArr.opt(i);
				if (json.has("END")) {
					isEnd = true;
				} else {
					AllVipsBill vbm = JsonParseUtils.parseAllVipsBill(json,
							E1_AllVipBillsActivity.this, billExtraInfoMap);
					// shopid is set to the current account so that the cache queries, which filter
					// on shopid, find this bill later.
					vbm.setShopid(Tools.getValue(E1_AllVipBillsActivity.this,
							"account"));

					billCells.add(vbm);

					// Looks for a cached row with the same account, billid and mode filter and
					// copies its id into the new bill. insertOrReplace then overwrites that row
					// instead of adding a second copy each time the page is fetched.
					if (order_state.equals("0")) {
						List<AllVipsBill> l = DBService
								.getInstance(E1_AllVipBillsActivity.this)
								.getmDaoSession()
								.getAllVipsBillDao()
								.queryRaw(
										"where shopid=? and billid=? and tradetype = '消费'",
										Tools.getValue(
												E1_AllVipBillsActivity.this,
												"account"), vbm.getBillid());
						if (l.size() != 0) {
							vbm.setId(l.get(0).getId());
						}
					} else {
						List<AllVipsBill> l = DBService
								.getInstance(E1_AllVipBillsActivity.this)
								.getmDaoSession()
								.getAllVipsBillDao()
								.queryRaw(
										"where shopid=? and billid=? and tradetype != '消费'",
										Tools.getValue(
												E1_AllVipBillsActivity.this,
												"account"), vbm.getBillid());
						if (l.size() != 0) {
							vbm.setId(l.get(0).getId());
						}
					}

					// Saves the bill even when no cached row matched; it is then stored as a new
					// row.
					DBService.getInstance(E1_AllVipBillsActivity.this)
							.getmDaoSession().getAllVipsBillDao()
							.insertOrReplace(vbm);
				}
			}
		}
	}

	/**
	 * First-page handling: clears the list so the server rows replace the cached ones, then
	 * recalculates the date headers.
	 */
	public void getBillCells(JSONArray jsonArr) {
		billCells.clear();
		getAllVipsBillListInfoFromJson(jsonArr);
		setDateVisibleIntoModel();
	}

	/**
	 * Later pages are appended; the date flags are recalculated over the whole list, so a new page
	 * that starts on the same date as the last shown bill does not repeat the header.
	 */
	public void getMoreBillCells(JSONArray jsonArr) {
		getAllVipsBillListInfoFromJson(jsonArr);
		setDateVisibleIntoModel();
	}

	/**
	 * Marks only the first bill of each run of equal tdate values. Dates A, A, B get "1", "0",
	 * "1", so the adapter can show one date label per group. The result depends on the list order,
	 * so it must run after each change to billCells.
	 */
	public void setDateVisibleIntoModel() {
		if (billCells != null) {
			String date = "";
			for (AllVipsBill ab : billCells) {
				if (!date.equals(ab.getTdate())) {
					date = ab.getTdate();
					ab.setIsdatevisible("1");
				} else {
					ab.setIsdatevisible("0");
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
			Template.goToActivity(E1_AllVipBillsActivity.this,
					SearchVipListActivity.class);
			break;
		// Switching tabs does nothing if that mode is already active. Otherwise it updates the
		// adapter's mode and stores the new mode under key "0" so that onCreate restores it. It
		// then restyles the tabs and reloads from page 1.
		case R.id.btn_card:
			if (!order_state.equals("1")) {
				order_state = "1";
				vipBillListAdapter.setOrder(order_state);
				Tools.setValue(E1_AllVipBillsActivity.this, "0", order_state);
				setXiaofeiState(false);
				setChuzhiState(true);
				loadData();
			}

			break;
		case R.id.btn_noraml:
			if (!order_state.equals("0")) {
				order_state = "0";
				vipBillListAdapter.setOrder(order_state);
				Tools.setValue(E1_AllVipBillsActivity.this, "0", order_state);
				setXiaofeiState(true);
				setChuzhiState(false);
				loadData();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Highlighted tabs use orange text and the nav_b background; the other tab uses grey text and
	 * nav_a.
	 */
	public void setChuzhiState(Boolean isShow) {
		if (isShow) {
			btn_chuzhi.setTextColor(Color.parseColor("#ff6633"));
			btn_chuzhi.setBackgroundResource(R.drawable.nav_b);
		} else {
			btn_chuzhi.setTextColor(Color.parseColor("#666666"));
			btn_chuzhi.setBackgroundResource(R.drawable.nav_a);
		}
	}

	public void setXiaofeiState(Boolean isShow) {
		if (isShow) {
			btn_normal.setTextColor(Color.parseColor("#ff6633"));
			btn_normal.setBackgroundResource(R.drawable.nav_b);
		} else {
			btn_normal.setTextColor(Color.parseColor("#666666"));
			btn_normal.setBackgroundResource(R.drawable.nav_a);
		}
	}

	/**
	 * Fades in an image the first time its URI is shown, and shows it without animation on later
	 * loads.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so the record outlives this activity until onBackPressed clears it; the
		 * synchronized wrapper allows calls from more than one thread.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A failed load passes null, and then nothing is done, so the default drawable from
			// the options stays.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// contains and add are two separate calls, so two loads of the same URI finishing
				// close together may both fade in.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The fade lasts 500 milliseconds.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
