/*
 * Shows a top-up screen for one member and posts the entered amount to the server. The member's
 * name, phone and car arrive as intent extras and are shown read-only. onCreate inflates the
 * layout through Template and then calls init to fill the fields. A click routed through onClick
 * reaches ConnectAdd, which signs company id, phone, amount and session and passes the request
 * parameters to requestAdd. requestAdd shows a progress dialog and posts the request. On an "OK"
 * reply it sets StaticValues.isRefreshMember, shows a success toast and finishes the screen.
 */
package com.rensavel.shop.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rensavel.shop.R;
import com.rensavel.shop.StaticValues;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.MyProgressDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VipMoneyAddActivity extends BaseActivity implements View.OnClickListener{
	TextView top_title;
	ImageView iv_back;
	ImageView iv_search;
	ImageView iv_delete;
	EditText input_name;
	EditText input_phone;
	EditText input_car;
	EditText input_money;

	/**
	 * These default to empty strings so that setText always receives a non-null value, even when
	 * an extra is absent or empty.
	 */
	String s_name = "";
	String s_phone ="";
	String s_car = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化界面
		Template.initMe(this, R.layout.c1_viplist_money_add,WebViewActivity.class);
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
	/*
	 * 初始化组件
	 */
	void init() {
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		input_name = (EditText) findViewById(R.id.input_name);
		input_phone = (EditText) findViewById(R.id.input_phone);
		input_car = (EditText) findViewById(R.id.input_car);
		input_money = (EditText) findViewById(R.id.input_money);
		
		iv_back.setOnClickListener(this);
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		top_title.setText("储值");
		// Each extra is copied only when it is non-null and non-empty; otherwise the "" default
		// stays.
		if(getIntent().getStringExtra("name") != null && !getIntent().getStringExtra("name").equals("")){
			s_name = getIntent().getStringExtra("name");
		}
		if(getIntent().getStringExtra("phone") != null && !getIntent().getStringExtra("phone").equals("")){
			s_phone = getIntent().getStringExtra("phone");
		}
		if(getIntent().getStringExtra("car") != null && !getIntent().getStringExtra("car").equals("")){
			s_car = getIntent().getStringExtra("car");
		}
		
		// The three member fields are disabled, so only the amount can be edited; ConnectAdd later
		// reads the phone back from input_phone.
		input_name.setEnabled(false);
		input_phone.setEnabled(false);
		input_car.setEnabled(false);
		
		input_name.setText(s_name);
		input_phone.setText(s_phone);
		input_car.setText(s_car);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_add:
			ConnectAdd();
			break;
		}

	}
	
	public void ConnectAdd(){
		// Only a zero-length amount is rejected here; the text is not checked for being a number
		// before it is signed.
		if(input_money.getText().toString().length() == 0){
			Tools.toastStr(this,"储值金额不能为空");
			return;
		}
		// Keys and values are paired by index, so the two arrays must stay in the same order and
		// have the same length. The posted parameters are only sign, act and session; company id,
		// phone and amount enter the request only through getSign.
		String sign = ParameterTools.getSign(
				new String[]{
					"comname","mobile","money","session"
				},
				new String[]{
					Tools.getValue(this,"companyid"),input_phone.getText().toString(),input_money.getText().toString() ,Tools.getSession(this)
				});
		RequestParams rp = ParameterTools.getRequestParams(
				new String[] {
					"sign","act","session" 
				},
				new String[]{
					sign,"com_userchongzhi",Tools.getSession(this)
				});
		requestAdd("https://card.example","/app_com.php",rp);
	}

	public void requestAdd(String urlHead,String urlBody,RequestParams rp) {
		final MyProgressDialog dialog = new MyProgressDialog(this);
		dialog.setCancelable(true);
		dialog.show();
		String url = urlHead + urlBody;
		// The post is asynchronous. The dialog stays up until one of the callbacks below dismisses
		// it.
		mHttpc.post(url, rp, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				String responseStr = new String(responseBody);
				try {
					JSONObject jObj = new JSONObject(responseStr);
					// sm stays null when the reply has no "status" object, and that null is passed
					// to ExceptionToastTools.ifError as it is.
					StatusModel sm = null;
					if(jObj.has("status")){
						sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"),VipMoneyAddActivity.this);
					}
					if(!ExceptionToastTools.ifError(sm,VipMoneyAddActivity.this)){
						// getJSONObject throws JSONException when "data" is missing, which lands
						// in the catch below. optString returns "" for an absent key, which the
						// isEmpty check then skips.
						JSONObject jObjData = jObj.getJSONObject("data");
						String okOrNot = jObjData.optString("com_userchongzhi");
						// Any reply other than "OK" leaves the screen open and shows no message.
						if(!TextUtils.isEmpty(okOrNot)){
							if("OK".equals(okOrNot)){
								StaticValues.isRefreshMember = true;
								Tools.toastStr(VipMoneyAddActivity.this,"储值成功！");
								finish();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					dialog.dismiss();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				// A transport or HTTP failure shows the generic connect-failed string and closes
				// the dialog.
				Tools.toastStr(VipMoneyAddActivity.this,getString(R.string.exception_connect_faile));
				dialog.dismiss();
			}
		});
	}
	
	

}
