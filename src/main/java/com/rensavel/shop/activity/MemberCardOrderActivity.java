/*
 * Shows a paged list of the member's card bill records and running totals in a pull-to-refresh
 * list. init wires the views and the pull listeners. Pulling down resets pageNum to 1 and pulling
 * up increments it; both call goToGetVipBillList, which builds a signed request and hands it to
 * requestVipBillList. That method's response handler fills list_array, which the anonymous adapter
 * reads, and updates the total views. pageNum is shared state: the handler clears the list when it
 * is 1 and rolls it back by one when a load-more request fails.
 */
package com.rensavel.shop.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberCardOrderActivity extends AbsListViewBaseActivity implements View.OnClickListener
{
	TextView top_title;
	ImageView iv_back, iv_search, iv_delete;

	/**
	 * These show the allchongzhi and allxiaofei totals from the response's MYinfo object, and are
	 * written only when that object is present.
	 */
	TextView tv_chuzhi, tv_xiaofei;

	/**
	 * Current page, counting from 1. It is incremented before a load-more request is sent, so a
	 * failed request must decrement it again or the next pull would skip a page.
	 */
	int pageNum = 1;

	DisplayImageOptions options;
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Rows for the adapter: one map per bill record, with the string keys id, code, type, money,
	 * date and time taken from the response.
	 */
	ArrayList<HashMap<String, String>> list_array = new ArrayList<HashMap<String, String>>();

	/**
	 * The adapter reads list_array directly, so every change to that list must be followed by
	 * notifyDataSetChanged, which loadComplete does.
	 */
	BaseAdapter base = new BaseAdapter()
	{

		@Override
		public int getCount()
		{
			return list_array.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position rather than the row map, so code that needs a row's data must
			// index list_array.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			// A recycled row is reused when the list offers one. Every field is rewritten below,
			// so nothing from a previous row survives.
			if (convertView == null)
			{
				view = View.inflate(MemberCardOrderActivity.this, R.layout.d1_vipbill_list_cell, null);
			}
			else
			{
				view = convertView;
			}
			TextView tv_trade = (TextView) view.findViewById(R.id.tv_trade);
			TextView tv_money = (TextView) view.findViewById(R.id.tv_money);
			TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
			TextView tv_time = (TextView) view.findViewById(R.id.tv_time);

			HashMap<String, String> map = list_array.get(position);
			// Trade type "1" is shown as stored value in red; any other value, for example "2", is
			// shown as consumption in black. The parser always sets this key, so it is never null
			// here.
			if (map.get("type").equals("1"))
			{
				tv_trade.setText("储值");
				tv_trade.setTextColor(Color.parseColor("#ff0000"));
			}
			else
			{
				tv_trade.setText("消费");
				tv_trade.setTextColor(Color.parseColor("#000000"));
			}
			tv_money.setText(map.get("money"));
			tv_date.setText(map.get("date"));
			tv_time.setText(map.get("time"));

			return view;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		Template.initMe(this, R.layout.membercardorderactivity, MemberCardOrderActivity.class);

		/* 初始化各个控件 */
		init();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{

		super.onStop();
	}

	@Override
	public void onBackPressed()
	{
		// Clears the shared record of faded-in image URIs, so images fade in again the next time
		// the screen is opened.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}

	/******************************************************************************
	 * 函数名称 : init
	 * 功能描述 : 界面初始化
	 *******************************************************************************/
	public void init()
	{
		// 读取缓存设置
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_tx)
				.showImageForEmptyUri(R.drawable.default_tx).showImageOnFail(R.drawable.default_tx).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);

		tv_chuzhi = (TextView) findViewById(R.id.tv_total_chuzhi);
		tv_xiaofei = (TextView) findViewById(R.id.tv_total_xiaofei);

		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		top_title.setText("储值明细");

		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);

		// mPullRefreshListView is inherited from AbsListViewBaseActivity. Mode BOTH lets a pull
		// from the top reload the list and a pull from the bottom load the next page.
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Resetting to 1 makes the response handler clear list_array before adding rows.
				// Flag 0 marks a reload, which is never rolled back on failure.
				pageNum = 1;
				goToGetVipBillList(pageNum, 0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Advanced before the request is sent; flag 1 tells the handler to undo this step
				// if the page cannot be loaded.
				pageNum++;
				goToGetVipBillList(pageNum, 1);
			}
		});

		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			}
		});

		mPullRefreshListView.setAdapter(base);
		// Puts the list into its refreshing state without scrolling; the refresh listener above is
		// what issues the page requests.
		mPullRefreshListView.setRefreshing(false);

	}

	/******************************************************************************
	 * 函数名称 : loadComplete
	 * 功能描述 : 访问完成后的收尾操作
	 *******************************************************************************/
	public void loadComplete()
	{
		// Redraws the rows from list_array and ends the pull indicator, so another pull can start.
		base.notifyDataSetChanged();
		mPullRefreshListView.onRefreshComplete();
	}

	/******************************************************************************
	 * 函数名称 : goToGetVipBillList
	 * 功能描述 : 获取会员账单列表
	 *******************************************************************************/
	public void goToGetVipBillList(int pageNum, final int pullFlag)
	{

		// The signature covers four values: the stored company id, the requested page,
		// StaticValues.global_member_id and the session. Only the signature, the action name and
		// the session are added as request parameters.
		String[] needSignParams = new String[] { "comname", "page", "kahao", "session" };
		String[] needSignValues = new String[] { Tools.getValue(this, "companyid"), pageNum + "",
				StaticValues.global_member_id, Tools.getSession(this) };

		String signStr = ParameterTools.getSign(needSignParams, needSignValues);

		String[] params = new String[] { "sign", "act", "session" };
		String[] values = new String[] { signStr, "com_bill_user", Tools.getSession(this) };

		RequestParams rp = ParameterTools.getRequestParams(params, values);

		// The action com_bill_user selects the data.com_bill_user section that requestVipBillList
		// parses.
		requestVipBillList("https://api.shop.example", "/app_com.php", rp, pullFlag);

	}

	public void requestVipBillList(String urlHead,String urlBody,RequestParams rp,final int flag)
	{

		request(urlHead, urlBody, rp, flag, mHttpc, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
			{

				String jsonStr = new String(responseBody);
				try
				{
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;

					// With no status object, sm stays null and ExceptionToastTools.ifError decides
					// how that case is treated.
					if (jObj.has("status"))
						sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"), MemberCardOrderActivity.this);

					if (!ExceptionToastTools.ifError(sm, MemberCardOrderActivity.this))
					{

						JSONObject jsonTotal = jObj.getJSONObject("data").getJSONObject("com_bill_user");

						// This is the field pageNum, not the parameter of goToGetVipBillList. A
						// page-1 response replaces the list, and later pages append; for example,
						// page 2 adds its rows after page 1's.
						if (pageNum == 1)
							list_array.clear();

						// getString throws JSONException if an entry lacks any of the six fields.
						// That abandons the rest of the page, but rows already added stay in the
						// list.
						JSONArray jsonArr = jsonTotal.getJSONArray("MyRecord");

						for (int i = 0; i < jsonArr.length(); i++)
						{

							JSONObject json_item = jsonArr.getJSONObject(i);

							// 带有END标记的条目不是账单记录
							if (!json_item.has("END"))
							{
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", json_item.getString("id"));
								map.put("code", json_item.getString("ordercode"));
								map.put("type", json_item.getString("tradetype"));
								map.put("money", json_item.getString("money"));
								map.put("date", json_item.getString("Tdate"));
								map.put("time", json_item.getString("Ttime"));

								list_array.add(map);
							}
						}

						if(jsonTotal.has("MYinfo")){
							JSONObject jsonInfo=jsonTotal.getJSONObject("MYinfo");
							tv_chuzhi.setText(jsonInfo.getString("allchongzhi"));
							tv_xiaofei.setText(jsonInfo.getString("allxiaofei"));
						}
						
					}
					else
					{
						// On a server-reported error during load-more, the page increment is
						// undone. The list is unchanged, but loadComplete still runs to end the
						// refresh.
						if (flag == 1)
							pageNum--;
					}
					loadComplete();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					// A malformed response gets the same rollback, then CompleteTask runs in place
					// of loadComplete.
					if (flag == 1)
						pageNum--;
					new CompleteTask().execute();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{

				// On a connection or HTTP failure, the connection error text is shown, a load-more
				// page is rolled back and CompleteTask runs.
				Tools.toastStr(MemberCardOrderActivity.this, getString(R.string.exception_connect_faile));

				if (flag == 1)
					pageNum--;
				new CompleteTask().execute();

			}
		});

	}

	@Override
	public void onClick(View v)
	{

		/* 按钮点击事件监听 */
		switch (v.getId())
		{
		case R.id.iv_back:
			finish();
			break;
		}

	}

	/**
	 * Fades in each image URI only on its first load. displayedImages is static, so one record is
	 * shared by every instance of this listener and lasts until onBackPressed clears it.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A null bitmap or an already-seen URI leaves the view as the loader set it.
				// Otherwise the view fades in over 500 ms and the URI is recorded.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
