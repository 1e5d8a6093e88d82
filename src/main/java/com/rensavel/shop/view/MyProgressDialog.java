/*
 * A Dialog with a custom style that shows a layout inflated once at construction. show() makes the
 * dialog cancelable and installs that view as content before displaying it. setMessage does
 * nothing, so the layout's own text is shown.
 */
package com.rensavel.shop.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.rensavel.shop.R;

/**
 * 数据加载时的自定的Dialog
 * 
 */

public class MyProgressDialog extends Dialog {

	private TextView message;
	private View view;
	
	public MyProgressDialog(Context context) {
		super(context, R.style.MyDialogProgressDialog);
		init(context);
	}

	public void init(Context context) {
		// Inflated with no parent; it is attached only when show() calls setContentView.
		view = View.inflate(context, R.layout.progressdialog, null);
		message = (TextView) view.findViewById(R.id.message);
	}

	/**
	 * 设置进度提示消息(目前不做处理, 显示布局中的默认文字)
	 */
	@SuppressLint("ResourceAsColor")
	public void setMessage(String string) {
	}

	/* 重写的 show函数, 完成自定义的Dialog的显示 */
	@Override
	public void show() {
		setCancelable(true);
		setContentView(view);
		super.show();
	}

}
