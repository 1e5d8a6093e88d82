/*
 * Shows the shop's product categories as a list loaded from a local SQLite database and lets the
 * user add, rename or delete categories through signed POST requests to a server. Every refresh
 * goes through updateInfo: it clears list_type, rebuilds it from the shinn_shoptype table behind a
 * synthetic first entry with id 0, counts each category's rows in shinn_shopdec, and tells
 * base_type to redraw. Add, edit and delete all follow one path: a dialog collects input, a
 * Connect* method signs the fields and builds RequestParams, and the matching request* method
 * posts them. On a successful reply it copies the change into the local table and calls
 * updateInfo. The shared progress dialog is shown before each post and dismissed when the reply or
 * the failure arrives.
 */
package com.rensavel.shop.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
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

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class L1_ShopTypeListActivity extends BaseActivity{
	/**
	 * Progress dialog shared by requestAdd, requestEdit and requestDelete; each shows it before
	 * posting and dismisses it in its success or failure callback.
	 */
	MyProgressDialog dialog;
	TextView top_title;
	ImageView iv_back,iv_search,iv_delete;
	TextView tv_add;
	
	ListView listview_type;
	
	/**
	 * Backing data for base_type, where an adapter position equals a list index; after each
	 * updateInfo, index 0 holds the synthetic uncategorised entry.
	 */
	ArrayList<ShopTypeModel> list_type = new ArrayList<ShopTypeModel>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this,R.layout.l1_shoptypelistactivity,WebViewActivity.class);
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
		// Reloads from the database each time the activity returns to the foreground; on first
		// launch this runs right after init's own updateInfo, so the list is loaded twice.
		updateInfo();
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
		dialog = new MyProgressDialog(this);
		
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView)findViewById(R.id.iv_search);
		iv_delete = (ImageView)findViewById(R.id.iv_delete);
		// This view's id is R.id.iv_shop_type_tj, the id that onClick's add case switches on.
		tv_add = (TextView)findViewById(R.id.iv_shop_type_tj);
		
		listview_type = (ListView)findViewById(R.id.listview_type);
		
		
		tv_add.setVisibility(View.VISIBLE);
		tv_add.setText("添加分类");
		top_title.setText("商品管理");
		listview_type.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		// The adapter is attached before any data is loaded; getCount reads list_type live, so
		// later notifyDataSetChanged calls are enough to fill it.
		listview_type.setAdapter(base_type);
		listview_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				
				// Both extras are turned into strings by the "" concatenation; tapping row 0 sends
				// id "0".
				intent.putExtra("id", ""+list_type.get(position).getId());
				intent.putExtra("name", ""+list_type.get(position).getName());
				intent.setClass(L1_ShopTypeListActivity.this, L1_ShopType_DecListActivity.class);
				startActivity(intent);
			}
			
		});
		updateInfo();
	}
	public void updateInfo(){
		// getTypeInfo only appends, so the list must be cleared first or every refresh would
		// repeat all rows.
		list_type.clear();
		getTypeInfo();
		
		// Must come after getTypeInfo so the adapter redraws against the rebuilt list.
		base_type.notifyDataSetChanged();
	}
	//从本地数据库读取商品分类
	public void getTypeInfo(){
		// Opens a fresh helper and readable database on each call and closes both at the end, so
		// no connection is kept between refreshes.
		DatabaseHelper db = new DatabaseHelper(this);
		SQLiteDatabase sql=db.getReadableDatabase();
		sql.beginTransaction();
		
		// Synthetic entry that is not read from shinn_shoptype: id 0, sort -1, and its count is
		// the number of products whose cate is 0.
		ShopTypeModel model_first = new ShopTypeModel();
		model_first.setId(0);
		model_first.setName("未分类");
		model_first.setSort(-1);
		model_first.setNums(getTypeNums(sql,0));
		list_type.add(model_first);
		
		// Rows come back ordered by sort ascending, so list order after the first row follows the
		// sort column.
		Cursor cursor = sql.query("shinn_shoptype", null, null, null, null, null, "sort asc");
		while (cursor.moveToNext()) {
			
			int s_id = cursor.getInt(cursor.getColumnIndex("id"));
			String s_name = cursor.getString(cursor.getColumnIndex("name"));
			int s_sort = cursor.getInt(cursor.getColumnIndex("sort"));
			
			ShopTypeModel model = new ShopTypeModel();
			model.setId(s_id);
			model.setName(s_name);
			model.setSort(s_sort);
			model.setNums(getTypeNums(sql,s_id));
			list_type.add(model);
		}
		
		sql.setTransactionSuccessful();
		sql.endTransaction();
		
		cursor.close();
		sql.close();
		db.close();
	}
	/**
	 * Returns the number of shinn_shopdec rows whose cate matches id, e.g. id 3 runs the count
	 * with `cate` = '3'. The count query yields one row, so the loop assigns once; nums stays 0 if
	 * no row comes back. The caller owns sql and closes it.
	 */
	public int getTypeNums(SQLiteDatabase sql,int id){
		int nums = 0;
		Cursor cursor = sql.rawQuery("select count(*) from shinn_shopdec where `cate` = '"+id+"'", null);
		while(cursor.moveToNext()){
			nums = cursor.getInt(0);
		}
		cursor.close();
		return nums;
	}
	//适配器
	BaseAdapter base_type = new BaseAdapter() {

		
		// Reuses convertView when the list supplies one and inflates item_shoptypelist otherwise.
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			if(convertView != null){
				view = convertView;
			}else{
				view = View.inflate(L1_ShopTypeListActivity.this, R.layout.item_shoptypelist, null);
			}
			TextView tv_name = (TextView)view.findViewById(R.id.tv_shoptype_name);
			TextView tv_num = (TextView)view.findViewById(R.id.tv_shoptype_num);
			ImageView iv_edit = (ImageView)view.findViewById(R.id.iv_shoptype_edit);
			ImageView iv_delete = (ImageView)view.findViewById(R.id.iv_shoptype_delete);
			View view_line = view.findViewById(R.id.view_line);
			
			// Row 0 is the synthetic uncategorised entry, so it gets no edit or delete buttons and
			// no separator line. Both branches set visibility explicitly because a recycled view
			// may still carry the other state.
			if(position==0){
				view_line.setVisibility(View.INVISIBLE);
				iv_edit.setVisibility(View.INVISIBLE);
				iv_delete.setVisibility(View.INVISIBLE);
			}else{
				view_line.setVisibility(View.VISIBLE);
				iv_edit.setVisibility(View.VISIBLE);
				iv_delete.setVisibility(View.VISIBLE);
				
			}
			
			// Captured as final for the click listeners below; the listeners are replaced on every
			// bind, so a recycled view always acts on its current row.
			final ShopTypeModel model = list_type.get(position);
			
			iv_edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final L1_CustomDialog_Edit dialog = new L1_CustomDialog_Edit(L1_ShopTypeListActivity.this, R.style.MyDialog, new L1_CustomDialog_Edit.CustomDialogEditListener() {
						
						@Override
						public void pressOk(L1_CustomDialog_Edit dialog) {
							// An empty name shows a toast and leaves the dialog open; nothing is
							// sent.
							if(dialog.getDec().equals("")){
								Toast.makeText(L1_ShopTypeListActivity.this, "分类名称不能为空", Toast.LENGTH_SHORT).show();
							}else{
								// Sends the row's current sort unchanged and passes the dialog
								// along so requestEdit can dismiss it only after the server
								// confirms.
								ConnectEdit(dialog.getDec(),String.valueOf(model.getId()),String.valueOf(model.getSort()),dialog);
							}
						}
						
						@Override
						public void pressCancel(L1_CustomDialog_Edit dialog) {
							dialog.dismiss();
						}
					});
					dialog.show();
					dialog.setTitle("修改分类名称");
					dialog.setDec(model.getName());
					dialog.setCancelable(false);
				}
			});
			iv_delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final L1_CustomDialog_Tips dialog_tip =  new L1_CustomDialog_Tips(L1_ShopTypeListActivity.this, R.style.MyDialog,new L1_CustomDialog_Tips.CustomDialogTipsListener() {
						
						@Override
						public void pressOk(L1_CustomDialog_Tips dialog) {
							// Passes the position, not the id; requestDelete looks the id up in
							// list_type when the reply arrives.
							ConnectDelete(position, dialog);
						}
						
						@Override
						public void pressCancel(L1_CustomDialog_Tips dialog) {
							dialog.dismiss();
						}
					});
					dialog_tip.show();
					dialog_tip.setTitle("确定要删除该分类吗？");
					dialog_tip.setCancelable(false);
				}
			});
			
			tv_name.setText(model.getName());
			// Uses the count taken by getTypeNums during the last refresh.
			tv_num.setText("共"+model.getNums()+"件商品");
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			// Both getItemId and getItem return the position itself; the click listener reads the
			// model from list_type directly.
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
	
	//删除商品分类
	public void ConnectDelete(int position,L1_CustomDialog_Tips dialog_tip){
		// The sign covers the company id, the action "del", the category id and the session, in
		// that order. Only sign, act and session are sent as request parameters.
		String signStr = ParameterTools.getSign(
				new String[] { "comname", "acttype", "catid", "session" },
				new String[] {
						Tools.getValue(this, "companyid"),
						"del",list_type.get(position).getId()+"",
						Tools.getSession(this) });
		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { signStr,
				"com_catmanage", Tools.getSession(this) });

		requestDelete("http://api.example", "/app_com.php", rp,dialog_tip,position);
	}
	//添加商品分类
	public void ConnectAdd(String s_dec,L1_CustomDialog_Edit dialog_edit) {
		// The title is URL-encoded and then passed through StringUtils.replaceSymbol before
		// signing, while the raw s_dec goes on to requestAdd to be stored locally.
		String signStr = ParameterTools
				.getSign(new String[] { "comname", "acttype", "title",
						"session" },
						new String[] {
								Tools.getValue(this, "companyid"),
								"add",
								StringUtils.replaceSymbol(URLEncoder
										.encode(s_dec.toString())),
										Tools.getSession(this) });
		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { signStr,
				"com_catmanage", Tools.getSession(this) });

		requestAdd("http://api.example", "/app_com.php", rp,dialog_edit,s_dec);

	}
	//修改商品分类
	public void ConnectEdit(String s_dec,String str_catid,String str_sort,L1_CustomDialog_Edit dialog_edit) {
		// Same signing scheme as add, with action "modi" plus catid and sort in the signed fields.
		String signStr = ParameterTools
				.getSign(new String[] { "comname", "acttype", "title","catid","sort",
						"session" },
						new String[] {
								Tools.getValue(this, "companyid"),
								"modi",
								StringUtils.replaceSymbol(URLEncoder.encode(s_dec.toString())),
								str_catid,str_sort,
								Tools.getSession(this) });
		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { signStr,
				"com_catmanage", Tools.getSession(this) });

		requestEdit("http://api.example", "/app_com.php", rp,dialog_edit,s_dec,str_catid,str_sort);

	}
	//添加商品分类
	public void requestAdd(String urlHead, String urlBody, RequestParams rp,final L1_CustomDialog_Edit dialog_edit,final String s_dec){
		dialog.show();
		
		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					// status is optional; when it is missing, sm stays null and is still handed to
					// ExceptionToastTools.ifError.
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"), L1_ShopTypeListActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, L1_ShopTypeListActivity.this)
					) {
						// The new category's id and sort come from data.com_catmanage in the reply
						// and are not known before the server answers.
						JSONObject jsonobj = jObj.getJSONObject("data");
						if(jsonobj == null){return;}
						JSONObject json_data = jsonobj.getJSONObject("com_catmanage");
						String s_id = json_data.getString("id");
						String s_sort = json_data.getString("sort");
						if(s_id != null && s_sort != null){
							DatabaseHelper db = new DatabaseHelper(L1_ShopTypeListActivity.this);
							SQLiteDatabase sql = db.getWritableDatabase();
							sql.beginTransaction();
							ContentValues cv = new ContentValues();
							cv.put("id", s_id);
							cv.put("name", s_dec);
							cv.put("sort", s_sort);
							// replace acts as insert-or-replace, so a row that already has this id
							// is overwritten instead of duplicated.
							sql.replace("shinn_shoptype", null, cv);
							sql.setTransactionSuccessful();
							sql.endTransaction();
							sql.close();
							db.close();
							
							Toast.makeText(L1_ShopTypeListActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
							dialog_edit.dismiss();
							// Dismisses the input dialog and reloads the list only after the local
							// write has finished.
							updateInfo();
						}
						
						
					} else {
						// Reached when ifError reports an error; the input dialog stays open so
						// the user can retry.
						Tools.toastStr(
								L1_ShopTypeListActivity.this,
								L1_ShopTypeListActivity.this
								.getString(R.string.exception_connect_faile));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					// finally dismisses the progress dialog on every path out of the try,
					// including the early return and a JSONException.
					dialog.dismiss();
				}
			}
			
		
			@Override
			public void onFailure(int statusCode,
					Header[] headers, byte[] responseBody,
					Throwable error) {
				// Network or HTTP failure: the progress dialog is closed, but the input dialog
				// stays open.
				dialog.dismiss();
				Tools.toastStr(
						L1_ShopTypeListActivity.this,
						L1_ShopTypeListActivity.this
						.getString(R.string.exception_connect_faile));
			}
		});
	}
	//修改商品分类
	public void requestEdit(String urlHead, String urlBody, RequestParams rp,final L1_CustomDialog_Edit dialog_edit,final String s_dec,final String s_id,final String s_sort){
		dialog.show();
		
		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"), L1_ShopTypeListActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, L1_ShopTypeListActivity.this)
					) {
						JSONObject jsonobj = jObj.getJSONObject("data");
						if(jsonobj == null){return;}
						String s_result = jsonobj.getString("com_catmanage");
						// Only the exact string "OK" counts as success; any other value leaves the
						// input dialog open and the local table unchanged.
						if(s_result != null && s_result.equals("OK")){
							DatabaseHelper db = new DatabaseHelper(L1_ShopTypeListActivity.this);
							SQLiteDatabase sql = db.getWritableDatabase();
							sql.beginTransaction();
							ContentValues cv = new ContentValues();
							cv.put("id", s_id);
							cv.put("name", s_dec);
							cv.put("sort", s_sort);
							// Writes the new name into the existing row whose id matches the
							// edited category; the id and sort are written back unchanged.
							sql.update("shinn_shoptype", cv, "`id` = '"+s_id+"'", null);
							sql.setTransactionSuccessful();
							sql.endTransaction();
							sql.close();
							db.close();
							
							Toast.makeText(L1_ShopTypeListActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
							dialog_edit.dismiss();
							updateInfo();
						}
						
						
					} else {
						Tools.toastStr(
								L1_ShopTypeListActivity.this,
								L1_ShopTypeListActivity.this
								.getString(R.string.exception_connect_faile));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					dialog.dismiss();
				}
			}
			
		
			@Override
			public void onFailure(int statusCode,
					Header[] headers, byte[] responseBody,
					Throwable error) {
				dialog.dismiss();
				Tools.toastStr(
						L1_ShopTypeListActivity.this,
						L1_ShopTypeListActivity.this
						.getString(R.string.exception_connect_faile));
			}
		});
	}
	//删除商品分类
	public void requestDelete(String urlHead, String urlBody, RequestParams rp,final L1_CustomDialog_Tips dialog_tips,final int position){
		dialog.show();
		
		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"), L1_ShopTypeListActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, L1_ShopTypeListActivity.this)
					) {
						JSONObject jsonobj = jObj.getJSONObject("data");
						if(jsonobj == null){return;}
						String s_result = jsonobj.getString("com_catmanage");
						if(s_result != null && s_result.equals("OK")){
							DatabaseHelper db = new DatabaseHelper(L1_ShopTypeListActivity.this);
							SQLiteDatabase sql = db.getWritableDatabase();
							sql.beginTransaction();
							// The id is taken from list_type at reply time, so this relies on the
							// list still holding the same rows as when delete was tapped.
							sql.execSQL("delete from shinn_shoptype where `id` = '"+list_type.get(position).getId()+"'");
							sql.setTransactionSuccessful();
							sql.endTransaction();
							sql.close();
							db.close();
							
							Toast.makeText(L1_ShopTypeListActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
							dialog_tips.dismiss();
							// The reload drops the deleted row and recounts products for the
							// categories that remain.
							updateInfo();
						}
						
						
					} else {
						Tools.toastStr(
								L1_ShopTypeListActivity.this,
								L1_ShopTypeListActivity.this
								.getString(R.string.exception_connect_faile));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					dialog.dismiss();
				}
			}
			
		
			@Override
			public void onFailure(int statusCode,
					Header[] headers, byte[] responseBody,
					Throwable error) {
				dialog.dismiss();
				Tools.toastStr(
						L1_ShopTypeListActivity.this,
						L1_ShopTypeListActivity.this
						.getString(R.string.exception_connect_faile));
			}
		});
	}
	//点击事件
	public void onClick(View v){
		// Handles the back button, which finishes the activity, and the add button, which opens an
		// empty name dialog wired to ConnectAdd.
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.iv_shop_type_tj:
			final L1_CustomDialog_Edit dialog = new L1_CustomDialog_Edit(this, R.style.MyDialog, new L1_CustomDialog_Edit.CustomDialogEditListener() {
				
				@Override
				public void pressOk(L1_CustomDialog_Edit dialog) {
					if(dialog.getDec().equals("")){
						Toast.makeText(L1_ShopTypeListActivity.this, "分类名称不能为空", Toast.LENGTH_SHORT).show();
					}else{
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
			// The add dialog always starts with an empty name, and pressOk rejects it unless the
			// user types something.
			dialog.setDec("");
			dialog.setCancelable(false);
			break;

		default:
			break;
		}
	}
}
