/*
 * Shows a shop's customer questions and answers in a pull-to-refresh list that can be filtered by
 * reply state, with multi-select deletion and voice-clip playback. init wires the views, fills the
 * list from the local database through queryData, then asks the server for page one. Each server
 * page either replaces or extends msgCells and is written back to the database row by row. Pull
 * down resets pageNum to 1 and refetches; pull up increments it and appends, and a failed append
 * rolls the counter back. Deletion posts the selected ids to the server and, only on an "OK"
 * answer, removes the same rows locally and reloads from the cache.
 */
package com.rensavel.shop.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rensavel.shop.R;
import com.rensavel.shop.adapter.ItemForQAListAdapter;
import com.rensavel.shop.dao.QandA;
import com.rensavel.shop.dialog.IFavoriteCharacterDialogListener;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.DBService;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.JsonParseUtils;
import com.rensavel.shop.util.Tools;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener and dialog listener, so confirmations from the dialog
 * arrive back here by request code.
 */
public class H1_MessageListActivity extends AbsListViewBaseActivity implements
		View.OnClickListener, ISimpleDialogListener,IFavoriteCharacterDialogListener ,
		ISimpleDialogCancelListener{

	/** views */

	TextView top_title, tv_delete;
	LinearLayout ll_select_all, ll_all, ll_not_answer, ll_answered;
	ImageView iv_back, iv_search, iv_delete;
	CheckBox iv_select_all_circle, iv_no_answer_circle, iv_answered_circle,
			iv_all_circle;
	/**
	 * Holds the three filter boxes in the order all, not answered, answered; setCheckBoxChecked
	 * walks it to leave only one of them checked.
	 */
	List<CheckBox> checkBoxList = new ArrayList<CheckBox>();

	DisplayImageOptions options;

	/** data and view-render */
	ItemForQAListAdapter msgListAdapter;
	/**
	 * Backing list handed to the adapter by reference, so it is always cleared and refilled in
	 * place and then followed by notifyDataSetChanged rather than replaced.
	 */
	List<QandA> msgCells = new ArrayList<QandA>();
	/**
	 * One-based page counter, shared by server paging and database paging.
	 */
	int pageNum = 1;
	/**
	 * Filter set by onClick: 0 all, 1 not answered, 2 answered; it is signed as isreply for the
	 * server, and queryData turns it into isreply = replyType - 1 for the database.
	 */
	int replyType = 0;
	/**
	 * Set when a server page contains an END marker object and cleared only by pull-down, which
	 * makes pull-up stop requesting.
	 */
	boolean isEnd = false;
	// 全局音频
	private MediaPlayer mMediaPlayer = new MediaPlayer();

	/**
	 * Fades in each image URI the first time it is shown in this list.
	 */
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Template.initMe(this, R.layout.h1_nessage_list_activity,
				H1_MessageListActivity.class);
		init();
		setTheme(R.style.DefaultLightTheme);
	}

	@Override
	protected void onDestroy() {
		// The shared player is released here; it is only stopped, not released, in onStop, so it
		// stays usable while the activity is merely off screen.
		mMediaPlayer.release();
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
		// Stopping only while playing silences a clip when the screen is left without touching an
		// idle player.
		if (null != mMediaPlayer) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// displayedImages is static and outlives this activity, so clearing it makes avatars fade
		// in again the next time the screen is opened.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static and wrapped as synchronized, so it is shared by every instance of the listener;
		 * contains is a linear scan of the stored URIs.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Example: the first completed load of a URI fades in over 500 ms and records it,
				// and later loads of the same URI appear without animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	public void init() {

		// The same default drawable covers loading, empty URI and failure, and images are cached
		// both in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_tx)
				.showImageForEmptyUri(R.drawable.default_tx)
				.showImageOnFail(R.drawable.default_tx).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		/** find views */
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		ll_select_all = (LinearLayout) findViewById(R.id.ll_select_all);
		ll_all = (LinearLayout) findViewById(R.id.ll_all);
		ll_not_answer = (LinearLayout) findViewById(R.id.ll_not_answer);
		ll_answered = (LinearLayout) findViewById(R.id.ll_answered);
		tv_delete = (TextView) findViewById(R.id.tv_delete);

		iv_select_all_circle = (CheckBox) findViewById(R.id.iv_select_all_circle);
		iv_all_circle = (CheckBox) findViewById(R.id.iv_all_circle);
		iv_no_answer_circle = (CheckBox) findViewById(R.id.iv_no_answer_circle);
		iv_answered_circle = (CheckBox) findViewById(R.id.iv_answered_circle);

		// The tag stores the selection-mode flag as a Boolean, and onClick casts it without a null
		// check, so it must be set before any click can arrive.
		iv_delete.setTag(false);

		/** control visible or invisible */
		iv_delete.setVisibility(View.INVISIBLE);
		tv_delete.setVisibility(View.INVISIBLE);
		ll_select_all.setVisibility(View.INVISIBLE);

		// Order matches the filter rows: all, not answered, answered.
		checkBoxList.clear();
		checkBoxList.add(iv_all_circle);
		checkBoxList.add(iv_no_answer_circle);
		checkBoxList.add(iv_answered_circle);

		/** default of state */
		iv_all_circle.setChecked(true);

		/** register of listener */
		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		ll_select_all.setOnClickListener(this);
		ll_all.setOnClickListener(this);
		ll_not_answer.setOnClickListener(this);
		ll_answered.setOnClickListener(this);
		tv_delete.setOnClickListener(this);
		iv_delete.setOnClickListener(this);

		/** top bar render */
		top_title.setText(getString(R.string.h1_topbar_title_text));
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.VISIBLE);

		/** pull-refresh render */
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down to refresh and pull-up to load more.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A fresh pull-down forgets any earlier end of data and restarts at page
						// one; pullFlag 0 means the result replaces the list.
						isEnd = false;
						pageNum = 1;
						goToGetMsgList(pageNum, 0);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// Once END has been seen no request is sent; CompleteTask is still run so
						// the pull-up gesture is finished.
						if (!isEnd) {
							pageNum++;
							goToGetMsgList(pageNum, 1);
						} else {
							Tools.toastStr(H1_MessageListActivity.this,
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
				// the list has a header row, so positions are shifted by one
				int pos = position - 1;

				// Copies the tapped row's fields into extras for the reply screen; msgid carries
				// the row's qaid.
				Intent intent = new Intent();
				intent.putExtra("name", msgCells.get(pos).getRealname());
				intent.putExtra("avatar", msgCells.get(pos).getAvatar());
				intent.putExtra("datetime", msgCells.get(pos).getDatetime());
				intent.putExtra("question", msgCells.get(pos).getMsgcontent());
				intent.putExtra("answer", msgCells.get(pos).getRecontent());
				intent.putExtra("msgtype", msgCells.get(pos).getMsgtype());
				intent.putExtra("msgid", msgCells.get(pos).getQaid());
				intent.setClass(H1_MessageListActivity.this,
						J1_MessageReplyActivity.class);
				startActivity(intent);

			}
		});

		// list render
		msgListAdapter = new ItemForQAListAdapter();
		// The adapter receives the same msgCells list, the inherited image loader, these options
		// and the fade-in listener.
		msgListAdapter.initMe(this, msgCells, imageLoader, options,
				animateFirstListener);

		// Routes all playback requested by list rows through the single activity-owned player, so
		// a new clip reuses the player rather than opening another.
		msgListAdapter
				.setMediaManager(new ItemForQAListAdapter.MediaManager() {
					@Override
					public boolean isPlaying() {

						// Reports not playing when there is no player instead of failing.
						return (mMediaPlayer != null) ? mMediaPlayer
								.isPlaying() : false;
					}

					@Override
					public void stopPlay() {
						Tools.stopPlaySound(mMediaPlayer);
					}

					@Override
					public void startPlay(String path, AnimationDrawable ad,
							ImageView iv) {
						Tools.playSound(mMediaPlayer, path, ad, iv);
					}

					@Override
					public void getFileAndPlay(final String url, final File file) {
						// 加载音频文件
						Handler mHandler = new Handler();

						// The Handler is bound to the calling thread's looper, so the download
						// starts on a later pass of that loop rather than inside the adapter's
						// call.
						mHandler.post(new Runnable() {

							@Override
							public void run() {

								downloadFile(url, file);

							}
						});
					}

				});
		mPullRefreshListView.setAdapter(msgListAdapter);

		// 2、load cache-list
		loadCacheList();

		// 3、get list from net
		goToGetMsgList(pageNum, 0);

	}

	public void loadCacheList() {
		// Shows the first 20 cached rows of the current account under the current replyType
		// filter.
		msgCells.clear();
		queryData(Tools.getValue(this, "account"), 1, 20);
		new CompleteTask().execute();
		msgListAdapter.notifyDataSetChanged();
	}

	public void loadComplete() {

		msgListAdapter.notifyDataSetChanged();
		mPullRefreshListView.onRefreshComplete();
	}

	public void goToGetMsgList(int pageNum, final int pullFlag) {

		// Page number and filter go into the signature input; the request parameters themselves
		// list only sign, act and session.
		String signStr = ParameterTools.getSign(new String[] { "comname",
				"page", "isreply", "session" }, new String[] {
				Tools.getValue(this, "companyid"), "" + pageNum,
				"" + replyType, Tools.getSession(this) });
		final RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { signStr,
				"com_msglist", Tools.getSession(this) });

		requestMsgList("http://api.shop.example", "/app_com.php", rp,
				pullFlag);
	}

	public void requestMsgList(String urlHead, String urlBody,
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
										H1_MessageListActivity.this);
							// Parsing continues only when ifError reports no error for the status
							// object, which stays null if the response has no status key.
							if (!ExceptionToastTools.ifError(sm,
									H1_MessageListActivity.this)) {
								// Records sit at data.com_msglist.MyRecord; a missing level throws
								// JSONException, handled below.
								JSONArray jsonArr = jObj.getJSONObject("data")
										.getJSONObject("com_msglist")
										.getJSONArray("MyRecord");

								// Flag 0 comes from the initial load and pull-down and replaces
								// the list; flag 1 comes from pull-up and appends to it.
								if (flag == 0) {
									getMsgCells(jsonArr);
								} else if (1 == flag) {
									getMoreMsgCells(jsonArr);
								}

							} else {
								// A failed load-more must not advance paging: with pageNum at 3,
								// this returns it to 2 so the next pull-up asks for page 3 again,
								// with a floor of 1.
								if (flag == 1) {
									pageNum--;
									if (pageNum < 1) {
										pageNum = 1;
									}
								}
							}

							// Refreshes the adapter and ends the refresh gesture for both the
							// success and server-error paths.
							loadComplete();
						} catch (JSONException e) {
							e.printStackTrace();
							// A malformed load-more response also steps pageNum back so the same
							// page is requested again.
							if (flag == 1) {
								pageNum--;
							}
							new CompleteTask().execute();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Tools.toastStr(H1_MessageListActivity.this,
								getString(R.string.exception_connect_faile));
						// Network failure gets the same page rollback as a server error, then ends
						// the refresh.
						if (flag == 1) {
							pageNum--;
							if (pageNum < 1) {
								pageNum = 1;
							}
						}
						new CompleteTask().execute();
					}
				});
	}

	public void requestDelete(String urlHead, String urlBody,
			RequestParams rp) {
		// Deletion posts directly through mHttpc instead of going through request.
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
								H1_MessageListActivity.this);
					if (!ExceptionToastTools
							.ifError(sm, H1_MessageListActivity.this)) {
						String result = jObj.getJSONObject("data").optString(
								"com_msgdel");
						// Only the literal "OK" counts as success; any other value or a missing
						// key shows a failure toast.
						if (!TextUtils.isEmpty(result) && "OK".equals(result)) {
							// 2、delete in local db
							deleteQaFromLocal();
							loadCacheList();
						} else {
							Tools.toastStr(H1_MessageListActivity.this, "删除失败");
						}
					} else {
						Tools.toastStr(H1_MessageListActivity.this, "删除失败");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Tools.toastStr(H1_MessageListActivity.this, "删除失败");
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Tools.toastStr(H1_MessageListActivity.this, "服务器连接失败");
			}
		});
	}

	public void getMsglistInfoFromJson(JSONArray jsonArr) {

		if (jsonArr != null) {
			for (int i = 0, size = jsonArr.length(); i < size; i++) {
				// An END marker does not stop the loop; the remaining objects in the array are
				// still parsed.
				JSONObject json = (JSONObject) jsonArr.opt(i);
				if (json.has("END")) {
					isEnd = true;
				} else {

					// Each row is tagged with the current account as its shopid so that database
					// queries can filter by shop.
					QandA qa = JsonParseUtils.parseQandAInfo(json, this);
					qa.setShopid(Tools.getValue(this, "account"));
					msgCells.add(qa);

					// 4、insert and update local db
					// save item to db
					List<QandA> list = DBService
							.getInstance(this)
							.getmDaoSession()
							.getQandADao()
							.queryRaw("where shopid=? and qaid=?",
									Tools.getValue(this, "account"),
									qa.getQaid());
					// Reusing the primary key of an existing row with the same shopid and qaid
					// makes insertOrReplace overwrite it instead of adding a duplicate.
					if (list.size() != 0)
						qa.setId(list.get(0).getId());
					DBService.getInstance(this).getmDaoSession().getQandADao()
							.insertOrReplace(qa);

				}

			}
		}
	}

	public void getMsgCells(JSONArray jsonArr) {
		// Clears before parsing so a refresh replaces the list rather than appending.
		msgCells.clear();
		getMsglistInfoFromJson(jsonArr);
		Tools.log("-------size:" + msgCells);
	}

	public void getMoreMsgCells(JSONArray jsonArr) {
		getMsglistInfoFromJson(jsonArr);
	}

	/**
	 * The adapter is told 1 to show its row checkboxes and 0 to hide them, together with the
	 * delete button and the select-all row.
	 */
	public void setCheckBoxesVisible(boolean visible) {
		if (visible) {
			tv_delete.setVisibility(View.VISIBLE);
			ll_select_all.setVisibility(View.VISIBLE);
			msgListAdapter.setVisibleFlag(1);
		} else {
			tv_delete.setVisibility(View.INVISIBLE);
			ll_select_all.setVisibility(View.INVISIBLE);
			msgListAdapter.setVisibleFlag(0);
		}

		msgListAdapter.notifyDataSetChanged();
	}

	/**
	 * Writes the per-row flag that getSelectIds and deleteQaFromLocal read, where 1 marks a row as
	 * selected.
	 */
	public void setAllCellsChecked(int flag) {
		for (QandA cell : msgCells) {
			cell.setCheckboxvisible(flag);
		}
	}

	/**
	 * Checks the box whose id matches and unchecks the others, so exactly one filter shows as
	 * chosen when the id is in the list.
	 */
	public void setCheckBoxChecked(int id) {
		if (checkBoxList != null && checkBoxList.size() > 0) {
			for (CheckBox cb : checkBoxList) {
				if (id == cb.getId()) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
			}
		}

	}

	/**
	 * Builds a comma-separated list of selected qaids: rows 5 and 9 give ",5,9", and replaceFirst
	 * drops the leading comma to give "5,9"; with nothing selected the result is empty.
	 */
	String getSelectIds() {
		String result = "";
		for (QandA qa : msgCells) {

			if (qa.getCheckboxvisible() != null) {
				if ((1 == qa.getCheckboxvisible())) {
					result += ",";
					result += qa.getQaid();
				}
			}
		}

		return result.replaceFirst(",", "");

	}

	/**
	 * The server call is asynchronous and the method always returns false; the outcome is handled
	 * in requestDelete.
	 */
	boolean deleteQaFromNet() {
		String ids = getSelectIds();
		Tools.log("----ids:" + ids);
		// With nothing selected, a toast asks the user to choose items and no request is sent.
		if (TextUtils.isEmpty(ids)) {
			Tools.toastStr(this, "请选择删除项");
		} else {
			// 1、delete on server
			String signStr = ParameterTools.getSign(new String[] { "comname",
					"msgids", "session" }, new String[] {
					Tools.getValue(this, "companyid"), ids,
					Tools.getSession(this) });
			final RequestParams rp = ParameterTools.getRequestParams(
					new String[] { "sign", "act", "session" }, new String[] {
							signStr, "com_msgdel", Tools.getSession(this) });
			requestDelete("http://api.shop.example", "/app_com.php", rp);
		}
		return false;

	}

	/**
	 * Removes from the database every row whose flag is 1; rows whose flag is null are skipped.
	 */
	void deleteQaFromLocal() {

		for (QandA cell : msgCells) {
			if (cell.getCheckboxvisible() == null) {

			} else {
				if (cell.getCheckboxvisible() == 1) {

					DBService
							.getInstance(this)
							.getmDaoSession()
							.getQandADao()
							.delete(cell);
				}
			}

		}

	}

	/**
	 * POSTs to the URL and writes the response body into the given file; both callbacks only log,
	 * so nothing here starts playback.
	 */
	void downloadFile(String url, File file) {
		mHttpc.post(url, new FileAsyncHttpResponseHandler(file) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				Tools.log("-----------onSuccess:");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {
				Tools.log("-----------onFailure:");
			}

		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_delete:
			// The tag toggles selection mode: the first tap shows the checkboxes and the delete
			// button, the next tap hides them.
			boolean isSelecting = (Boolean) iv_delete.getTag();
			if (!isSelecting) {
				setCheckBoxesVisible(true);

			} else {

				setCheckBoxesVisible(false);
			}
			iv_delete.setTag(!isSelecting);
			break;
		case R.id.iv_back:
			finish();
			break;

		case R.id.ll_select_all:
			// Flips the select-all box and applies its new state to every row currently in
			// msgCells.
			iv_select_all_circle.setChecked(!iv_select_all_circle.isChecked());
			if (iv_select_all_circle.isChecked()) {

				setAllCellsChecked(1);
			} else {

				setAllCellsChecked(0);
			}
			msgListAdapter.notifyDataSetChanged();
			break;

		case R.id.ll_all:
			// Filter taps are ignored while a refresh is running; otherwise a manual refresh from
			// the top makes the pull-down handler refetch page one with the new replyType.
			if (!mPullRefreshListView.isRefreshing()) {
				mPullRefreshListView.setmCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
				setCheckBoxChecked(iv_all_circle.getId());
				replyType = 0;
				mPullRefreshListView.setRefreshing(false);
			}
			break;

		case R.id.ll_not_answer:
			if (!mPullRefreshListView.isRefreshing()) {
				mPullRefreshListView.setmCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
				setCheckBoxChecked(iv_no_answer_circle.getId());
				replyType = 1;
				mPullRefreshListView.setRefreshing(false);
			}
			break;

		case R.id.ll_answered:
			if (!mPullRefreshListView.isRefreshing()) {
				mPullRefreshListView.setmCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
				setCheckBoxChecked(iv_answered_circle.getId());
				replyType = 2;
				mPullRefreshListView.setRefreshing(false);
			}
			break;

		case R.id.tv_delete:
			// Request code 43 is what routes the confirmation to the delete branch of
			// onPositiveButtonClicked.
			SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
					.setTitle("提示")
					.setMessage("确定要删除所选消息？")
					.setPositiveButtonText(R.string.button_ok)
					.setNegativeButtonText(R.string.button_cancel)
					.setRequestCode(43).setTag("custom-tag").show();
			break;

		default:
			break;
		}

	}

	@Override
	public void onListItemSelected(String value, int number) {

	}

	@Override
	public void onCancelled(int requestCode) {

	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		switch (requestCode) {

		// Code 42 has no action here.
		case 42:
			break;

		case 43:
			// 1、delete on server
			deleteQaFromNet();
			break;
		}
		super.onPositiveButtonClicked(requestCode);
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		super.onNegativeButtonClicked(requestCode);
	}

	/**
	 * Flag 0 reloads the first cached page; any other flag pages further through the cache.
	 */
	@Override
	public void queryDataFromDB(int flag) {
		
		if (flag == 0) {
			msgCells.clear();
			queryData(Tools.getValue(this, "account"), 1, 20);
			new CompleteTask().execute();
			msgListAdapter.notifyDataSetChanged();
		} else {
			// Paging continues only if every earlier page was full: at pageNum 3 with 40 rows
			// loaded it queries rows 40 to 59 and steps back to page 2 if none come back, while 35
			// rows means the cache is already exhausted.
			if (((pageNum - 1) * 20) == msgCells
					.size()) {
				boolean found = queryData(Tools.getValue(this, "account"),
						pageNum, 20);
				if (!found) {
					pageNum--;
					if (pageNum < 1)
						pageNum = 1;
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

	/**
	 * Appends matching rows to msgCells without clearing it and returns true only when at least
	 * one row came back.
	 */
	boolean queryData(String shopid, int pageNum, int numPerPage) {
		
		List<QandA> list = null;
		boolean found = false;
		if (replyType == 0) {
			
			// The offset is always (pageNum - 1) * 20 and the limit is numPerPage, so page 2 reads
			// 20 rows starting at offset 20, newest first.
			list = DBService
					.getInstance(this)
					.getmDaoSession()
					.getQandADao()
					.queryRaw("where shopid=?   order by datetime desc limit ?,?",
							shopid, "" + (pageNum - 1) * 20,
							"" + numPerPage);
		} else {
			// replyType 1 selects rows with isreply 0 and replyType 2 selects rows with isreply 1.
			list = DBService
					.getInstance(this)
					.getmDaoSession()
					.getQandADao()
					.queryRaw("where shopid=?  and isreply=? order by datetime desc limit ?,?",
							shopid, "" + (replyType - 1),
							"" + (pageNum - 1) * 20, "" + numPerPage);
		}
		if (list == null || list.size() == 0) {
			
		} else {
			
			msgCells.addAll(list);
			found = true;
		}
		return found;
		
	}

}
