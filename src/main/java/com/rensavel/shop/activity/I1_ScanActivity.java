/*
 * Scans coupon codes from the camera preview and verifies them against a remote coupon service in
 * two steps. Preview frames reach previewCallback, which crops each frame to the finder rectangle
 * and hands it to a fresh AsyncDecode task. A decoded text holding "snliancode:" starts
 * goToCheck1, whose response either shows the coupon state or asks for confirmation; confirming
 * (request code 44) runs goToCheck2 and then goToPush. The shared flags stopped and isOk gate both
 * frame decoding and autofocus, so one frame is decoded at a time and scanning pauses until the
 * dialog a result produced is closed. The camera is opened and released with the preview surface's
 * lifecycle.
 */
package com.rensavel.shop.activity;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rensavel.shop.R;
import com.rensavel.shop.dialog.IFavoriteCharacterDialogListener;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.FinderView;
import com.rensavel.shop.view.MyProgressDialog;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class I1_ScanActivity extends BaseActivity implements
		View.OnClickListener, SurfaceHolder.Callback,
		ISimpleDialogListener,IFavoriteCharacterDialogListener, ISimpleDialogCancelListener {
	TextView top_title;
	/**
	 * window is sized at first layout to the finder's scan rectangle, so the overlay frame matches
	 * the region that is actually decoded.
	 */
	ImageView iv_back, iv_search, iv_delete, iv_hand, window, line_window;

	// 扫描条式画面和处理动画
	private ImageScanner scanner;
	private FinderView finder_view;
	private Handler autoFocusHandler;
	private SurfaceView surface_view;

	static {
		// Loaded once at class initialisation, so the native library is in place before onCreate
		// creates the ImageScanner.
		System.loadLibrary("iconv");
	}

	/**
	 * paycode keeps the whole decoded text, prefix included, and the check methods strip the
	 * prefix each time they sign it; title and isconsume come from the check response,
	 * channelmsgid from the consume response.
	 */
	String paycode, title, isconsume,channelmsgid;

	/**
	 * Replaced by a new instance before every execute, since an AsyncTask can run only once.
	 */
	private AsyncDecode asyncDecode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.i1_scan_activity, getClass());
		init();
		initCamera();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			initCamera();
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		releaseCamera();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Resets both flags so scanning resumes after returning from another screen, such as the
		// hand-entry activity, even if a result was still pending.
		isOk = true;
		stopped = true;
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
		iv_hand = (ImageView) findViewById(R.id.iv_hand);
		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		iv_hand.setOnClickListener(this);
		top_title.setText(getString(R.string.i1_topbar_title_text));
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		iv_hand.setVisibility(View.VISIBLE);
	}

	/**
	 * Registers this activity as the surface callback; the camera itself is opened only later, in
	 * surfaceCreated.
	 */
	void initCamera() {
		surface_view = (SurfaceView) findViewById(R.id.surface_view);
		finder_view = (FinderView) findViewById(R.id.finder_view);
		mHolder = surface_view.getHolder();
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mHolder.addCallback(this);
		scanner = new ImageScanner();
		// A density of 3 makes ZBar scan every third row and column of the cropped image, trading
		// some sensitivity for speed.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
		autoFocusHandler = new Handler();
		asyncDecode = new AsyncDecode();

		preview = (FrameLayout) findViewById(R.id.cameraPreview);
		rl = (RelativeLayout) findViewById(R.id.rl_parent);
		// Keeps the overlay layout above the camera surface inside the preview frame.
		preview.bringChildToFront(rl);

		window = (ImageView) findViewById(R.id.iv_window);
		calculateWidthAndHeight();
	}

	FrameLayout preview;
	RelativeLayout rl;

	boolean hasMeasured = false;

	/**
	 * The preview's measured size is known only at draw time, so a pre-draw listener waits for it;
	 * hasMeasured makes the sizing run once although the listener stays registered and fires
	 * before every draw, and returning true lets each draw go on. The overlay rl is shown only
	 * after window has its final size.
	 */
	public void calculateWidthAndHeight() {

		ViewTreeObserver vto = preview.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (!hasMeasured) {
					int h = preview.getMeasuredHeight();
					int w = preview.getMeasuredWidth();
					hasMeasured = true;

					Tools.log("----------h:" + h + "   w:" + w);
					Rect r = finder_view.getScanImageRect(w, h);
					ViewGroup.LayoutParams ps = window
							.getLayoutParams();
					ps.width = r.width();
					ps.height = r.height();
					window.setLayoutParams(ps);
					rl.setVisibility(View.VISIBLE);

				}
				return true;
			}
		});
	}

	/**
	 * The signature covers the company id, the coupon number with every "snliancode:" removed, and
	 * the session, while the posted fields are the signature, the action name and the session;
	 * unlike goToCheck2 it signs no isconsume value.
	 */
	void goToCheck1() {
		String signStr = ParameterTools.getSign(new String[] { "comname",
				"coupon", "session" }, new String[] {
				Tools.getValue(I1_ScanActivity.this, "companyid"),
				paycode.replace("snliancode:", ""),
				Tools.getSession(I1_ScanActivity.this) });
		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session", },
				new String[] { signStr, "com_coupon_ver",
						Tools.getSession(I1_ScanActivity.this) });
		requestCheck1("https://coupon.example", "/app_com.php", rp);
	}

	/**
	 * The progress dialog can be cancelled, but nothing cancels the request, so the handler still
	 * runs and shows its dialog. Every success path ends in a dialog, leaving isOk false until a
	 * dialog callback resets it.
	 */
	public void requestCheck1(String urlHead, String urlBody, RequestParams rp) {
		final MyProgressDialog dialog = new MyProgressDialog(
				I1_ScanActivity.this);
		dialog.setCancelable(true);
		dialog.show();
		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody detail  :" + jsonStr);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(
								jObj.getJSONObject("status"),
								I1_ScanActivity.this);
					}
					// With no "status" key the null model is passed to ifError as is.
					if (!ExceptionToastTools.ifError(sm, I1_ScanActivity.this)) {
						// getJSONObject throws when "data" is missing, which lands in the catch
						// below and shows the generic error dialog.
						JSONObject jsonObj = jObj.getJSONObject("data");
						if (jsonObj.has("com_coupon_ver")) {
							JSONObject couponVer = jsonObj
									.getJSONObject("com_coupon_ver");
							title = couponVer.optString("title");
							isconsume = couponVer.optString("status");
							// Only status "0" leads to the confirmation dialog; any other value,
							// including "" from optString on a missing key, shows title as the
							// result, e.g. status "1" with title "X" shows "X".
							if ("0".equals(isconsume)) {
								popConcernCheck();
							} else {
								popResult(title);
							}
						} else {
							popResult("验证错误,请重新验证");
						}
					} else {
						SimpleDialogFragment.createBuilder(
								I1_ScanActivity.this,
								getSupportFragmentManager())
								.setMessage("验证错误,请重新验证")
								.setPositiveButtonText(R.string.button_ok)
								.setTag("custom-tag").show();
					}
				} catch (JSONException e) {
					// The progress dialog is still dismissed in finally; scanning goes on once
					// the error dialog is closed.
					e.printStackTrace();
					popResult("验证错误,请重新验证");
				} finally {
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				dialog.dismiss();
				Tools.toastStr(I1_ScanActivity.this,
						getString(R.string.exception_connect_faile));
				// No dialog follows a network failure, so the flags are reset here directly to
				// resume scanning.
				isOk = true;
				stopped = true;
			}

		});
	}

	/**
	 * Same request as goToCheck1, except that the signature also covers isconsume "1", placed
	 * between coupon and session; the posted fields stay the same.
	 */
	void goToCheck2() {
		String signStr = ParameterTools.getSign(new String[] { "comname",
				"coupon", "isconsume", "session" }, new String[] {
				Tools.getValue(I1_ScanActivity.this, "companyid"),
				paycode.replace("snliancode:", ""), "1",
				Tools.getSession(I1_ScanActivity.this) });
		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session", },
				new String[] { signStr, "com_coupon_ver",
						Tools.getSession(I1_ScanActivity.this) });
		requestCheck2("https://coupon.example", "/app_com.php", rp);
	}

	/**
	 * Mirrors requestCheck1, but a valid response means the coupon was consumed: it sends the push
	 * request and shows a success dialog whose OK button resumes scanning.
	 */
	public void requestCheck2(String urlHead, String urlBody, RequestParams rp) {
		final MyProgressDialog dialog = new MyProgressDialog(
				I1_ScanActivity.this);
		dialog.setCancelable(true);
		dialog.show();
		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody detail  :" + jsonStr);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(
								jObj.getJSONObject("status"),
								I1_ScanActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, I1_ScanActivity.this)) {
						JSONObject jsonObj = jObj.getJSONObject("data");
						if (jsonObj.has("com_coupon_ver")) {
							JSONObject couponVer = jsonObj
									.getJSONObject("com_coupon_ver");
							channelmsgid=couponVer.optString("channelmsgid");
							// channelmsgid must be assigned before this call, because goToPush
							// reads the field rather than taking an argument.
							goToPush();
							SimpleDialogFragment
									.createBuilder(I1_ScanActivity.this,
											getSupportFragmentManager())
									.setTitle("提示").setMessage("验证成功")
									.setPositiveButtonText(R.string.button_ok)
									.setTag("custom-tag").show();
						} else {
							popResult("验证错误,请重新验证");
						}
					} else {
						SimpleDialogFragment.createBuilder(
								I1_ScanActivity.this,
								getSupportFragmentManager())
								.setMessage("验证错误,请重新验证")
								.setPositiveButtonText(R.string.button_ok)
								.setTag("custom-tag").show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					popResult("验证错误,请重新验证");
				} finally {
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				dialog.dismiss();
				Tools.toastStr(I1_ScanActivity.this,
						getString(R.string.exception_connect_faile));
				isOk = true;
				stopped = true;
			}

		});
	}
	/**
	 * Signs only the channel id and sends no session; a missing channelmsgid arrives here as ""
	 * and is still sent.
	 */
	void goToPush() {
		String signStr = ParameterTools.getSign(new String[] { "channelid" },
				new String[] { channelmsgid });
		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", }, new String[] { signStr, "user_channel", });
		requestPush("https://coupon.example", "/app_com.php", rp);
	}
	/**
	 * Sends and forgets: no progress dialog and no flag changes, so its outcome never blocks
	 * scanning; the status is parsed only for StatusModel, and a failure just shows a toast.
	 */
	public void requestPush(String urlHead, String urlBody, RequestParams rp) {
		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody detail  :" + jsonStr);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					if (jObj.has("status")) {
						StatusModel.getStatusFromJson(
								jObj.getJSONObject("status"),
								I1_ScanActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Tools.toastStr(I1_ScanActivity.this,
						getString(R.string.exception_connect_faile));
			}

		});
	}
	/**
	 * Request code 44 routes OK to goToCheck2 in onPositiveButtonClicked, while Cancel goes to
	 * onNegativeButtonClicked, which resumes scanning without consuming the coupon.
	 */
	void popConcernCheck() {
		SimpleDialogFragment
				.createBuilder(this, getSupportFragmentManager())
				.setTitle("提示")
				.setMessage("确认验证该券")
				.setPositiveButtonText(R.string.button_ok)
				.setNegativeButtonText(R.string.button_cancel)
				.setRequestCode(44)
				.setTag("custom-tag").show();
	}

	/**
	 * Has a single OK button and no request code, so closing it resumes scanning through the
	 * default branch of onPositiveButtonClicked or through onCancelled.
	 */
	void popResult(String title) {
		SimpleDialogFragment
				.createBuilder(this, getSupportFragmentManager())
				.setMessage(title)
				.setPositiveButtonText(R.string.button_ok)
				.setTag("custom-tag").show();
	}

	// ----点击事件
	public void onClick(View v) {
		// iv_search and iv_delete also use this listener but have no case here, and init hides
		// them.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_hand:
			Template.goToActivity(this, I2_HandWriteQuanActivity.class);
			break;
		}
	}

	/**
	 * Decodes one cropped frame off the UI thread and acts on the result back on the UI thread;
	 * data starts empty in each new instance, so a result never carries over to the next frame.
	 */
	private class AsyncDecode extends AsyncTask<Image, Void, Void> {

		String data = "";

		@Override
		protected Void doInBackground(Image... params) {
			stopped = false;
			Image barcode = params[0];
			// A nonzero result means symbols can be read from getResults; zero leaves data empty.
			int result = scanner.scanImage(barcode);
			if (result != 0) {
				SymbolSet syms = scanner.getResults();
				for (Symbol mSym : syms) {
					// Only symbols whose type is in this list are taken; each match vibrates for
					// 400 ms, and when several match, the last one in the set overwrites data.
					if (mSym.getType() == 128
							|| mSym.getType() == 64
							|| mSym.getType() == 38
							|| mSym.getType() == 10
							|| mSym.getType() == 14
							|| mSym.getType() == 34
							|| mSym.getType() == 35
							|| mSym.getType() == 25) {
						((Vibrator) getSystemService(Context.VIBRATOR_SERVICE))
								.vibrate(400);
						Tools.log(GetResultByCode(mSym.getType()) + "\n"
								+ mSym.getData());
						data = mSym.getData();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// An empty result re-arms decoding, so the next preview frame is taken while isOk
			// stays true.
			if (TextUtils.isEmpty(data)) {
				stopped = true;
			} else {
				scanCount++;
				Tools.log("---------num:" + scanCount);
				// Any non-empty text blocks further decoding until the dialog it leads to is
				// closed, whether or not it is a coupon code.
				isOk = false;
				// contains rather than startsWith, so the prefix may stand anywhere;
				// String.replace in the check methods removes every occurrence.
				if (data.contains("snliancode:")) {
					paycode = data;
					goToCheck1();
					right = true;
				} else {
					Tools.log("----isOk false");
					SimpleDialogFragment.createBuilder(I1_ScanActivity.this,
							getSupportFragmentManager())
							.setMessage("券号不符合规则")
							.setPositiveButtonText(R.string.button_ok)
							.setTag("custom-tag").show();
				}
			}
		}

		public boolean isStopped() {
			return stopped;
		}
	}

	// 画面----begin
	int scanCount = 0;
	/**
	 * False from the moment a code is read until a dialog callback, a failed check request or
	 * onResume sets it back; while false, frames are ignored and autofocus is postponed.
	 */
	boolean isOk = true;
	// 相机画面
	private Camera mCamera;
	private SurfaceHolder mHolder;
	// 对焦完成后延时再次自动对焦
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			// While a result is being handled (isOk false) it only waits another second.
			if (mCamera != null && autoFocusCallback != null && isOk) {
				mCamera.autoFocus(autoFocusCallback);
			} else if (mCamera != null) {
				autoFocusHandler.postDelayed(doAutoFocus, 1000);
			}
		}
	};

	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Frames are decoded one at a time: stopped is cleared before the decode starts and set
			// again only when a decode finds nothing. isOk stays false while a result is being
			// handled, until a dialog callback, a failed request or onResume sets both flags again.
			if (stopped && isOk) {
				stopped = false;
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();
				// "Y800" is ZBar's 8-bit greyscale format, so only the leading luminance plane of
				// the preview buffer is read.
				Image barcode = new Image(size.width, size.height, "Y800");
				// The display is rotated 90 degrees while preview frames keep the sensor's
				// orientation, so the rectangle is computed for the swapped size and transposed in
				// setCrop: top as x, left as y, height as width.
				Rect rect = finder_view.getScanImageRect(size.height,
						size.width);
				barcode.setCrop(rect.top, rect.left, rect.height(), rect.width());
				barcode.setData(data);
				asyncDecode = new AsyncDecode();
				asyncDecode.execute(barcode);
				scanCount++;
				Tools.log("---------num:***");
			}
		}
	};
	int num = 0;

	/**
	 * success is ignored, so a failed focus is retried after the same one-second delay.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	/**
	 * True means no decode is in flight and the next frame may be taken; onPreviewFrame clears it
	 * before starting a decode.
	 */
	private boolean stopped = true;
	private boolean right = false;

	// 画面----end

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Needs an open camera; with mCamera null the first call throws.
	 */
	void goOnScan() {
		mCamera.startPreview();
		mCamera.setPreviewCallback(previewCallback);
		mCamera.autoFocus(autoFocusCallback);
	}

	// 解析参数
	public String GetResultByCode(int CodeType) {
		String mResult = "";
		switch (CodeType) {
		case 10:
			mResult = "图书ISBN号";
			break;
		case 14:
			mResult = "图书ISBN号";
			break;
		case 38:
			mResult = "条形码";
			break;
		case 64:
			mResult = "二维码";
			break;
		case 128:
			mResult = "二维码";
			break;
		}
		return mResult;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// stopPreview has its own try, since no preview may be running yet and its failure must
		// not skip the restart below; if the camera failed to open, both blocks catch the
		// NullPointerException and no preview starts.
		if (mHolder.getSurface() == null) {
			return;
		}
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
		}
		try {
			// Rotates only the shown preview for portrait; callback frames stay unrotated, which
			// is why onPreviewFrame swaps width and height.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			Log.d("DBG", "Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open without an id opens the first back-facing camera; if it throws, mCamera
			// stays null, which the other callbacks check.
			mCamera = Camera.open();
		} catch (Exception e) {
			mCamera = null;
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Same release as releaseCamera, so the later call from onDestroy finds null and does
		// nothing.
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onCancelled(int requestCode) {
		// A dialog closed by back or an outside tap resumes scanning as OK would; for the
		// confirmation dialog this leaves the coupon unconsumed.
		isOk = true;
		stopped = true;
		super.onCancelled(requestCode);
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Every dialog button but the confirm (44) resets the scan flags; the consume request's
		// result dialog resumes scanning. Dialogs without a request code only resume scanning.
		switch (requestCode) {
		case 44:
			goToCheck2();
			break;
		default:
			isOk = true;
			stopped = true;
		}
		super.onPositiveButtonClicked(requestCode);
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		// Cancel on the confirmation dialog resumes scanning without sending the consume request.
		isOk = true;
		stopped = true;
		super.onNegativeButtonClicked(requestCode);
	}

	@Override
	public void onListItemSelected(String value, int number) {
		// Only forwards to the base class; list selections have no effect on scanning.
		super.onListItemSelected(value, number);
	}

}
