/*
 * Gathers a second page of registration details: a name, a category, a three-level place and two
 * more text fields, then sends a request for them. Category and place options are fetched once
 * over HTTP by ConnectType and ConnectPlace, cached in list_type and list_place, and shown in one
 * shared overlay ListView fed by the adapter base. The field type picks which list the adapter and
 * the item click handler read (0 for category, anything else for place), so it has to be set
 * before the overlay is shown or refreshed. Picking a place entry that carries "nodes" swaps
 * list_place_copy for its children, so the user drills down city, qu and quan until reaching a
 * leaf. The submit branch validates the inputs, then ConnectNext computes a sign over them and
 * posts it, and an "OK" reply sets AppConfig.auto_login and closes the activity.
 */
package com.rensavel.shop.activity;

import android.os.Bundle;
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

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rensavel.shop.AppConfig;
import com.rensavel.shop.R;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.StringUtils;
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.MyProgressDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegTwoActivity extends BaseActivity implements View.OnClickListener {
	// header标题
	TextView top_title;
	ImageView iv_back, iv_search, iv_delete;
	EditText input_name, input_contactname, input_zhizhaohao;
	Button button_type, button_place;
	RelativeLayout rl_type, rl_type_black;
	ListView listview_type;

	/**
	 * Top-level categories, each a map with keys cid, name, paixu and nodes, where nodes is the
	 * raw childNodes JSON text or "".
	 */
	ArrayList<HashMap<String, String>> list_type = new ArrayList<HashMap<String, String>>();
	/**
	 * Top-level places in the same map shape, kept unchanged as a cache so each place selection
	 * can restart from the top.
	 */
	ArrayList<HashMap<String, String>> list_place = new ArrayList<HashMap<String, String>>();
	/**
	 * The place level currently shown in the overlay; drilling down replaces its contents, never
	 * those of list_place.
	 */
	ArrayList<HashMap<String, String>> list_place_copy = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.a1_regtwo, WebViewActivity.class);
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
		top_title = (TextView) findViewById(R.id.top_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		input_name = (EditText) findViewById(R.id.ev_name);
		input_contactname = (EditText) findViewById(R.id.ev_contackname);
		input_zhizhaohao = (EditText) findViewById(R.id.ev_zhizhaohao);
		button_type = (Button) findViewById(R.id.button_type);
		button_place = (Button) findViewById(R.id.button_place);
		rl_type = (RelativeLayout) findViewById(R.id.rl_type);
		rl_type_black = (RelativeLayout) findViewById(R.id.rl_type_black);
		listview_type = (ListView) findViewById(R.id.listview_type);

		iv_back.setOnClickListener(this);
		button_type.setOnClickListener(this);
		button_place.setOnClickListener(this);
		rl_type_black.setOnClickListener(this);

		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		top_title.setText("补充资料");

		// The adapter reads type on every call, so each change of type or list must be followed by
		// notifyDataSetChanged.
		listview_type.setAdapter(base);
		listview_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ArrayList<HashMap<String, String>> child_nodes = null;
				HashMap<String, String> map = null;
				// position indexes the same list that getCount chose, so both places must branch
				// on type the same way.
				if (type == 0) {
					map = list_type.get(position);
				} else {
					map = list_place_copy.get(position);
				}

				String child_name = map.get("name");
				String child_cid = map.get("cid");
				// nodes is never null because every map gets that key; "" marks a leaf, anything
				// else is parsed into child maps of the same four keys.
				if (!map.get("nodes").equals("")) {
					child_nodes = new ArrayList<HashMap<String, String>>();

					try {
						JSONArray jsonary = new JSONArray(map.get("nodes"));
						for (int i = 0; i < jsonary.length(); i++) {
							JSONObject obj = jsonary.getJSONObject(i);
							HashMap<String, String> temp_map = new HashMap<String, String>();

							String s_cid = obj.getString("cid");
							String s_name = obj.getString("name");
							String s_paixu = obj.getString("paixu");
							String s_nodes = "";
							if (obj.has("childNodes")) {
								s_nodes = obj.getString("childNodes");
							}
							temp_map.put("cid", s_cid);
							temp_map.put("name", s_name);
							temp_map.put("paixu", s_paixu);
							temp_map.put("nodes", s_nodes);
							child_nodes.add(temp_map);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Categories have one level, so the first pick is final.
				if (type == 0) {
					input_type_id = child_cid;
					input_type_name = child_name;
				} else {
					// Each place pick fills the first still-empty level. Example: with city and qu
					// names already set, this pick lands in quan. The slots are emptied again by
					// reopening place selection or by pressBlack.
					if (input_place_cityname.equals("")) {
						input_place_cityid = child_cid;
						input_place_cityname = child_name;
					} else if (input_place_quname.equals("")) {
						input_place_quid = child_cid;
						input_place_quname = child_name;
					} else if (input_place_quanname.equals("")) {
						input_place_quanid = child_cid;
						input_place_quanname = child_name;
					}
				}

				if (type == 0) {
					rl_type.setVisibility(View.INVISIBLE);
					button_type.setText(input_type_name);
				} else {
					// A non-null child list means drill down and keep the overlay open; a leaf
					// closes it and shows the names joined, e.g. city "A" and qu "B" with no quan
					// give "AB".
					if (child_nodes != null) {
						list_place_copy.clear();
						list_place_copy.addAll(child_nodes);
					} else {
						rl_type.setVisibility(View.INVISIBLE);
						button_place.setText(input_place_cityname
								+ input_place_quname + input_place_quanname);
					}
				}
				base.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_register:
			// Checks run in order and only the first failing one shows a toast; emptiness is
			// checked before every length limit.
			if (input_name.getText().toString().length() == 0) {
				Tools.toastStr(this, "公司名称不能为空");
			} else if (input_type_id.length() == 0) {
				Tools.toastStr(this, "分类不能为空");
			} else if (input_place_cityid.length() == 0
					|| input_place_quid.length() == 0
					|| input_place_quanid.length() == 0) {
				Tools.toastStr(this, "地区不能为空");
			} else if (input_contactname.getText().toString().length() == 0) {
				Tools.toastStr(this, "联系人名称不能为空");
			} else if (input_zhizhaohao.getText().toString().length() == 0) {
				Tools.toastStr(this, "电话不能为空");
			} else if (input_name.getText().toString().length() > 50) {
				Tools.toastStr(this, "公司名称长度不能大于50");
			} else if (input_contactname.getText().toString().length() > 5) {
				Tools.toastStr(this, "联系人名称长度不能大于5");
			} else if (input_zhizhaohao.getText().toString().length() > 50) {
				Tools.toastStr(this, "营业执照号长度不能大于50");
			} else {
				// Name and contact are URL-encoded and passed through StringUtils.replaceSymbol;
				// the last field goes as typed, and AppConfig.auto_comname fills the first
				// argument.
				ConnectNext(AppConfig.auto_comname,
						StringUtils.replaceSymbol(URLEncoder.encode(input_name
								.getText().toString())), input_type_id,
						input_place_cityid, input_place_quid,
						input_place_quanid,
						StringUtils.replaceSymbol(URLEncoder
								.encode(input_contactname.getText().toString())),
						input_zhizhaohao.getText().toString());
			}
			break;
		case R.id.button_type:
			// The first tap fetches, and requestType opens the overlay on success; later taps
			// reuse the cache and keep the current category until a new pick.
			if (list_type.size() == 0) {
				ConnectType();
			} else {
				type = 0;
				rl_type.setVisibility(View.VISIBLE);
				base.notifyDataSetChanged();
			}
			break;
		case R.id.button_place:
			if (list_place.size() == 0) {
				ConnectPlace();
			} else {
				// Reopening restarts at the top level and clears the earlier choice, while the
				// button keeps its old text until a new leaf is picked or the backdrop is tapped.
				list_place_copy.clear();
				list_place_copy.addAll(list_place);
				input_place_cityid = input_place_quid = input_place_quanid = "";
				input_place_cityname = input_place_quname = input_place_quanname = "";

				type = 1;
				rl_type.setVisibility(View.VISIBLE);
				base.notifyDataSetChanged();
			}
			break;
		case R.id.rl_type_black:
			pressBlack();
			break;
		case R.id.iv_back:
			finish();
			break;
		}
	}

	/**
	 * Called from a tap on the dim backdrop: it discards the selection of whichever kind the
	 * overlay is showing, resets that button's label and hides the overlay.
	 */
	public void pressBlack() {
		if (type == 0) {
			input_type_id = "";
			input_type_name = "";
			button_type.setText("选择分类");
		} else {
			list_place_copy.clear();
			input_place_cityid = "";
			input_place_quid = "";
			input_place_quanid = "";
			input_place_cityname = "";
			input_place_quname = "";
			input_place_quanname = "";
			button_place.setText("选择地区");
		}
		rl_type.setVisibility(View.INVISIBLE);
	}

	/**
	 * getItem and getItemId both return the position; rows are reused through convertView and only
	 * the name text is set.
	 */
	BaseAdapter base = new BaseAdapter() {
		@Override
		public int getCount() {
			return type == 0 ? list_type.size() : list_place_copy.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView != null) {
				view = convertView;
			} else {
				view = View.inflate(RegTwoActivity.this, R.layout.item_reg, null);
			}
			TextView tv_name = (TextView) view
					.findViewById(R.id.tv_shoptype_name);

			HashMap<String, String> map;
			if (type == 0) {
				map = list_type.get(position);
			} else {
				map = list_place_copy.get(position);
			}
			String child_name = map.get("name");
			tv_name.setText(child_name);
			return view;

		}

	};

	/**
	 * 0 while the overlay shows categories, 1 while it shows places; set by the button handlers
	 * and the fetch callbacks.
	 */
	int type = 0;
	/**
	 * Empty string means not chosen; these are tested with equals("") and length(), so they must
	 * never be set to null.
	 */
	String input_type_id = "";
	String input_type_name = "";
	String input_place_cityid = "";
	String input_place_quid = "";
	String input_place_quanid = "";
	String input_place_cityname = "";
	String input_place_quname = "";
	String input_place_quanname = "";

	public void ConnectType() {
		// The sign covers only the session; the request carries sign, act com_regcate and session.
		String signStr = ParameterTools.getSign(
				new String[] { "session" },
				new String[] { Tools.getSession(this) });

		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { signStr,
				"com_regcate", Tools.getSession(this) });
		requestType("https://api.shop.example", "/app_com.php", rp);
	}

	public void ConnectPlace() {
		// Same request shape as ConnectType, with act com_regcity.
		String signStr = ParameterTools.getSign(new String[] { "session" },
				new String[] { Tools.getSession(this) });

		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { signStr,
				"com_regcity", Tools.getSession(this) });
		requestPlace("https://api.shop.example", "/app_com.php", rp);
	}

	public void ConnectNext(String s_comname, String s_title, String s_cateid,
			String s_cityid, String s_quid, String s_quanid,
			String s_lianxiren, String s_zhizhaohao) {
		// The sign covers the eight values under their keys in this order; the posted params are
		// sign, act com_reg2 and session.
		String signStr = ParameterTools.getSign(new String[] { "comname",
				"title", "cateid", "cityid", "quid", "quanid", "lianxiren",
				"zhizhaohao" }, new String[] { s_comname, s_title, s_cateid,
				s_cityid, s_quid, s_quanid, s_lianxiren, s_zhizhaohao });

		RequestParams rp = ParameterTools.getRequestParams(new String[] {
				"sign", "act", "session" }, new String[] { signStr, "com_reg2",
				Tools.getSession(this) });
		requestNext("https://api.shop.example", "/app_com.php", rp);
	}

	public void requestNext(String urlHead, String urlBody, RequestParams rp) {
		final MyProgressDialog dialog = new MyProgressDialog(this);
		dialog.show();
		String url = urlHead + urlBody;
		// mHttpc comes from BaseActivity; the dialog shown above is dismissed on both the success
		// path and the failure path.
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The body is decoded with the platform default charset.
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);

				try {
					JSONObject jObj = new JSONObject(jsonStr);
					StatusModel sm = null;
					// With no status key, sm stays null and ExceptionToastTools.ifError alone
					// decides how that is treated.
					if (jObj.has("status")) {
						sm = StatusModel.getStatusFromJson(
								jObj.getJSONObject("status"), RegTwoActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, RegTwoActivity.this)) {
						// org.json throws JSONException when data is missing or not an object; the
						// catch below handles it, and finally still closes the dialog.
						JSONObject jsonobj = jObj.getJSONObject("data");
						if (jsonobj == null) {
							return;
						}
						String s_res = jsonobj.getString("com_reg2");
						// Any reply other than "OK" leaves the activity open and shows no message.
						if (s_res != null && s_res.equals("OK")) {
							// The flag is set before finish so whatever screen resumes next can
							// already see it.
							AppConfig.auto_login = true;

							finish();
						}
					} else {
						// ifError reported a problem, so a generic connection toast is shown; the
						// return still runs the finally block.
						Tools.toastStr(RegTwoActivity.this,
								getString(R.string.exception_connect_faile));
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs on every exit from onSuccess, including the early returns and JSON
					// errors, so the dialog never stays open.
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Covers transport errors and non-success HTTP status codes.
				dialog.dismiss();
				Tools.toastStr(RegTwoActivity.this,
						getString(R.string.exception_connect_faile));
			}
		});
	}

	public void requestType(String urlHead, String urlBody, RequestParams rp) {
		final MyProgressDialog dialog = new MyProgressDialog(this);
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
						sm = StatusModel.getStatusFromJson(
								jObj.getJSONObject("status"), RegTwoActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, RegTwoActivity.this)) {
						JSONArray jsonary = jObj.getJSONArray("data");
						if (jsonary == null) {
							return;
						}
						// Entries are appended, so the list is only expected to fill once;
						// button_type calls ConnectType only while list_type is empty. Each entry
						// keeps its childNodes text unparsed until it is clicked.
						for (int i = 0; i < jsonary.length(); i++) {
							JSONObject obj = jsonary.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();

							String s_cid = obj.getString("cid");
							String s_name = obj.getString("name");
							String s_paixu = obj.getString("paixu");
							String s_nodes = "";
							if (obj.has("childNodes")) {
								s_nodes = obj.getString("childNodes");
							}
							map.put("cid", s_cid);
							map.put("name", s_name);
							map.put("paixu", s_paixu);
							map.put("nodes", s_nodes);
							list_type.add(map);
						}

						// type is set before the overlay is shown so the adapter reads list_type.
						type = 0;
						rl_type.setVisibility(View.VISIBLE);
						base.notifyDataSetChanged();
					} else {
						Tools.toastStr(RegTwoActivity.this,
								getString(R.string.exception_connect_faile));
						return;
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
				Tools.toastStr(RegTwoActivity.this,
						getString(R.string.exception_connect_faile));
			}
		});
	}

	public void requestPlace(String urlHead, String urlBody, RequestParams rp) {
		final MyProgressDialog dialog = new MyProgressDialog(this);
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
						sm = StatusModel.getStatusFromJson(
								jObj.getJSONObject("status"), RegTwoActivity.this);
					}
					if (!ExceptionToastTools.ifError(sm, RegTwoActivity.this)) {
						// As with category loading, a missing data array throws JSONException and
						// reaches the catch.
						JSONArray jsonary = jObj.getJSONArray("data");
						if (jsonary == null) {
							return;
						}
						for (int i = 0; i < jsonary.length(); i++) {
							JSONObject obj = jsonary.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();

							String s_cid = obj.getString("cid");
							String s_name = obj.getString("name");
							String s_paixu = obj.getString("paixu");
							String s_nodes = "";
							if (obj.has("childNodes")) {
								s_nodes = obj.getString("childNodes");
							}
							map.put("cid", s_cid);
							map.put("name", s_name);
							map.put("paixu", s_paixu);
							map.put("nodes", s_nodes);
							list_place.add(map);
						}

						// The shown level is refilled from the cache so drilling down edits only
						// the copy.
						list_place_copy.clear();
						list_place_copy.addAll(list_place);

						// Place mode must be set before notifyDataSetChanged so getCount and
						// getView read list_place_copy.
						type = 1;
						rl_type.setVisibility(View.VISIBLE);
						base.notifyDataSetChanged();
					} else {
						Tools.toastStr(RegTwoActivity.this,
								getString(R.string.exception_connect_faile));
						return;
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
				// The dialog is closed first, then the same generic toast used for server-side
				// errors is shown.
				dialog.dismiss();
				Tools.toastStr(RegTwoActivity.this,
						getString(R.string.exception_connect_faile));
			}
		});
	}

}
