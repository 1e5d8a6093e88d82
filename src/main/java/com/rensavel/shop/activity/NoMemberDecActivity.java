/*
 * Shows the details of one non-member bill from the Intent's extras: the amount with the yuan
 * sign, an icon and label chosen by the pay type code, the order code, and the date and time
 * joined by a space. The back arrow only finishes the screen, and the search and delete icons of
 * the shared title bar are hidden.
 */
package com.rensavel.shop.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavel.shop.R;
import com.rensavel.shop.template.Template;

/** One paid non-member order: amount, pay type, order number and time. */
public class NoMemberDecActivity extends BaseActivity implements View.OnClickListener {
	TextView top_title, tv_price, tv_name, tv_number, tv_time;
	ImageView iv_back, iv_search, iv_delete, iv_icon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.nomemberdecactivity, F1_AllIncomeBillsActivity.class);
		init();
	}

	void init() {
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		tv_price = (TextView) findViewById(R.id.tv_price);
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_number = (TextView) findViewById(R.id.tv_number);
		tv_time = (TextView) findViewById(R.id.tv_time);
		iv_back.setOnClickListener(this);
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		top_title.setText("账单详情");
		Bundle bd = getIntent().getExtras();
		// Every extra is read with a "" default, so a missing value shows as empty text and never
		// throws from the getString calls. For example, money "12.5" shows as "12.5元".
		String type = bd.getString("type", "");
		tv_price.setText(bd.getString("money", "") + "元");
		// named as in the non-member bill list
		if (type.equals("1")) {
			iv_icon.setImageResource(R.drawable.alipay_icon);
			tv_name.setText("支付宝支付");
		} else if (type.equals("9")) {
			iv_icon.setImageResource(R.drawable.xj);
			tv_name.setText("现金支付");
		} else {
			// Any type other than "1" or "9", including a missing one (""), gets this third icon
			// and label.
			iv_icon.setImageResource(R.drawable.wechat_icon);
			tv_name.setText("微信支付");
		}
		tv_number.setText(bd.getString("code", ""));
		tv_time.setText(bd.getString("date", "") + " " + bd.getString("time", ""));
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
