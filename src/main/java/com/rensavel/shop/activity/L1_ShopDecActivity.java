/*
 * Shows one product from the Intent's extras. The title bar takes "title", and init builds a small
 * HTML page from "img", "name" and "dec" and hands it to the web view. Missing extras read as ""
 * through extra(), so the page still loads, with empty parts.
 */
package com.rensavel.shop.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavel.shop.R;
import com.rensavel.shop.template.Template;

/** A product's page: its picture, name and description, drawn by the web view. */
public class L1_ShopDecActivity extends BaseActivity implements View.OnClickListener {
	WebView wv_webview;
	TextView top_title;
	ImageView iv_back, iv_search, iv_delete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.l1_shopdec_activity, WebViewActivity.class);
		init();
	}

	void init() {
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		wv_webview = (WebView) findViewById(R.id.wv_webview);
		iv_back.setOnClickListener(this);
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		top_title.setText(extra("title"));
		// Each value is HTML-escaped, so text such as "a<b" shows as written and is not read as
		// markup. In dec, newlines become <br/> after escaping, so "x\ny" shows on two lines.
		String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head><body>"
				+ "<img src=\"" + TextUtils.htmlEncode(extra("img")) + "\" style=\"width:100%\"/>"
				+ "<h3>" + TextUtils.htmlEncode(extra("name")) + "</h3>"
				+ "<p>" + TextUtils.htmlEncode(extra("dec")).replace("\n", "<br/>") + "</p></body></html>";
		// With a null base URL there is nothing to resolve a relative img src against, so only an
		// absolute picture address loads.
		wv_webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	/** The extra, "" when missing. */
	String extra(String key) {
		String s = getIntent().getStringExtra(key);
		return s == null ? "" : s;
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
