/*
 * Screen for adding a new product or editing one passed in through intent extras. The user
 * supplies a square picture (from the camera and then a crop, or a cropped gallery pick), a title,
 * price, sort order, description and a category taken from the local shinn_shoptype table.
 * Pressing finish validates the form and then runs a chain of requests. An add always goes
 * goUploadImage → requestUpload, which stores upload_url, → goUploadInfo → requestSave. An edit
 * uploads only when the picture was replaced; otherwise it calls goUploadInfo(1) directly with the
 * existing url. The int type (0 add, 1 edit) travels along this chain. The file
 * PHOTO_DIR/uploadtmp.jpg is written by onActivityResult and read by goUploadImage, and successful
 * saves are mirrored into the local shinn_shopdec or shinn_shoptype table.
 */
package com.rensavel.shop.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.rensavel.shop.model.ShopTypeModel;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.StringUtils;
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.MyProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddProductActivity extends BaseActivity implements View.OnClickListener {
	
	TextView top_title;
	
	ImageView iv_back, iv_search, iv_duoxuan;
	
	Button button_select;
	
	/**
	 * True once a picture is shown, either picked now or loaded from the existing url in edit
	 * mode; the finish check requires it, and deleting the picture clears it.
	 */
	boolean isHaveImg = false;
	
	Button button_type_add;
	
	Button button_type_select;
	
	/**
	 * isAdd and isModi are set in init from whether the "id" extra is present; isAdd selects the
	 * type 0 chain.
	 */
	boolean isAdd = false;
	
	boolean isModi = false;
	
	/**
	 * Set when a new picture is picked or the shown one is deleted; in edit mode it decides
	 * whether the picture is uploaded again before saving.
	 */
	boolean isInsertImg = false;
	
	/**
	 * Server path of the picture, sent as picurl and stored locally as url; init fills it from
	 * change_url in edit mode, and requestUpload overwrites it with the returned fileurl.
	 */
	String upload_url = "";
	
	/**
	 * The change_* fields start as the launching intent's extras; the category list later
	 * overwrites change_type_id and change_type_name, and change_nums is only written back into
	 * the local row on edit.
	 */
	String change_id = "";
	String change_title = "";
	String change_dec = "";
	String change_url = "";
	String change_sort = "";
	String change_price = "";
	String change_type_id = "";
	String change_type_name = "";
	String change_nums = "";
	
	ImageView image_icon, image_close;
	
	EditText input_name, input_dec, input_price, input_sort;
	
	TextView tv_finish;
	
	RelativeLayout rl_type;
	RelativeLayout rl_type_black;
	ListView listview_type;
	
	/**
	 * The camera writes its photo into PHOTO_DIR, and the cropped result is saved there as
	 * uploadtmp.jpg.
	 */
	public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
	public static final File PHOTO_DIR = new File(FILE_SDCARD + "/shopapp/");
	private File mCurrentPhotoFile;
	/**
	 * The crop that follows a camera shot reuses PHOTO_PICKED_WITH_DATA, so gallery and camera
	 * paths both end in the same result branch.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int CAMERA_WITH_DATA = 3023;// 照相机拍照得到图片
	
	/**
	 * Bitmap of the latest crop result; it is recycled and nulled when the user deletes the
	 * picture.
	 */
	Bitmap photo;
	
	/**
	 * Progress dialog shared by all three request methods: each shows it before posting, and their
	 * callbacks dismiss it.
	 */
	MyProgressDialog dialog;
	
	DisplayImageOptions options;
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	/**
	 * Category rows read from shinn_shoptype; updateInfo rebuilds the list each time the picker
	 * opens.
	 */
	ArrayList<ShopTypeModel> list_type = new ArrayList<ShopTypeModel>();
	
	/**
	 * Reuses convertView when given; each row shows the category name and its product count, e.g.
	 * "共3件商品" for three products.
	 */
	BaseAdapter base_type = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if(convertView != null){
				view = convertView;
			}else{
				view = View.inflate(AddProductActivity.this, R.layout.item_shoptype_addproduct, null);
			}
			TextView tv_name = (TextView) view.findViewById(R.id.tv_shoptype_name);
			TextView tv_num = (TextView) view.findViewById(R.id.tv_shoptype_num);
			ShopTypeModel model = list_type.get(position);
			tv_name.setText(model.getName());
			tv_num.setText("共" + model.getNums() + "件商品");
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
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				this.finish();
				break;
			case R.id.btn_addproduct_type_add:
				// This local named dialog hides the progress-dialog field inside this case; in the
				// callbacks, dialog is the callback's own parameter.
				final L1_CustomDialog_Edit dialog = new L1_CustomDialog_Edit(this,
						R.style.MyDialog, new L1_CustomDialog_Edit.CustomDialogEditListener() {
							
							@Override
							public void pressOk(L1_CustomDialog_Edit dialog) {
								// An empty name only shows a toast. Otherwise ConnectAdd runs, and
								// it dismisses the edit dialog only on success, so the dialog
								// stays open to retry after a failure.
								if (dialog.getDec().equals("")) {
									Toast.makeText(AddProductActivity.this, "分类名称不能为空", Toast.LENGTH_SHORT).show();
								}else {
									ConnectAdd(dialog.getDec(), dialog);
								}
							}
							
							@Override
							public void pressCancel(L1_CustomDialog_Edit dialog) {
								dialog.dismiss();
							}
						});
				dialog.show();
				dialog.setTitle("添加分类名称");
				dialog.setDec("");
				// Not cancelable, so the back key cannot close it; it closes through Cancel or
				// after a successful add.
				dialog.setCancelable(false);
				break;
			case R.id.btn_addproduct_type_select:
				// Opening the overlay reloads from the database, so new categories and current
				// counts appear.
				rl_type.setVisibility(View.VISIBLE);
				updateInfo();
				break;
			case R.id.addproduct_icon:
				// Opens the context menu registered in init, with item 0 for the camera and item 1
				// for the gallery.
				button_select.showContextMenu();
				break;
			case R.id.addproduct_close:
				L1_CustomDialog_Tips dialog_tips = new L1_CustomDialog_Tips(this,
						R.style.MyDialog, new L1_CustomDialog_Tips.CustomDialogTipsListener() {
							
							@Override
							public void pressOk(L1_CustomDialog_Tips dialog) {
								dialog.dismiss();
								// After a delete, isHaveImg is false, so finish is blocked until
								// another picture is picked, and picking one sets isInsertImg
								// again.
								isInsertImg = true;
								isHaveImg = false;
								if(photo != null){
									photo.recycle();
									photo = null;
								}
								image_icon.setImageBitmap(null);
								button_select.setVisibility(View.VISIBLE);
								image_icon.setVisibility(View.INVISIBLE);
								image_close.setVisibility(View.INVISIBLE);
							}
							
							@Override
							public void pressCancel(L1_CustomDialog_Tips dialog) {
								dialog.dismiss();
							}
						});
				dialog_tips.show();
				dialog_tips.setTitle("确定要删除该图片吗?");
				break;
			case R.id.tv_finishzhanshi:
				// Checks run in order, and the first failure shows its toast and stops; a category
				// id of "0" counts as no category.
				if (!isHaveImg) {
					Tools.toastStr(AddProductActivity.this, "商品图片不能为空");
				}else if(input_name.getText().toString().length() == 0){
					Tools.toastStr(AddProductActivity.this, "商品标题不能为空");
				}else if(input_price.getText().toString().length() == 0){
					Tools.toastStr(AddProductActivity.this, "商品价格不能为空");
				}else if(input_dec.getText().toString().length() == 0){
					Tools.toastStr(AddProductActivity.this, "商品详情不能为空");
				}else if(change_type_name.toString().length() == 0 || change_type_id.toString().equals("0")){
					Tools.toastStr(AddProductActivity.this, "商品类型不能为空");
				}else {
					// Adding always uploads the picture with type 0. Editing uploads with type 1
					// only if the picture changed; otherwise it saves the fields with the old
					// upload_url.
					if (isAdd) {
						goUploadImage(0);
					}else {
						if (isInsertImg) {
							goUploadImage(1);
						}else {
							goUploadInfo(1);
						}
					}
				}
				break;
			case R.id.rl_type_black:
				rl_type.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
		}
	}
	
	//向服务器添加商品分类
	public void ConnectAdd(final String s_dec, final L1_CustomDialog_Edit dialog){
		// The signature covers the company id, the action "add", the URL-encoded name passed
		// through StringUtils.replaceSymbol, and the session; the post carries only sign,
		// act=com_catmanage and session.
		String signStr = ParameterTools.getSign(
				new String[] { "comname", "acttype", "title", "session" }, new String[] {
						Tools.getValue(AddProductActivity.this, "companyid"),
						"add", StringUtils.replaceSymbol(URLEncoder.encode(s_dec.toString()))  , Tools.getSession(AddProductActivity.this) });
		RequestParams rp = ParameterTools
				.getRequestParams(new String[] { "sign", "act", "session" },
						new String[] { signStr,
								"com_catmanage", Tools.getSession(AddProductActivity.this) });
		requestAdd("https://api.shop.example", "/app_com.php", rp, dialog, s_dec);
	}
	
	public void requestAdd(String urlHead, String urlBody, RequestParams rp, final L1_CustomDialog_Edit dialog_edit, final String s_dec) {
		// The dialog shown here is the progress field; dialog_edit is the name-entry dialog, which
		// is dismissed only after the local write.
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
						sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"),
								AddProductActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, AddProductActivity.this)) {
						JSONObject jsonobj = jObj.getJSONObject("data");
						// getJSONObject throws JSONException when "data" is missing, and the catch
						// below handles it; on every path the finally block dismisses the progress
						// dialog.
						if(jsonobj == null){ 
							return;
						}
						JSONObject json_data = jsonobj.getJSONObject("com_catmanage");
						String s_id = json_data.getString("id");
						String s_sort = json_data.getString("sort");
						if (s_id != null && s_sort != null) {
							DatabaseHelper db = new DatabaseHelper(AddProductActivity.this);
							SQLiteDatabase sql = db.getWritableDatabase();
							sql.beginTransaction();
							ContentValues cv = new ContentValues();
							cv.put("id", s_id);
							cv.put("name", s_dec);
							cv.put("sort", s_sort);
							// replace() inserts the row with the server's id and sort and the
							// typed name, replacing any row it conflicts with on a unique key.
							sql.replace("shinn_shoptype", null, cv);
							sql.setTransactionSuccessful();
							sql.endTransaction();
							sql.close();
							db.close();
							Toast.makeText(AddProductActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
							dialog_edit.dismiss();
						}
					} else {
						Tools.toastStr(AddProductActivity.this,
								getString(R.string.exception_connect_faile));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					dialog.dismiss();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				// A network failure dismisses only the progress dialog, so the name dialog stays
				// open.
				dialog.dismiss();
				Tools.toastStr(AddProductActivity.this,
						getString(R.string.exception_connect_faile));
			}
			
		});
	}
	
	/**
	 * Both branches sign the same form fields; the sort defaults to "1" when left blank, title and
	 * description are URL-encoded and passed through replaceSymbol, and the price is sent as
	 * typed. Type 0 signs acttype "add"; type 1 signs "modi" and adds proid = change_id.
	 */
	public void goUploadInfo(final int type){
		if (type == 0) {
			String mytitle = StringUtils.replaceSymbol(URLEncoder.encode(input_name.getText().toString()));
			String mydec = StringUtils.replaceSymbol(URLEncoder.encode(input_dec.getText().toString()));
			String mysort = "1";
			if (!input_sort.getText().toString().equals("")) {
				mysort = input_sort.getText().toString();
			}
			String signStr = ParameterTools.getSign(
					new String[] { "acttype", "comname", "title", "picurl", "price", "sort", "cat", "details", "session" }, new String[] {
							"add", Tools.getValue(AddProductActivity.this, "companyid"),
							mytitle, upload_url, input_price.getText().toString(), mysort, change_type_id, mydec, Tools.getSession(AddProductActivity.this) });
			RequestParams rp = ParameterTools
					.getRequestParams(new String[] { "sign", "act", "session" },
							new String[] { signStr,
									"com_promanage_new", Tools.getSession(AddProductActivity.this) });
			requestSave("https://api.shop.example", "/app_com.php", rp, type);
		}else {
			String mytitle = StringUtils.replaceSymbol(URLEncoder.encode(input_name.getText().toString()));
			String mydec = StringUtils.replaceSymbol(URLEncoder.encode(input_dec.getText().toString()));
			String mysort = "1";
			if (!input_sort.getText().toString().equals("")) {
				mysort = input_sort.getText().toString();
			}
			String signStr = ParameterTools.getSign(
					new String[] { "acttype", "comname", "title", "picurl", "price", "sort", "session", "proid", "cat", "details" }, new String[] {
							"modi", Tools.getValue(AddProductActivity.this, "companyid"),
							mytitle, upload_url, input_price.getText().toString(), mysort, Tools.getSession(AddProductActivity.this), change_id, change_type_id, mydec });
			RequestParams rp = ParameterTools
					.getRequestParams(new String[] { "sign", "act", "session" },
							new String[] { signStr,
									"com_promanage_new", Tools.getSession(AddProductActivity.this) });
			requestSave("https://api.shop.example", "/app_com.php", rp, type);
		}
	}
	
	/**
	 * Every status that is not an error ends in finish(), even when the response lacks the
	 * expected id or "OK" and the local write is skipped.
	 */
	public void requestSave(String urlHead, String urlBody, RequestParams rp, final int type) {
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
						sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"),
								AddProductActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, AddProductActivity.this)) {
						JSONObject jsonobj = jObj.getJSONObject("data");
						if(jsonobj == null){ 
							return;
						}
						// An add expects an object holding the new id and sort and inserts a local
						// row whose num starts at "0". An edit expects the string "OK" and updates
						// the row with id change_id from the current inputs.
						if (type == 0) {
							JSONObject json_result = jsonobj.getJSONObject("com_promanage_new");
							
							String s_id = json_result.getString("id");
							String s_sort = json_result.getString("sort");
							
							if (s_id != null && s_sort != null ) {
								DatabaseHelper db = new DatabaseHelper(AddProductActivity.this);
								SQLiteDatabase sql = db.getWritableDatabase();
								sql.beginTransaction();
								String s_title = input_name.getText().toString();
								String s_url = upload_url;
								String s_price = input_price.getText().toString();
								String s_num = "0";
								String s_cate = change_type_id;
								String s_dec = input_dec.getText().toString();
								ContentValues cv = new ContentValues();
								cv.put("id", s_id);
								cv.put("name", s_title);
								cv.put("sort", s_sort);
								cv.put("url", s_url);
								cv.put("price", s_price);
								cv.put("num", s_num);
								cv.put("cate", s_cate);
								cv.put("dec", s_dec);
								sql.replace("shinn_shopdec", null, cv);
								sql.setTransactionSuccessful();
								sql.endTransaction();
								sql.close();
								db.close();
								Tools.toastStr(AddProductActivity.this, "添加成功");
							}
						}else{
							String s_com_promanage = jsonobj.getString("com_promanage_new");
							if (s_com_promanage != null && s_com_promanage .equals("OK")) {
								DatabaseHelper db = new DatabaseHelper(AddProductActivity.this);
								SQLiteDatabase sql = db.getWritableDatabase();
								sql.beginTransaction();
								// The local sort uses the same blank-means-"1" rule as the
								// request, so the stored row matches what was sent.
								String mysort = "1";
								if (!input_sort.getText().toString().equals("")) {
									mysort = input_sort.getText().toString();
								}
								String s_title = input_name.getText().toString();
								String s_sort = mysort;
								String s_url = upload_url;
								String s_price = input_price.getText().toString();
								String s_num = change_nums;
								String s_cate = change_type_id;
								String s_dec = input_dec.getText().toString();
								ContentValues cv = new ContentValues();
								cv.put("id", change_id);
								cv.put("name", s_title);
								cv.put("sort", s_sort);
								cv.put("url", s_url);
								cv.put("price", s_price);
								cv.put("num", s_num);
								cv.put("cate", s_cate);
								cv.put("dec", s_dec);
								sql.update("shinn_shopdec", cv, "`id` = ?", new String[] { change_id });
								sql.setTransactionSuccessful();
								sql.endTransaction();
								sql.close();
								db.close();
								Tools.toastStr(AddProductActivity.this, "修改成功");
							}
						
						}
						finish();
					} else {
						// A status error shows this toast and keeps the screen open, so the user
						// can press finish again.
						Tools.toastStr(AddProductActivity.this, "添加失败,请稍后重新尝试");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					dialog.dismiss();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				dialog.dismiss();
				Tools.toastStr(AddProductActivity.this,
						getString(R.string.exception_connect_faile));
			}
			
		});
	}
	
	/**
	 * Only the company id and session are signed. The picture goes as multipart field "file"; if
	 * uploadtmp.jpg cannot be opened, the exception is printed and the request is still sent
	 * without it.
	 */
	public void goUploadImage(final int type){
		String signStr = ParameterTools.getSign(
				new String[] { "comname", "session" }, new String[] {
						Tools.getValue(AddProductActivity.this, "companyid"),
						Tools.getSession(AddProductActivity.this) });
		RequestParams rp = ParameterTools
				.getRequestParams(new String[] { "sign", "act", "session" },
						new String[] { signStr,
								"com_upload", Tools.getSession(AddProductActivity.this) });
		try {
			rp.put("file", new File(PHOTO_DIR, "uploadtmp.jpg"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		requestUpload("https://api.shop.example", "/app_com.php", rp, type);
	}
	
	/**
	 * On success the progress dialog is not dismissed here. goUploadInfo's requestSave shows it
	 * again and dismisses it in its finally block, so it stays up across both requests.
	 */
	public void requestUpload(String urlHead, String urlBody, RequestParams rp, final int type) {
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
						sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"),
								AddProductActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, AddProductActivity.this)) {
						JSONObject jsonobj = jObj.getJSONObject("data");
						if(jsonobj == null){ 
							return;
						}
						JSONObject json_fileurl = jsonobj.getJSONObject("com_upload");
						// upload_url must be set before goUploadInfo, which reads it when building
						// picurl.
						upload_url = json_fileurl.getString("fileurl");
						goUploadInfo(type);
					} else {
						dialog.dismiss();
						Tools.toastStr(AddProductActivity.this, "添加失败,请稍后重新尝试");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Tools.toastStr(AddProductActivity.this,
						getString(R.string.exception_connect_faile));
				dialog.dismiss();
			}
			
		});
	}
	
	/**
	 * Must run after Template.initMe in onCreate, since the findViewById calls need the layout.
	 * The image options and progress dialog are created before anything that uses them, and intent
	 * extras are applied last, once every view exists.
	 */
	public void init() {
		
		//设置图片加载基本信息
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_tx)
				.showImageForEmptyUri(R.drawable.default_tx)
				.showImageOnFail(R.drawable.default_tx).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
		
		dialog = new MyProgressDialog(this);
		
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_duoxuan = (ImageView) findViewById(R.id.iv_delete);
		
		button_select = (Button) findViewById(R.id.addproduct_icon);
		button_type_add = (Button) findViewById(R.id.btn_addproduct_type_add);
		button_type_select = (Button) findViewById(R.id.btn_addproduct_type_select);
		
		image_icon = (ImageView) findViewById(R.id.addproduct_src);
		image_close = (ImageView) findViewById(R.id.addproduct_close);
		
		input_name = (EditText) findViewById(R.id.addproduct_inputname);
		input_dec = (EditText) findViewById(R.id.addproduct_inputdec);
		input_price = (EditText) findViewById(R.id.addproduct_inputprice);
		input_sort = (EditText) findViewById(R.id.addproduct_inputsort);
		
		tv_finish = (TextView) findViewById(R.id.tv_finishzhanshi);
		
		rl_type = (RelativeLayout) findViewById(R.id.rl_type);
		rl_type_black = (RelativeLayout) findViewById(R.id.rl_type_black);
		listview_type = (ListView) findViewById(R.id.listview_type);
		
		iv_search.setVisibility(View.INVISIBLE);
		iv_duoxuan.setVisibility(View.INVISIBLE);
		
		tv_finish.setVisibility(View.VISIBLE);
		//设置点击事件
		rl_type_black.setOnClickListener(this); 
		iv_back.setOnClickListener(this);
		button_select.setOnClickListener(this);
		button_type_add.setOnClickListener(this);
		button_type_select.setOnClickListener(this);
		image_close.setOnClickListener(this);
		tv_finish.setOnClickListener(this);
		listview_type.setAdapter(base_type);
		listview_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing a row stores the category's int id as a string, shows its name on the
				// select button and hides the overlay.
				change_type_id = list_type.get(position).getId() + "";
				change_type_name = list_type.get(position).getName();
				button_type_select.setText(change_type_name);
				rl_type.setVisibility(View.INVISIBLE);
			}
		});
		
		button_select.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
				 // Item ids 0 and 1 are the ids onContextItemSelected switches on.
				 menu.add(0, 0, 0, "拍照");
				 menu.add(0, 1, 0, "选择本地图片");
			}
		});
		
		input_price.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps at most two decimals: "12.345" has 3 digits after the dot at index 2, so
				// it is cut to index 2+3 and becomes "12.34".
				if (s.toString().contains(".")) {
					if (s.length() - 1 - s.toString().indexOf(".") > 2) {
						s = s.toString().subSequence( 0, s.toString().indexOf(".") + 3);
						input_price.setText(s);
						input_price.setSelection(s.length());
					}
				}
				// A price that is exactly "." becomes "0.", with the cursor after the dot.
				if (s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					input_price.setText(s);
					input_price.setSelection(2);
				}
				
				// A leading zero not followed by a dot collapses to "0", e.g. "05" becomes "0".
				// Each setText fires this listener again, but the rewritten text passes every
				// check, so the calls stop.
				if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						input_price.setText(s.subSequence(0, 1));
						input_price.setSelection(1);
						return;
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
		
		
		// The presence of the "id" extra alone selects edit mode and the title text.
		if (getIntent().getStringExtra("id") != null) {
			top_title.setText("修改商品");
			change_id = getIntent().getStringExtra("id");
			isModi = true;
			isAdd = false;
		}else {
			top_title.setText("添加商品");
			isModi = false;
			isAdd = true;
		}
		
		// Missing extras leave the fields empty; a missing type_name shows the "选择分类" prompt on
		// the button.
		if (getIntent().getStringExtra("price") != null) {
			change_price = getIntent().getStringExtra("price");
		}
		if (getIntent().getStringExtra("url") != null) {
			change_url = getIntent().getStringExtra("url");
		}
		if (getIntent().getStringExtra("title") != null) {
			change_title = getIntent().getStringExtra("title");
		}
		if (getIntent().getStringExtra("sort") != null) {
			change_sort = getIntent().getStringExtra("sort");
		}
		if (getIntent().getStringExtra("type_id") != null) {
			change_type_id = getIntent().getStringExtra("type_id");
		}
		if (getIntent().getStringExtra("nums") != null) {
			change_nums = getIntent().getStringExtra("nums");
		}
		if (getIntent().getStringExtra("dec") != null) {
			change_dec = getIntent().getStringExtra("dec");
		}
		if (getIntent().getStringExtra("type_name") != null) {
			change_type_name = getIntent().getStringExtra("type_name");
			button_type_select.setText(change_type_name);
		}else {
			button_type_select.setText("选择分类");
		}
		// Edit mode starts with a picture present and the inputs filled. The picture loads from
		// the storage host plus change_url, and upload_url keeps that path so an unchanged picture
		// is saved with it.
		if (isModi) {
			isHaveImg = true;
			button_select.setVisibility(View.INVISIBLE);
			image_icon.setVisibility(View.VISIBLE);
			image_close.setVisibility(View.VISIBLE);
			upload_url = change_url;
			input_name.setText(change_title);
			input_price.setText(change_price);
			input_sort.setText(change_sort);
			input_dec.setText(change_dec);
			if (imageLoader != null && options != null && animateFirstListener != null) {
				imageLoader.displayImage("http://storage.shop.example" + change_url, image_icon,options, animateFirstListener);
			}
		}
	}
	
	/**
	 * Clearing first prevents duplicates, since getTypeInfo appends; the notify then redraws the
	 * list.
	 */
	public void updateInfo(){
		list_type.clear();
		getTypeInfo();
		base_type.notifyDataSetChanged();
	}
	
	
	/**
	 * Reads categories ordered by sort ascending, counting each one's products through getTypeNums
	 * on the same open database before it is closed.
	 */
	public void getTypeInfo(){
		DatabaseHelper db = new DatabaseHelper(AddProductActivity.this);
		SQLiteDatabase sql = db.getReadableDatabase();
		sql.beginTransaction();
		Cursor cursor = sql.query("shinn_shoptype", null, null, null, null, null, "sort asc");
		while (cursor.moveToNext()) {
			int s_id = cursor.getInt(cursor.getColumnIndex("id"));
			String s_name = cursor.getString(cursor.getColumnIndex("name"));
			int s_sort = cursor.getInt(cursor.getColumnIndex("sort"));
			ShopTypeModel model = new ShopTypeModel();
			model.setId(s_id);
			model.setName(s_name);
			model.setSort(s_sort);
			int s_nums = getTypeNums(sql, s_id);
			model.setNums(s_nums);
			list_type.add(model);
		}
		sql.setTransactionSuccessful();
		sql.endTransaction();
		cursor.close();
		sql.close();
		db.close();
	}
	
	/**
	 * Counts shinn_shopdec rows whose cate equals the id; returns 0 when the query gives no row.
	 */
	public int getTypeNums(SQLiteDatabase sql, int id){
		int nums = 0;
		Cursor cursor = sql.rawQuery("select count(*) from shinn_shopdec where `cate` = '" + id + "'", null);
		while (cursor.moveToNext()) {
			nums = cursor.getInt(0);
		}
		cursor.close();
		return nums;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
	    case 0:
	    	// The camera path needs mounted external storage, because the photo is written into
	    	// PHOTO_DIR; otherwise a no-SD-card toast is shown.
	    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    		doTakePhoto();
			}else {
				Tools.toastStr(AddProductActivity.this, "没有检测到SD卡");
			}
	        break;
	    case 1:
	    	doPickPhotoFromGallery();
	        break;
	    default:
	      break;
	  }
	  // The superclass result is returned whether or not an item was handled here.
	  return super.onContextItemSelected(item);
	}
	
	/**
	 * 拍照获取图片
	 */
	protected void doTakePhoto() {
		// Creates the directory, then points the camera at PHOTO_DIR/uploadtmp.jpg; if no camera
		// app is found, the exception is only printed.
		try {
			PHOTO_DIR.mkdirs();// 创建照片的存储目录
			mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名
			final Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static Intent getTakePickIntent(File f) {
		// EXTRA_OUTPUT makes the camera write the full image to the file instead of returning it
		// in the result.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}
	
	//固定的临时图片文件名
	private String getPhotoFileName() {
		// Because the name never changes, each shot, crop and upload reuses the same file and
		// overwrites the previous picture.
		return "uploadtmp.jpg";
	}
	
	protected void doPickPhotoFromGallery() {
		try {
			// 打开图库选择图片
			final Intent intent = getPhotoPickIntent();
			// The gallery result comes back as PHOTO_PICKED_WITH_DATA with the cropped bitmap in
			// the "data" extra.
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 去图库
	 */
	
	public static Intent getPhotoPickIntent() {
		// The crop extras ask for a 1:1, 300×300 crop, and return-data asks for the bitmap in the
		// result rather than a file.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		return intent;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PHOTO_PICKED_WITH_DATA:
				// The returned bitmap is saved as JPEG at quality 80 to the file goUploadImage
				// sends; the flags and views change only after the write succeeds, so a failed
				// write leaves the screen as it was.
				photo = data.getParcelableExtra("data");
				if (photo != null) {
					try {
						PHOTO_DIR.mkdirs();
						File file = new File(PHOTO_DIR, "uploadtmp.jpg");
						FileOutputStream fos = new FileOutputStream(file);
						photo.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						fos.flush();
						fos.close();
						isInsertImg = true;
						isHaveImg = true;
						image_icon.setImageBitmap(photo);
						button_select.setVisibility(View.INVISIBLE);
						image_icon.setVisibility(View.VISIBLE);
						image_close.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case CAMERA_WITH_DATA:
				// 照相机程序返回的,再次调用图片剪辑程序去修剪照片
				doCropPhoto(mCurrentPhotoFile);
				break;
			}
		}
	}
	
	protected void doCropPhoto(File f) {
		try {
			// 启动gallery去剪辑这个照片
			final Intent intent = getCropImageIntent(Uri.fromFile(f));
			// The crop uses the same request code as a gallery pick, so its bitmap is handled the
			// same way.
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Intent getCropImageIntent(Uri photoUri) {
		// Same 1:1, 300×300 crop extras as the gallery intent, applied to the file at photoUri.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is installed before init, which looks up the views.
		Template.initMe(this, R.layout.addproduct, this.getClass());
		init();
	}
	
	
	/**
	 * These lifecycle overrides only call the superclass.
	 */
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
	
	/**
	 * 按返回键业务处理函数
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Fades an image in over 500 ms the first time its URI loads. The static synchronized list is
	 * shared by every instance, so a URI animates only once while the process lives.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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
	
}
