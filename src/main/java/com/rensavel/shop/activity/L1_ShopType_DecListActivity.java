/*
 * Shows the products of one category, read from the local SQLite table shinn_shopdec, and lets the
 * user open, add or delete them. The category id and name come from the launching Intent.
 * `updateInfo` rebuilds `list_dec` from the database, and the anonymous `BaseAdapter` draws each
 * row from that list. Tapping a row opens `AddProductActivity` with that product's fields. The
 * delete icon opens a confirmation dialog; OK sends a signed delete request, and only an "OK"
 * reply removes the local row and reloads the list.
 */
package com.rensavel.shop.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rensavel.shop.DatabaseHelper;
import com.rensavel.shop.R;
import com.rensavel.shop.model.ShopDecModel;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.MyProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class L1_ShopType_DecListActivity extends BaseActivity implements
		View.OnClickListener {

	TextView top_title;
	ImageView iv_back;
	ImageView iv_search;
	ImageView iv_delete;
	TextView tv_add;
	ListView listview_dec;
	DisplayImageOptions options;
	MyProgressDialog dialog;

	/**
	 * Category id from the "id" extra; it stays "" when the extra is absent, and the database
	 * query then matches rows whose cate equals "".
	 */
	String type_id = "";
	/**
	 * Category name from the "name" extra, passed on unchanged to `AddProductActivity` both from
	 * row taps and from the add button.
	 */
	String type_name = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Template.initMe(this, R.layout.l1_shoptype_declistactivity,
				WebViewActivity.class);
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
		// Rebuilds the list from the database each time the screen comes back to the foreground,
		// so rows added or edited in `AddProductActivity` appear on return.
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

		// The default_tx drawable stands in while an image loads, when the URI is empty and when
		// loading fails; images are cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_tx)
				.showImageForEmptyUri(R.drawable.default_tx)
				.showImageOnFail(R.drawable.default_tx).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		if (getIntent().getStringExtra("id") != null) {
			type_id = getIntent().getStringExtra("id");
		}

		if (getIntent().getStringExtra("name") != null) {
			type_name = getIntent().getStringExtra("name");
		}

		dialog = new MyProgressDialog(this);

		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		tv_add = (TextView) findViewById(R.id.iv_shop_type_tj);
		listview_dec = (ListView) findViewById(R.id.listview_dec);

		// The add button uses the id iv_shop_type_tj, which `onClick` routes to
		// `AddProductActivity` with only the category extras and no product fields.
		tv_add.setVisibility(View.VISIBLE);
		tv_add.setText("添加商品");
		top_title.setText("商品管理");
		listview_dec.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listview_dec.setAdapter(base_dec);
		listview_dec.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Every field is turned into a string with + "", so a null name, price, url or dec
				// arrives as the text "null".
				intent.putExtra("id", list_dec.get(position).getId() + "");
				intent.putExtra("price", list_dec.get(position).getPrice() + "");
				intent.putExtra("url", list_dec.get(position).getUrl() + "");
				intent.putExtra("title", list_dec.get(position).getName() + "");
				intent.putExtra("dec", list_dec.get(position).getDec() + "");
				intent.putExtra("sort", list_dec.get(position).getSort() + "");
				intent.putExtra("nums", list_dec.get(position).getNum() + "");
				intent.putExtra("type_name", type_name);
				intent.putExtra("type_id", type_id);
				intent.setClass(L1_ShopType_DecListActivity.this,
						AddProductActivity.class);
				startActivity(intent);
			}
		});

		// First load of the list; `onResume` runs after `onCreate` and rebuilds the list again.
		updateInfo();

	}

	public void updateInfo() {
		// `getDecInfo` only appends, so the list is cleared first to avoid duplicate rows; the
		// adapter is notified afterwards so it picks up the new count.
		list_dec.clear();
		getDecInfo();
		base_dec.notifyDataSetChanged();
	}

	ArrayList<ShopDecModel> list_dec = new ArrayList<ShopDecModel>();

	/**
	 * Runs the query on the calling thread and appends one `ShopDecModel` per matching row to
	 * `list_dec`, in the cursor's order.
	 */
	public void getDecInfo() {

		DatabaseHelper db = new DatabaseHelper(L1_ShopType_DecListActivity.this);
		SQLiteDatabase sql = db.getReadableDatabase();
		sql.beginTransaction();
		// For example, type_id "5" selects the rows whose cate is '5', with the highest sort value
		// first.
		Cursor cursor = sql.query("shinn_shopdec", null,
				"`cate` = ?", new String[] { type_id }, null, null, "sort desc");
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
			list_dec.add(model);
		}
		// The read transaction is committed and ended before the cursor and database are closed.
		sql.setTransactionSuccessful();
		sql.endTransaction();
		cursor.close();
		sql.close();
		db.close();
	}

	/**
	 * Signs four values: the stored company id, action "del", the product id at the given position
	 * and the session. Only the sign, act and session go into the request itself.
	 */
	public void ConnectDelete(final int position,
			final L1_CustomDialog_Tips dialog_tip) {
		String[] name = new String[] { "comname", "acttype", "proid", "session" };
		String[] value = new String[] { Tools.getValue(this, "companyid"),
				"del", list_dec.get(position).getId() + "",
				Tools.getSession(this) };
		String signStr = ParameterTools.getSign(name, value);
		String act = "com_promanage_new";
		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { signStr, act,
				Tools.getSession(this) });

		requestDelete("http://api.shop.example", "/app_com.php", rp, dialog_tip,
				position);
	}

	/**
	 * Shows the activity's shared progress dialog for the duration of the call; both success and
	 * failure paths dismiss it.
	 */
	public void requestDelete(String urlHead, String urlBody, RequestParams rp,
			final L1_CustomDialog_Tips dialog_tips, final int position) {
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
					// 公共状态处理
					StatusModel sm = null;
					// `sm` stays null when the reply has no status object, and
					// `ExceptionToastTools.ifError` makes the decision from whatever it receives.
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(
								jObj.getJSONObject("status"),
								L1_ShopType_DecListActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm,
							L1_ShopType_DecListActivity.this)) {
						// With org.json, a missing "data" key throws `JSONException`, which the
						// catch below absorbs; the finally block still hides the progress dialog.
						JSONObject jsonobj = jObj.getJSONObject("data");
						if (jsonobj == null) {
							return;
						}

						String s_result = jsonobj
								.getString("com_promanage_new");
						// Only the exact string "OK" deletes the local row; any other result
						// leaves both the row and the confirmation dialog in place.
						if (s_result != null && s_result.equals("OK")) {
							DatabaseHelper db = new DatabaseHelper(
									L1_ShopType_DecListActivity.this);
							SQLiteDatabase sql = db.getWritableDatabase();
							sql.beginTransaction();
							// The row id comes from `list_dec` at the position captured when the
							// row's delete button was bound.
							sql.execSQL("delete from shinn_shopdec"
									+ " where `id` = '"
									+ list_dec.get(position).getId() + "'");
							sql.setTransactionSuccessful();
							sql.endTransaction();
							sql.close();
							db.close();

							Toast.makeText(L1_ShopType_DecListActivity.this,
									"删除成功", Toast.LENGTH_SHORT).show();
							dialog_tips.dismiss();
							// Reloads from the database so the deleted product disappears from the
							// list.
							updateInfo();
						}
					} else {
						Tools.toastStr(
								L1_ShopType_DecListActivity.this,
								L1_ShopType_DecListActivity.this
										.getString(R.string.exception_connect_faile));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs on every outcome of parsing, including the early return and
					// `JSONException`.
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				dialog.dismiss();
				Tools.toastStr(L1_ShopType_DecListActivity.this,
						L1_ShopType_DecListActivity.this
								.getString(R.string.exception_connect_faile));
			}
		});
	}

	/**
	 * Reuses `convertView` when one is offered and inflates item_shoplist_declist_shangpin
	 * otherwise. Child views are looked up again on every call.
	 */
	BaseAdapter base_dec = new BaseAdapter() {

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View layout = null;
			if (convertView != null)
				layout = convertView;
			else
				layout = View.inflate(L1_ShopType_DecListActivity.this,
					R.layout.item_shoplist_declist_shangpin, null);

			ImageView iv_icon = (ImageView) layout
					.findViewById(R.id.iv_shopdec_icon);
			
			ImageView iv_delete = (ImageView) layout
					.findViewById(R.id.iv_shopdec_delete);
			
			TextView tv_name = (TextView) layout
					.findViewById(R.id.tv_shopdec_name);
			TextView tv_sell_num = (TextView) layout
					.findViewById(R.id.tv_shopdec_num);
			TextView tv_price = (TextView) layout
					.findViewById(R.id.tv_shopdec_price);

			final ShopDecModel model = list_dec.get(position);
			
			// The listener is attached again on each bind, so it always captures the position that
			// this row currently shows.
			iv_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					L1_CustomDialog_Tips dialog_tip = new L1_CustomDialog_Tips(
							L1_ShopType_DecListActivity.this,
							R.style.MyDialog,
							new L1_CustomDialog_Tips.CustomDialogTipsListener() {

								@Override
								public void pressOk(
										L1_CustomDialog_Tips dialog) {
									ConnectDelete(position, dialog);
								}

								@Override
								public void pressCancel(
										L1_CustomDialog_Tips dialog) {
									dialog.dismiss();
								}
							});
					dialog_tip.show();
					// The title and cancelable flag are set after `show`, and the dialog can only
					// be closed through its OK or cancel handlers.
					dialog_tip.setTitle("确定要删除该商品吗？");
					dialog_tip.setCancelable(false);
					
				}
			});

			// Images load only when the loader, the options and the fade listener all exist.
			if (imageLoader != null && options != null
					&& animateFirstListener != null) {
				// The image URL is the fixed storage host followed by the model's url path.
				imageLoader.displayImage("http://storage.shop.example" + model.getUrl(),
						iv_icon, options, animateFirstListener);
			}

			tv_name.setText(model.getName());

			tv_sell_num.setText("总销量" + model.getNum());

			// For example, price "12.5" renders as ￥12.5/份, with the ￥12.5 part drawn in #f15a24.
			tv_price.setText(Html.fromHtml("<font color='#f15a24'>￥"+model.getPrice()+"</font>/份"));

			return layout;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the model; the click handler reads
			// `list_dec` directly instead.
			return position;
		}

		@Override
		public int getCount() {
			return list_dec.size();
		}
	};

	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so it is shared by every instance of the listener for the life
		 * of the process. It records which URIs have already faded in.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				// Each URI fades in over 500 ms only the first time it loads; later loads show the
				// image without animation.
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Back closes the screen; add opens `AddProductActivity` for a new product in this
		// category.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_shop_type_tj:
			Intent intent = new Intent();
			intent.putExtra("type_name", type_name);
			intent.putExtra("type_id", type_id);
			intent.setClass(L1_ShopType_DecListActivity.this,
					AddProductActivity.class);
			startActivity(intent);

			break;

		default:
			break;
		}

	}
}
