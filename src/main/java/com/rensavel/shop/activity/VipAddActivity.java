/*
 * Collects a new member's name, phone, car number and stored-value amount and posts them as a
 * com_adduser request. ConnectAdd checks the four fields and builds the signed parameters, and
 * requestAdd sends them. On an OK reply it sets StaticValues.isRefreshMember, shows a success
 * toast and closes the screen.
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
import com.rensavel.shop.util.StringUtils;
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.MyProgressDialog;

import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VipAddActivity extends BaseActivity implements View.OnClickListener {
	TextView top_title;
	ImageView iv_back,iv_search,iv_delete;
	EditText input_name,input_phone,input_car,input_money;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.c1_viplist_add, WebViewActivity.class);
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

	void init() {
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search=(ImageView)findViewById(R.id.iv_search);
		iv_delete=(ImageView)findViewById(R.id.iv_delete);
		input_name=(EditText)findViewById(R.id.input_name);
		input_phone=(EditText)findViewById(R.id.input_phone);
		input_car=(EditText)findViewById(R.id.input_car);
		input_money=(EditText)findViewById(R.id.input_money);
		iv_back.setOnClickListener(this);
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		top_title.setText("添加会员");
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
		default:
			break;
		}
	}

	public void ConnectAdd(){
		// Fields are checked in form order and only the first empty one is reported. Spaces count
		// as content, since the length is taken without trimming.
		if(input_name.getText().toString().length()==0){
			Tools.toastStr(this, "姓名不能为空");
		}else if(input_phone.getText().toString().length()==0){
			Tools.toastStr(this, "手机号不能为空");
		}else if(input_car.getText().toString().length()==0){
			Tools.toastStr(this, "车牌号不能为空");
		}else if(input_money.getText().toString().length()==0){
			Tools.toastStr(this, "储值金额不能为空");
		}else{
			// Name and car number are URL-encoded and passed through StringUtils.replaceSymbol
			// before signing, while phone and money go in as typed.
			String encodedName = StringUtils.replaceSymbol(URLEncoder.encode(input_name
					.getText().toString()));
			String encodedCar = StringUtils.replaceSymbol(URLEncoder.encode(input_car
					.getText().toString()));
			String signStr = ParameterTools.getSign(new String[] { "comname","mobile", "realname", "money","carNumber",
					 "session"}, new String[] {Tools.getValue(VipAddActivity.this, "companyid"),input_phone.getText().toString(),
					encodedName,input_money.getText().toString(),encodedCar,Tools.getSession(VipAddActivity.this)});
			// The member fields go only into the sign; the posted parameters are sign, act
			// com_adduser and session.
			RequestParams rp = ParameterTools.getRequestParams(new String[] { "sign","act","session"},
					new String[] { signStr, "com_adduser",Tools.getSession(VipAddActivity.this)});
			requestAdd("https://api.example","/app_com.php", rp);
		}
	}
	
	public void requestAdd(String urlHead,String urlBody,RequestParams rp){
		final MyProgressDialog dialog = new MyProgressDialog(
				this);
		// The user can dismiss the dialog, but the request keeps running and its handler still
		// acts on the reply.
		dialog.setCancelable(true);
		dialog.show();
		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String jsonStr = new String(responseBody);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(jObj
								.getJSONObject("status"), VipAddActivity.this);
					}
					
					if (!ExceptionToastTools.ifError(sm, VipAddActivity.this)) {
						// getJSONObject throws when data is absent; the exception is printed and
						// finally closes the dialog.
						JSONObject data=jObj.getJSONObject("data");
						// optString returns an empty string when com_adduser is absent, so any
						// reply other than exactly "OK" leaves the screen open with no message.
						String okOrNot=data.optString("com_adduser");
						if(!TextUtils.isEmpty(okOrNot) && "OK".equals(okOrNot)){
							// The shared flag is set only on a confirmed OK, before the screen
							// closes.
							StaticValues.isRefreshMember = true;
							Tools.toastStr(VipAddActivity.this, "添加会员成功！");
							finish();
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
				Tools.toastStr(VipAddActivity.this,
						VipAddActivity.this.getString(R.string.exception_connect_faile));
				dialog.dismiss();
			}
		});
	}
}
