/*
 * Logs a company in. It prefills the saved account, stops `IMService`, checks the input and posts
 * a signed com_login request carrying the MD5 of the password and the stored baidu push ids. When
 * the reply's data holds a status key, the registration is unfinished: the credentials go into
 * `AppConfig` and the user is sent to `RegTwoActivity` or `RegThreeActivity`. Otherwise the
 * company details and a valid session are stored and `MainActivity` replaces this screen.
 * `AppConfig.auto_login` makes `onResume` fill in the stored credentials and log in once
 * automatically.
 */
package com.rensavel.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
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

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText edite_account;
	private EditText edite_password;

	private TextView login_btn;
	private TextView reg_btn;

	@Override
	public void finish() {
		super.finish();
		// Hides the soft keyboard after the screen is asked to close.
		Tools.closeKeyBoard(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Template.initMe(this, R.layout.a1_login, LoginActivity.class);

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
	protected void onResume() {
		
		// `init` has already run in `onCreate`, so the fields exist here. The flag is cleared
		// after one attempt so later resumes do not log in again.
		if (AppConfig.auto_login) {
			edite_account.setText(AppConfig.auto_account);
			edite_password.setText(AppConfig.auto_password);
			connectLogin();
			AppConfig.auto_login = false;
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
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled;
		// The back key is always consumed; only its first ACTION_DOWN, with no repeat, reaches
		// `Template.onKeyDown`, and key-up events and repeats are swallowed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			handled = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				Template.onKeyDown(this, event.getKeyCode(), event);
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	public void init() {
		edite_account = (EditText) findViewById(R.id.edite_account);
		edite_password = (EditText) findViewById(R.id.edite_password);
		login_btn = (TextView) findViewById(R.id.login_btn);
		login_btn.setOnClickListener(this);
		reg_btn = (TextView) findViewById(R.id.reg_btn);
		reg_btn.setOnClickListener(this);
		
		// The stored "account" is written only after a login that returned a valid session.
		String account = Tools.getValue(this, "account");
		if(!TextUtils.isEmpty(account)){
			edite_account.setText(account);
		}else{
			edite_account.setText("");
		}
		
		// 停止推送服务
		Intent intent = new Intent(this, IMService.class);
		stopService(intent);

	}

	public void connectLogin() {
		String act = "com_login";
		// The signature covers these four values, but only sign and act are sent as parameters.
		String[] name = new String[] { "comname", "password", "baiduuserid",
				"baiduchannelid" };
		String[] value = new String[] { edite_account.getText().toString(),
				Tools.MD5(edite_password.getText().toString()),
				Tools.getValue(this, "baidu_userid"),
				Tools.getValue(this, "baidu_channelid") };

		String signStr = ParameterTools.getSign(name, value);

		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act" }, new String[] { signStr, act });

		requestLogin("http://api.shop.example", "/app_com.php", rp);
	}

	public void requestLogin(String urlHead, String urlBody, RequestParams rp) {

		// A new progress dialog is created for each request and dismissed on both success and
		// failure.
		final MyProgressDialog dialog = new MyProgressDialog(this);
		dialog.show();

		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				dialog.dismiss();
				String jsonStr = new String(responseBody);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					// 公共状态处理
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(
								jObj.getJSONObject("status"), LoginActivity.this);
					}

					if (!ExceptionToastTools.ifError(sm, LoginActivity.this)) {

						JSONObject o = jObj.getJSONObject("data");

						// A status inside data means registration is incomplete. The credentials
						// are kept in `AppConfig` for the registration screens; "1" opens
						// `RegTwoActivity`, "2" opens `RegThreeActivity`, and any other value
						// stays on this screen.
						if (o.has("status")) {

							AppConfig.auto_comname = o.optString("comid");
							AppConfig.auto_account = edite_account.getText()
									.toString();
							AppConfig.auto_password = edite_password.getText()
									.toString();
							String s_status = o.optString("status");
							if (s_status.equals("1")) {
								Template.goToActivity(LoginActivity.this,
										RegTwoActivity.class);
							} else if (s_status.equals("2")) {
								Template.goToActivity(LoginActivity.this,
										RegThreeActivity.class);
							}
						} else {
							Tools.setValue(LoginActivity.this, "companyname",
									o.optString("companyname"));
							Tools.setValue(LoginActivity.this, "paycode",
									o.optString("paycode"));
							Tools.setValue(LoginActivity.this, "companyid",
									o.optString("companyid"));

							// The session and account are saved only when error_code is "0" and
							// the session is exactly 32 characters long; navigation to
							// `MainActivity` happens either way.
							if (sm != null
									&& "0".equals(sm.getError_code())
									&& sm.getSession().length() == 32) {
								Tools.setValue(LoginActivity.this, "session",
										sm.getSession());
								
								Tools.setValue(LoginActivity.this, "account",
										edite_account.getText()
										.toString());
								
							}
							AppConfig.service_connect = false;
							Template.goToActivity(LoginActivity.this,
									MainActivity.class);
							LoginActivity.this.finish();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				String s = LoginActivity.this
						.getString(R.string.exception_connect_faile);
				Tools.toastStr(LoginActivity.this, s);
				dialog.dismiss();
			}
		});

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.reg_btn:// 注册
			Template.goToActivity(this, RegActivity.class);
			break;

		case R.id.login_btn:// 登录
			// Sends the request only when `loginValidate` accepts both fields.
			boolean b = ExceptionToastTools.loginValidate(edite_account
					.getText().toString(), edite_password.getText().toString(),
					LoginActivity.this);
			if (b) {
				connectLogin();
			}
			break;

		default:
			break;
		}

	}

}
