/*
 * A themed dialog with a title, an editable text field and OK and Cancel buttons, which passes
 * each button press to a listener supplied by the caller. The views are looked up in onCreate, so
 * setTitle, setDec and getDec work only once the dialog has been shown. A button press does not
 * dismiss the dialog. The listener receives the dialog and decides what to do, for example read
 * getDec and then dismiss it.
 */
package com.rensavel.shop.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavel.shop.R;

public class L1_CustomDialog_Edit extends Dialog implements android.view.View.OnClickListener {
	Button button_ok,button_cancel;
	RelativeLayout rl;
	TextView tv_title;
	EditText et_dec;
	Context context;
	/**
	 * Set only by the three-argument constructor; onClick passes every OK and Cancel press to it.
	 */
	CustomDialogEditListener listener;
	
	public L1_CustomDialog_Edit(Context context, int theme,CustomDialogEditListener listener) {
		super(context, theme);
		this.context=context;
		this.listener = listener;
	}
	public L1_CustomDialog_Edit(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l1_dialog_edit);
		
		rl=(RelativeLayout) findViewById(R.id.rl);
		
		tv_title=(TextView) findViewById(R.id.tv_menu_title);
		
		button_ok=(Button) findViewById(R.id.btn_menu_ok);
		button_cancel=(Button) findViewById(R.id.btn_menu_cancel);
		
		et_dec=(EditText) findViewById(R.id.et_menu_dec);
		
		button_ok.setOnClickListener(this);
		button_cancel.setOnClickListener(this);
	}
	
	/**
	 * This overload takes a String, so a String argument picks it over
	 * Dialog.setTitle(CharSequence); it writes into the layout's own title view, not the window
	 * title.
	 */
	public void setTitle(String str){
		tv_title.setText(str);
	}
	
	public void setDec(String str){
		et_dec.setText(str);
	}
	
	/**
	 * Returns whatever the user has typed, including an empty string, with no trimming.
	 */
	public String getDec(){
		return et_dec.getText().toString();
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
	
	public interface CustomDialogEditListener{
		public void pressOk(L1_CustomDialog_Edit dialog);
		public void pressCancel(L1_CustomDialog_Edit dialog);
	}
}
