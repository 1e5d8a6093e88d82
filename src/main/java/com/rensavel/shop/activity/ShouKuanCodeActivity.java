/*
 * Shows the amount and a QR code built from the "url" extra. init picks the title from the "type"
 * extra and sizes the code to two thirds of the screen width, and createQRCode turns ZXing's bit
 * matrix into a bitmap. Any failure while encoding ends in a toast instead of a code.
 */
package com.rensavel.shop.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rensavel.shop.R;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.util.Tools;

import java.util.HashMap;
import java.util.Map;

/**
 * The pay code the customer scans: the amount, and the QR code of "url" (the Alipay or WeChat
 * pay link com_pay gave, or the shop's own paycode__price__sn). Type 1 Alipay, 2 WeChat, 3 the app's.
 */
public class ShouKuanCodeActivity extends BaseActivity implements View.OnClickListener {
	TextView top_title, tv_price;
	ImageView iv_back, iv_search, iv_delete, iv_qrcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.shoukuancodeactivity, WebViewActivity.class);
		init();
	}

	void init() {
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		tv_price = (TextView) findViewById(R.id.tv_price);
		iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
		iv_back.setOnClickListener(this);
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		String type = getIntent().getStringExtra("type");
		// Writing "1".equals(type) keeps a null type from throwing. A null type, or any value
		// besides "1" and "2", takes the third title.
		top_title.setText("1".equals(type) ? "支付宝收款" : "2".equals(type) ? "微信收款" : "美车宝收款");
		tv_price.setText("￥" + getIntent().getStringExtra("money"));
		String url = getIntent().getStringExtra("url");
		try {
			// On a 1080-pixel-wide screen the code is 1080 * 2 / 3 = 720 pixels square. A null url
			// becomes "", which ZXing rejects with an exception; the catch below turns that into
			// the toast.
			iv_qrcode.setImageBitmap(createQRCode(url == null ? "" : url, getResources().getDisplayMetrics().widthPixels * 2 / 3));
		} catch (Exception e) {
			e.printStackTrace();
			Tools.toastStr(this, "生成收款码失败");
		}
	}

	/** The QR code of text, size x size pixels, black on white. */
	Bitmap createQRCode(String text, int size) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// UTF-8 lets non-ASCII text be encoded. A margin of 1 keeps the quiet border around the
		// code narrow.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		int w = matrix.getWidth(), h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// The pixels are filled row by row, so pixel (x, y) lands at y * w + x. In a
				// 720-wide matrix, (3, 2) is index 1443.
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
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
