/*
 * Shows a paged, pull-to-refresh list of non-member bills kept in the shared
 * StaticValues.nomemberlist, and opens a detail screen for tapped rows. Pulling down resets
 * StaticValues.page_nomember to 1 and reloads with flag 0, which clears the list. Pulling up
 * increments the page and loads with flag 1, which appends. goToGetNoMemberBillList signs the
 * request, and requestNoMemberBillList turns each bill into a string map and marks where a new
 * date begins. The adapter reads the same shared list, so loadComplete must follow each change;
 * when a page load fails, the page counter is stepped back.
 */
package com.rensavel.shop.activity;

import android.content.Intent;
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
import com.rensavel.shop.R;
import com.rensavel.shop.StaticValues;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.Tools;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoMemberBillActivity extends AbsListViewBaseActivity implements View.OnClickListener{
	
	TextView top_title;
	ImageView iv_back,iv_search,iv_delete;
	/**
	 * Reads rows straight from the static list, so its count and contents follow every edit to
	 * that list. getItem returns the position rather than the row map.
	 */
	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return StaticValues.nomemberlist.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when one is given and inflates item_nomember only for new
			// rows.
			if (convertView == null)
				convertView = View.inflate(NoMemberBillActivity.this, R.layout.item_nomember, null);
			
			final View v_child_date = convertView.findViewById(R.id.ll_date);
			final TextView tv_child_date = (TextView) convertView.findViewById(R.id.tv_date);
			final ImageView iv_child_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			final TextView tv_child_name = (TextView) convertView.findViewById(R.id.tv_name);
			final TextView tv_child_time = (TextView) convertView.findViewById(R.id.tv_time);
			final TextView tv_child_money = (TextView) convertView.findViewById(R.id.tv_money);
			
			final HashMap<String, String> map = StaticValues.nomemberlist.get(position);
			final String s_type = map.get("type");
			final String s_money = map.get("money");
			final String s_date = map.get("date");
			final String s_time = map.get("time");
			final String s_dis_banner = map.get("disbanner");
			
			// The date header shows only for rows whose disbanner is "1", which gives one header
			// per run of equal dates.
			if(s_dis_banner.equals("1"))
			{
				v_child_date.setVisibility(View.VISIBLE);
			}
			else
			{
				v_child_date.setVisibility(View.GONE);
			}
			tv_child_date.setText(s_date);
			// Type "1" picks the alipay icon and "9" the xj icon. Any other value, including an
			// unknown one, falls back to the wechat icon.
			if(s_type.equals("1"))
			{
				iv_child_icon.setImageResource(R.drawable.alipay_icon);
				tv_child_name.setText("支付宝支付");
			}
			else if(s_type.equals("9"))
			{
				iv_child_icon.setImageResource(R.drawable.xj);
				tv_child_name.setText("现金支付");
			}
			else
			{
				iv_child_icon.setImageResource(R.drawable.wechat_icon);
				tv_child_name.setText("微信支付");
			}
			tv_child_time.setText(s_time);
			tv_child_money.setText(s_money+"元");
			
			return convertView;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.nomemberactivity, F1_AllIncomeBillsActivity.class);
		init();
	}

	public void init()
	{
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		
		iv_back.setOnClickListener(this);
		
		top_title.setText("非会员账单");
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down reloading and pull-up paging together.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Returns to the first page; flag 0 tells the response handler to clear the list
				// before adding rows.
				StaticValues.page_nomember = 1;
				goToGetNoMemberBillList(0);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The page is advanced before the request, and the handler steps it back if that
				// page fails, so the counter stays on the last page that loaded.
				StaticValues.page_nomember ++;
				goToGetNoMemberBillList(1);
			}
		});
	
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the pull-to-refresh header occupies the first position
				int pos = position-1;
				// Looks up the row by its list index, so the adjusted click position must match
				// the adapter's order.
				final HashMap<String, String> map = StaticValues.nomemberlist.get(pos);
				final String s_id = map.get("id");
				final String s_code = map.get("code");
				final String s_type = map.get("type");
				final String s_money = map.get("money");
				final String s_date = map.get("date");
				final String s_time = map.get("time");
				
				// Rows of type "9" open nothing. All other rows pass their fields in a Bundle to
				// NoMemberDecActivity.
				if(!s_type.equals("9"))
				{
					Bundle bd = new Bundle();
					bd.putString("id", s_id);
					bd.putString("code", s_code);
					bd.putString("type", s_type);
					bd.putString("money", s_money);
					bd.putString("date", s_date);
					bd.putString("time", s_time);
					Intent intent = new Intent();
					intent.putExtras(bd);
					intent.setClass(NoMemberBillActivity.this, NoMemberDecActivity.class);
					startActivity(intent);
				}
			}
		});
		mPullRefreshListView.setAdapter(adapter);
		// Only the first visit clears the flag and starts a refresh. Later visits show the list
		// already loaded and just settle the refresh state.
		if(StaticValues.first_load_nomember)
		{
			StaticValues.first_load_nomember=false;
			mPullRefreshListView.setRefreshing(false);
		}
		else
		{
			loadComplete();
		}
	}
	
	public void goToGetNoMemberBillList(int flag)
	{
		// The page number reaches the server only inside the sign, together with the company id
		// and session. Act and session are sent as separate parameters.
		String signStr = ParameterTools.getSign(new String[]{"comname","page","session"},new String[]{Tools.getValue(this, "companyid"),""+StaticValues.page_nomember,Tools.getSession(this)});
		RequestParams rp=ParameterTools.getRequestParams(new String[]{"sign","act","session"}, new String[]{signStr,"com_nonmembill",Tools.getSession(this)});
		requestNoMemberBillList("http://api.store.example", "/app_com.php", rp, flag);
	}
	
	public void requestNoMemberBillList(String urlHead, String urlBody,RequestParams rp,final int flag)
	{
		request(urlHead, urlBody, rp, flag,mHttpc, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String jsonStr=new String(responseBody);
				Tools.log("-----responseBody "+jsonStr);
				try {
					JSONObject jObj =new JSONObject(jsonStr);
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"), NoMemberBillActivity.this);
					}
					// ifError judges the parsed status, which stays null when the response has no
					// status object.
					if (!ExceptionToastTools.ifError(sm,NoMemberBillActivity.this)) {
						JSONArray jsonArr = jObj.getJSONObject("data").getJSONArray("com_nonmembill");
						// A pull-down (flag 0) replaces the list, while a pull-up keeps the
						// existing rows and appends to them.
						if(flag==0)
						{
							StaticValues.nomemberlist.clear();
						}
						if(jsonArr != null && jsonArr.length() != 0)
						{
							String nowdate = "";
							// Seeds nowdate with the last stored row's date, so an appended page
							// that continues the same date does not repeat the header. Example: if
							// the list ends on date D and the new page starts with D, that first
							// new row gets disbanner "0".
							if(StaticValues.nomemberlist.size()!=0)
							{
								nowdate = StaticValues.nomemberlist.get(StaticValues.nomemberlist.size()-1).get("date");
							}
							
							String newid = "";
							
							for (int i=0; i<jsonArr.length(); i++)
							{
								JSONObject child_json = jsonArr.getJSONObject(i);
								// Entries carrying an END key are skipped and add no row.
								if (!child_json.has("END")) 
								{
									String s_id = child_json.getString("id");
									// Keeps the id of the first bill in this response.
									if(newid.equals("")){
										newid = s_id;
									}
									String s_code = child_json.getString("ordercode");
									String s_type = child_json.getString("paytype");
									String s_money = child_json.getString("money");
									String s_date = child_json.getString("Tdate");
									String s_time = child_json.getString("Ttime");
									
									// show the date banner only on the first entry of each date
									String s_dis_banner = "0";
									if(nowdate.equals(s_date))
									{
										s_dis_banner="0";
									}
									else
									{
										s_dis_banner="1";
									}
									nowdate = s_date;
									
									HashMap<String, String> child_map = new HashMap<String, String>();
									child_map.put("id", s_id);
									child_map.put("code", s_code);
									child_map.put("type", s_type);
									child_map.put("money", s_money);
									child_map.put("date", s_date);
									child_map.put("time", s_time);
									child_map.put("disbanner", s_dis_banner);
									StaticValues.nomemberlist.add(child_map);
								}
							}
							// The first bill's id is saved under shinnpayid only when page 1 was
							// loaded.
							if(StaticValues.page_nomember==1)
							{
								Tools.setValue(NoMemberBillActivity.this, "shinnpayid", newid);
							}
						}
					}
					else
					{
						// On an error status, only a pull-up undoes its page increment, since a
						// pull-down is already on page 1.
						if(flag==1)
						{
							StaticValues.page_nomember --;
						}
					}
					// Runs after both the success and the error-status branches, so the list
					// redraws and the refresh indicator stops.
					loadComplete();
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed response is treated like an error status: a pull-up gives back
					// its page, then CompleteTask ends the refresh.
					if(flag==1)
					{
						StaticValues.page_nomember--;
					}
					new CompleteTask().execute();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// On a network failure, a connection-error toast is shown and a pull-up's page
				// step is undone before the refresh is finished.
				Tools.toastStr(NoMemberBillActivity.this, NoMemberBillActivity.this.getString(R.string.exception_connect_faile));
				if(flag==1)
				{
					StaticValues.page_nomember--;
				}
				new CompleteTask().execute();
			}
			
		});
	}
	
	/**
	 * Called after each change to nomemberlist so the adapter redraws, and closes the
	 * pull-to-refresh header.
	 */
	public void loadComplete()
	{
		adapter.notifyDataSetChanged();
		mPullRefreshListView.onRefreshComplete();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Only the back icon has this listener; it closes the screen.
		case R.id.iv_back:
			finish();
			break;
		}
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
		super.onBackPressed();
	}
}
