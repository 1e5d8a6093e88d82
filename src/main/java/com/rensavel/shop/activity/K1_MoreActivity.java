package com.rensavel.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rensavel.shop.R;
import com.rensavel.shop.dialog.IFavoriteCharacterDialogListener;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.model.VersionModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.Tools;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.sso.UMSsoHandler;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class K1_MoreActivity extends BaseActivity implements View.OnClickListener,
		ISimpleDialogListener, IFavoriteCharacterDialogListener,
		ISimpleDialogCancelListener {
	ImageView iv_back, iv_search, iv_delete;
	TextView top_title, tv_version, tv_copyright, iv_company_name;
	VersionModel vm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.k1_more_activity,
				K1_MoreActivity.class);
		init();
		setTheme(R.style.DefaultLightTheme);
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
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		iv_delete.setVisibility(View.INVISIBLE);
		iv_search.setVisibility(View.INVISIBLE);
		top_title.setText(getString(R.string.k1_topbar_title_text));

		tv_version = (TextView) findViewById(R.id.tv_version);
		tv_copyright = (TextView) findViewById(R.id.tv_copyright);
		iv_company_name = (TextView) findViewById(R.id.iv_company_name);

		String copyRight = getString(R.string.copyright).replace("|", "\n");
		tv_copyright.setText(copyRight);

		// vm stays null if parsing throws; the version label is taken from a string resource, not
		// from vm.
		JSONObject version = Tools.getJsonObj(this, "version");
		try {
			vm = VersionModel.getVersionFromJson(version, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tv_version.setText(getString(R.string.version));
		// A missing company name shows a dash.
		if (TextUtils.isEmpty(Tools.getValue(this, "companyname"))) {
			iv_company_name.setText("-");
		} else {
			iv_company_name.setText(Tools.getValue(this, "companyname"));
		}

	}

	void goLogout() {
		// The signature covers comname and session in this order, and the post sends only sign,
		// act and session.
		String signStr = ParameterTools.getSign(new String[] { "comname",
				"session" }, new String[] {
				Tools.getValue(this, "companyid"), Tools.getSession(this) });
		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { signStr,
				"com_logout", Tools.getSession(this) });
		requestLogout("https://api.shop.example", "/app_com.php", rp);

	}

	public void requestLogout(String urlHead, String urlBody, RequestParams rp) {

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
					if (jObj.has("status")) {
						JSONObject statusJsonObj = jObj.getJSONObject("status");
						sm = StatusModel.getStatusFromJson(statusJsonObj,
								K1_MoreActivity.this);
					}

					// With an accepted status, only a logout value of 1 acts; any other value does
					// nothing and shows no toast.
					if (!ExceptionToastTools.ifError(sm, K1_MoreActivity.this)) {
						JSONObject dataJsonObj = jObj.getJSONObject("data");
						String flag = dataJsonObj.optString("logout");
						if ("1".equals(flag)) {
							// Template.logout runs before the screen switch, and the log line then
							// prints the session value left after it.
							Template.logout(K1_MoreActivity.this);
							Tools.log(Tools
									.getValue(K1_MoreActivity.this, "session"));
							Template.goToActivity(K1_MoreActivity.this,
									LoginActivity.class);
							finish();
						}

					} else {
						Tools.toastStr(K1_MoreActivity.this, "退出登录失败");
					}

				} catch (JSONException e) {

					e.printStackTrace();
					Tools.toastStr(K1_MoreActivity.this, "退出登录失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A network failure only shows a toast.
				Tools.toastStr(K1_MoreActivity.this, "退出登录失败");
			}
		});
	}

	// Request code 43: confirm logout
	private void logout() {
		SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
				.setMessage("确定要退出登录？")
				.setPositiveButtonText(R.string.button_ok)
				.setNegativeButtonText(R.string.button_cancel)
				.setRequestCode(43).setTag("custom-tag").show();
	}

	@Override
	public void onClick(View v) {
		// The Intent is used only by the help case.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.iv_back :
				finish();
				break;
			case R.id.ll_suggestions :
				Template.goToActivity(K1_MoreActivity.this,
						K2_SuggestActivity.class);
				break;
			case R.id.ll_help :
				intent.setClass(this, WebViewActivity.class);
				// Passes index 5 and a help title to WebViewActivity.
				intent.putExtra("index", "5");
				intent.putExtra("title", "帮助");
				startActivity(intent);
				break;
			case R.id.ll_share :
				// Shares a fixed title and text with a link that carries the stored company id,
				// passing more as the last argument.
				Template.shareMe(this, "美车宝，洗车管店属它好！",
						"Hi！我正在用美车宝手机端,洗车管店属它好，强烈推荐你使用！",
						"http://weixin.shop.example/index.php?act=showshangjia&id="
								+ Tools.getValue(this, "companyid"), "more");
				break;
			case R.id.ll_kefu :
				// Only asks for confirmation; the number is dialled in onPositiveButtonClicked.
				goCall("4001234567");
				break;
			case R.id.ll_logout :
				logout();
				break;
		}
	}

	// Request code 42: confirm calling customer service
	void goCall(String number) {
		SimpleDialogFragment
				.createBuilder(this, getSupportFragmentManager())
				.setMessage("确定拨打：" + number)
				.setPositiveButtonText(R.string.button_ok)
				.setNegativeButtonText(R.string.button_cancel)
				.setRequestCode(42).setTag("custom-tag").show();
	}

	@Override
	public void onListItemSelected(String value, int number) {

	}

	@Override
	public void onCancelled(int requestCode) {

	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Both dialogs use the same tag, so only the request code tells them apart.
		if (requestCode == 42) {
			Tools.call("4001234567", this);
		} else if (requestCode == 43) {
			goLogout();
		}

		// The base class still gets the callback after the local handling.
		super.onPositiveButtonClicked(requestCode);
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		super.onNegativeButtonClicked(requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/** Pass the result on to the Umeng SSO handler */
		super.onActivityResult(requestCode, resultCode, data);
		UMSsoHandler ssoHandler = UMServiceFactory.getUMSocialService(
				"com.umeng.share").getConfig().getSsoHandler(requestCode);
		// With no SSO handler for this request code, the result is left to super alone.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
