/*
 * Main dashboard of the shop app. It wires each tile to a screen, sizes the tile icons once after
 * the first layout pass, and on every resume posts a signed request for new data. The response is
 * handled in steps: a version mismatch only raises an update prompt. Otherwise the code applies
 * category and product changes to SQLite tables, stores limits and settings in preferences and
 * AppConfig, starts IMService once, caches the raw JSON and upserts member and bill types. Last it
 * decides which tile animations run. Shared state includes ver_url, the AnimationDrawable fields
 * and the hasMeasured flag.
 */
package com.rensavel.shop.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rensavel.shop.AppConfig;
import com.rensavel.shop.DatabaseHelper;
import com.rensavel.shop.R;
import com.rensavel.shop.StaticValues;
import com.rensavel.shop.dao.AllVipsBill;
import com.rensavel.shop.dao.BillType;
import com.rensavel.shop.dao.QandA;
import com.rensavel.shop.dao.VipInfo;
import com.rensavel.shop.dao.VipType;
import com.rensavel.shop.model.NewMsgModel;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.DBService;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.JsonParseUtils;
import com.rensavel.shop.util.Tools;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.List;

import org.afinal.simplecache.ACache;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so one onClick switch handles every tile and the settings icon
 * registered in init.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener
{
	LinearLayout huiyuan_bill_layout;// 会员账单
	LinearLayout shoukuan_bill_layout;// 收款账单
	LinearLayout shoukuan_code_layout;// 二维码收款
	LinearLayout scan_layout;// 二维码收账
	LinearLayout quan_layout;// 优惠劵
	LinearLayout message_layout;// 消息
	LinearLayout saoma_layout;// 扫码
	LinearLayout ll_main_grid;
	RelativeLayout huiyuan_layout;// 顶部 会员消息

	ImageView iv_set;// 设置
	ImageView iv_user;// 会员消息
	ImageView iv_msg;// 消息
	ImageView iv_user_bill;// 会员账单
	ImageView iv_pay_bill;// 收款账单
	ImageView iv_qrcode;// 扫码收款
	ImageView iv_more;// 扫码收款
	/**
	 * Overlay image above the member tile. It is hidden in init and only made visible by
	 * StartAnimation when a new member is flagged.
	 */
	ImageView iv_user_animation;

	/**
	 * These four drawables stay null until getAllAnimationDrawable runs after a successful
	 * response; StartAnimation checks each one for null before using it.
	 */
	AnimationDrawable user_ad;
	AnimationDrawable user_bill_ad;
	AnimationDrawable pay_bill_ad;
	AnimationDrawable msg_ad;

	TextView tv_user;
	TextView tv_user_bill;
	TextView tv_pay_bill;
	/**
	 * Set once by the pre-draw listener so the icon sizing in setParameterToIV runs a single time,
	 * even though the listener fires before every draw.
	 */
	boolean hasMeasured = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Template.initMe(MainActivity.this, R.layout.b1_mainshop, MainActivity.class);
		init();
		// Only registers a listener here; the actual sizes are computed later, once the layout has
		// been measured.
		calculateWidthAndHeight();// - 计算长宽

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Reassigned on each resume so the static Template context points at this activity again
		// after returning from another screen.
		Template.context = MainActivity.this;
		// Runs on every resume, not only on create, so coming back to the dashboard re-syncs data
		// and refreshes the tile animations.
		getVersionAndNew();
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The back key is always consumed, including repeats and key-up events. Only the first
		// key-down is passed to Template.onKeyDown.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
			{ // 当返回键按下时调用Template中的onKeyDown函数
				Template.onKeyDown(this, event.getKeyCode(), event);
			}
			return true;
		}
		else
			return super.dispatchKeyEvent(event);
	}

	public void init()
	{
		huiyuan_layout = (RelativeLayout) findViewById(R.id.huiyuan_layout);// 会员消息
		message_layout = (LinearLayout) findViewById(R.id.message_layout);// 消息
		huiyuan_bill_layout = (LinearLayout) findViewById(R.id.huiyuan_bill_layout);// 会员账单
		shoukuan_bill_layout = (LinearLayout) findViewById(R.id.shoukuan_bill_layout);// 收款账单
		shoukuan_code_layout = (LinearLayout) findViewById(R.id.shoukuan_code_layout);// 二维码收款
		quan_layout = (LinearLayout) findViewById(R.id.quan_layout);// 优惠券
		saoma_layout = (LinearLayout) findViewById(R.id.saoma_layout);// 扫码
		ll_main_grid = (LinearLayout) findViewById(R.id.ll_main_grid);
		scan_layout = (LinearLayout) findViewById(R.id.scan_layout);
		iv_set = (ImageView) findViewById(R.id.iv_set);// 设置
		// Made visible here because this screen shows the settings icon from the shared layout;
		// its click opens K1_MoreActivity.
		iv_set.setVisibility(View.VISIBLE);
		iv_user = (ImageView) findViewById(R.id.iv_user);// 会员消息
		iv_msg = (ImageView) findViewById(R.id.iv_msg);// 消息图标
		iv_user_bill = (ImageView) findViewById(R.id.iv_user_bill);// 会员账单
		iv_pay_bill = (ImageView) findViewById(R.id.iv_pay_bill);// 收款账单
		iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);// 二维码
		iv_more = (ImageView) findViewById(R.id.iv_more);// 扫码收账
		tv_user = (TextView) findViewById(R.id.tv_user);
		tv_user_bill = (TextView) findViewById(R.id.tv_user_bill);
		tv_pay_bill = (TextView) findViewById(R.id.tv_pay_bill);
		iv_user_animation = (ImageView) findViewById(R.id.iv_user_animation);
		iv_user_animation.setVisibility(View.INVISIBLE);

		huiyuan_layout.setOnClickListener(this);// 会员消息点击事件
		message_layout.setOnClickListener(this);// 消息点击事件
		huiyuan_bill_layout.setOnClickListener(this);// 会员账单点击事件
		shoukuan_bill_layout.setOnClickListener(this);// 收款账单点击事件
		shoukuan_code_layout.setOnClickListener(this);// 二维码收款点击事件
		quan_layout.setOnClickListener(this);// 优惠券点击事件
		saoma_layout.setOnClickListener(this);// 扫码点击事件
		scan_layout.setOnClickListener(this);// 扫码点击事件
		iv_set.setOnClickListener(this);// 设置
	}

	/**
	 * Loads the animation-list resources into the icons and keeps their drawables. It is run again
	 * on every successful response, so the drawables are reloaded each time before StartAnimation
	 * uses them.
	 */
	void getAllAnimationDrawable()
	{
		iv_user_animation.setImageResource(R.anim.new_user_playing);
		iv_user_bill.setImageResource(R.anim.new_member_order_playing);
		iv_pay_bill.setImageResource(R.anim.new_income_order_playing);
		iv_msg.setImageResource(R.anim.new_msg_playing);
		user_ad = (AnimationDrawable) iv_user_animation.getDrawable();
		user_bill_ad = (AnimationDrawable) iv_user_bill.getDrawable();
		pay_bill_ad = (AnimationDrawable) iv_pay_bill.getDrawable();
		msg_ad = (AnimationDrawable) iv_msg.getDrawable();

	}

	// 获取版本以及检测有没有新的信息
	public void getVersionAndNew()
	{
		// The sign covers five values, including the product and category times saved from the
		// previous response. Only sign, act and session are posted below, so the version and times
		// reach the request only through the sign.
		String signStr = ParameterTools.getSign(new String[]
		{
				"comname", "session", "version", "protime", "cattime"
		}, new String[]
		{
				Tools.getValue(this, "companyid"), Tools.getValue(this, "session"),

				getString(R.string.version),

				Tools.getValue(this, "prolist_time"),// 产品列表的时间

				Tools.getValue(this, "procat_time"),// 产品分类的时间

		});
		RequestParams rp = ParameterTools.getRequestParams(new String[]
		{
				"sign", "act", "session"
		}, new String[]
		{
				signStr, "com_newdata", Tools.getValue(this, "session")
		});
		// The final address is simply urlHead + urlBody concatenated.
		requestNewData("http://api.example", "/app_com.php", rp);
	}

	/**
	 * Filled from Version.Url in the response and read later by onPositiveButtonClicked as the
	 * download address when the user accepts an update.
	 */
	String ver_url = "";

	public void requestNewData(String urlHead, String urlBody, RequestParams rp)
	{
		String url = urlHead + urlBody;
		// The callback runs after the request completes. Its onFailure handler is empty, so a
		// failed request leaves the screen, database and animations unchanged.
		mHttpc.post(url, rp, new AsyncHttpResponseHandler()
		{

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
			{
				// The response bytes are decoded with the platform default charset.
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);

				JSONObject jObj;
				try
				{
					jObj = new JSONObject(jsonStr);
					// get StatusModel
					StatusModel sm = null;
					if (jObj.has("status"))
						sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"), MainActivity.this);
					if (!ExceptionToastTools.ifError(sm, MainActivity.this))
					{
						// Each getJSONObject throws JSONException when a key is missing, which
						// jumps to the catch block and skips all later steps of this handler.
						JSONObject jsonObj_Newdata = jObj.getJSONObject("data").getJSONObject("com_newdata");
						JSONObject jsonObj_Version = jObj.getJSONObject("data").getJSONObject("com_newdata").getJSONObject("Version");
						JSONObject jsonObj_New = jObj.getJSONObject("data").getJSONObject("com_newdata").getJSONObject("newlist");
						// 通过判断接口是否有Version字段
						if (jsonObj_Version.has("Version") && jsonObj_Version.has("Version"))
						{
							String ve = jsonObj_Version.optString("Version");
							Tools.log("------1:" + ve);
							ver_url = jsonObj_Version.optString("Url");
							// Any difference triggers the prompt, not only a higher number. For
							// example, server "2.1" against local "2.0" shows the dialog, and the
							// return skips every sync step below, including saving the times.
							if (!ve.equals(getString(R.string.version)))
							{
								updateVersion();
								return;// 版本不一致时提示更新，不再处理其余数据
							}
						}

						//prolist_time
						Tools.setValue(MainActivity.this, "procat_time", jsonObj_Newdata.optString("procat_time"));
						Tools.setValue(MainActivity.this, "prolist_time", jsonObj_Newdata.optString("prolist_time"));
						//以下是shoptype表
						JSONArray jarr;
						int jarrlen;
						SQLiteDatabase sql;
						// Each entry's act decides the change. "1" updates the row whose id
						// matches and changes nothing if no row exists. "2" deletes that row. "3"
						// replaces, inserting or overwriting by key. Any other act value is
						// ignored, and getString throws if a listed field is absent.
						if (jsonObj_Newdata.has("procat"))//1：更新；2：删；3：替换
						{
							jarr = jsonObj_Newdata.getJSONArray("procat");
							jarrlen = jarr.length();
							DatabaseHelper db = new DatabaseHelper(MainActivity.this);
							sql = db.getWritableDatabase();
							// All changes from one array share a single transaction and are
							// committed together by setTransactionSuccessful and endTransaction.
							sql.beginTransaction();
							for (int i = 0; i < jarrlen; i++)
							{
								JSONObject json = jarr.getJSONObject(i);
								String s_act = json.getString("act");
								String s_id = json.getString("id");
								if (s_act.equals("1"))// 1：更新；
								{
									String s_title = json.getString("title");

									String s_sort = json.getString("sort");
									ContentValues cv = new ContentValues();
									cv.put("id", s_id);//id值
									cv.put("name", s_title);
									cv.put("sort", s_sort);
									sql.update("shinn_shoptype", cv, "`id` = ?", new String[] { s_id });
								}
								else if (s_act.equals("2"))// 2：删；
								{
									sql.execSQL("delete from shinn_shoptype where `id` = ?", new Object[] { s_id });
								}
								else if (s_act.equals("3"))// 3：替换
								{
									String s_title = json.getString("title");
									String s_sort = json.getString("sort");
									ContentValues cv = new ContentValues();
									cv.put("id", s_id);//id值
									cv.put("name", s_title);
									cv.put("sort", s_sort);
									sql.replace("shinn_shoptype", null, cv);
								}
							}
							sql.setTransactionSuccessful();
							sql.endTransaction();
							sql.close();
							db.close();
						}
						if (jsonObj_Newdata.has("procat_act"))//1：更新；2：删；3：替换
						{
							// Same act handling as procat, but the id comes from the actid field
							// and is written into the same shinn_shoptype table under the id
							// column.
							jarr = jsonObj_Newdata.getJSONArray("procat_act");
							jarrlen = jarr.length();
							DatabaseHelper db = new DatabaseHelper(MainActivity.this);
							sql = db.getWritableDatabase();
							sql.beginTransaction();
							for (int i = 0; i < jarrlen; i++)
							{
								JSONObject json = jarr.getJSONObject(i);
								String s_act = json.getString("act");
								String s_id = json.getString("actid");
								if (s_act.equals("1"))// 1：更新；
								{
									String s_title = json.getString("title");
									String s_sort = json.getString("sort");
									ContentValues cv = new ContentValues();
									cv.put("id", s_id);//返回的是活动id值
									cv.put("name", s_title);
									cv.put("sort", s_sort);
									sql.update("shinn_shoptype", cv, "`id` = ?", new String[] { s_id });
								}
								else if (s_act.equals("2"))// 2：删；
								{
									sql.execSQL("delete from shinn_shoptype where `id` = ?", new Object[] { s_id });
								}
								else if (s_act.equals("3"))// 3：替换
								{
									String s_title = json.getString("title");
									String s_sort = json.getString("sort");
									ContentValues cv = new ContentValues();
									cv.put("id", s_id);//返回的是活动id值
									cv.put("name", s_title);
									cv.put("sort", s_sort);
									sql.replace("shinn_shoptype", null, cv);
								}
							}
							sql.setTransactionSuccessful();
							sql.endTransaction();
							sql.close();
							db.close();
						}

						//以下是shopdec表
						//prolist 
						if (jsonObj_Newdata.has("prolist"))//1：更新；2：删；3：替换
						{
							// The JSON fields are renamed for the shinn_shopdec columns: picurl
							// goes to url, allsales to num, cat to cate and details to dec.
							jarr = jsonObj_Newdata.getJSONArray("prolist");
							jarrlen = jarr.length();
							DatabaseHelper db = new DatabaseHelper(MainActivity.this);
							sql = db.getWritableDatabase();
							sql.beginTransaction();
							for (int i = 0; i < jarrlen; i++)
							{
								JSONObject json = jarr.getJSONObject(i);
								String s_act = json.getString("act");
								String s_id = json.getString("id");
								if (s_act.equals("1"))// 1：更新；
								{

									String s_title = json.getString("title");
									String s_sort = json.getString("sort");
									String s_url = json.getString("picurl");
									String s_price = json.getString("price");
									String s_num = json.getString("allsales");
									String s_cate = json.getString("cat");
									String s_dec = json.getString("details");
									ContentValues cv = new ContentValues();
									cv.put("id", s_id);//id值
									cv.put("name", s_title);
									cv.put("sort", s_sort);
									cv.put("url", s_url);
									cv.put("price", s_price);
									cv.put("num", s_num);
									cv.put("cate", s_cate);
									cv.put("dec", s_dec);
									sql.update("shinn_shopdec", cv, "`id` = ?", new String[] { s_id });
								}
								else if (s_act.equals("2"))// 2：删；
								{
									sql.execSQL("delete from shinn_shopdec where `id` = ?", new Object[] { s_id });
								}
								else if (s_act.equals("3"))// 3：替换
								{
									String s_title = json.getString("title");
									String s_sort = json.getString("sort");
									String s_url = json.getString("picurl");
									String s_price = json.getString("price");
									String s_num = json.getString("allsales");
									String s_cate = json.getString("cat");
									String s_dec = json.getString("details");
									ContentValues cv = new ContentValues();
									cv.put("id", s_id);//id值
									cv.put("name", s_title);
									cv.put("sort", s_sort);
									cv.put("url", s_url);
									cv.put("price", s_price);
									cv.put("num", s_num);
									cv.put("cate", s_cate);
									cv.put("dec", s_dec);
									sql.replace("shinn_shopdec", null, cv);
								}
							}
							sql.setTransactionSuccessful();
							sql.endTransaction();
							sql.close();
							db.close();
						}

						//prolist_act
						if (jsonObj_Newdata.has("prolist_act"))//1：更新；2：删；3：替换；4：销量
						{
							jarr = jsonObj_Newdata.getJSONArray("prolist_act");
							jarrlen = jarr.length();
							DatabaseHelper db = new DatabaseHelper(MainActivity.this);
							sql = db.getWritableDatabase();
							sql.beginTransaction();
							for (int i = 0; i < jarrlen; i++)
							{
								JSONObject json = jarr.getJSONObject(i);
								String s_act = json.getString("act");
								String s_id = json.getString("actid");//返回的是活动id值
								if (s_act.equals("1"))// 1：更新；
								{
									String s_title = json.getString("title");
									String s_sort = json.getString("sort");
									String s_url = json.getString("picurl");
									String s_price = json.getString("price");
									String s_num = json.getString("allsales");
									String s_cate = json.getString("cat");
									String s_dec = json.getString("details");
									ContentValues cv = new ContentValues();
									cv.put("id", s_id);//返回的是活动id值
									cv.put("name", s_title);
									cv.put("sort", s_sort);
									cv.put("url", s_url);
									cv.put("price", s_price);
									cv.put("num", s_num);
									cv.put("cate", s_cate);
									cv.put("dec", s_dec);
									sql.update("shinn_shopdec", cv, "`id` = ?", new String[] { s_id });
								}
								else if (s_act.equals("2"))// 2：删；
								{
									sql.execSQL("delete from shinn_shopdec where `id` = ?", new Object[] { s_id });
								}
								else if (s_act.equals("3"))// 3：替换
								{
									String s_title = json.getString("title");
									String s_sort = json.getString("sort");
									String s_url = json.getString("picurl");
									String s_price = json.getString("price");
									String s_num = json.getString("allsales");
									String s_cate = json.getString("cat");
									String s_dec = json.getString("details");
									ContentValues cv = new ContentValues();
									cv.put("id", s_id);//返回的是活动id值
									cv.put("name", s_title);
									cv.put("sort", s_sort);
									cv.put("url", s_url);
									cv.put("price", s_price);
									cv.put("num", s_num);
									cv.put("cate", s_cate);
									cv.put("dec", s_dec);
									sql.replace("shinn_shopdec", null, cv);
								}
								else if (s_act.equals("4"))// 4：sale的值
								{
									// For act "4", the actid field holds an array of {id, sale}
									// objects rather than a single id. Each object updates num on
									// the row with that id.
									JSONArray array_allnum = json.getJSONArray("actid");
									if (array_allnum != null)
									{
										for (int j = 0; j < array_allnum.length(); j++)
										{
											JSONObject json_allnum = array_allnum.getJSONObject(j);
											String ss_id = json_allnum.getString("id");
											String ss_sale = json_allnum.getString("sale");
											ContentValues cv = new ContentValues();
											cv.put("num", ss_sale);// 销量
											sql.update("shinn_shopdec", cv, "`id` = ?", new String[] { ss_id });
										}
									}
								}
							}

							sql.setTransactionSuccessful();
							sql.endTransaction();
							sql.close();
							db.close();
						}

						//以下是newlist 

						Tools.setValue(MainActivity.this, "beizhu_mem_cate_max", jsonObj_New.optString("beizhu_mem_cate_max"));
						Tools.setValue(MainActivity.this, "beizhu_mem_con_max", jsonObj_New.optString("beizhu_mem_con_max"));
						Tools.setValue(MainActivity.this, "beizhu_bill_cate_max", jsonObj_New.optString("beizhu_bill_cate_max"));
						Tools.setValue(MainActivity.this, "beizhu_bill_con_max", jsonObj_New.optString("beizhu_bill_con_max"));
						Tools.setValue(MainActivity.this, "beizhu_mem_list_max", jsonObj_New.optString("beizhu_mem_list_max"));
						Tools.setValue(MainActivity.this, "beizhu_bill_list_max", jsonObj_New.optString("beizhu_bill_list_max"));
						// getString makes server_ip and server_port required; if either is
						// missing, the exception skips the service start, caching, type sync and
						// animations.
						AppConfig.server_ip = jsonObj_New.getString("server_ip");
						AppConfig.server_port = jsonObj_New.getString("server_port");

						//start service
						if (AppConfig.service_connect == false)
						{
							AppConfig.service_companyid = Tools.getValue(MainActivity.this, "companyid");
							Intent intent = new Intent(MainActivity.this, IMService.class);
							startService(intent);
							AppConfig.service_connect = true;
						}

						// optDouble falls back to the current value, so a missing key keeps the
						// previous minimum. For example, with no compay_min_weixin in the
						// response, MONEY_WX is unchanged.
						AppConfig.MONEY_ALIPAY = (float) jsonObj_New.optDouble("compay_min_alipay", AppConfig.MONEY_ALIPAY);
						AppConfig.MONEY_WX = (float) jsonObj_New.optDouble("compay_min_weixin", AppConfig.MONEY_WX);
						AppConfig.MONEY_RENSAVEL = (float) jsonObj_New.optDouble("compay_min_rensavel", AppConfig.MONEY_RENSAVEL);

						//以下是只存储的信息

						ACache mCache = ACache.get(MainActivity.this);
						mCache.put("version", jsonObj_Version);
						mCache.put("newlist", jsonObj_New);
						if (jsonObj_New.has("beizhucateid_mem_list"))
						{
							jarr = jsonObj_New.getJSONArray("beizhucateid_mem_list");
							jarrlen = jarr.length();
							for (int i = 0; i < jarrlen; i++)
							{
								JSONObject json = (JSONObject) jarr.opt(i);
								VipType vt = JsonParseUtils.parseVipType(json, MainActivity.this);
								vt.setShopid(Tools.getValue(MainActivity.this, "account"));
								// Looks up an existing row for this account and typeid. If one is
								// found, its primary key is copied onto the parsed object so
								// insertOrReplace overwrites it. For example, typeid 5 already
								// stored with id 12 is rewritten in place as id 12 instead of
								// being added again.
								List<VipType> l = DBService.getInstance(MainActivity.this).getmDaoSession().getVipTypeDao().queryRaw("where shopid=? and typeid=?", Tools.getValue(MainActivity.this, "account"),
										vt.getTypeid());
								if (l.size() != 0)
									vt.setId(l.get(0).getId());
								DBService.getInstance(MainActivity.this).getmDaoSession().getVipTypeDao().insertOrReplace(vt);
							}

						}
						if (jsonObj_New.has("beizhucateid_bill_list"))
						{
							jarr = jsonObj_New.getJSONArray("beizhucateid_bill_list");
							jarrlen = jarr.length();
							for (int i = 0; i < jarrlen; i++)
							{
								JSONObject json = (JSONObject) jarr.opt(i);
								BillType bt = JsonParseUtils.parseBillType(json, MainActivity.this);
								bt.setShopid(Tools.getValue(MainActivity.this, "account"));
								// Same upsert-by-typeid pattern as the member types, applied to
								// bill types for the current account.
								List<BillType> l = DBService.getInstance(MainActivity.this).getmDaoSession().getBillTypeDao()
										.queryRaw("where shopid=? and typeid=?", Tools.getValue(MainActivity.this, "account"), bt.getTypeid());
								if (l.size() != 0)
									bt.setId(l.get(0).getId());
								DBService.getInstance(MainActivity.this).getmDaoSession().getBillTypeDao().insertOrReplace(bt);
							}

						}

						getAllAnimationDrawable();

						NewMsgModel nmm = NewMsgModel.getNewMainMsgFromJson(jsonObj_New, MainActivity.this);
						// The server model is replaced by the one CheckIfHasID builds, whose flags
						// reflect which items are missing from the local database.
						nmm = CheckIfHasID(nmm);
						StartAnimation(nmm);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 验证以下是否会员，消息，账单是否存在
	 * 
	 * **/
	NewMsgModel CheckIfHasID(NewMsgModel nmm)
	{
		// Builds a fresh model in which each flag is "1" only when the server value is not "0" and
		// no local row with that id exists for the current account. For example, memberNew "123"
		// with no VipInfo vipid 123 gives "1", an existing row gives "0", and a server value of
		// "0" always gives "0".
		NewMsgModel m = new NewMsgModel();
		List<VipInfo> l = DBService.getInstance(MainActivity.this).getmDaoSession().getVipInfoDao()
				.queryRaw("where shopid=? and vipid=?", Tools.getValue(MainActivity.this, "account"), nmm.getMemberNew());
		if (l.size() == 0)
			m.setMemberNew("1");
		else
			m.setMemberNew("0");
		// This override makes a server "0" win even when the lookup for id "0" found no row.
		if ("0".equals(nmm.getMemberNew()))
			m.setMemberNew("0");
		List<QandA> l1 = DBService.getInstance(MainActivity.this).getmDaoSession().getQandADao()
				.queryRaw("where shopid=? and qaid=?", Tools.getValue(MainActivity.this, "account"), nmm.getMessageNew());
		if (l1.size() == 0)
			m.setMessageNew("1");
		else
			m.setMessageNew("0");
		if ("0".equals(nmm.getMessageNew()))
			m.setMessageNew("0");
		List<AllVipsBill> l2 = DBService.getInstance(MainActivity.this).getmDaoSession().getAllVipsBillDao()
				.queryRaw("where shopid=? and billid=?", Tools.getValue(MainActivity.this, "account"), nmm.getMemberBillNew());
		if (l2.size() == 0)
			m.setMemberBillNew("1");
		else
			m.setMemberBillNew("0");
		if ("0".equals(nmm.getMemberBillNew()))
			m.setMemberBillNew("0");
		// The pay bill value is copied unchanged; StartAnimation compares it with the stored
		// shinnpayid instead of checking the database.
		m.setPayBillNew(nmm.getPayBillNew());
		return m;
	}

	/**
	 * Each tile either runs its animation or stops it and shows its static image. The member tile
	 * shows or hides the separate overlay view; the other tiles swap the drawable on the icon
	 * itself.
	 */
	void StartAnimation(NewMsgModel nmm)
	{
		// A null model leaves all tiles as they are.
		if (nmm == null)
			return;

		if (iv_user_animation != null && user_ad != null && "1".equals(nmm.getMemberNew()))
		{// 如果有新的会员
			iv_user_animation.setVisibility(View.VISIBLE);
			iv_user_animation.setImageDrawable(user_ad);
			user_ad.start();
		}
		else
		{// 如果返回值是0或者已经有会员
			if (user_ad != null)
				user_ad.stop();
			iv_user_animation.setVisibility(View.INVISIBLE);
		}

		if (iv_user_bill != null && user_bill_ad != null && "1".equals(nmm.getMemberBillNew()))
		{// 如果有新的会员订单
			iv_user_bill.setImageDrawable(user_bill_ad);
			user_bill_ad.start();
		}
		else
		{// 如果返回值是0或者已经有会员订单
			if (user_bill_ad != null)
				user_bill_ad.stop();
			iv_user_bill.setImageResource(R.drawable.user_bill);
		}

		// The pay bill tile animates whenever the server value differs from the shinnpayid
		// preference. Nothing in this class writes that preference, so the tile stays animated
		// until it is updated elsewhere.
		if (iv_pay_bill != null && pay_bill_ad != null && !nmm.getPayBillNew().equals(Tools.getValue(MainActivity.this, "shinnpayid")))
		{// 如果与本次保存的接口不一致

			iv_pay_bill.setImageDrawable(pay_bill_ad);
			pay_bill_ad.start();
		}
		else
		{
			if (pay_bill_ad != null)
				pay_bill_ad.stop();
			iv_pay_bill.setImageResource(R.drawable.pay_bill);
		}

		//消息
		if (iv_msg != null && msg_ad != null && "1".equals(nmm.getMessageNew()))
		{// 如果有新的消息
			iv_msg.setImageDrawable(msg_ad);
			msg_ad.start();
		}
		else
		{
			if (msg_ad != null)
				msg_ad.stop();
			iv_msg.setImageResource(R.drawable.talk);
		}
	}

	public void calculateWidthAndHeight()
	{

		ViewTreeObserver vto = huiyuan_bill_layout.getViewTreeObserver();
		// The pre-draw listener is never removed, so it runs before every frame. Returning true
		// lets each draw proceed, and hasMeasured limits the sizing work to the first call.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{

			@Override
			public boolean onPreDraw()
			{
				if (!hasMeasured)
				{
					int h = huiyuan_bill_layout.getMeasuredHeight();
					int w = huiyuan_bill_layout.getMeasuredWidth();
					hasMeasured = true;
					// The icon side is one third of the tile's smaller dimension, rounded. For
					// example, h=300 and w=360 give 300/3.0 = 100.
					double len = (h > w ? w : h) / 3.0d;
					Tools.log("----------h:" + h + "   w:" + w);
					int wid = (int) Math.round(len);
					setParameterToIV(wid);
				}
				return true;
			}
		});
	}

	/**
	 * Applies the side w to all six icons as a square. The member overlay gets its own size and
	 * position.
	 */
	void setParameterToIV(int w)
	{
		/**
		 * 设置几个ImageView的宽高
		 * **/
		ViewGroup.LayoutParams lp_user = iv_user.getLayoutParams();
		ViewGroup.LayoutParams lp_msg = iv_msg.getLayoutParams();
		ViewGroup.LayoutParams lp_user_bill = iv_user_bill.getLayoutParams();
		ViewGroup.LayoutParams lp_pay_bill = iv_pay_bill.getLayoutParams();
		ViewGroup.LayoutParams lp_qrcode = iv_qrcode.getLayoutParams();
		ViewGroup.LayoutParams lp_scan = iv_more.getLayoutParams();// 扫码
		ViewGroup.LayoutParams lp_user_animation = iv_user_animation.getLayoutParams();

		lp_user.width = w;
		lp_user.height = w;

		lp_msg.width = w;
		lp_msg.height = w;

		lp_user_bill.width = w;
		lp_user_bill.height = w;

		lp_pay_bill.width = w;
		lp_pay_bill.height = w;

		lp_qrcode.width = w;
		lp_qrcode.height = w;

		lp_scan.width = w;
		lp_scan.height = w;

		lp_user_animation.width = w;
		// The overlay is four fifths as tall as it is wide. For example, w=100 gives a height of
		// 80.
		lp_user_animation.height = (int) Math.round(w / 5.0 * 4);// 1张图片的高度

		// A new RelativeLayout params object replaces the overlay's existing one, so only the
		// size, margins and rules set below apply. For example, w=100 gives leftMargin 10 and
		// bottomMargin 20, with the overlay placed right of and above tmp_line.
		RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(lp_user_animation.width, lp_user_animation.height);
		l.leftMargin = (int) Math.round(w / 10.0);
		l.bottomMargin = (int) Math.round(w / 5.0);
		l.addRule(RelativeLayout.RIGHT_OF, R.id.tmp_line);
		l.addRule(RelativeLayout.ABOVE, R.id.tmp_line);

		iv_user.setLayoutParams(lp_user);
		iv_msg.setLayoutParams(lp_msg);
		iv_user_bill.setLayoutParams(lp_user_bill);
		iv_pay_bill.setLayoutParams(lp_pay_bill);
		iv_qrcode.setLayoutParams(lp_qrcode);
		iv_more.setLayoutParams(lp_scan);
		iv_user_animation.setLayoutParams(l);

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.huiyuan_layout:// 会员
				Template.goToActivity(MainActivity.this, VipListActivity.class);
				break;
			case R.id.scan_layout:// 收账
				// Clears the static card name, phone and open flag before opening the shop list,
				// so a new collection starts without a previously chosen card.
				StaticValues.global_card_name = "";
				StaticValues.global_card_phone = "";
				StaticValues.global_card_open = false;
				Template.goToActivity(MainActivity.this, L1_ShopList.class);
				break;
			case R.id.huiyuan_bill_layout:// 会员账单
				Template.goToActivity(MainActivity.this, E1_AllVipBillsActivity.class);
				break;
			case R.id.shoukuan_bill_layout:// 收款账单
				Template.goToActivity(MainActivity.this, NoMemberBillActivity.class);
				break;
			case R.id.shoukuan_code_layout:// 二维码收款
				// Both QR tiles open ShouKuanActivity; the type extra tells it which mode to use,
				// "0" for this tile and "1" for the scan tile.
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, ShouKuanActivity.class);
				intent.putExtra("type", "0");
				startActivity(intent);
				break;
			case R.id.saoma_layout:// 扫码收款
				Intent intent2 = new Intent();
				intent2.setClass(MainActivity.this, ShouKuanActivity.class);
				intent2.putExtra("type", "1");
				startActivity(intent2);
				break;
			case R.id.message_layout:// 消息
				Template.goToActivity(MainActivity.this, H1_MessageListActivity.class);
				break;
			case R.id.quan_layout:// 优惠券
				Template.goToActivity(MainActivity.this, QuanListActivity.class);
				break;
			case R.id.iv_set:// 设置
				Template.goToActivity(MainActivity.this, K1_MoreActivity.class);
				break;
			default:
				break;
		}

	}

	@Override
	public void onCancelled(int requestCode)
	{
		super.onCancelled(requestCode);
	}

	/** 弹出新版本提示，确定即更新，取消即退出 ***/
	void updateVersion()
	{
		// Request code 50 routes the button callbacks below. setCancelable(false) makes the user
		// press either update or logout.
		SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle("提示")
				.setMessage("检测到新版本,是否更新").setPositiveButtonText(R.string.button_ok).setNegativeButtonText(R.string.button_logout).setRequestCode(50)
				.setTag("custom-tag").setCancelable(false).show();
	}

	@Override
	public void onPositiveButtonClicked(int requestCode)
	{
		// Code 42 does nothing here; code 50 handles the update choice.
		switch (requestCode)
		{
			case 42:
				break;
			case 50:// 更新版本
				// The service is stopped before the download address from ver_url is opened with a
				// VIEW intent, and then the application exits.
				Intent intent2 = new Intent(MainActivity.this, IMService.class);
				stopService(intent2);
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(ver_url);// 新版本的下载路径
				intent.setData(content_url);
				startActivity(intent);
				((UILApplication) getApplicationContext()).exit();
				break;
			default:
				break;
		}
		super.onPositiveButtonClicked(requestCode);
	}

	@Override
	public void onNegativeButtonClicked(int requestCode)
	{
		// Choosing the negative button on the update dialog (code 50) exits the application, so an
		// outdated version cannot continue past the prompt.
		switch (requestCode)
		{
			case 42:
				break;
			case 50:// 退出
				((UILApplication) getApplicationContext()).exit();
				break;
			default:
				break;
		}
		super.onNegativeButtonClicked(requestCode);
	}

	@Override
	public void onListItemSelected(String value, int number)
	{
		super.onListItemSelected(value, number);
	}
}
