package com.rensavel.shop.activity;

import android.os.AsyncTask;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rensavel.shop.util.Tools;

/**
 * Base of the list screens: the pull-to-refresh view a screen sets (a list or a scroll view,
 * or neither), and requests that fall back to the local database when there is no network.
 */
public class AbsListViewBaseActivity extends BaseActivity {
	/** True until the screen's first onResume has run. */
	public boolean firstLoad = true;
	protected PullToRefreshListView mPullRefreshListView;
	protected PullToRefreshScrollView mPullToRefreshScrollView;

	/** Posts to urlHead + urlBody; offline it reads the database instead. */
	void request(String urlHead, String urlBody, RequestParams rp, int flag, AsyncHttpClient client,
			AsyncHttpResponseHandler handler) {
		if (Tools.NetIsLive(this)) {
			client.post(urlHead + urlBody, rp, handler);
		} else {
			queryDataFromDB(flag);
		}
	}

	/** The offline read: flag 0 is a pull-down (first page), 1 a pull-up (next page). Here it ends the refresh. */
	public void queryDataFromDB(int flag) {
		new CompleteTask().execute();
	}

	/** Ends the refresh after a short pause, so the header does not flash. */
	class CompleteTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mPullRefreshListView != null) {
				mPullRefreshListView.onRefreshComplete();
			}
			if (mPullToRefreshScrollView != null) {
				mPullToRefreshScrollView.onRefreshComplete();
			}
		}
	}
}
