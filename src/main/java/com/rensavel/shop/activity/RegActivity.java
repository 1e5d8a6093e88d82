/*
 * Implements a phone-number registration screen in two server steps. The first step sends the
 * number for a verification code and starts a 60-second countdown on the code button. The second
 * step submits the hashed password and code once local checks pass. Both steps sign their fields
 * with ParameterTools, post through mHttpc with a progress dialog, and parse a JSON reply with
 * "status" and "data" objects. The activity's fields are shared between the click handler, the
 * timer thread and the HTTP callbacks.
 */
package com.rensavel.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rensavel.shop.AppConfig;
import com.rensavel.shop.R;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.MyProgressDialog;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends BaseActivity implements View.OnClickListener{
	TextView top_title;
	ImageView iv_back,iv_search,iv_delete;
	CheckBox ck_checkbox;
	EditText ev_phone,ev_yzm,ev_password,ev_password_2;
	Button btn_yzm;
	
	/**
	 * Countdown for the code button. 0 means idle, so a new code may be requested; a successful
	 * send sets it to 60.
	 */
	int seconds=0;
	/**
	 * Value returned by the server on a successful send. On register it is compared with Tools.MD5
	 * of the typed code; it stays empty until a send succeeds.
	 */
	String sms_rnd_char="";
	Timer timer = new Timer();
	/**
	 * Runs on the Timer's own thread every second and lowers seconds until 0. The button text is
	 * changed through runOnUiThread because views may only be touched on the main thread. For
	 * example, after a send sets seconds to 60, the button shows "59秒", "58秒" and so on, then
	 * "获取验证码" about a minute later.
	 */
	TimerTask task = new TimerTask() {
	    @Override
	    public void run() {
	        if (seconds > 0) {
	        	seconds--;
	        }
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                if(seconds==0)
	                	btn_yzm.setText("获取验证码");
	                else
	                	btn_yzm.setText(seconds+"秒");
	            }
	        });
	    }
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(RegActivity.this,R.layout.a1_reg,WebViewActivity.class);
		init();
	}
	
	@Override
	protected void onDestroy() {
	    // Cancel the task and stop the timer's thread
	    task.cancel();
	    timer.cancel();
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
	
	void init(){
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		ck_checkbox = (CheckBox) findViewById(R.id.ck_checkbox);
		ev_phone = (EditText) findViewById(R.id.ev_phone);
		ev_yzm = (EditText) findViewById(R.id.ev_yzm);
		ev_password = (EditText) findViewById(R.id.ev_pwd);
		ev_password_2 = (EditText) findViewById(R.id.ev_pwd_2);
		btn_yzm = (Button) findViewById(R.id.btn_yzm);
		btn_yzm.setOnClickListener(this);
		
		// Starts ticked, so the agreement check on register passes unless the user unticks it.
		ck_checkbox.setChecked(true);
		
		iv_back.setOnClickListener(this);
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		top_title.setText("注册");
		// First tick after 1 s, then every 1 s for the activity's life; while seconds is 0 each
		// tick only rewrites the idle text.
		timer.schedule(task, 1000, 1000);
	}
	
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_license:
        	Intent intent = new Intent();
            intent.setClass(RegActivity.this, WebViewActivity.class);
            intent.putExtra("index", "6");
            intent.putExtra("title", "注册协议");
            startActivity(intent);
	    	break;
        case R.id.btn_yzm:
        	// Only the character count is checked: 11 characters pass whatever they are.
        	if(ev_phone.getText().length()!=11)
        		Tools.toastStr(RegActivity.this, "手机号码输入不正确");
        	else{
        		// Taps during a running countdown are ignored without a message.
        		if(seconds==0)
        			ConnectYzm(ev_phone.getText().toString());
        	}
	    	break;
        case R.id.tv_register:
        	// Checks run in order and the first failure shows its toast and stops. For example,
        	// "abc12" typed in both password fields passes the empty and match checks'
        	// predecessors but fails the length check, since 5 < 6.
        	if(ev_phone.getText().length()!=11)
        		Tools.toastStr(RegActivity.this, "手机号码输入不正确");
        	else if(ev_yzm.getText().length()==0)
        		Tools.toastStr(RegActivity.this, "验证码不能为空");
        	else if(!Tools.MD5(ev_yzm.getText().toString()).equals(sms_rnd_char))
        		Tools.toastStr(RegActivity.this, "验证码输入不正确");
        	else if(ev_password.getText().length()==0 || ev_password_2.getText().length()==0)
        		Tools.toastStr(RegActivity.this, "密码不能为空");
        	else if(ev_password.getText().length()<6 || ev_password_2.getText().length()<6)
        		Tools.toastStr(RegActivity.this, "密码长度最少为6位");
        	else if(!ev_password.getText().toString().equals(ev_password_2.getText().toString()))
        		Tools.toastStr(RegActivity.this, "两次密码输入不一致");
        	else if(!ck_checkbox.isChecked())
        		Tools.toastStr(RegActivity.this, "未勾选同意注册协议");
        	else
        		ConnectNext(Tools.MD5(ev_password.getText().toString()),ev_phone.getText().toString(),Tools.MD5(ev_yzm.getText().toString()));
	    	break;
        case R.id.iv_back:
	    	finish();
	    	break;
        }
	}

	
	//发送验证码
	public void ConnectYzm(String mobile) {
		// The sign covers mobile, step "1" and session, but only sign, act and session are sent as
		// request parameters.
		String signStr = ParameterTools
				.getSign(
						new String[] { "mobile","step","session" },
						new String[] { mobile , "1", Tools.getSession(RegActivity.this)});
		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act","session" }, new String[] { signStr,
				"com_reg", Tools.getSession(RegActivity.this) });
		requestYzm("https://api.example", "/app_com.php", rp);
	}
    
	public void requestYzm(String urlHead, String urlBody, RequestParams rp) {
		// Dismissed in the finally block on success or in onFailure, so it closes on every reply
		// path.
		final MyProgressDialog dialog=new MyProgressDialog(RegActivity.this);
		dialog.show();
		String url = urlHead + urlBody;
		// 提交请求到服务器
		mHttpc.post(url, rp,
				new AsyncHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						// Decoded with the platform default charset.
						String jsonStr = new String(responseBody);
						Tools.log("-----responseBody " + jsonStr);

						JSONObject jObj;
						try {
							jObj = new JSONObject(jsonStr);
							StatusModel sm = null;
							if (jObj.has("status")) {
								JSONObject jobj = jObj.getJSONObject("status");
								sm = StatusModel.getStatusFromJson(jobj,RegActivity.this);
							}
							if (!ExceptionToastTools.ifError(sm,RegActivity.this)) {
								// A missing "data" key or "com_reg" key throws JSONException. That
								// is caught below, only logged, and the dialog still closes.
								JSONObject jsonobj = jObj.getJSONObject("data");
								if (jsonobj == null) 
									return;
								String s_res=jsonobj.getString("com_reg");
								if(s_res==null)
									return;
								else if(s_res.equals("OK")){
									// Stores the server value and starts the 60-second countdown
									// that the timer task runs down.
									sms_rnd_char=jsonobj.getString("sms_rnd_char");
									seconds=60;
									Tools.toastStr(RegActivity.this,"验证码已发送");
								}else 
									return;
							}else{
								Tools.toastStr(RegActivity.this,getString(R.string.exception_connect_faile));
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}finally{
							dialog.dismiss();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						dialog.dismiss();
						Tools.toastStr(RegActivity.this,getString(R.string.exception_connect_faile));
					}
				});
	}
	
		//提交注册
		public void ConnectNext(String password,String mobile,String smscode) {
			// Same signing scheme as the code request, with step "2" and the hashed password and
			// code added.
			String signStr = ParameterTools
					.getSign(
							new String[] { "password","mobile","smscode","step","session" },
							new String[] { password, mobile, smscode, "2", Tools.getSession(RegActivity.this)});
			RequestParams rp = ParameterTools.getRequestParams(new String[] {
					"sign", "act","session" }, new String[] { signStr,
					"com_reg", Tools.getSession(RegActivity.this) });
			requestNext("https://api.example", "/app_com.php", rp);
		}
		
		public void requestNext(String urlHead, String urlBody, RequestParams rp) {
			final MyProgressDialog dialog=new MyProgressDialog(RegActivity.this);
			dialog.show();
			String url = urlHead + urlBody;
			// 提交请求到服务器
			mHttpc.post(url, rp,
					new AsyncHttpResponseHandler() {
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {

							String jsonStr = new String(responseBody);
							Tools.log("-----responseBody " + jsonStr);

							JSONObject jObj;
							try {
								jObj = new JSONObject(jsonStr);
								StatusModel sm = null;
								if (jObj.has("status")) {
									JSONObject jobj = jObj.getJSONObject("status");
									sm = StatusModel.getStatusFromJson(jobj,RegActivity.this);
								}
								if (!ExceptionToastTools.ifError(sm,RegActivity.this)) {
									JSONObject jsonobj = jObj.getJSONObject("data");
									if (jsonobj == null) 
										return;
									String s_res = jsonobj.getString("com_reg");
									if (s_res != null && s_res.equals("OK")) {
										// The value is discarded, but a reply without "comname"
										// throws here, so the activity stays open.
										jsonobj.getString("comname");
										// Stores the phone and the typed, unhashed password for
										// auto login. finish then leaves this screen.
										AppConfig.auto_login=true;
										AppConfig.auto_account=ev_phone.getText().toString();
										AppConfig.auto_password=ev_password.getText().toString();
										finish();
									}else 
										return;
								}else{
									Tools.toastStr(RegActivity.this,getString(R.string.exception_connect_faile));
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}finally{
								dialog.dismiss();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// Network or HTTP failure: close the dialog, then show the shared
							// connection-failure message.
							dialog.dismiss();
							Tools.toastStr(RegActivity.this,getString(R.string.exception_connect_faile));
						}
					});
		}
}
