/*
 * Shows one member's detail screen, built from values passed in the launching Intent, and routes
 * its buttons to the order, spending and top-up screens. init runs once from onCreate. It reads
 * the realName, balance, avatar and kahao extras through checkNull, splits balance into phone and
 * car, fills the title, name and phone views, and starts an avatar load whose listener rounds the
 * image and fades it in. onClick later reads the same s_ fields and either copies them into
 * StaticValues globals before opening an order or shop screen, or passes them as extras to the
 * top-up screen.
 */
package com.rensavel.shop.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rensavel.shop.R;
import com.rensavel.shop.StaticValues;
import com.rensavel.shop.template.Template;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class VipDetailActivity extends BaseActivity  implements View.OnClickListener {
	
	ImageView iv_back, iv_search,iv_head,iv_delete;
	TextView top_title,tv_name,tv_phone;
	
	DisplayImageOptions options;
	
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Rounds the avatar after each successful load and fades it in only the first time a given URI
	 * is shown. displayedImages is static, so every instance of this listener class shares that
	 * memory for the life of the process.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Takes the bitmap the loader has just put into the view, passes it with 360 to
				// Template.toRoundCorner and sets the result back; the cast requires the view's
				// drawable to be a BitmapDrawable.
				imageView.setImageBitmap(Template.toRoundCorner(((BitmapDrawable) imageView.getDrawable()).getBitmap(), 360));  
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	/**
	 * Filled from the launching Intent in init and read later by onClick, so they start as empty
	 * strings rather than null.
	 */
	String s_name = "",s_head = "",s_phone = "",s_car = "",s_kahao = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this,R.layout.c1_viplist_detail, WebViewActivity.class);
		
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
	
	
	void init(){
		
		// Shows the default_tx drawable while loading, for an empty URI and on failure, so the
		// head view never stays blank; images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_tx) // resource or drawable
			.showImageForEmptyUri(R.drawable.default_tx) // resource or drawable
			.showImageOnFail(R.drawable.default_tx) // resource or drawable
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
		
		s_name = checkNull(getIntent().getStringExtra("realName"));
		
		// four "_"-separated parts: phone at index 1, car at index 3
		String[] ary_total = checkNull(getIntent().getStringExtra("balance")).split("_");
		// Both stay empty unless balance has exactly four parts; for example "a_p_b_c" gives phone
		// "p" and car "c", while a missing extra becomes "" and splits into a single part.
		s_phone = s_car = "";
		if(ary_total != null && ary_total.length == 4){
			s_phone = ary_total[1];
			s_car = ary_total[3];
		}
		
		s_head = checkNull(getIntent().getStringExtra("avatar"));
		s_kahao = checkNull(getIntent().getStringExtra("kahao"));
		
		top_title = (TextView) findViewById(R.id.top_title);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		
		iv_head = (ImageView) findViewById(R.id.image_head);
		
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		
		iv_back.setOnClickListener(this);
		
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		
		top_title.setText("会员单页");
		tv_name.setText(s_name);
		tv_phone.setText("手机号："+s_phone);
		
		// imageLoader is inherited. The avatar extra is appended to a fixed image host, so an
		// empty avatar still produces a request for the bare host address.
		if(imageLoader != null && options != null && animateFirstListener != null){
			imageLoader.displayImage("http://images.shop.example" + s_head, iv_head, options, animateFirstListener);
		}
		
		
	}


	/**
	 * Normalises a possibly missing extra: null and "" both return "", and anything else is
	 * returned unchanged, so the fields and the split never see null.
	 */
	public String checkNull(String str){
		String strReturn = "";
		if(!TextUtils.isEmpty(str)){
			strReturn = str;
		}
		return strReturn;
	} 
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// Stores the card number in the shared StaticValues.global_member_id before opening the
		// card-order screen; rl_normal does the same for the normal-order screen.
		case R.id.rl_card:
			//会员卡订单
			StaticValues.global_member_id = s_kahao;
			Template.goToActivity(this, MemberCardOrderActivity.class);
			break;
		case R.id.rl_normal:
			//正常订单
			StaticValues.global_member_id = s_kahao;
			Template.goToActivity(this, MemberNormalOrderActivity.class);
			break;
		case R.id.btn_xiaofei:
			//开始消费
			//L1_ShopList
			StaticValues.global_card_name = s_name;
			StaticValues.global_card_phone = s_phone;
			StaticValues.global_card_open = false;
			Template.goToActivity(this, L1_ShopList.class);
			break;
		case R.id.btn_chuzhi:
			// The top-up screen gets name, phone and car as Intent extras rather than through
			// StaticValues.
			Intent intent_vip = new Intent();
			intent_vip.putExtra("name", s_name);
			intent_vip.putExtra("phone", s_phone);
			intent_vip.putExtra("car", s_car);
			intent_vip.setClass(this, VipMoneyAddActivity.class);
			startActivity(intent_vip);
			break;
			
		case R.id.iv_back:
			finish();
			break;

		default:
			break;
		}
	}

	
}
