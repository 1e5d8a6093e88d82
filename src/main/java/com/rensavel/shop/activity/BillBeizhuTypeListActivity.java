/*
 * Shows the signed-in shop's categories as a column of editable rows and keeps them in step with
 * both the server and the local greenDAO store. On start, cached BillType rows are shown if the
 * network is down, then the category list is fetched; getTypeCells replaces the shop's stored rows
 * with the response and displayBeizhuInfoList rebuilds one row view per entry. Editing, adding and
 * deleting go through signed POSTs; on success they update the database, typeList and the shared
 * StaticValues.autoStrings name list. typeList, rlList and each row's view tags share one index,
 * so position i in each refers to the same category. Tapping outside a focused field moves focus
 * to the parent layout, and that focus loss is what triggers a save or a revert.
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
import com.rensavel.shop.dao.BillExtraInfo;
import com.rensavel.shop.dao.BillExtraInfoDao;
import com.rensavel.shop.dao.BillType;
import com.rensavel.shop.dao.BillTypeDao;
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
 * 备注分类列表界面
 * 
 */

public class BillBeizhuTypeListActivity extends AbsListViewBaseActivity
		implements OnClickListener {

	TextView top_title;
	ImageView iv_back, iv_search, iv_delete;
	TextView tv_addType;

	/**
	 * Page counter for load-more, with 20 rows per page assumed in queryDataFromDB; it is rolled
	 * back when a further page brings nothing.
	 */
	int pageNum = 1;
	/**
	 * Reset on pull-down refresh.
	 */
	boolean isEnd = false;

	/**
	 * Gate that allows only one unsaved new row at a time; addBeiZhu clears it, and a successful
	 * save or a full redisplay sets it again.
	 */
	boolean canNewBeizhu = true;

	/**
	 * Index into typeList/rlList, read by the delete confirmation when the positive button is
	 * pressed.
	 */
	int nowBeizhuIndex;// 当前编辑中备注

	/**
	 * Created lazily and shared by the save and delete requests; shown non-cancelable while a
	 * request runs.
	 */
	MyProgressDialog dialog;

	LinearLayout ll_parent_layout;

	LinearLayout rl_beizhutype_layout;

	DisplayImageOptions options;

	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	RelativeLayout top_bar;

	@Override
	public void queryDataFromDB(int flag) {
		// Flag 0 means reload from the start: the list is emptied, refilled from the database and
		// scrolled to the top.
		if (flag == 0) {
			typeList.clear();
			queryData(Tools.getValue(this, "account"), 1, 20);
			new CompleteTask().execute();
			mPullToRefreshScrollView.scrollTo(0, 0);

		} else {
			// 如果还有 更多，加载更多
			if (pageNum * 20 == typeList.size()) {
				// More is tried only when the list holds exactly pageNum*20 entries, i.e. the last
				// page looked full. Example: pageNum 1 with 20 entries asks for page 2; with 17
				// entries it goes to the else branch and shows the no-more toast.
				boolean b = queryData(Tools.getValue(this, "account"),
						++pageNum, 20);
				if (!b) {
					// Nothing came back for the new page, so the counter is undone, which keeps
					// the next attempt on the same page.
					pageNum--;
					Tools.toastStr(this, getString(R.string.nomore_tips));
				}
				loadComplete();
			} else {
				new CompleteTask().execute();
				Tools.toastStr(this, getString(R.string.nomore_tips));
			}

		}
		// Runs after the local work for both flags.
		super.queryDataFromDB(flag);
	}

	/**
	 * Current categories in display order; entry i matches rlList row i, the tag i on that row's
	 * views and autoStrings entry i.
	 */
	List<BillType> typeList = new ArrayList<BillType>();

	/**
	 * 
	 * @param shopid
	 * @param pageNum
	 * @param numPerPage
	 * @return true,查询到了数据
	 */
	boolean queryData(String shopid, int pageNum, int numPerPage) {
		boolean b = false;

		// Builds its result from a raw where clause on shopid, ordered by typeid ascending, and
		// appends the rows to typeList without clearing it first.
		List<BillType> l = DBService
				.getInstance(this)
				.getmDaoSession()
				.getBillTypeDao()
				.queryRaw("where shopid=?  order by typeid asc", shopid);
		// A null or empty result leaves typeList untouched and returns false.
		if (l != null && l.size() != 0) {
			typeList.addAll(l);
			b = true;

		}
		Tools.log("------num:" + typeList.size());
		return b;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs after this call because it looks up views from the layout set here.
		Template.initMe(this, R.layout.beizhutypelist_activity,
				VipListActivity.class);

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
		// displayedImages is static, so clearing it here lets images fade in again the next time
		// any instance shows them.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();

	};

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

		ll_parent_layout = (LinearLayout) findViewById(R.id.ll_parent_layout);
		rl_beizhutype_layout = (LinearLayout) findViewById(R.id.rl_beizhutype_layout);

		tv_addType = (TextView) findViewById(R.id.tv_addType);
		tv_addType.setOnClickListener(this);
		top_bar = (RelativeLayout) findViewById(R.id.top_bar);
		mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_list);

		mPullToRefreshScrollView.scrollTo(0, 0);

		// Only pull-down is enabled, so onPullUpToRefresh below is never reached through the
		// widget.
		mPullToRefreshScrollView.setMode(Mode.PULL_DOWN_TO_REFRESH);

		mPullToRefreshScrollView
				.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						isEnd = false;

						// A pull-down always refetches the whole list from the server.
						goToGetTypeList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
					}
				});

		// When offline, cached rows are shown right away; the request below still goes out, and if
		// it fails it only toasts and leaves the cached rows visible.
		if (!Tools.NetIsLive(this)) {
			loadCacheList();

		}
		goToGetTypeList();
		
	}

	/**
	 * Same reload steps as flag 0 of queryDataFromDB, plus an immediate rebuild of the row views.
	 */
	private void loadCacheList() {
		typeList.clear();
		queryData(Tools.getValue(this, "account"), 1, 20);
		new CompleteTask().execute();
		displayBeizhuInfoList();

	}

	/**
	 * 获取会员的备注分类
	 */
	private void goToGetTypeList() {
		// The sign covers comname, btype and session, while the request itself carries only sign,
		// act and session.
		String signStr = ParameterTools.getSign(new String[] { "comname", "btype", "session" },
				new String[] { Tools.getValue(this, "companyid"), "2",
						Tools.getSession(this) });

		RequestParams rp = ParameterTools.getRequestParams(
				new String[] { "sign", "act", "session" }, new String[] {
						signStr, "com_beizhucatelist", Tools.getSession(this) });

		requestTypeList("http://shop.example", "/app_com.php",
				rp, 0);
	}

	/**
	 * flag 0 means first-page load, which replaces the list; flag 1 means a further page, whose
	 * page counter is rolled back if the request fails.
	 */
	public void requestTypeList(String urlHead, String urlBody,
			RequestParams rp, final int flag) {

		request(urlHead, urlBody, rp, flag, mHttpc,
				new AsyncHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Decodes the body with the platform default charset.
						String jsonStr = new String(responseBody);
						Tools.log("-----responseBody " + jsonStr);
						try {

							JSONObject jObj = new JSONObject(jsonStr);
							StatusModel sm = null;
							// The status object is optional; without it ifError gets null.
							if (jObj.has("status")) {
								sm = StatusModel.getStatusFromJson(
										jObj.getJSONObject("status"), BillBeizhuTypeListActivity.this);
							}
							if (!ExceptionToastTools.ifError(sm, BillBeizhuTypeListActivity.this)) {
								// A missing data or com_beizhucatelist key throws JSONException,
								// which lands in the catch below with a connection-failure toast.
								JSONObject jsonObj = jObj.getJSONObject("data");

								JSONArray jsonArr = jsonObj
										.getJSONArray("com_beizhucatelist");

								/*
								 * 第一页，需要刷新列表
								 */
								if (flag == 0) {
									// Rebuilds the database rows and typeList from the response
									// first, then redraws the rows from typeList.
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

							// Marks that the first load has finished, on the success path only.
							firstLoad = false;

						} catch (JSONException e) {

							e.printStackTrace();
							Tools.toastStr(BillBeizhuTypeListActivity.this,
									getString(R.string.exception_connect_faile));
							loadComplete();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						Tools.toastStr(BillBeizhuTypeListActivity.this,
								getString(R.string.exception_connect_faile));
						if (flag == 1) {
							pageNum--;
						}
						loadComplete();

					}

				});
	}

	/**
	 * Deletes every stored row for the current account before parsing, so the server response
	 * becomes the complete local copy; a null array or one containing an "END" key leaves both the
	 * database and typeList empty.
	 */
	private void getTypeCells(JSONArray jArr) {
		QueryBuilder<BillType> qb = DBService.getInstance(this).getmDaoSession()
				.getBillTypeDao().queryBuilder();
		DeleteQuery<BillType> bd = qb.where(
				BillTypeDao.Properties.Shopid.eq(Tools.getValue(this,
						"account"))).buildDelete();
		bd.executeDeleteWithoutDetachingEntities();
		typeList.clear();
		if (jArr == null) {

			return;
		}

		// A plain substring check on the serialized array, so any element with an "END" key
		// empties the list.
		if (jArr.toString().contains("\"END\":")) {

			return;
		}

		int length = jArr.length();

		for (int i = 0; i < length; i++) {
			JSONObject o = jArr.optJSONObject(i);

			BillType vei = new BillType();
			vei.setShopid(Tools.getValue(this, "account"));
			vei.setTypeid(o.optString("id"));
			vei.setName(o.optString("cname"));

			vei.setDate(new Date());
			// Reuses the primary key of a stored row with the same account and typeid, so
			// insertOrReplace overwrites that row instead of adding a second one.
			List<BillType> l = DBService
					.getInstance(this)
					.getmDaoSession()
					.getBillTypeDao()
					.queryRaw("where shopid=? and typeid=?",
							Tools.getValue(this, "account"),
							vei.getTypeid());
			if (l.size() != 0) {
				vei.setId(l.get(0).getId());
			}
			Tools.log("--------------cname:" + vei.getName());
			DBService.getInstance(this).getmDaoSession().getBillTypeDao()
					.insertOrReplace(vei);
			typeList.add(vei);

		}

	}

	/**
	 * 显示备注信息列表
	 */

	private void displayBeizhuInfoList() {
		// Any unsaved new row is dropped by the rebuild, so adding is allowed again.
		canNewBeizhu = true;
		rl_beizhutype_layout.removeAllViews();
		rlList.clear();
		// autoStrings is a static list shared outside this screen; it is rebuilt here to mirror
		// typeList names in the same order.
		StaticValues.autoStrings.clear();
		for (int i = 0; i < typeList.size(); i++) {
			Tools.log("------------displayBeizhuInfoList");
			StaticValues.autoStrings.add(typeList.get(i).getName());
			displayBeiZhuCell(typeList.get(i), i);
		}
	}

	/**
	 * 修改autoStrings
	 */
	void changeAutoStrings() {
		StaticValues.autoStrings.clear();
		for (int i = 0; i < typeList.size(); i++) {
			StaticValues.autoStrings.add(typeList.get(i).getName());
		}
	}

	/**
	 * 显示 备注信息
	 */
	void displayBeiZhuCell(final BillType vei, int index) {
		// Builds a row for an existing category; its index argument becomes the tag that every
		// listener uses to find the row in rlList and typeList.
		final RelativeLayout rl = (RelativeLayout) LinearLayout.inflate(this,
				R.layout.beizhutype_view, null);
		rl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeEdit((Integer) v.getTag());

			}
		});
		final LinearLayout ll_title = (LinearLayout) rl
				.findViewById(R.id.ll_title);
		final EditText et_title = (EditText) rl.findViewById(R.id.et_title);
		final ImageView iv_save = (ImageView) rl.findViewById(R.id.iv_save);
		final ImageView iv_delete = (ImageView) rl.findViewById(R.id.iv_delete);

		et_title.setText(vei.getName());

		rl.setTag(index);
		et_title.setTag(index);
		iv_save.setTag(index);
		iv_delete.setTag(index);

		et_title.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus makes this row the editable one. Losing focus with the text
				// unchanged just restyles the row; with changed text the name goes to the server
				// under this category's typeid.
				if (hasFocus) {
					changeEdit((Integer) v.getTag());

				} else {
					if (et_title.getText().toString().equals(vei.getName())) {
						changeToDisable(rl);
						ll_parent_layout.requestFocus();

					} else {
						submitBeizhu(vei.getTypeid(), et_title.getText()
								.toString());

					}

				}

			}
		});
		ll_title.setBackgroundColor(getResources().getColor(R.color.loginBg));
		et_title.setBackgroundColor(getResources().getColor(R.color.loginBg));
		// Disabling and re-enabling the field leaves it enabled.
		et_title.setEnabled(false);
		et_title.setEnabled(true);

		iv_save.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.VISIBLE);

		// Same rule as focus loss: unchanged text only restyles the row, changed text is
		// submitted.
		iv_save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (et_title.getText().toString().equals(vei.getName())) {
					changeToDisable(rl);
					ll_parent_layout.requestFocus();
				} else {
					submitBeizhu(vei.getTypeid(), et_title.getText().toString());

				}

			}
		});

		iv_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Remembers which row to delete; the removal only happens if the dialog's positive
				// button is pressed.
				nowBeizhuIndex = (Integer) v.getTag();
				confirmDeleteDialog();

			}
		});
		rlList.add(rl);
		rl_beizhutype_layout.addView(rl);

	}

	/**
	 * Row views in display order, parallel to typeList.
	 */
	List<RelativeLayout> rlList = new ArrayList<RelativeLayout>();

	// 添加备注分类，数量不超过商家的上限
	void addBeiZhu() {
		// Refused while a new row is still unsaved, or once typeList reaches the per-shop limit
		// stored under beizhu_bill_cate_max, which is 3 when that value is empty. Example: a
		// stored value of "5" with 5 categories shows the limit toast.
		if (canNewBeizhu) {
			String numStr = Tools.getValue(this, "beizhu_bill_cate_max");
			if (TextUtils.isEmpty(numStr)) {
				numStr = "3";
			}

			// Integer.parseInt throws NumberFormatException if the stored value is not a number.
			if (typeList.size() >= Integer.parseInt(numStr)) {
				Tools.toastStr(this, "每个商家最多有" + numStr + "种备注类型");
				return;
			}

			canNewBeizhu = !canNewBeizhu;

			final RelativeLayout rl = (RelativeLayout) LinearLayout.inflate(
					this, R.layout.beizhutype_view, null);
			rl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					changeEdit((Integer) v.getTag());

				}
			});
			final LinearLayout ll_title = (LinearLayout) rl
					.findViewById(R.id.ll_title);
			final EditText et_title = (EditText) rl
					.findViewById(R.id.et_title);
			final ImageView iv_save = (ImageView) rl
					.findViewById(R.id.iv_save);
			final ImageView iv_delete = (ImageView) rl
					.findViewById(R.id.iv_delete);

			// The new row's tag is one past the last existing row. Example: with 3 categories it
			// gets tag 3, typeList.size() 3 is not greater than 3, so beizhuid stays empty and the
			// save is treated as an add.
			rl.setTag(rlList.size());
			et_title.setTag(rlList.size());
			iv_save.setTag(rlList.size());
			iv_delete.setTag(rlList.size());

			et_title.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						changeEdit((Integer) v.getTag());

					} else {

						String beizhuid = "";
						// After the first successful save typeList has grown, so a later focus
						// loss on the same row finds the new typeid and sends an edit.
						if (typeList.size() > (Integer) v.getTag()) {
							beizhuid = typeList.get((Integer) v.getTag())
									.getTypeid();
						}
						submitBeizhu(beizhuid, et_title.getText().toString());

					}

				}
			});

			ll_title.setBackgroundResource(R.drawable.a1_login_border);
			et_title.setBackgroundResource(android.R.color.white);

			iv_save.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String beizhuid = "";
					if (typeList.size() > (Integer) v.getTag()) {
						beizhuid = typeList.get((Integer) v.getTag())
								.getTypeid();
					}
					submitBeizhu(beizhuid, et_title.getText().toString());

				}
			});

			iv_delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Delete works only once rlList and typeList have the same length, i.e. after
					// this row's save has been added to typeList; an unsaved row has no category
					// to delete.
					if (rlList.size() == typeList.size()) {
						nowBeizhuIndex = (Integer) v.getTag();
						confirmDeleteDialog();
					}

				}
			});

			rlList.add(rl);
			rl_beizhutype_layout.addView(rl);
		}

	}

	/**
	 * Makes only the row at index editable and focuses its field, and restyles every other row as
	 * read-only.
	 */
	void changeEdit(int index) {
		this.nowBeizhuIndex = index;
		for (int i = 0; i < rlList.size(); i++) {
			if (i == index) {
				Tools.log("------------changeToEdite:" + i);
				changeToEdit(rlList.get(i));
				rlList.get(i).findViewById(R.id.et_title).requestFocus();

			} else {
				changeToDisable(rlList.get(i));
			}

		}

	}

	/**
	 * Hides both icons while editing; a save then comes from focus loss or an outside tap.
	 */
	void changeToEdit(RelativeLayout rl) {
		LinearLayout ll_title = (LinearLayout) rl.findViewById(R.id.ll_title);
		EditText et_title = (EditText) rl.findViewById(R.id.et_title);
		ImageView iv_save = (ImageView) rl.findViewById(R.id.iv_save);
		ImageView iv_delete = (ImageView) rl.findViewById(R.id.iv_delete);
		iv_delete.setVisibility(View.INVISIBLE);
		iv_save.setVisibility(View.INVISIBLE);
		ll_title.setBackgroundResource(R.drawable.a1_login_border);
		et_title.setBackgroundColor(getResources().getColor(
				android.R.color.white));

	}

	/**
	 * Read-only look: delete icon visible, save icon hidden, plain background.
	 */
	void changeToDisable(RelativeLayout rl) {
		LinearLayout ll_title = (LinearLayout) rl.findViewById(R.id.ll_title);
		EditText et_title = (EditText) rl.findViewById(R.id.et_title);
		ImageView iv_save = (ImageView) rl.findViewById(R.id.iv_save);
		ImageView iv_delete = (ImageView) rl.findViewById(R.id.iv_delete);
		iv_delete.setVisibility(View.VISIBLE);
		iv_save.setVisibility(View.INVISIBLE);
		et_title.setEnabled(false);
		et_title.setEnabled(true);
		ll_title.setBackgroundColor(getResources().getColor(R.color.loginBg));
		et_title.setBackgroundColor(getResources().getColor(R.color.loginBg));

	}

	void changeAllDisableResetParentFocusable() {

		changeAllDisable();
		// Moving focus to the parent takes it off any row field.
		ll_parent_layout.requestFocus();
	}

	void changeAllDisable() {
		for (int i = 0; i < rlList.size(); i++) {
			changeToDisable(rlList.get(i));

		}

	}

	/**
	 * An empty beizhuid means a new category, and the sign omits cateid; otherwise cateid is
	 * signed too. Either way the request carries only sign, act and session.
	 */
	public void goToSaveBeiZhu(String btype, String beizhuid, String title) {

		// The sign is computed over the URL-encoded title, post-processed by replaceSymbol, not
		// over the raw text.
		String encodedTitle = StringUtils.replaceSymbol(URLEncoder.encode(title));
		
		String signStr = "";
		if (TextUtils.isEmpty(beizhuid)) {
			signStr = ParameterTools.getSign(new String[] { "btype", "catename", "comname",
					"session" }, new String[] { btype, encodedTitle,
					Tools.getValue(this, "companyid"),
					Tools.getSession(this) });
		} else {
			signStr = ParameterTools.getSign(new String[] { "btype", "catename", "cateid",
					"comname", "session" }, new String[] { btype, encodedTitle,
					beizhuid, Tools.getValue(this, "companyid"),
					Tools.getSession(this) });

		}

		RequestParams rp = ParameterTools.getRequestParams(new String[] { "sign", "act",
				"session" }, new String[] { signStr, "com_beizhucateadd",
				Tools.getSession(this) });

		requestSaveBeiZhu("http://shop.example", "/app_com.php",
				rp, title, beizhuid);
	}

	public void requestSaveBeiZhu(String urlHead, String urlBody,
			RequestParams rp, final String title, final String beizhuid) {

		if (dialog == null) {
			dialog = new MyProgressDialog(this);
		}
		dialog.setCancelable(false);
		dialog.show();
		// The handler posts straight to the joined URL instead of going through request().
		urlHead = urlHead + urlBody;

		mHttpc.post(urlHead, rp, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);
				try {

					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(
								jObj.getJSONObject("status"), BillBeizhuTypeListActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, BillBeizhuTypeListActivity.this)) {
						JSONObject jsonObj = jObj.getJSONObject("data");
						BillType vei = new BillType();
						// For an add, the new category's id is read from data.com_beizhucateadd.
						if (TextUtils.isEmpty(beizhuid)) {
							String cateid = jsonObj.optString("com_beizhucateadd");
							vei.setName(title);
							vei.setShopid(Tools.getValue(
									BillBeizhuTypeListActivity.this,
									"account"));
							vei.setTypeid(cateid);
						} else {
							// For an edit, the matching typeList entry is renamed in place, so its
							// row keeps its index.
							for (BillType t : typeList) {
								if (beizhuid.equals(t.getTypeid())) {
									vei = t;
								}
							}
							vei.setName(title);
						}

						vei.setDate(new Date());
						// Reuses the stored primary key for this account and typeid, so
						// insertOrReplace updates rather than duplicates.
						List<BillType> l = DBService
								.getInstance(BillBeizhuTypeListActivity.this)
								.getmDaoSession()
								.getBillTypeDao()
								.queryRaw(
										"where shopid=? and typeid=? ",
										Tools.getValue(
												BillBeizhuTypeListActivity.this,
												"account"), vei.getTypeid());
						if (l.size() != 0) {

							vei.setId(l.get(0).getId());

						}
						DBService.getInstance(BillBeizhuTypeListActivity.this)
								.getmDaoSession().getBillTypeDao()
								.insertOrReplace(vei);
						// Only adds grow typeList, which is what lets the new row's delete button
						// work afterwards.
						if (TextUtils.isEmpty(beizhuid)) {
							typeList.add(vei);
						}
						changeAutoStrings();
						changeAllDisableResetParentFocusable();
						ll_parent_layout.requestFocus();

						canNewBeizhu = true;
					}

				} catch (JSONException e) {

					e.printStackTrace();
				} finally {
					// The dialog is dismissed whether parsing succeeds or throws.
					dialog.dismiss();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

				Tools.toastStr(BillBeizhuTypeListActivity.this,
						getString(R.string.exception_connect_faile));
				dialog.dismiss();

			}

		});

	}

	/**
	 * The sign covers btype, comname, cateid and session; index is kept for removing the entry
	 * locally on success.
	 */
	public void goToDeleteBeiZhu(String btype, String beizhuid, final int index) {

		String signStr = ParameterTools.getSign(new String[] { "btype", "comname", "cateid",
				"session" },
				new String[] { btype, Tools.getValue(this, "companyid"),
						beizhuid, Tools.getSession(this) });

		RequestParams rp = ParameterTools.getRequestParams(new String[] { "sign", "act",
				"session" }, new String[] { signStr, "com_beizhucatedel",
				Tools.getSession(this) });

		requestDeleteBeiZhu("http://shop.example", "/app_com.php",
				rp, index, beizhuid);

	}

	public void requestDeleteBeiZhu(String urlHead, String urlBody,
			RequestParams rp, final int index, final String typeid) {

		if (dialog == null) {
			dialog = new MyProgressDialog(this);
		}
		dialog.setCancelable(false);
		dialog.show();
		urlHead = urlHead + urlBody;

		mHttpc.post(urlHead, rp, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);
				try {

					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(
								jObj.getJSONObject("status"), BillBeizhuTypeListActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, BillBeizhuTypeListActivity.this)) {
						JSONObject jsonObj = jObj.getJSONObject("data");
						// Success is judged by the substring OK anywhere in the serialized data
						// object.
						if (jsonObj.toString().contains("OK")) {
							// Removes the category by its typeList position, so index must still
							// match the list as it was when the dialog opened.
							DBService
									.getInstance(BillBeizhuTypeListActivity.this)
									.getmDaoSession()
									.getBillTypeDao()
									.delete(typeList.get(index));
							// Also deletes every BillExtraInfo row whose Billtypeid equals the
							// deleted typeid.
							QueryBuilder<BillExtraInfo> qb = DBService
									.getInstance(BillBeizhuTypeListActivity.this)
									.getmDaoSession().getBillExtraInfoDao()
									.queryBuilder();
							DeleteQuery<BillExtraInfo> bd = qb
									.where(BillExtraInfoDao.Properties.Billtypeid.eq(typeid))
									.buildDelete();
							bd.executeDeleteWithoutDetachingEntities();
							Tools.log("------index:" + index);
							typeList.remove(index);

							// Rebuilding after removal gives the remaining rows fresh tags 0..n-1
							// that match typeList again.
							displayBeizhuInfoList();
							changeAutoStrings();
							
						} else {
							Tools.toastStr(BillBeizhuTypeListActivity.this, "删除失败！");

						}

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

				Tools.toastStr(BillBeizhuTypeListActivity.this,
						getString(R.string.exception_connect_faile));
				dialog.dismiss();

			}

		});

	}

	// 备注分类的确认
	void submitBeizhu(String id, String title) {
		// Looks for a stored row for this account with exactly the same name; any match stops the
		// save with a toast.
		List<BillType> sameNameTypes = DBService
				.getInstance(BillBeizhuTypeListActivity.this)
				.getmDaoSession()
				.getBillTypeDao()
				.queryRaw(
						"where shopid=? and name=? ",
						Tools.getValue(BillBeizhuTypeListActivity.this,
								"account"), title);
		if (sameNameTypes.size() == 0) {
			// The same btype value is passed for adds and edits; whether it is an add or an edit
			// is decided only by whether id is empty.
			goToSaveBeiZhu("2", id, title);
		} else {
			Tools.toastStr(this, "已有相同分类！");
		}
	}

	void deleteBeiZhu(int index) {
		goToDeleteBeiZhu("2", typeList.get(index).getTypeid(),index);

	}

	/**
	 * Request code 43 is what onPositiveButtonClicked checks before deleting.
	 */
	private void confirmDeleteDialog() {
		SimpleDialogBuilder simpleDialogBuilder = SimpleDialogFragment
				.createBuilder(this, getSupportFragmentManager())
				.setMessage("确定要删除备注？")
				.setPositiveButtonText(R.string.button_ok)
				.setNegativeButtonText(R.string.button_cancel)
				.setRequestCode(43);
		simpleDialogBuilder.setTag("custom-tag");
		simpleDialogBuilder.show();

	}

	@Override
	public void onCancelled(int requestCode) {

		super.onCancelled(requestCode);
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Only this dialog's request code triggers deletion of the row chosen earlier.
		if (requestCode == 43) {
			deleteBeiZhu(nowBeizhuIndex);
		}
		super.onPositiveButtonClicked(requestCode);
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {

		super.onNegativeButtonClicked(requestCode);
	}

	public void loadComplete() {
		// Ends the pull-to-refresh spinner; it is called on every success, failure and parse-error
		// path.
		mPullToRefreshScrollView.onRefreshComplete();

	}

	/**
	 * 控制 输入法 的显示或隐藏 1.隐藏输入法输入框需求： a:输入框失去焦点 b:输入框区域外点击
	 */

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a touch-down outside the focused EditText, focus moves to the parent and false is
		// returned without dispatching, so that tap goes no further.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				return false;
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			// Events other than touch-down pass to the window first and reach onTouchEvent only if
			// no view handles them.
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when an EditText has focus and the touch lies strictly inside neither its
	 * horizontal nor vertical window bounds. Example: a field at left 20, top 100, 300x50 keeps a
	 * tap at (150, 120) but not one at (20, 120), since the edges count as outside.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 保留点击EditText的事件
				return false;
			} else {
				// Taking focus away fires the row field's focus listener, which saves or reverts
				// the edit.
				ll_parent_layout.requestFocus();
				return true;
			}
		}
		return false;
	}

	/**
	 * Fades an image in over 500 ms the first time its URI loads; the static synchronized list
	 * records URIs already shown across all instances.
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

	@Override
	public void onClick(View v) {
		// Only the back and add buttons act; iv_search is registered too but falls to default.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_addType:
			addBeiZhu();
			break;

		default:
			break;
		}

	}

}
