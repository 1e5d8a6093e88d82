/*
 * Shows a feedback screen with a text box and a submit button, and posts the entered text to the
 * server. onCreate inflates the layout, getValues reads the optional "comid" extra and init binds
 * the views and click handlers. A submit click runs goToSendFeedback, which checks and encodes the
 * text, builds signed request parameters and hands them to requestFeedback. That method shows a
 * progress dialog and posts in the background. On an "OK" reply it shows a toast and closes the
 * activity.
 */
package com.rensavel.shop.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rensavel.shop.R;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.StringUtils;
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.MyProgressDialog;

import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	意见反馈界面
 */
public class K2_SuggestActivity extends BaseActivity implements View.OnClickListener{
	ImageView iv_back,iv_search,iv_delete;
	TextView top_title ;
    /**
     * Defaults to an empty string and changes only when the launching intent supplies a non-empty
     * "comid".
     */
    String comid = "";
    EditText et_pingjia;
	TextView tv_submit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout id goes to Template.initMe before init runs, because init looks up its views
		// by id in that layout.
		Template.initMe(this, R.layout.k2_suggest_activity, K2_SuggestActivity.class);
		getValues();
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
    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}	
    
    /**
     * A missing or empty extra leaves the field at its "" default rather than setting it to null.
     */
    void getValues(){
    	String comid = getIntent().getStringExtra("comid");
    	if(!TextUtils.isEmpty(comid)){
    		 this.comid = comid;
    	 }
    }
    public void init(){
		top_title=(TextView)findViewById(R.id.top_title);
		iv_back=(ImageView)findViewById(R.id.iv_back);
		iv_search=(ImageView)findViewById(R.id.iv_search);
		iv_delete=(ImageView)findViewById(R.id.iv_delete);
		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		
		top_title.setText(getString(R.string.k2_topbar_title_text));
		
		// Search and delete keep their click listeners but are hidden, and onClick has no case for
		// their ids, so a tap on them would do nothing.
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		
		et_pingjia=(EditText)findViewById(R.id.et_pingjia);
		tv_submit=(TextView)findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(this);
    }
    public void goToSendFeedback(){
    	//提交反馈内容（公司名作参数）
    	String content=et_pingjia.getText().toString();
    	// Text made only of whitespace, such as "   ", trims to empty, so it gets the toast and no
    	// request is sent.
    	if(!TextUtils.isEmpty(content)&&!TextUtils.isEmpty(content.trim())){
    		// The text is URL-encoded first and then passed through StringUtils.replaceSymbol;
    		// this encoded form is what enters the signature.
    		content=URLEncoder.encode(content);
    		content=StringUtils.replaceSymbol(content);
    		// The signature pairs the keys comname, content and session with the stored companyid,
    		// the encoded text and the session, in that order, while the posted parameters are
    		// only sign, act and session.
    		String signStr = ParameterTools.getSign(new String[]{"comname","content","session"},
    				new String[]{Tools.getValue(this, "companyid"),content,Tools.getSession(this)});
    		RequestParams rp = ParameterTools.getRequestParams(new String[]{"sign","act","session"}, 
    				new String[]{signStr,"com_feedback",Tools.getSession(this)});
    		requestFeedback("http://api.shop.example","/app_com.php", rp);
    	}else{
    		Tools.toastStr(this, "请填入反馈内容");
    		return;
    	}
    	
    }
    
    
    public void requestFeedback(String urlHead,String urlBody,RequestParams rp) {
    	
		 // The dialog can be cancelled by the user, but that does not stop the request, and both
		 // callbacks dismiss it.
		 final MyProgressDialog dialog=new MyProgressDialog(this);
		 dialog.setCancelable(true);
		 dialog.show();
		 String url = urlHead+urlBody;
		 mHttpc.post(url, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The bytes are decoded with the platform default charset.
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					// Stays null when the reply has no "status" object, and
					// ExceptionToastTools.ifError then decides how a null status is treated.
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"),K2_SuggestActivity.this);
					}
					
					 if (!ExceptionToastTools.ifError(sm, K2_SuggestActivity.this)) {
						 // getJSONObject throws if "data" is missing, which lands in the catch, so
						 // no toast appears and the screen stays open.
						 String okOrNot=jObj.getJSONObject("data").optString("com_feedback");
						 // Only the exact string "OK" closes the screen; any other value leaves
						 // the user on the form once the dialog is dismissed.
						 if(!TextUtils.isEmpty(okOrNot)&&"OK".equals(okOrNot)){
							 Tools.toastStr(K2_SuggestActivity.this, "反馈已提交");
							 K2_SuggestActivity.this.finish();
						 }
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					dialog.dismiss();
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A transport failure or an error status code shows the generic connection
				// message, and the text box keeps its content for another try.
				Tools.toastStr(K2_SuggestActivity.this, K2_SuggestActivity.this.getString(R.string.exception_connect_faile));
				dialog.dismiss();
			}

		 });
	}
    
    

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_submit:
			goToSendFeedback();
			break;
		}
	}
    
    
}
