/*
 * Camera preview frames go to onPreviewFrame, which crops each frame to the finder window and runs
 * the ZBar scanner. The first non-empty code stops scanning and is sent by gotoConnect and
 * requestPay as the authcode of a pay request, using the amount and order number from the Intent.
 * The scanning flag ties these together: it is cleared when a code is taken and is set again only
 * on a server error, a parse error or a network failure, while a success finishes the screen. The
 * camera is opened in surfaceCreated, set up and started in surfaceChanged, and released in
 * surfaceDestroyed or onDestroy.
 */
package com.rensavel.shop.activity;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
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
import com.rensavel.shop.view.FinderView;
import com.rensavel.shop.view.MyProgressDialog;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫客户: scans the customer's pay code with the camera, then asks com_pay to take the amount
 * with it (WeChat, the one pay type ShouKuanActivity leaves for this screen).
 */
public class SaomaActivity extends BaseActivity implements View.OnClickListener,
		SurfaceHolder.Callback, Camera.PreviewCallback {
	TextView top_title, tv_price;
	ImageView iv_back, iv_search, iv_delete;
	FinderView finder_view;
	SurfaceView surface_view;
	Camera mCamera;
	ImageScanner scanner = new ImageScanner();
	MyProgressDialog dialog;
	/**
	 * Both default to "" when the Intent lacks them. money is sent exactly as given and is shown
	 * after the yuan sign.
	 */
	String goodsorder = "", money = "";
	/** False while a scanned code is being paid with. */
	boolean scanning = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.saomaactivity, getClass());
		init();
	}

	@Override
	protected void onDestroy() {
		releaseCamera();
		super.onDestroy();
	}

	void init() {
		if (getIntent().getStringExtra("goodsorder") != null) {
			goodsorder = getIntent().getStringExtra("goodsorder");
		}
		if (getIntent().getStringExtra("money") != null) {
			money = getIntent().getStringExtra("money");
		}
		dialog = new MyProgressDialog(this);
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		tv_price = (TextView) findViewById(R.id.tv_price);
		iv_back.setOnClickListener(this);
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		top_title.setText("扫客户");
		tv_price.setText("￥" + money);
		finder_view = (FinderView) findViewById(R.id.finder_view);
		surface_view = (SurfaceView) findViewById(R.id.surface_view);
		surface_view.getHolder().addCallback(this);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames keep arriving while a payment is in flight. Dropping them here keeps one shown
		// code from starting a second request.
		if (!scanning) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		// "Y800" reads the frame as 8-bit grey. The preview's default NV21 layout begins with that
		// full luminance plane, so the raw buffer can be passed in as it is.
		Image barcode = new Image(size.width, size.height, "Y800");
		// the preview is shown turned 90 degrees: the window's top and height are the frame's x and width
		Rect rect = finder_view.getScanImageRect(size.height, size.width);
		barcode.setCrop(rect.top, rect.left, rect.height(), rect.width());
		barcode.setData(data);
		// scanImage returns how many symbols it found, so a nonzero value means getResults has at
		// least one. The first symbol with non-empty data is used, trimmed of surrounding spaces.
		if (scanner.scanImage(barcode) != 0) {
			for (Symbol sym : scanner.getResults()) {
				if (!TextUtils.isEmpty(sym.getData())) {
					scanning = false;
					gotoConnect(sym.getData().trim());
					return;
				}
			}
		}
	}

	/** ShouKuanActivity's com_pay (paytype 2, WeChat) with the customer's code as authcode. */
	void gotoConnect(String authcode) {
		// All six values go into the sign, but only sign, act and session are sent as request
		// parameters.
		String signStr = ParameterTools.getSign(new String[] { "comname", "money", "paytype", "session", "goodsorder", "authcode" },
				new String[] { Tools.getValue(this, "companyid"), money, "2", Tools.getSession(this), goodsorder, authcode });
		RequestParams rp = ParameterTools.getRequestParams(new String[] { "sign", "act", "session" },
				new String[] { signStr, "com_pay", Tools.getSession(this) });
		requestPay("https://api.example", "/app_com.php", rp);
	}

	public void requestPay(String urlHead, String urlBody, RequestParams rp) {
		dialog.show();
		mHttpc.post(urlHead + urlBody, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"), SaomaActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, SaomaActivity.this)) {
						Tools.toastStr(SaomaActivity.this, "收款成功");
						// The finally block still dismisses the dialog before this return
						// completes. scanning stays false, so no further frame is scanned while
						// the screen closes.
						finish();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					dialog.dismiss();
				}
				// not paid: the next code can be scanned
				scanning = true;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				dialog.dismiss();
				Tools.toastStr(SaomaActivity.this, getString(R.string.exception_connect_faile));
				scanning = true;
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() takes the first back-facing camera. If it fails, mCamera stays null
			// and surfaceChanged returns at once, so neither preview nor scanning runs.
			mCamera = Camera.open();
		} catch (Exception e) {
			mCamera = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.stopPreview();
			Camera.Parameters p = mCamera.getParameters();
			// The focus mode is set only when the camera lists it, because setParameters can fail
			// on an unsupported value.
			if (p.getSupportedFocusModes() != null
					&& p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(p);
			}
			// Turns the shown preview to portrait. Frames given to onPreviewFrame stay in the
			// sensor's orientation, which is why the crop swaps its axes.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			Tools.log("Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	void releaseCamera() {
		if (mCamera != null) {
			// The callback is cleared before release, so no frame reaches onPreviewFrame for a
			// released camera. Setting mCamera to null makes a second call, from onDestroy after
			// surfaceDestroyed, do nothing.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}
}
