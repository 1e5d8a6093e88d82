/*
 * A themed notice dialog with a message text and a single button whose press goes to the
 * listener's pressOk. onCreate binds the views, so setDec and setRightButtonText must be called
 * after show(). The button press alone does not dismiss the dialog; the listener receives it to
 * close it.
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

public class L1_CustomDialog_Tishi extends Dialog implements android.view.View.OnClickListener {
	Button button_ok;
	RelativeLayout rl;
	TextView tv_dec;
	Context context;
	/**
	 * Only the three-argument constructor sets this, and every press of the single button is
	 * passed to it.
	 */
	CustomDialogTishiListener listener;
	
	public L1_CustomDialog_Tishi(Context context, int theme,CustomDialogTishiListener listener) {
		super(context, theme);
		this.context=context;
		this.listener = listener;
	}
	public L1_CustomDialog_Tishi(Context context, int theme) {
		super(context, theme);
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l1_dialog_tishi);
		
		rl=(RelativeLayout) findViewById(R.id.rl);
		
		tv_dec=(TextView) findViewById(R.id.tv_menu_dec);
		
		button_ok=(Button) findViewById(R.id.btn_menu_ok);
		
		button_ok.setOnClickListener(this);
	}
	
	public void setDec(String str){
		tv_dec.setText(str);
	}
	
	/**
	 * Despite the "Right" in its name, this labels the dialog's only button.
	 */
	public void setRightButtonText(String str){
		button_ok.setText(str);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_menu_ok:
			listener.pressOk(this);
			break;
		}
	}
	
	public interface CustomDialogTishiListener{
		public void pressOk(L1_CustomDialog_Tishi dialog);
	}
}
