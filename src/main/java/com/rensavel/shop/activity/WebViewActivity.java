/*
 * Shows one web page, chosen by the "index" extra, under a title taken from the "title" extra.
 * init reads the title, index and id extras and uses "" for any that are missing or empty. Index
 * "7" loads a product page with the id appended. Any other index is parsed and mapped by getUrl to
 * a path on the card host. Only the back button reacts to clicks.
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

public class WebViewActivity extends BaseActivity implements View.OnClickListener{
	WebView wv_webview;
	TextView top_title;
	ImageView iv_back;
	ImageView iv_search;
	ImageView iv_delete;
	String title;
	String index;
	String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化界面
		Template.initMe(this, R.layout.webview_activity,WebViewActivity.class);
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
		
		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		wv_webview = (WebView) findViewById(R.id.wv_webview);
		
		title = getIntent().getStringExtra("title");
		if(TextUtils.isEmpty(title)){
			title = "";
		}
		top_title.setText(title);
		
		index = getIntent().getStringExtra("index");
		if(TextUtils.isEmpty(index)){
			index = "";
		}
		
		id = getIntent().getStringExtra("id");
		if(TextUtils.isEmpty(id)){
			id = "";
		}
		// Index "7" bypasses getUrl, and the return skips the card-host load below.
		if(index.equals("7")){
			wv_webview.loadUrl("http://wx.example/index.php?act=shangjia_pro_show&id="+id);
			return;
		}
		// index must be a numeric string at this point; Integer.parseInt throws
		// NumberFormatException on the "" default or on any non-numeric value.
		String path =  getUrl(Integer.parseInt(index));
		wv_webview.loadUrl("http://card.example"+path);
	}
	
	/**
	 * Unknown numbers, including 7 and anything above 6, return "". The card host is then loaded
	 * with no path. Cases 4 and 5 map to the same help page.
	 */
	String getUrl(int index){
		String url = "";
		switch (index) {
		case 1:
			//关于我们
			url = "/txt.php?n=about";
			break;
		case 2:
			//会员注册协议
			url = "/txt.php?n=regagree";
			break;
		case 3:
			//会员等级权限
			url = "/txt.php?n=level";
			break;
		case 4:
			url = "/page/help.php";
			break;
		case 6:
			//商家服务协议
			url = "/txt.php?n=comregagree";
			break;
		case 5:
			//商家帮助文档
			url = "/page/help.php";
			break;


		default:
			break;
		}
		return url;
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
