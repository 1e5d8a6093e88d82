/*
 * Lets a merchant key an amount on an on-screen keypad and then opens a payment-code screen for
 * one of three payment codes: 1 Alipay, 2 WeChat, or a third method. The amount lives in the
 * string price. onClick builds it key by key within the limits of canInput, and cannotPay checks
 * it before any payment starts. When the intent carries goodmoney, price is fixed to it and the
 * number, delete and point keys do nothing. A payment either posts a com_pay request through
 * gotoConnect and requestPay and opens ShouKuanCodeActivity from the reply, or opens
 * ShouKuanCodeActivity or SaomaActivity straight away.
 */
package com.rensavel.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rensavel.shop.AppConfig;
import com.rensavel.shop.R;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.MyProgressDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ShouKuanActivity extends BaseActivity implements View.OnClickListener {
	TextView top_title;
	ImageView iv_back,iv_search,iv_delete;
	TextView tv_number_0,tv_number_1,tv_number_2,tv_number_3,tv_number_4,tv_number_5,tv_number_6,tv_number_7,tv_number_8,tv_number_9,tv_number_delete,tv_number_point,tv_number_rensavel,
	tv_number_wx,tv_number_alipay;	
	TextView tv_number;
	MyProgressDialog dialog;
	String price="";
	/**
	 * Decimal-point state: 0 means no point typed, 1 means a point was typed, and 2 is set when
	 * the first key is 0 so that canInput refuses further digits. The delete key resets it to 0.
	 */
	int pointnum=0;
	/**
	 * Intent extra. "0" titles the screen 客户扫 and routes WeChat through gotoConnect. "1" titles it
	 * 扫客户, disables the Alipay and third-method keys and sends WeChat to SaomaActivity.
	 */
	String type="";
	String goodsorder=""; //进入后台提交用的goodsorder参数
	/**
	 * When non-empty, it seeds price and locks the keypad. Each path that opens another screen
	 * then calls finish() first, so this screen is gone when the user returns.
	 */
	String goodmoney=""; // 从后台进入时输入的金额
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.shoukuanactivity, WebViewActivity.class);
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

	void init() {
		// Each extra is read only when present, so the fields keep their empty defaults and the
		// equals calls below never see null.
		if(getIntent().getStringExtra("type")!=null){
			type=getIntent().getStringExtra("type");
		}
		if(getIntent().getStringExtra("goodsorder")!=null){
			goodsorder=getIntent().getStringExtra("goodsorder");
		}
		
		if(getIntent().getStringExtra("goodmoney")!=null){
			goodmoney=getIntent().getStringExtra("goodmoney");
			price=goodmoney;
		}
		dialog = new MyProgressDialog(this);
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search=(ImageView)findViewById(R.id.iv_search);
		iv_delete=(ImageView)findViewById(R.id.iv_delete);
		iv_back.setOnClickListener(this);
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		if(type.equals("0")){
			top_title.setText("客户扫");
		}else if(type.equals("1")){
			top_title.setText("扫客户");
		}
		tv_number=(TextView)findViewById(R.id.tv_number);
		tv_number_0=(TextView)findViewById(R.id.tv_number_0);
		tv_number_1=(TextView)findViewById(R.id.tv_number_1);
		tv_number_2=(TextView)findViewById(R.id.tv_number_2);
		tv_number_3=(TextView)findViewById(R.id.tv_number_3);
		tv_number_4=(TextView)findViewById(R.id.tv_number_4);
		tv_number_5=(TextView)findViewById(R.id.tv_number_5);
		tv_number_6=(TextView)findViewById(R.id.tv_number_6);
		tv_number_7=(TextView)findViewById(R.id.tv_number_7);
		tv_number_8=(TextView)findViewById(R.id.tv_number_8);
		tv_number_9=(TextView)findViewById(R.id.tv_number_9);
		tv_number_delete=(TextView)findViewById(R.id.tv_number_delete);
		tv_number_point=(TextView)findViewById(R.id.tv_number_point);
		tv_number_rensavel=(TextView)findViewById(R.id.tv_number_rensavel);
		tv_number_wx=(TextView)findViewById(R.id.tv_number_wx);
		tv_number_alipay=(TextView)findViewById(R.id.tv_number_alipay);
		tv_number_0.setOnClickListener(this);
		tv_number_1.setOnClickListener(this);
		tv_number_2.setOnClickListener(this);
		tv_number_3.setOnClickListener(this);
		tv_number_4.setOnClickListener(this);
		tv_number_5.setOnClickListener(this);
		tv_number_6.setOnClickListener(this);
		tv_number_7.setOnClickListener(this);
		tv_number_8.setOnClickListener(this);
		tv_number_9.setOnClickListener(this);
		tv_number_delete.setOnClickListener(this);
		tv_number_point.setOnClickListener(this);
		tv_number_rensavel.setOnClickListener(this);
		tv_number_wx.setOnClickListener(this);
		tv_number_alipay.setOnClickListener(this);
		// In mode "1" only the WeChat key stays active; the other two payment keys lose their
		// listener and show a gray icon.
		if(type.equals("1")){
			tv_number_rensavel.setOnClickListener(null);
			tv_number_alipay.setOnClickListener(null);
			tv_number_rensavel.setBackgroundResource(R.drawable.sl_icon_gray);
			tv_number_alipay.setBackgroundResource(R.drawable.alipay_icon_gray);
		}
		// Shows the preset amount at once, or ￥- when there is none.
		updatePrice();
	}

	public void updatePrice(){
		if(price.equals("")){
			tv_number.setText("￥-");
		}else{
			tv_number.setText("￥"+price);
		}
	}
	/**
	 * Allows one more digit only while at most one decimal digit has been typed. The substring
	 * starts at the point, so "12." (length 1) and "12.5" (length 2) pass and "12.50" (length 3)
	 * fails, which caps the amount at two decimals.
	 */
	public boolean canInput(){
		if(pointnum==2){
			return false;
		}
		if(price.indexOf(".")==-1){
			return true;
		}else{
			if(price.substring(price.indexOf("."),price.length()).length()<=2){
				return true;
			}else{
				return false;
			}
		}
	}
	/**
	 * The parameter type is the payment code 1, 2 or 3 and hides the String field of the same
	 * name. Checks run in order and only the first failing one shows its toast. An empty amount or
	 * one ending in "." is caught before Float.parseFloat, so parseFloat never sees those forms.
	 */
	public boolean cannotPay(int type){
		boolean blocked=false;
		 if(price.equals("")||(price.length()!=0&&price.substring(price.length()-1,price.length()).equals(".")))
	        {
	            Toast.makeText(
	                    this,
	                    "您输入的不是一个数字，请完善后重试",
	            Toast.LENGTH_SHORT).show();
	            blocked=true;
	        } else if(Float.parseFloat(price)==0f){
	        	Toast.makeText(
	                    this,
	                    "收款金额不能为0",
	            Toast.LENGTH_SHORT).show();
	            blocked=true;
	        }else if(type==1&&Float.parseFloat(price)<AppConfig.MONEY_ALIPAY){
	        	Toast.makeText(
	                    this,
	                    "支付宝最低收款金额为"+AppConfig.MONEY_ALIPAY+"元",
	            Toast.LENGTH_SHORT).show();
	            blocked=true;
	        }else if(type==2&&Float.parseFloat(price)<AppConfig.MONEY_WX){
	        	Toast.makeText(
	                    this,
	                    "微信最低收款金额为"+AppConfig.MONEY_WX+"元",
	            Toast.LENGTH_SHORT).show();
	            blocked=true;
	        }else if(type==3&&Float.parseFloat(price)<AppConfig.MONEY_RENSAVEL){
	        	Toast.makeText(
	                    this,
	                    "美车宝最低收款金额为"+AppConfig.MONEY_RENSAVEL+"元",
	            Toast.LENGTH_SHORT).show();
	            blocked=true;
	        }
		 return blocked;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_number_0:
			// A leading 0 sets pointnum to 2, so pressing "0" then "5" leaves "0". Only the point
			// key, which sets pointnum to 1, lets digits follow, giving for example "0.5".
			if(canInput()&&goodmoney.equals("")){
				if(price.length()==0){
					pointnum=2;
				}
				price+="0";
			}
			break;
		case R.id.tv_number_1:
			if(canInput()&&goodmoney.equals("")){
				price+="1";
			}
			break;
		case R.id.tv_number_2:
			if(canInput()&&goodmoney.equals("")){
				price+="2";
			}break;
		case R.id.tv_number_3:
			if(canInput()&&goodmoney.equals("")){
				price+="3";
			}break;
		case R.id.tv_number_4:
			if(canInput()&&goodmoney.equals("")){
				price+="4";
			}break;
		case R.id.tv_number_5:
			if(canInput()&&goodmoney.equals("")){
				price+="5";
			}break;
		case R.id.tv_number_6:
			if(canInput()&&goodmoney.equals("")){
				price+="6";
			}break;
		case R.id.tv_number_7:
			if(canInput()&&goodmoney.equals("")){
				price+="7";
			}break;
		case R.id.tv_number_8:
			if(canInput()&&goodmoney.equals("")){
				price+="8";
			}break;
		case R.id.tv_number_9:
			if(canInput()&&goodmoney.equals("")){
				price+="9";
			}break;
		case R.id.tv_number_delete:
			if(goodmoney.equals("")){
				pointnum=0;
				price="";
			}break;
		case R.id.tv_number_point:
			if(goodmoney.equals("")){
				// A second point, or a point on empty input, is ignored. Returning here skips
				// updatePrice because price is unchanged.
				if(pointnum==1||price.length()==0){
					return;
				}else{
					pointnum=1;
					price+=".";
				}
				
			}break;
		case R.id.tv_number_rensavel:
			// With a fixed amount, the third method skips the server request and builds its code
			// url locally in rensavelGo.
			if(!cannotPay(3)){
				if(goodmoney.equals("")){
					gotoConnect(3); // 1、支付宝 2、微信 3、美车宝
				}else{
					rensavelGo();
				}
			}else{
				return;
			}
			break;
		case R.id.tv_number_wx:
			if(!cannotPay(2)){
				if(type.equals("0")){
					gotoConnect(2); // 1、支付宝 2、微信 3、美车宝
				}else if(type.equals("1")){
					// finish() does not stop this method: the intent below is still built and
					// started, and this screen is simply no longer on the back stack.
					if(!goodmoney.equals("")){
						finish();
					}
					Intent intent=new Intent();
					intent.setClass(this, SaomaActivity.class);
					intent.putExtra("goodsorder", goodsorder);
					intent.putExtra("type", type);
					intent.putExtra("money", price);
					startActivity(intent);
				}
			}else{
				return;
			}
			break;
		case R.id.tv_number_alipay:
			if(!cannotPay(1)){
				gotoConnect(1); // 1、支付宝 2、微信 3、美车宝
			}else{
				return;
			}
			break;
		default:
			break;
		}
		
		// Every key except back refreshes the display. The blocked payment branches return early
		// and skip this refresh.
		if(v.getId()!=R.id.iv_back){
			updatePrice();
		}
	}
	
	/**
	 * Opens the code screen directly. The url is paycode, "__" and price, with "__" and goodsorder
	 * appended when the amount was fixed. For example price "12.5" and goodsorder "A1" give paycode +
	 * "__12.5__A1".
	 */
	public void rensavelGo(){
		if(!goodmoney.equals("")){
			finish();
		}
		Intent intent = new Intent();
    	intent.putExtra("money", price);
    	intent.putExtra("type", "3");  // 1、支付宝 2、微信 3、美车宝
    	intent.putExtra("sn", goodsorder);
    	if(goodmoney.equals("")){
    		intent.putExtra("url", Tools.getValue(this, "paycode")+"__"+price);
    	}else{
    		intent.putExtra("url", Tools.getValue(this, "paycode")+"__"+price+"__"+goodsorder);
    	}
    	
    	intent.setClass(this, ShouKuanCodeActivity.class);
    	startActivity(intent);
	}
	/**
	 * The parameter type is the payment code and goes into the signed values as paytype. The five
	 * named values are passed to ParameterTools.getSign, while the posted parameters are only
	 * sign, act com_pay and session.
	 */
	public void gotoConnect(final int type) {
		String signStr = ParameterTools.getSign(new String[] { "comname","money","paytype","session","goodsorder"},
				new String[] { Tools.getValue(this, "companyid"),price,type+"",Tools.getSession(this),goodsorder});
		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign","act","session" }, new String[] { signStr,"com_pay",Tools.getSession(this)});
		requestPay("https://api.example", "/app_com.php", rp,type);
	}
	
	public void requestPay(String urlHead, String urlBody, RequestParams rp,final int type) {
		// One dialog field is shown for each request and dismissed either in the finally block or
		// in onFailure.
		dialog.show();
		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(jObj
								.getJSONObject("status"), ShouKuanActivity.this);
					}

					if (!ExceptionToastTools.ifError(sm, ShouKuanActivity.this)) {
						JSONObject jsonobj = jObj.getJSONObject("data");
						if (jsonobj == null) {
							return;
						}
						String s_com_pay = ""; 						
						if(jsonobj.has("com_pay")){
							s_com_pay = jsonobj.getString("com_pay");						
						}						

						// orderSN is required. If it is missing, getString throws JSONException,
						// which is printed, and finally closes the dialog without any toast.
						String s_com_orderSN = jsonobj.getString("orderSN");
						// For Alipay and WeChat the server's com_pay string is the code url. sn is
						// the incoming goodsorder when the amount was fixed, and the new orderSN
						// otherwise.
						if(type!=3){
							if(!goodmoney.equals("")){
								finish();
							}
							 Intent intent=new Intent();
						     intent.putExtra("money", price);
						     intent.putExtra("type", type+"");  // 1、支付宝 2、微信 3、美车宝
						     intent.putExtra("url", s_com_pay);
						     if(!goodmoney.equals("")){
								 intent.putExtra("sn", goodsorder);
						     }else{
						    	 intent.putExtra("sn", s_com_orderSN);
						     }
						     intent.setClass(ShouKuanActivity.this, ShouKuanCodeActivity.class);
						     startActivity(intent);
						}else{
							// The url built below ends with the new order number; goodsorder keeps its
							// value for the next request.
							if(!goodmoney.equals("")){
								finish();
							}
							 Intent intent=new Intent();  
						     intent.putExtra("money", price);
						     intent.putExtra("type", type+"");  // 1、支付宝 2、微信 3、美车宝
						     intent.putExtra("sn", s_com_orderSN);
						     intent.putExtra("url", Tools.getValue(ShouKuanActivity.this, "paycode")+"__"+price+"__"+s_com_orderSN);
						     intent.setClass(ShouKuanActivity.this, ShouKuanCodeActivity.class);
						     startActivity(intent);
						}												
					} else {
						Tools.toastStr(ShouKuanActivity.this, "获取收款码失败,请稍后重新尝试");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				dialog.dismiss();
				Tools.toastStr(ShouKuanActivity.this,
						getString(R.string.exception_connect_faile));
			}
		});
	}

}
