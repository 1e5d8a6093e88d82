/*
 * Shows a two-pane product screen: categories on the left and the products of the chosen category
 * on the right, both reread from local SQLite tables on every updateInfo call. Plus and minus taps
 * build a cart in map_buy (product id to quantity string) and adjust total_num and total_price at
 * the same time, and both footers are redrawn. Opening the cart copies the non-zero ids of map_buy
 * into list_car, and map_all turns those ids back into models. A payment row calls connectJs,
 * which builds and signs the goods list and posts it; requestJs then clears the cart or opens a
 * collection screen, depending on the reply. Member card details are read from StaticValues fields
 * on each resume.
 */
package com.rensavel.shop.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rensavel.shop.DatabaseHelper;
import com.rensavel.shop.R;
import com.rensavel.shop.StaticValues;
import com.rensavel.shop.model.ShopDecModel;
import com.rensavel.shop.model.ShopTypeModel;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.MyProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品列表与结算界面
 */
public class L1_ShopList extends BaseActivity implements View.OnClickListener {
	/**
	 * One listener is passed to every product image load, so each image URL fades in only the
	 * first time it is shown.
	 */
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	ListView listview_fenlei;//商品分类
	ListView listview_shangpin;//商品信息
	ListView listview_car;//购物车
	ListView listview_js;//结算列表
	TextView top_title;//标题
	ImageView iv_back;//返回
	ImageView iv_search;//搜索
	ImageView iv_delete;//删除
	TextView tv_control;//商品管理
	TextView tv_add;//添加商品
	View view_line;//竖线
	TextView tv_shop_buy_num;//商品列表购物车数量
	TextView tv_shop_buy_price;//商品列表购物车价格
	TextView tv_car_buy_num;//购物车列表购物车数量
	TextView tv_car_buy_price;//购物车列表购物车价格
	Button btn_buy;//结算（生成订单）
	Button btn_js_enter;//结算（与服务器交互）
	RelativeLayout rl_car;//购物车布局
	RelativeLayout rl_car_black;//购物车布局透明部分（点此消失）
	RelativeLayout rl_js;//结算布局
	RelativeLayout rl_js_black;//结算布局透明部分（点此消失）
	LinearLayout ll_delete;//清除购物车布局
	
	DisplayImageOptions options;
	
	MyProgressDialog dialog;
	
	/**
	 * Category rows for the left list. Index 0 is the synthetic sales-ranking entry added by
	 * getShopTypeData, and now_type_index points into this list.
	 */
	ArrayList<ShopTypeModel> list_type = new ArrayList<ShopTypeModel>();
	/**
	 * Products of the selected category, rebuilt on each updateInfo call; adapter positions map
	 * directly to indexes in this list.
	 */
	ArrayList<ShopDecModel> list_dec = new ArrayList<ShopDecModel>();
	/**
	 * Quantities are kept as decimal strings and can stay at "0" after minus taps, so readers
	 * treat null and "0" alike as not bought. Entries survive category switches because updateInfo
	 * does not clear this map.
	 */
	HashMap<String, String> map_buy = new HashMap<String, String>();//买的商品数量id-num
	/**
	 * getShopDecData adds to this map and nothing clears it, so cart ids from categories that are
	 * not currently shown still resolve.
	 */
	HashMap<String, ShopDecModel> map_all = new HashMap<String, ShopDecModel>();//所有商品id-ShopDecModel,便于查询
	
	/**
	 * Holds the ids shown in the cart panel, in map_buy's iteration order. It is a snapshot taken
	 * when the checkout button is pressed, and afterwards it changes only when a cart row reaches
	 * zero or emptyCart runs.
	 */
	ArrayList<String> list_car = new ArrayList<String>();//购物车
	
	
	
	/**
	 * A value of 0 selects the sales ranking; getShopDecData resets any value past the end of
	 * list_type to 0.
	 */
	int now_type_index = 0;//当前选中分类
	int total_num = 0;//商品总数量
	/**
	 * Rounded to hundredths after each change, so a sum that drifts slightly above 5.75 rounds to
	 * 575 hundredths and is stored back as 5.75.
	 */
	float total_price = 0;//商品总价格
	
	/**
	 * The member chosen for stored-value card payment, copied from StaticValues on each resume.
	 * Only when both name and phone are non-empty does the card row show the member and
	 * connectJs(4) go to confirmation instead of to the member search.
	 */
	String card_name = "";
	String card_phone = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.l1_shoplist, WebViewActivity.class);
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
		// Rereads categories and products every time the screen returns, so table changes made
		// while another screen was open appear here; quantities in map_buy are kept.
		updateInfo();
		
		card_name = StaticValues.global_card_name;
		card_phone = StaticValues.global_card_phone;
		// The global flag is cleared first, so this non-cancelable dialog appears once. OK charges
		// the card as type 5, and Cancel forgets the member in both StaticValues and these fields.
		if (StaticValues.global_card_open){
			StaticValues.global_card_open = false;
			L1_CustomDialog_Tips dialog = new L1_CustomDialog_Tips(this,R.style.MyDialog, new L1_CustomDialog_Tips.CustomDialogTipsListener() {
				@Override
				public void pressOk(L1_CustomDialog_Tips dialog) {
					connectJs(5);
					dialog.dismiss();
				}
				@Override
				public void pressCancel(L1_CustomDialog_Tips dialog) {
					StaticValues.global_card_name = "";
					StaticValues.global_card_phone = "";
					
					card_name = "";
					card_phone = "";
					base_js.notifyDataSetChanged();
					dialog.dismiss();
				}
			});
			dialog.show();
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle("姓名："+card_name+"\n"+"手机号："+card_phone+"\n"+"消费金额："+total_price+"元");
		}
		
		// Redraws the payment rows so the card row shows either the member just copied in or the
		// prompt text.
		base_js.notifyDataSetChanged();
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
		dialog = new MyProgressDialog(this);
		// Every product image shows the same default picture while loading, for an empty URI and
		// on failure, and is cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_tx) // resource or drawable
				.showImageForEmptyUri(R.drawable.default_tx) // resource or drawable
				.showImageOnFail(R.drawable.default_tx) // resource or drawable
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
		
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		tv_control = (TextView) findViewById(R.id.iv_shop_gl);
		tv_add = (TextView) findViewById(R.id.iv_shop_tj);
		view_line = findViewById(R.id.view_shop_line);
		
		listview_shangpin = (ListView) findViewById(R.id.listview_shangpin);
		listview_fenlei = (ListView) findViewById(R.id.listview_fenlei);
		listview_car = (ListView) findViewById(R.id.listview_car);
		
		tv_shop_buy_num = (TextView) findViewById(R.id.iv_shop_gwc_num);
		tv_shop_buy_price = (TextView) findViewById(R.id.iv_shop_total_price);
		tv_car_buy_num = (TextView) findViewById(R.id.iv_car_gwc_num);
		tv_car_buy_price = (TextView) findViewById(R.id.iv_car_price);
		btn_buy = (Button) findViewById(R.id.btn_js);
		btn_js_enter = (Button) findViewById(R.id.btn_js_enter);
		rl_car = (RelativeLayout) findViewById(R.id.rl_car);
		rl_car_black = (RelativeLayout) findViewById(R.id.rl_car_black);
		rl_js = (RelativeLayout) findViewById(R.id.rl_js);
		rl_js_black = (RelativeLayout) findViewById(R.id.rl_js_black);
		listview_js = (ListView) findViewById(R.id.listview_js);
		
		ll_delete = (LinearLayout) findViewById(R.id.ll_delete);
		
		tv_control.setVisibility(View.VISIBLE);
		tv_add.setVisibility(View.VISIBLE);
		view_line.setVisibility(View.VISIBLE);
		
		// Each of these views is routed to onClick, which dispatches on the view id.
		ll_delete.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		rl_car_black.setOnClickListener(this);
		rl_js_black.setOnClickListener(this);
		btn_buy.setOnClickListener(this);
		btn_js_enter.setOnClickListener(this);
		
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		top_title.setText("商品");
		
		listview_fenlei.setAdapter(base_fenlei);
		listview_shangpin.setAdapter(base_shangpin);
		listview_car.setAdapter(base_car);
		listview_js.setAdapter(base_js);
		
		listview_fenlei.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only a real change of category triggers a reload; the category adapter then
				// highlights the new now_type_index.
				if (now_type_index != position){
					now_type_index = position;
					updateInfo();
				}
			}
		});
		listview_shangpin.setOnItemClickListener(new AdapterView.OnItemClickListener() {//进入商品详情
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes the product's fields as strings to the detail screen. The stored image
				// path is appended to the same fixed host that the list thumbnails use.
				Intent intent = new Intent();
				intent.putExtra("id", ""+list_dec.get(position).getId());
				intent.putExtra("name", ""+list_dec.get(position).getName());
				intent.putExtra("dec", ""+list_dec.get(position).getDec());
				intent.putExtra("img", "http://storage.shopapp.example"+list_dec.get(position).getUrl());
				intent.putExtra("title", "商品详情");
				intent.setClass(L1_ShopList.this, L1_ShopDecActivity.class);
				startActivity(intent);
			}
		});
		listview_js.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions 0 to 3 become payment types 1 to 4, so tapping position 2 calls
				// connectJs(3). Type 5 is reached only from a member confirmation dialog.
				connectJs(position+1);
			}
		});
		
		listview_fenlei.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listview_shangpin.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listview_car.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listview_js.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// Draws the zero totals and loads the first category, the sales ranking, before the screen
		// appears.
		updateBuyNum();
		updateBuyPrice();
		updateInfo();
	}
	
	public void updateBuyNum(){
		// Both footers are written from the same counter so the product view and the cart panel
		// always agree.
		tv_shop_buy_num.setText(""+total_num);
		tv_car_buy_num.setText(""+total_num);
	}
	
	public void updateBuyPrice(){
		// Uses Java's default float formatting, so 5.5 appears as ￥5.5 and 12 as ￥12.0.
		tv_shop_buy_price.setText("￥"+total_price);
		tv_car_buy_price.setText("￥"+total_price);
	}
	
	/**
	 * 更新资料
	 */
	public void updateInfo(){
		// Types must be rebuilt before products, because getShopDecData looks up
		// list_type.get(now_type_index) to find the category id.
		list_type.clear();
		list_dec.clear();
		getShopTypeData();
		getShopDecData();
		
		// Notifies only the category and product adapters; the callers of the cart and payment
		// lists refresh those lists themselves.
		refreshList();
	}
	
	/**
	 * 刷新列表
	 */
	public void refreshList(){
		base_fenlei.notifyDataSetChanged();
		base_shangpin.notifyDataSetChanged();
	}
	
	/**
	 * 获得类型数据
	 */
	public void getShopTypeData(){
		//0为销量排行
		ShopTypeModel model_first = new ShopTypeModel();
		// The ranking entry gets id 0 and sort -1 and is added first, so category rows from the
		// database start at index 1.
		model_first.setId(0);
		model_first.setName("销量排行");
		model_first.setSort(-1);
		list_type.add(model_first);
		
		DatabaseHelper db = new DatabaseHelper(this);
        SQLiteDatabase sql = db.getReadableDatabase();
        sql.beginTransaction();
        
        // Categories come back ordered by the sort column, ascending, which fixes their list
        // positions for now_type_index.
        Cursor cursor = sql.query("shinn_shoptype", null, null, null, null, null, "sort"+" asc");

		while (cursor.moveToNext()) {
        	int s_id = cursor.getInt(cursor.getColumnIndex("id"));
			String s_name = cursor.getString(cursor.getColumnIndex("name"));
			int s_sort = cursor.getInt(cursor.getColumnIndex("sort"));
			
			ShopTypeModel model = new ShopTypeModel();
			model.setId(s_id);
			model.setName(s_name);
			model.setSort(s_sort);
			
			list_type.add(model);
        }
        sql.setTransactionSuccessful();
        sql.endTransaction();
        cursor.close();
        sql.close();
        db.close();
	}
	
	/**
	 * 获得商品数据
	 */
	public void getShopDecData(){
		DatabaseHelper db = new DatabaseHelper(this);
        SQLiteDatabase sql = db.getReadableDatabase();
        sql.beginTransaction();
        
        Cursor cursor;
        // A stale index past the end of the freshly built type list falls back to the sales
        // ranking instead of failing in list_type.get.
        if (now_type_index >= list_type.size()){
        	now_type_index = 0;
        }
        // Index 0 lists every product by num, descending; any other index lists only rows whose
        // cate equals that category's id, by sort descending. For example, index 2 whose list_type
        // entry has id 7 filters on cate = '7'.
        if (now_type_index == 0){
        	cursor = sql.query("shinn_shopdec", null, null, null, null, null, "num"+" desc");
        }else{
        	cursor = sql.query("shinn_shopdec", null, "`cate` = '"+list_type.get(now_type_index).getId()+"'", null, null, null, "sort"+" desc");
        }
        while (cursor.moveToNext()) {
        	int s_id = cursor.getInt(cursor.getColumnIndex("id"));
			String s_name = cursor.getString(cursor.getColumnIndex("name"));
			String s_price = cursor.getString(cursor.getColumnIndex("price"));
			String s_url = cursor.getString(cursor.getColumnIndex("url"));
			String s_dec = cursor.getString(cursor.getColumnIndex("dec"));
			int s_sort = cursor.getInt(cursor.getColumnIndex("sort"));
			int s_num = cursor.getInt(cursor.getColumnIndex("num"));
			
			ShopDecModel model = new ShopDecModel();
			model.setId(s_id);
			model.setName(s_name);
			model.setSort(s_sort);
			model.setNum(s_num);
			model.setPrice(s_price);
			model.setUrl(s_url);
			model.setDec(s_dec);
			// Keys are the id as a string, the same format that map_buy and list_car use.
			map_all.put(s_id+"", model);
			
			list_dec.add(model);
        }
        sql.setTransactionSuccessful();
        sql.endTransaction();
        cursor.close();
        sql.close();
        db.close();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_shop_tj:
			// Both the add and manage entries are refused while total_num is non-zero, so the cart
			// must be emptied first.
			if (total_num != 0){
				Toast.makeText(this, "结算列表不能含有商品", Toast.LENGTH_SHORT).show();
				return;
			}
			Template.goToActivity(this, AddProductActivity.class);
			break;
		case R.id.iv_shop_gl:
			if (total_num != 0){
				Toast.makeText(this, "结算列表不能含有商品", Toast.LENGTH_SHORT).show();
				return;
			}
			Template.goToActivity(this, L1_ShopTypeListActivity.class);
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.ll_delete:
			// Asks for confirmation; only OK calls emptyCart.
			L1_CustomDialog_Tips dialog = new L1_CustomDialog_Tips(this,R.style.MyDialog, new L1_CustomDialog_Tips.CustomDialogTipsListener() {
				@Override
				public void pressOk(L1_CustomDialog_Tips dialog) {
					emptyCart();
					dialog.dismiss();
				}
				@Override
				public void pressCancel(L1_CustomDialog_Tips dialog) {
					dialog.dismiss();
				}
			});
			dialog.show();
			dialog.setTitle("确定要清空列表吗？");
			break;
		case R.id.btn_js:
			if (total_num == 0){
				Toast.makeText(this, "结算商品数量不能为0", Toast.LENGTH_SHORT).show();
				return;
			}
			rl_car.setVisibility(View.VISIBLE);
			
			// Rebuilds the cart from map_buy and skips ids whose quantity is the leftover "0" from
			// minus taps. For example, map_buy {3:"2", 5:"0"} gives a cart holding only id 3.
			list_car.clear();
			Iterator<Map.Entry<String, String>> iter = map_buy.entrySet().iterator(); 
			while (iter.hasNext()) {
				Map.Entry entry = iter.next(); 
				if (!entry.getValue().toString().equals("0")){
					list_car.add(entry.getKey().toString());
				}
			}
			base_car.notifyDataSetChanged();
			
			break;
		case R.id.rl_car_black:
			rl_car.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_js_enter:
			pressSelectJs();
			break;
		case R.id.rl_js_black:
			// Closing the payment panel by tapping its transparent area also forgets any selected
			// member, both globally and in these fields.
			StaticValues.global_card_name = "";
			StaticValues.global_card_phone = "";
			
			card_name = "";
			card_phone = "";
			base_js.notifyDataSetChanged();
			rl_js.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}
	
	public void pressSelectJs(){
		rl_js.setVisibility(View.VISIBLE);
	}
	
	public void emptyCart(){
		// Resets every piece of cart state together so the quantities, totals and cart list cannot
		// disagree. Redrawing the product list then hides every quantity badge, because map_buy is
		// empty.
		list_car.clear();
		map_buy.clear();
		total_num = 0;
		total_price = 0;
		updateBuyNum();
		updateBuyPrice();
		
		refreshList();
		
		rl_car.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 与服务器交互
	 * @param type 现金1，客户扫2，扫客户3，储值卡选择会员4，储值卡支付5
	 */
	public void connectJs(int type){
		// An empty list_car stops every type, including the member pick; list_car fills only when
		// the cart panel is opened with a non-zero total.
		if (list_car.size() == 0){
			Toast.makeText(this, "结算商品数量不能为0", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (type != 4){//不是选择储值卡会员，直接提交
			// Joins id|quantity pairs with underscores. For example, list_car [3, 8] with map_buy
			// 3->"2" and 8->"1" gives "3|2_8|1".
			String goodslist= "";
			for (int i=0;i<list_car.size();i++){
				ShopDecModel model = map_all.get(list_car.get(i));
				String good_id = model.getId()+"";
				String good_num = map_buy.get(model.getId()+"");
				
				String nowGood = good_id+"|"+good_num;
				
				if (goodslist.equals("")){
					goodslist = nowGood;
				}else{
					goodslist = goodslist+"_"+nowGood;
				}
			}

			String act;
			// Types 1 to 3 post a sale with the payment type as paytype; type 5 posts a card
			// charge with the member's phone and total_price. Each signs its named values with
			// ParameterTools.getSign and sends the signature with act and session.
			if (type<=3){
				act = "com_sellgood";
				String signStr = ParameterTools.getSign(new String[] { "comname", "goodslist", "paytype", "session"}, new String[] { 
						Tools.getValue(this, "companyid"), goodslist, type+"", Tools.getSession(this)
				});
				RequestParams rp = ParameterTools.getRequestParams(new String[] { "sign", "act", "session" }, new String[] { signStr,  act, Tools.getSession(this)});
				requestJs("https://card.shopapp.example", "/app_com.php", rp, type);
			}else{
				act = "com_userconsum";
				String signStr = ParameterTools.getSign(new String[] { "comname", "goodslist", "mobile", "money", "session"}, new String[] { 
						Tools.getValue(this, "companyid"), goodslist, card_phone, total_price+"", Tools.getSession(this)
				});
				RequestParams rp = ParameterTools.getRequestParams(new String[] { "sign", "act", "session" }, new String[] { signStr,  act, Tools.getSession(this)});
				// Passes 4 rather than 5; requestJs treats any value above 3 the same way and
				// reads the card-charge reply.
				requestJs("https://card.shopapp.example", "/app_com.php", rp, 4);
			}
		}else{
			// Without a complete member, the search screen opens with isShop set to "1". Otherwise
			// the same confirmation as in onResume is shown, and its OK re-enters this method with
			// type 5.
			if (card_name.length() == 0 || card_phone.length() == 0){
				Intent intent = new Intent();
				intent.putExtra("isShop", "1");
				intent.setClass(this, SearchVipListActivity.class);
				startActivity(intent);
			}else{
				L1_CustomDialog_Tips dialog = new L1_CustomDialog_Tips(this,R.style.MyDialog, new L1_CustomDialog_Tips.CustomDialogTipsListener() {
					@Override
					public void pressOk(L1_CustomDialog_Tips dialog) {
						connectJs(5);
						dialog.dismiss();
					}
					@Override
					public void pressCancel(L1_CustomDialog_Tips dialog) {
						StaticValues.global_card_name = "";
						StaticValues.global_card_phone = "";
						
						card_name = "";
						card_phone = "";
						base_js.notifyDataSetChanged();
						dialog.dismiss();
					}
				});
				dialog.show();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setTitle("姓名："+card_name+"\n"+"手机号："+card_phone+"\n"+"消费金额："+total_price+"元");
			}
		}
		
	}
	
	public void requestJs(String urlHead, String urlBody, RequestParams rp, final int type)
	{
		// The progress dialog is dismissed in both callbacks; on success this happens in the
		// finally block, so a JSON error also closes it.
		dialog.show();
		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Decodes the body with the platform default charset.
						String jsonStr = new String(responseBody);
						Tools.log("-----responseBody "+jsonStr);
						try {
							JSONObject jObj = new JSONObject(jsonStr);
							StatusModel sm = null;
							if (jObj.has("status"))
								sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"), L1_ShopList.this);
							// The data object is read only when ExceptionToastTools.ifError
							// reports no error; otherwise a connection-failure toast is shown.
							if (!ExceptionToastTools.ifError(sm, L1_ShopList.this)){
								JSONObject jsonobj = jObj.getJSONObject("data");//data对象
								if (jsonobj == null){
									return;
								}
								
								// Types 1 to 3 expect data.com_sellgood.ordersn and act only on an
								// order number that starts with "goods". Cash clears the cart
								// immediately. Types 2 and 3 open the collection screen with the
								// order number, the total and a type extra of "0" or "1", and they
								// keep the cart.
								if (type<=3){
									JSONObject json_sellgood = jsonobj.getJSONObject("com_sellgood");
									String s_ordersn = json_sellgood.getString("ordersn");
									if (s_ordersn != null && s_ordersn.startsWith("goods")){
										if (type == 1){
											emptyCart();
											Toast.makeText(L1_ShopList.this, "结算成功", Toast.LENGTH_SHORT).show();
										}else if (type == 2){
											Intent intent = new Intent();
											intent.putExtra("goodsorder", s_ordersn);
											intent.putExtra("goodmoney", total_price+"");
											intent.putExtra("type", "0");
											intent.setClass(L1_ShopList.this, ShouKuanActivity.class);
											startActivity(intent);
										}else if (type == 3){
											Intent intent = new Intent();
											intent.putExtra("goodsorder", s_ordersn);
											intent.putExtra("goodmoney", total_price+"");
											intent.putExtra("type", "1");
											intent.setClass(L1_ShopList.this, ShouKuanActivity.class);
											startActivity(intent);
										}
									}
								}else{
									// A card charge counts as done only when the reply is the
									// literal string OK. That forgets the member, hides the
									// payment panel and clears the cart.
									String com_userconsum = jsonobj.getString("com_userconsum");
									if (com_userconsum.equals("OK")){
										
										StaticValues.global_card_name = "";
										StaticValues.global_card_phone = "";
										
										card_name = "";
										card_phone = "";
										base_js.notifyDataSetChanged();
										rl_js.setVisibility(View.INVISIBLE);
										emptyCart();
										Toast.makeText(L1_ShopList.this, "结算成功", Toast.LENGTH_SHORT).show();
									}
								}
								
								
							} else {
								Tools.toastStr(L1_ShopList.this,
										getString(R.string.exception_connect_faile));
							}
						} catch (JSONException e) {
							// A malformed reply is only logged: no toast appears and the cart
							// stays as it was.
							e.printStackTrace();
						} finally{
							dialog.dismiss();
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A transport failure closes the progress dialog and shows the same
						// connection-failure toast as an error status.
						dialog.dismiss();
						Tools.toastStr(L1_ShopList.this, getString(R.string.exception_connect_faile));
					}

				});
	}
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and wrapped as synchronized, so every instance shares one list of URLs that have
		 * already faded in; nothing removes entries from it.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Fades in over 500 ms only on a URL's first completed load; later loads of the same
			// image appear without animation.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	/**
	 * Always shows four fixed payment rows, and each position equals the connectJs type minus one.
	 */
	BaseAdapter base_js = new BaseAdapter() {
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
            if(convertView!=null){
                view = convertView;
            }else{
            	view = View.inflate(L1_ShopList.this, R.layout.item_shoptype_addproduct, null);
            }
            TextView tv_name = (TextView) view.findViewById(R.id.tv_shoptype_name);
            TextView tv_num = (TextView) view.findViewById(R.id.tv_shoptype_num);
            
            if (position == 0){
            	tv_name.setText("现金");
            	tv_num.setText("");
            }else if (position == 1){
            	tv_name.setText("客户扫");
            	tv_num.setText("");
            }else if (position == 2){
            	tv_name.setText("扫客户");
            	tv_num.setText("");
            }else if (position == 3){
            	tv_name.setText("储值卡");
            	
            	// The card row shows the member once both name and phone are non-empty, and shows
            	// the choose-member prompt otherwise.
            	if (card_name.length() == 0 || card_phone.length() == 0){
            		tv_num.setText("选择会员");
            	}else{
            		tv_num.setText(card_name+" "+card_phone);
            	}
            }
            
            return view;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public int getCount() {
			return 4;
		}
	};
	
	BaseAdapter base_car = new BaseAdapter() {
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
            if(convertView!=null){
                view = convertView;
            }else{
            	view = View.inflate(L1_ShopList.this, R.layout.item_shoplist_car, null);
            }
            
            ImageView iv_zengjia = (ImageView) view.findViewById(R.id.iv_shopdec_zengjia);
            ImageView iv_jianshao = (ImageView) view.findViewById(R.id.iv_shopdec_jianshao);
            TextView tv_name = (TextView) view.findViewById(R.id.tv_shopdec_name);
            TextView tv_price = (TextView) view.findViewById(R.id.tv_shopdec_price);
            final TextView tv_buy_num = (TextView) view.findViewById(R.id.tv_shopdec_buynum);
            
            // The model is resolved through map_all, because cart products may belong to a
            // category other than the one on screen.
            final ShopDecModel model = map_all.get(list_car.get(position));
            
            iv_zengjia.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Works like the product list's plus, capped at 999 per product, and also
					// notifies the product adapter so that list's badge matches.
					int nownum = 0;
					if (map_buy.get(model.getId()+"") != null){
						nownum = Integer.parseInt(map_buy.get(model.getId()+""));
					}
					if (nownum < 999){
						++nownum;
						map_buy.put(model.getId()+"", nownum+"");
						
						tv_buy_num.setText(""+nownum);
						++total_num;
						total_price = total_price + Float.parseFloat(model.getPrice());
						total_price = Math.round(total_price*100)/(float)100;
						updateBuyNum();
						updateBuyPrice();
						base_shangpin.notifyDataSetChanged();
					}
				}
			});
            iv_jianshao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int nownum = 0;
					if (map_buy.get(model.getId()+"") != null){
						nownum = Integer.parseInt(map_buy.get(model.getId()+""));
					}
					if (nownum > 0){
						--nownum;
						map_buy.put(model.getId()+"", nownum+"");
						
						tv_buy_num.setText(""+nownum);
						
						--total_num;
						total_price = total_price - Float.parseFloat(model.getPrice());
						total_price = Math.round(total_price*100)/(float)100;
						updateBuyNum();
						updateBuyPrice();
						
						// A row that reaches zero is removed from list_car. If that leaves the
						// cart empty, emptyCart resets all totals and hides the panel.
						if (nownum == 0){
							list_car.remove(position);
							if (list_car.size() == 0){
								emptyCart();
							}
						}
						base_shangpin.notifyDataSetChanged();
						base_car.notifyDataSetChanged();
					}
					
				}
			});
            
            tv_name.setText(model.getName());
            tv_price.setText("￥"+model.getPrice());
            // Cart rows exist only for ids with a non-zero quantity, so map_buy has a value for
            // this id.
            tv_buy_num.setText(map_buy.get(model.getId()+""));
            
            return view;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public int getCount() {
			return list_car.size();
		}
	};
	
	BaseAdapter base_fenlei = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
            if(convertView!=null){
                view = convertView;
            }else{
            	view = View.inflate(L1_ShopList.this, R.layout.item_shoplist_fenlei, null);
            }
            ImageView iv_hot = (ImageView) view.findViewById(R.id.iv_shoptype_hot);
            TextView tv_name = (TextView) view.findViewById(R.id.tv_shoptype_name);
            
            // The hot icon marks only position 0, the sales ranking.
            if (position == 0){
            	iv_hot.setVisibility(View.VISIBLE);
            }else{
            	iv_hot.setVisibility(View.INVISIBLE);
            }
            
            ShopTypeModel model = list_type.get(position);
            
            tv_name.setText(model.getName());
            
            // Colors and background are set on every bind because rows are recycled: the selected
            // category is white with the highlight color, and the others are gray on the
            // left-panel background.
            if (position == now_type_index){
            	tv_name.setTextColor(getResources().getColor(R.color.shoplist_word_select_color));
            	view.setBackgroundColor(Color.parseColor("#ffffff"));
            }else{
            	tv_name.setTextColor(getResources().getColor(R.color.gray_808080));
            	view.setBackgroundColor(getResources().getColor(R.color.shoplist_left_bg));
            }
            
            return view;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public int getCount() {
			return list_type.size();
		}
	};
	
	BaseAdapter base_shangpin = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
            if(convertView!=null){
                view = convertView;
            }else{
            	view = View.inflate(L1_ShopList.this, R.layout.item_shoplist_shangpin, null);
            }
            
            ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_shopdec_icon);
            ImageView iv_zengjia = (ImageView) view.findViewById(R.id.iv_shopdec_zengjia);
            final ImageView iv_jianshao = (ImageView) view.findViewById(R.id.iv_shopdec_jianshao);
            TextView tv_name = (TextView) view.findViewById(R.id.tv_shopdec_name);
            TextView tv_sell_num = (TextView) view.findViewById(R.id.tv_shopdec_num);
            TextView tv_price = (TextView) view.findViewById(R.id.tv_shopdec_price);
            final TextView tv_buy_num = (TextView) view.findViewById(R.id.tv_shopdec_buynum);
            
            final ShopDecModel model = list_dec.get(position);
            
            // Raises the quantity up to 999, shows the count and minus button, and adds the parsed
            // unit price to total_price. For example, going from 2 at price 3.5 gives a quantity
            // of 3 and adds 3.5.
            iv_zengjia.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int nownum = 0;
					if (map_buy.get(model.getId()+"") != null){
						nownum = Integer.parseInt(map_buy.get(model.getId()+""));
					}
					if (nownum < 999){
						++nownum;
						map_buy.put(model.getId()+"", nownum+"");
						
						tv_buy_num.setText(""+nownum);
						tv_buy_num.setVisibility(View.VISIBLE);
						iv_jianshao.setVisibility(View.VISIBLE);
						
						++total_num;
						total_price = total_price + Float.parseFloat(model.getPrice());
						total_price = Math.round(total_price*100)/(float)100;
						updateBuyNum();
						updateBuyPrice();
					}
				}
			});
            iv_jianshao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int nownum = 0;
					if (map_buy.get(model.getId()+"") != null){
						nownum = Integer.parseInt(map_buy.get(model.getId()+""));
					}
					// Never goes below zero. At zero the count and minus button hide, but the "0"
					// entry stays in map_buy, which is why the cart build skips it.
					if (nownum > 0){
						--nownum;
						map_buy.put(model.getId()+"", nownum+"");
						
						tv_buy_num.setText(""+nownum);
						if (nownum == 0){
							tv_buy_num.setVisibility(View.INVISIBLE);
							iv_jianshao.setVisibility(View.INVISIBLE);
						}
						
						--total_num;
						total_price = total_price - Float.parseFloat(model.getPrice());
						total_price = Math.round(total_price*100)/(float)100;
						updateBuyNum();
						updateBuyPrice();
					}
					
				}
			});
            
            // Loads the thumbnail only when the loader, options and listener all exist; the URL is
            // the fixed host followed by the stored path.
            if (imageLoader!=null&&options!=null&&animateFirstListener!=null)
            	imageLoader.displayImage(
            			"http://storage.shopapp.example"+model.getUrl(), iv_icon, options,
            			animateFirstListener);
            
            tv_name.setText(model.getName());
            // Visibility is set on every bind because convertView may come from a row that showed
            // a quantity. Both null and "0" hide the count and the minus button.
            if (map_buy.get(model.getId()+"") == null){
            	tv_buy_num.setText("0");
            	tv_buy_num.setVisibility(View.INVISIBLE);
            	iv_jianshao.setVisibility(View.INVISIBLE);
            }else{
            	tv_buy_num.setText(map_buy.get(model.getId()+""));
            	if (!map_buy.get(model.getId()+"").equals("0")){
            		tv_buy_num.setVisibility(View.VISIBLE);
                	iv_jianshao.setVisibility(View.VISIBLE);
            	}else{
            		tv_buy_num.setVisibility(View.INVISIBLE);
                	iv_jianshao.setVisibility(View.INVISIBLE);
            	}
            	
            }
            
            
            tv_sell_num.setText("总销量" + model.getNum());
            // Rendered from HTML so that only the amount is colored, followed by a per-portion
            // suffix.
            tv_price.setText(Html.fromHtml("<font color='#f15a24'>￥" + model.getPrice() + "</font>/份"));
            
            return view;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public int getCount() {
			return list_dec.size();
		}
	};
}
