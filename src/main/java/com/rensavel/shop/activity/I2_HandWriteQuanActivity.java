/*
 * Lets a shop check a coupon code, typed by hand or passed in through the Intent, in two server
 * steps. getValues reads the extras and init binds the views; when type is "go" and quanid is not
 * empty, init fills the field and starts the check at once. goToCheck1 posts a signed query. A
 * returned status of "0" opens a confirm dialog with request code 44, whose positive button runs
 * goToCheck2 to post again with isconsume "1". On success that step stores channelmsgid, fires
 * goToPush and shows a success dialog. Every request reads the code from et_pingjia at the moment
 * it is sent.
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
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.MyProgressDialog;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 手写券码界面，验证
 */
public class I2_HandWriteQuanActivity extends BaseActivity implements View.OnClickListener {
	TextView top_title;
	ImageView iv_back, iv_search, iv_delete;
	String comid = "";
	EditText et_pingjia;
	TextView tv_submit;// 提交进行验证
	/**
	 * title and isconsume are filled from the first response; channelmsgid is filled from the
	 * second and read later by goToPush.
	 */
	String paycode, title, isconsume, channelmsgid;
	String type = "";// 为 "go" 时进入后自动验证
	String quanid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.i2_handwritequan_activity,
				I2_HandWriteQuanActivity.class);
		// getValues must run before init, because init reads type and quanid to decide on the
		// automatic check.
		getValues();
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
		super.onBackPressed();
	}

	// 获得Intent传过来的值
	void getValues() {
		// A missing or empty extra leaves the default "", so the automatic check in init does not
		// run.
		String s = getIntent().getStringExtra("type");
		if (!TextUtils.isEmpty(s)) {
			type = s;
		}
		String s2 = getIntent().getStringExtra("quanid");
		if (!TextUtils.isEmpty(s2)) {
			quanid = s2;
		}
	}

	public void init() {
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);

		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		iv_delete.setOnClickListener(this);

		top_title.setText(getString(R.string.i1_topbar_title_text));
		// The search and delete icons are hidden; onClick has no case for them, so only back and
		// submit act.
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);

		et_pingjia = (EditText) findViewById(R.id.et_pingjia);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(this);

		// The automatic path still goes through validate, so a passed quanid that is not 12
		// characters shows the toast and sends nothing.
		if ("go".equals(type)) {
			if (!TextUtils.isEmpty(quanid)) {
				et_pingjia.setText(quanid);

				if (validate()) {
					goToCheck1();
				}
			}
		}

	}

	// 提交进行验证
	void goToCheck1() {
		// The company id and the entered code enter only the signature; the request itself carries
		// sign, act "com_coupon_ver" and session.
		String sign = ParameterTools
				.getSign(new String[] { "comname", "coupon", "session" },
						new String[] { Tools.getValue(this, "companyid"),
								et_pingjia.getText().toString(),
								Tools.getSession(this) });
		RequestParams params = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { sign,
				"com_coupon_ver", Tools.getSession(this) });
		requestCheck1("https://api.example", "/app_com.php", params);
	}

	// 第一次请求验证
	public void requestCheck1(String urlHead, String urlBody, RequestParams params) {
		// The progress dialog is dismissed in the finally block on success or in onFailure, so it
		// closes on either outcome.
		final MyProgressDialog dialog = new MyProgressDialog(this);
		dialog.setCancelable(true);
		dialog.show();
		String url = urlHead + urlBody;
		mHttpc.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String detail = new String(responseBody);
				Tools.log("-----responseBody detail  :" + detail);
				try {
					JSONObject jObj = new JSONObject(detail);
					StatusModel sm = null;
					// sm stays null when the response has no status object;
					// ExceptionToastTools.ifError then decides from that value whether the error
					// dialog is shown.
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(
								jObj.getJSONObject("status"),
								I2_HandWriteQuanActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm,
							I2_HandWriteQuanActivity.this)) {
						// A response without "data" throws JSONException here, which is only
						// printed below; a "data" object without com_coupon_ver shows nothing.
						JSONObject jsonObj = jObj.getJSONObject("data");
						if (jsonObj.has("com_coupon_ver")) {
							JSONObject couponVer = jsonObj
									.getJSONObject("com_coupon_ver");
							title = couponVer.optString("title");
							isconsume = couponVer.optString("status");

							// Only the exact string "0" asks for confirmation. Any other value,
							// including "" when status is absent, shows the returned title
							// instead; for example, status "1" with title "已使用" shows "已使用".
							if ("0".equals(isconsume)) {
								// 店家放心提示
								popConcernCheck();
							} else {
								popResult(title);
							}
						}
					} else {
						SimpleDialogFragment
								.createBuilder(
										I2_HandWriteQuanActivity.this,
										I2_HandWriteQuanActivity.this
												.getSupportFragmentManager())
								.setMessage("验证错误,请重新验证")
								.setPositiveButtonText(R.string.button_ok)
								.setTag("custom-tag").show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Running in finally means a JSON parse failure still closes the progress
					// dialog.
					dialog.dismiss();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				dialog.dismiss();
				Tools.toastStr(I2_HandWriteQuanActivity.this,
						getString(R.string.exception_connect_faile));
			}
		});

	}

	// 第二次请求
	void goToCheck2() {
		// The second signature adds isconsume "1"; the request fields are the same three as the
		// first request, so the two calls differ only in the sign value.
		String sign = ParameterTools.getSign(new String[] { "comname",
				"coupon", "isconsume", "session" }, new String[] {
				Tools.getValue(this, "companyid"),
				et_pingjia.getText().toString(), "1",
				Tools.getSession(this) });
		RequestParams params = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { sign,
				"com_coupon_ver", Tools.getSession(this) });
		requestCheck2("https://api.example", "/app_com.php", params);
	}

	// 第二次请求
	public void requestCheck2(String urlHead, String urlBody, RequestParams params) {
		final MyProgressDialog dialog = new MyProgressDialog(this);
		dialog.setCancelable(true);
		dialog.show();
		String url = urlHead + urlBody;
		mHttpc.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String detail = new String(responseBody);
				Tools.log("-----responseBody detail  :" + detail);
				try {
					JSONObject jObj = new JSONObject(detail);
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(
								jObj.getJSONObject("status"),
								I2_HandWriteQuanActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm,
							I2_HandWriteQuanActivity.this)) {
						JSONObject jsonObj = jObj.getJSONObject("data");
						if (jsonObj.has("com_coupon_ver")) {
							JSONObject couponVer = jsonObj
									.getJSONObject("com_coupon_ver");
							couponVer.optString("time");
							// The field must be set before goToPush, which reads it rather than
							// taking a parameter. optString gives "" when the key is absent, and
							// that value is still sent.
							channelmsgid = couponVer.optString("channelmsgid");

							// 发送推送 //调用推送接口
							goToPush();
							// 店家放心提示
							SimpleDialogFragment.createBuilder(
									I2_HandWriteQuanActivity.this,
									I2_HandWriteQuanActivity.this
											.getSupportFragmentManager())
									.setTitle("提示").setMessage("验证成功")
									.setPositiveButtonText(R.string.button_ok)
									.setTag("custom-tag").show();
						}
					} else {
						SimpleDialogFragment
								.createBuilder(
										I2_HandWriteQuanActivity.this,
										I2_HandWriteQuanActivity.this
												.getSupportFragmentManager())
								.setMessage("验证错误,请重新验证")
								.setPositiveButtonText(R.string.button_ok)
								.setTag("custom-tag").show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					dialog.dismiss();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				dialog.dismiss();
				Tools.toastStr(I2_HandWriteQuanActivity.this,
						getString(R.string.exception_connect_faile));
			}
		});

	}

	// 调用推送接口
	void goToPush() {
		// The push signature covers only channelid, and the request carries no session, unlike the
		// two checks.
		String sign = ParameterTools.getSign(new String[] { "channelid" },
				new String[] { channelmsgid });
		RequestParams params = ParameterTools.getRequestParams(new String[] {
				"sign", "act" }, new String[] { sign, "user_channel" });
		requestPush("https://api.example", "/app_com.php", params);
	}

	// 调用推送接口
	public void requestPush(String urlHead, String urlBody, RequestParams params) {
		// This request runs in the background with no progress dialog; its status is parsed but
		// nothing depends on the result, and only a connection failure is reported, by a toast.
		String url = urlHead + urlBody;
		mHttpc.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String detail = new String(responseBody);
				Tools.log("-----responseBody detail  :" + detail);
				try {
					JSONObject jObj = new JSONObject(detail);
					if (jObj.has("status")) {
						StatusModel.getStatusFromJson(jObj.getJSONObject("status"),
								I2_HandWriteQuanActivity.this);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Tools.toastStr(I2_HandWriteQuanActivity.this,
						getString(R.string.exception_connect_faile));
			}
		});

	}

	// 店家放心提示
	void popConcernCheck() {
		// Request code 44 ties this dialog's positive button to the second check in
		// onPositiveButtonClicked; cancelling sends nothing more.
		SimpleDialogFragment
				.createBuilder(this, getSupportFragmentManager())
				.setTitle("提示")
				.setMessage("券号:"+et_pingjia.getText().toString())
				.setPositiveButtonText(R.string.button_ok_consume)
				.setNegativeButtonText(R.string.button_cancel)
				.setRequestCode(44).setTag("custom-tag").show();
	}

	// 显示结果
	void popResult(String title) {
		// The dialog sets no request code, so its button leads to no further request; an absent
		// title shows an empty message.
		SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
				.setMessage(title).setPositiveButtonText(R.string.button_ok)
				.setTag("custom-tag").show();
	}

	/**
	 * The text must be exactly 12 characters and not only whitespace; "123456789012" passes, 11
	 * characters fail, and 12 spaces fail the trim test. Surrounding spaces count toward the 12.
	 */
	boolean validate() {
		String s = et_pingjia.getText().toString();
		if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s.trim())
				&& s.length() == 12) {
			return true;
		} else {
			Tools.toastStr(this, "请填写正确的券号");
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		// Only back and submit are handled; clicks from any other registered view fall through to
		// default.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_submit:
			if (validate()) {
				goToCheck1();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onCancelled(int requestCode) {
		super.onCancelled(requestCode);
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Code 42 does nothing and only 44 starts the second check; super is called for every code
		// afterwards.
		if ((requestCode == 42)) {

		} else if (requestCode == 44) {
			// 进行第二次验证
			goToCheck2();
		}
		super.onPositiveButtonClicked(requestCode);
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		super.onNegativeButtonClicked(requestCode);
	}

	@Override
	public void onListItemSelected(String value, int number) {
		super.onListItemSelected(value, number);
	}

}
