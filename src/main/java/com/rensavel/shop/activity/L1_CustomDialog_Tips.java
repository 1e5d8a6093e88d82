/*
 * A themed confirm dialog with a title and two buttons whose labels callers can change, and each
 * press goes to a listener. onCreate binds the views, so setTitle and the button-label setters
 * must run after the dialog is shown. The left button is the cancel button and the right one is
 * the OK button, matching pressCancel and pressOk. The dialog does not close itself on a press;
 * the listener is handed the dialog to dismiss.
 */
package com.rensavel.shop.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavel.shop.R;

public class L1_CustomDialog_Tips extends Dialog implements android.view.View.OnClickListener {
	Button button_ok,button_cancel;
	RelativeLayout rl;
	TextView tv_title;
	Context context;
	/**
	 * Set only by the three-argument constructor, and onClick forwards both button presses to it.
	 */
	CustomDialogTipsListener listener;
	
	public L1_CustomDialog_Tips(Context context, int theme,CustomDialogTipsListener listener) {
		super(context, theme);
		this.context=context;
		this.listener = listener;
	}
	public L1_CustomDialog_Tips(Context context, int theme) {
		super(context, theme);
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l1_dialog_tips);
		
		rl=(RelativeLayout) findViewById(R.id.rl);
		
		tv_title=(TextView) findViewById(R.id.tv_menu_title);
		
		button_ok=(Button) findViewById(R.id.btn_menu_ok);
		button_cancel=(Button) findViewById(R.id.btn_menu_cancel);
		
		button_ok.setOnClickListener(this);
		button_cancel.setOnClickListener(this);
	}
	
	public void setTitle(String str){
		tv_title.setText(str);
	}

	/**
	 * "Left" means the cancel button, so this label belongs to the press reported as pressCancel.
	 */
	public void setLeftButtonText(String str){
		button_cancel.setText(str);
	}
	
	/**
	 * "Right" means the OK button, whose press is reported as pressOk.
	 */
	public void setRightButtonText(String str){
		button_ok.setText(str);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_menu_cancel:
			listener.pressCancel(this);
			break;
		case R.id.btn_menu_ok:
			listener.pressOk(this);
			break;
		}
	}
	
	public interface CustomDialogTipsListener{
		public void pressOk(L1_CustomDialog_Tips dialog);
		public void pressCancel(L1_CustomDialog_Tips dialog);
	}
}
