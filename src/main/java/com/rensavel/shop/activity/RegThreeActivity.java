/*
 * Runs the image-upload step of shop registration: a four-row list of slots for a logo, a business
 * licence, both sides of an ID card and up to eight shop photos. Tapping a slot records its tag in
 * now_photo_index and opens a menu for the camera or the gallery. onActivityResult decodes the
 * image at reduced size and saves it to a temporary file. goUploadImage then posts that file; the
 * returned URL is stored in the field for that slot and the list is redrawn. The finish button
 * checks that every required slot has a URL and submits all of them joined with "|"; on an "OK"
 * reply it sets AppConfig.auto_login and closes the screen.
 */
package com.rensavel.shop.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.MyProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegThreeActivity extends BaseActivity implements
		OnClickListener {
	ImageView iv_back, iv_delete, iv_search;// 上面的标题
	TextView top_title;// 上面的标题
	ListView listview;
	
	// 拍照照片存放
	public static final File FILE_SDCARD = Environment
			.getExternalStorageDirectory();
	public static final File PHOTO_DIR = new File(FILE_SDCARD
			+ "/snlianshop/");
	/**
	 * The two request codes tell onActivityResult whether a result came from the camera or from
	 * the gallery picker.
	 */
	private static final int CAMERA_WITH_DATA = 3023;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	/**
	 * Set by doTakePhoto before the camera starts and read only when a CAMERA_WITH_DATA result
	 * arrives, so it must survive the activity being recreated in between.
	 */
	private File mCurrentPhotoFile;

	/**
	 * Holds a slot tag from "0" to "11". It is set when a slot is tapped and parsed with
	 * Integer.parseInt when the picker result returns, so the tag scheme and this field must stay
	 * in step.
	 */
	String now_photo_index = "";// 当前选择的是哪个Button
	/**
	 * Indexed like the slot tags: 0 logo, 1 licence, 2 and 3 ID front and back, 4–11 shop photos.
	 * A null entry means there is no decoded preview for that slot.
	 */
	Bitmap[] photo = new Bitmap[12];
	
	/**
	 * Each URL field starts empty, and an empty string means "not uploaded"; setChildState and the
	 * finish check both test equals("").
	 */
	String url_logo = "";
	String url_zhizhao = "";
	String url_shenfenzheng_1 = "";
	String url_shenfenzheng_2 = "";
	/**
	 * The eight shop URLs map to slot tags 4–11, so url_shops[i] pairs with photo[i + 4].
	 */
	String url_shops[] = {"","","","","","","",""};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(RegThreeActivity.this, R.layout.a1_regthree, WebViewActivity.class);
		// init looks up its views by id, so it must run after Template.initMe has set up the
		// layout.
		init();
		// The system may have ended this screen while the camera or the gallery was open.
		if (savedInstanceState != null) {
			now_photo_index = savedInstanceState.getString("now_photo_index");
			mCurrentPhotoFile = (File) savedInstanceState.getSerializable("mCurrentPhotoFile");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The slot tag and the camera file are saved here so a result that arrives after
		// recreation still reaches the right slot and file.
		outState.putString("now_photo_index", now_photo_index);
		outState.putSerializable("mCurrentPhotoFile", mCurrentPhotoFile);
	}

	@Override
	protected void onDestroy() {
		// Frees all twelve preview bitmaps; recycleBitmap skips null slots, so slots that were
		// never filled cost nothing.
		for(int i =0 ;i<photo.length;i++){
			recycleBitmap(i);
		}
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
	 * Wires the title bar, hides the search and delete icons, and attaches the adapter that draws
	 * the four upload rows.
	 */
	void init() {
		top_title = (TextView)findViewById(R.id.top_title);
		iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_search = (ImageView)findViewById(R.id.iv_search);
		iv_delete = (ImageView)findViewById(R.id.iv_delete);
		listview = (ListView) findViewById(R.id.listview);
		iv_back.setOnClickListener(this);
		
		iv_search.setVisibility(View.INVISIBLE);
		iv_delete.setVisibility(View.INVISIBLE);
		top_title.setText("上传资料");
		
		// base is a field initializer, so it already exists when init runs.
		listview.setAdapter(base);
	}

	/**
	 * Always reports four rows and rebuilds each row from the URL fields and the photo array on
	 * every getView, so base.notifyDataSetChanged() is the only refresh that uploads and deletes
	 * need.
	 */
	BaseAdapter base = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Rows are recycled, so everything below resets or reassigns visibility and tags
			// instead of trusting the old state of the view.
			if (convertView != null) {
				view = convertView;
			} else {
				view = View.inflate(RegThreeActivity.this, R.layout.item_addreg, null);
			}
			TextView tv_title = (TextView) view.findViewById(R.id.addreg_title);
			TextView tv_finish = (TextView) view.findViewById(R.id.addreg_finish);
			View view_line = (View) view.findViewById(R.id.addreg_line);
			LinearLayout ll_image1 = (LinearLayout) view.findViewById(R.id.ll_image);
			LinearLayout ll_image2 = (LinearLayout) view.findViewById(R.id.ll_image2);
			
			RelativeLayout rl_addreg_1 = (RelativeLayout) view.findViewById(R.id.rl_addreg_1);
			RelativeLayout rl_addreg_2 = (RelativeLayout) view.findViewById(R.id.rl_addreg_2);
			RelativeLayout rl_addreg_3 = (RelativeLayout) view.findViewById(R.id.rl_addreg_3);
			RelativeLayout rl_addreg_4 = (RelativeLayout) view.findViewById(R.id.rl_addreg_4);
			RelativeLayout rl_addreg_5 = (RelativeLayout) view.findViewById(R.id.rl_addreg_5);
			RelativeLayout rl_addreg_6 = (RelativeLayout) view.findViewById(R.id.rl_addreg_6);
			RelativeLayout rl_addreg_7 = (RelativeLayout) view.findViewById(R.id.rl_addreg_7);
			RelativeLayout rl_addreg_8 = (RelativeLayout) view.findViewById(R.id.rl_addreg_8);
			
			final Button button_add_1 = (Button) view.findViewById(R.id.addreg_add_1);
			ImageView image_src_1 = (ImageView) view.findViewById(R.id.addreg_src_1);
			ImageView image_close_1 = (ImageView) view.findViewById(R.id.addreg_close_1);
			final Button button_add_2 = (Button) view.findViewById(R.id.addreg_add_2);
			ImageView image_src_2 = (ImageView) view.findViewById(R.id.addreg_src_2);
			ImageView image_close_2 = (ImageView) view.findViewById(R.id.addreg_close_2);
			final Button button_add_3 = (Button) view.findViewById(R.id.addreg_add_3);
			ImageView image_src_3 = (ImageView) view.findViewById(R.id.addreg_src_3);
			ImageView image_close_3 = (ImageView) view.findViewById(R.id.addreg_close_3);
			final Button button_add_4 = (Button) view.findViewById(R.id.addreg_add_4);
			ImageView image_src_4 = (ImageView) view.findViewById(R.id.addreg_src_4);
			ImageView image_close_4 = (ImageView) view.findViewById(R.id.addreg_close_4);
			final Button button_add_5 = (Button) view.findViewById(R.id.addreg_add_5);
			ImageView image_src_5 = (ImageView) view.findViewById(R.id.addreg_src_5);
			ImageView image_close_5 = (ImageView) view.findViewById(R.id.addreg_close_5);
			final Button button_add_6 = (Button) view.findViewById(R.id.addreg_add_6);
			ImageView image_src_6 = (ImageView) view.findViewById(R.id.addreg_src_6);
			ImageView image_close_6 = (ImageView) view.findViewById(R.id.addreg_close_6);
			final Button button_add_7 = (Button) view.findViewById(R.id.addreg_add_7);
			ImageView image_src_7 = (ImageView) view.findViewById(R.id.addreg_src_7);
			ImageView image_close_7 = (ImageView) view.findViewById(R.id.addreg_close_7);
			final Button button_add_8 = (Button) view.findViewById(R.id.addreg_add_8);
			ImageView image_src_8 = (ImageView) view.findViewById(R.id.addreg_src_8);
			ImageView image_close_8 = (ImageView) view.findViewById(R.id.addreg_close_8);
			
			//注册按钮点击事件
			button_add_1.setOnCreateContextMenuListener(ocm);
			button_add_2.setOnCreateContextMenuListener(ocm);
			button_add_3.setOnCreateContextMenuListener(ocm);
			button_add_4.setOnCreateContextMenuListener(ocm);
			button_add_5.setOnCreateContextMenuListener(ocm);
			button_add_6.setOnCreateContextMenuListener(ocm);
			button_add_7.setOnCreateContextMenuListener(ocm);
			button_add_8.setOnCreateContextMenuListener(ocm);
			
			//设置点击事件
			button_add_1.setOnClickListener(onclicklistener);
			button_add_2.setOnClickListener(onclicklistener);
			button_add_3.setOnClickListener(onclicklistener);
			button_add_4.setOnClickListener(onclicklistener);
			button_add_5.setOnClickListener(onclicklistener);
			button_add_6.setOnClickListener(onclicklistener);
			button_add_7.setOnClickListener(onclicklistener);
			button_add_8.setOnClickListener(onclicklistener);
			//设置X点击事件
			image_close_1.setOnClickListener(onclicklistener_close);
			image_close_2.setOnClickListener(onclicklistener_close);
			image_close_3.setOnClickListener(onclicklistener_close);
			image_close_4.setOnClickListener(onclicklistener_close);
			image_close_5.setOnClickListener(onclicklistener_close);
			image_close_6.setOnClickListener(onclicklistener_close);
			image_close_7.setOnClickListener(onclicklistener_close);
			image_close_8.setOnClickListener(onclicklistener_close);

			//先全部显示一下
			rl_addreg_1.setVisibility(View.VISIBLE);
			rl_addreg_2.setVisibility(View.VISIBLE);
			rl_addreg_3.setVisibility(View.VISIBLE);
			rl_addreg_4.setVisibility(View.VISIBLE);
			rl_addreg_5.setVisibility(View.VISIBLE);
			rl_addreg_6.setVisibility(View.VISIBLE);
			rl_addreg_7.setVisibility(View.VISIBLE);
			rl_addreg_8.setVisibility(View.VISIBLE);
			tv_finish.setVisibility(View.VISIBLE);
			view_line.setVisibility(View.VISIBLE);
			ll_image2.setVisibility(View.VISIBLE);
			
			// Rows 0 and 1 use only the first slot, and its tag ("0" or "1") is the index later
			// used for the URL field and photo[].
			if(position==0){//上传LOGO
				tv_title.setText("上传LOGO");
				button_add_1.setTag("0");
				image_close_1.setTag("0");
				rl_addreg_2.setVisibility(View.INVISIBLE);
				rl_addreg_3.setVisibility(View.INVISIBLE);
				rl_addreg_4.setVisibility(View.INVISIBLE);
				tv_finish.setVisibility(View.GONE);
				ll_image2.setVisibility(View.GONE);
			}else if(position==1){//上传营业执照
				tv_title.setText("上传营业执照");
				button_add_1.setTag("1");
				image_close_1.setTag("1");
				rl_addreg_2.setVisibility(View.INVISIBLE);
				rl_addreg_3.setVisibility(View.INVISIBLE);
				rl_addreg_4.setVisibility(View.INVISIBLE);
				tv_finish.setVisibility(View.GONE);
				ll_image2.setVisibility(View.GONE);
			}else if(position==2){//上传身份证(正、反面)
				tv_title.setText("上传身份证(正、反面)");
				button_add_1.setTag("2");
				image_close_1.setTag("2");
				button_add_2.setTag("3");
				image_close_2.setTag("3");
				rl_addreg_3.setVisibility(View.INVISIBLE);
				rl_addreg_4.setVisibility(View.INVISIBLE);
				tv_finish.setVisibility(View.GONE);
				ll_image2.setVisibility(View.GONE);
			}else if(position==3){//上传店面图
				tv_title.setText("上传店面图");
				view_line.setVisibility(View.INVISIBLE);
				int dianmian_num=0;
				// The place of the last non-empty shop URL (1-8, 0 for none) decides how many shop slots
				// are shown, so a photo after a deleted one stays shown.
				for(int i=0;i<url_shops.length;i++){
					if(!url_shops[i].equals("")){
						dianmian_num=i+1;
					}
				}
				// Cases fall through on purpose. Starting at n, each case tags one slot and hides
				// the container after it, so containers 1..n+1 stay visible: the slots up to the
				// last uploaded photo plus one empty slot. Example: n = 2 runs cases 2–7, tags
				// buttons 3–8 with "6"–"11" and hides containers 4–8, leaving three. With n = 8
				// nothing is hidden.
				// A reused row may still carry the tags of rows 0-2, so all eight slots are tagged first.
				Button[] adds = {button_add_1, button_add_2, button_add_3, button_add_4, button_add_5, button_add_6, button_add_7, button_add_8};
				ImageView[] closes = {image_close_1, image_close_2, image_close_3, image_close_4, image_close_5, image_close_6, image_close_7, image_close_8};
				for(int i=0;i<adds.length;i++){
					adds[i].setTag(""+(4+i));
					closes[i].setTag(""+(4+i));
				}
				switch (dianmian_num) {
				case 0:
					button_add_1.setTag("4");
					image_close_1.setTag("4");
					rl_addreg_2.setVisibility(View.INVISIBLE);
				case 1:
					button_add_2.setTag("5");
					image_close_2.setTag("5");
					rl_addreg_3.setVisibility(View.INVISIBLE);
				case 2:
					button_add_3.setTag("6");
					image_close_3.setTag("6");
					rl_addreg_4.setVisibility(View.INVISIBLE);
				case 3:
					button_add_4.setTag("7");
					image_close_4.setTag("7");
					rl_addreg_5.setVisibility(View.INVISIBLE);
				case 4:
					button_add_5.setTag("8");
					image_close_5.setTag("8");
					rl_addreg_6.setVisibility(View.INVISIBLE);
				case 5:
					button_add_6.setTag("9");
					image_close_6.setTag("9");
					rl_addreg_7.setVisibility(View.INVISIBLE);
				case 6:
					button_add_7.setTag("10");
					image_close_7.setTag("10");
					rl_addreg_8.setVisibility(View.INVISIBLE);
				case 7:
					button_add_8.setTag("11");
					image_close_8.setTag("11");
					break;
				default:
					break;
				}
				// The second image row is shown only once a shop photo is uploaded past the
				// third slot.
				if(dianmian_num<=3){
					ll_image1.setVisibility(View.VISIBLE);
					ll_image2.setVisibility(View.GONE);
				}else{
					ll_image1.setVisibility(View.VISIBLE);
					ll_image2.setVisibility(View.VISIBLE);
				}
			}
			
			// A listener is attached on every row, but tv_finish is GONE on rows 0–2, so only the
			// shop row can submit.
			tv_finish.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 点完成
					if(!url_logo.equals("")){
						if(!url_zhizhao.equals("")){
							if(!url_shenfenzheng_1.equals("")&&!url_shenfenzheng_2.equals("")){
								boolean have =false;
								String total_dianmian="";
								// Empty shop entries are skipped when joining. Example: url_shops
								// = {"a","","b",...} gives total_dianmian = "a|b" and have = true.
								for(int i=0;i<url_shops.length;i++){
									if(!url_shops[i].equals("")){
										if(total_dianmian.equals("")){
											total_dianmian= url_shops[i];
										}else{
											total_dianmian+="|"+ url_shops[i];
										}
										have =true;
									}
								}
								if(have){
									ConnectNext(AppConfig.auto_comname, url_logo, url_zhizhao, url_shenfenzheng_1+"|"+url_shenfenzheng_2, total_dianmian);
								}else{
									Tools.toastStr(RegThreeActivity.this, "请上传店面图片");
								}
							}else{
								Tools.toastStr(RegThreeActivity.this, "请上传身份证正反面图片");
							}
						}else{
							Tools.toastStr(RegThreeActivity.this, "请上传营业执照图片");
						}				
					}else{
						Tools.toastStr(RegThreeActivity.this, "请上传LOGO图片");
					}
				}
			});
			
			
			// Each slot is paired with the photo[] index and URL field that match its tag, so a
			// slot shows its preview only once it has both.
			if(position == 0){
				setChildState(button_add_1,image_src_1,image_close_1,photo[0],url_logo);
			}else if(position == 1){
				setChildState(button_add_1,image_src_1,image_close_1,photo[1],url_zhizhao);
			}else if(position == 2){
				setChildState(button_add_1,image_src_1,image_close_1,photo[2],url_shenfenzheng_1);
				setChildState(button_add_2,image_src_2,image_close_2,photo[3],url_shenfenzheng_2);
			}else if(position == 3){
				setChildState(button_add_1,image_src_1,image_close_1,photo[4],url_shops[0]);
				setChildState(button_add_2,image_src_2,image_close_2,photo[5],url_shops[1]);
				setChildState(button_add_3,image_src_3,image_close_3,photo[6],url_shops[2]);
				setChildState(button_add_4,image_src_4,image_close_4,photo[7],url_shops[3]);
				setChildState(button_add_5,image_src_5,image_close_5,photo[8],url_shops[4]);
				setChildState(button_add_6,image_src_6,image_close_6,photo[9],url_shops[5]);
				setChildState(button_add_7,image_src_7,image_close_7,photo[10],url_shops[6]);
				setChildState(button_add_8,image_src_8,image_close_8,photo[11],url_shops[7]);
			}
			
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			// Rows are fixed, so the position itself serves as the id and the item.
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public int getCount() {
			// The four rows are logo, licence, ID card and shop photos, in that order.
			return 4;
		}
	};
	
	// 点击增加图片
	OnClickListener onclicklistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Button button = (Button)v;
			now_photo_index = button.getTag().toString();
			button.showContextMenu();
		}
	};
	
	// 点击删除图片
	OnClickListener onclicklistener_close = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageView image_close = (ImageView)v;
			now_photo_index = image_close.getTag().toString();
			int index = Integer.parseInt(now_photo_index);
			switch (index) {
			case 0:
				url_logo="";
				break;
			case 1:
				url_zhizhao="";
				break;
			case 2:
				url_shenfenzheng_1="";
				break;
			case 3:
				url_shenfenzheng_2="";
				break;
			case 4:
				url_shops[0]="";
				break;
			case 5:
				url_shops[1]="";
				break;
			case 6:
				url_shops[2]="";
				break;
			case 7:
				url_shops[3]="";
				break;
			case 8:
				url_shops[4]="";
				break;
			case 9:
				url_shops[5]="";
				break;
			case 10:
				url_shops[6]="";
				break;
			case 11:
				url_shops[7]="";
				break;
			default:
				break;
			}
			recycleBitmap(index);
			base.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;

		default:
			break;
		}
	}
	// 创建context menu响应事件.
	View.OnCreateContextMenuListener ocm = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			// The tag is taken again here because the menu can also open on a long press, which
			// does not pass through onclicklistener.
			now_photo_index = v.getTag().toString();
			menu.add(0, 0, 0, "拍照"); // groupId, itemId, order, title
			menu.add(0, 1, 0, "选择本地图片");
		}
	};
	
	/**
	 * Shows the preview and the close icon only when the slot has both an uploaded URL and a
	 * decoded bitmap; otherwise it shows the add button. If an upload fails, photo[] holds a
	 * bitmap but the URL stays empty, so the add button remains.
	 */
	public void setChildState(Button button_add,ImageView image_src,ImageView image_close,Bitmap bitmap,String url){
		if(!url.equals("")&&bitmap!=null){
			image_src.setVisibility(View.VISIBLE);
			image_close.setVisibility(View.VISIBLE);
			button_add.setVisibility(View.INVISIBLE);
			image_src.setImageBitmap(bitmap);
		}else{
			image_src.setVisibility(View.INVISIBLE);
			image_close.setVisibility(View.INVISIBLE);
			button_add.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Nulls the slot after recycling, so repeated calls for the same index are harmless.
	 */
	public void recycleBitmap(int n){
		if(photo[n]!=null){
			photo[n].recycle();
			photo[n]=null;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:// 从相机中选取
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				doTakePhoto();
			}else{
				Tools.toastStr(this, "没有检测到SD卡");
			}
			break;
		case 1:// 从相册中选取
			doPickPhotoFromGallery();
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	
	/**
	 * The camera is told to write to mCurrentPhotoFile through EXTRA_OUTPUT, so the result Intent
	 * carries no image and onActivityResult reads the file instead. If no camera app exists, the
	 * exception is logged and no result ever arrives.
	 */
	protected void doTakePhoto() {
		try {
			// mkdirs returns false when the directory already exists; its result is not needed
			// here.
			PHOTO_DIR.mkdirs();// 创建照片的存储目录
			mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	protected void doPickPhotoFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}
	/**
	 * Naming the file after the slot tag gives each slot its own file, so retaking a photo for a
	 * slot overwrites only that slot's file.
	 */
	private String getPhotoFileName() {
		return "uploadtmp_"+now_photo_index+".jpg";
	}
	
	/**
	 * Reads only the bounds first, then decodes with a sample size that reduces the image when
	 * both sides exceed the target. Example: a 4000×3000 image gives ratios 3000/435 ≈ 6.9 and
	 * 4000/960 ≈ 4.2; the height ratio is larger, so inSampleSize = ceil(6.9) = 7. If only one
	 * side is too big, the sample size stays 1.
	 */
	public Bitmap getBitmap(String path) {
		// 加载一张图片时，只获取图片的尺寸，而不是将整张图片加载到内存中。
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, ops);
		// 设定图片的大小
		ops.inSampleSize = 1;
		// 获取图片的原始尺寸
		int oHeight = ops.outHeight;
		int oWidth = ops.outWidth;
		// 设定显示到屏幕中图片的尺寸
		int contentHeight = 435;
		int contentWidth = 960;
		// 根据尺寸比例，算出图片的缩放值
		if (oHeight > contentHeight && oWidth > contentWidth) {
			// The larger of the two ratios is chosen so that both sides end up near or within the
			// target box.
			if ((float) oHeight / contentHeight < (float) oWidth / contentWidth) {
				ops.inSampleSize = (int) Math.ceil(((float) oWidth)
						/ contentWidth);
			} else {
				ops.inSampleSize = (int) Math.ceil(((float) oHeight)
						/ contentHeight);
			}
		} else {
			ops.inSampleSize = 1;
		}

		// This must be reset, or the second decodeFile would again return no bitmap and fill in
		// only the sizes.
		ops.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(path, ops);
	}

	/**
	 * Resolves a content URI to a file path by reading the media DATA column of the first row. The
	 * managed cursor's lifecycle is tied to this activity.
	 */
	public String getTruthPath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };

		Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);

		int actual_image_column_index = actualimagecursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		actualimagecursor.moveToFirst();

		return actualimagecursor
				.getString(actual_image_column_index);
	}
	
	/**
	 * Cancelled or failed picks return early, so the slot keeps its previous state. Both branches
	 * then decode a reduced bitmap, save it as uploadtmp_<tag>.jpg and upload that saved file
	 * rather than the original.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {// 跳过来的时候，没有成功
			return;
		}
		switch (requestCode) {
		case PHOTO_PICKED_WITH_DATA:
			if(data!=null){
				// now_photo_index was set before the picker opened and, if needed, restored in
				// onCreate, so it still names the slot being filled.
				int index = Integer.parseInt(now_photo_index);
				Uri uri = data.getData();//获取图片uri
				String s_path;
				// A URI path ending in an image extension is used directly as a file path; any
				// other URI goes through the media store lookup.
				if(uri.getPath().endsWith(".jpg")||uri.getPath().endsWith(".png")||uri.getPath().endsWith(".jpeg")){
					s_path = uri.getPath();
				}else{
					s_path = getTruthPath(uri);
				}
				photo[index]=getBitmap(s_path);
				Tools.saveBitmap(photo[index], "uploadtmp_"+now_photo_index+".jpg");
				// This path must match where Tools.saveBitmap writes the file, or the upload would
				// attach a missing or stale file.
				String path = Environment.getExternalStorageDirectory()+ "/snlianshop/"+ "uploadtmp_"+now_photo_index+".jpg";
				goUploadImage(index,path);
			}
			break;
		case CAMERA_WITH_DATA:
			int index = Integer.parseInt(now_photo_index);
			// The camera wrote to this file through EXTRA_OUTPUT, which is why the data Intent is
			// not read in this branch.
			String allpath = mCurrentPhotoFile.getPath();
			photo[index]=getBitmap(allpath);
			Tools.saveBitmap(photo[index], "uploadtmp_"+now_photo_index+".jpg");
			String path = Environment.getExternalStorageDirectory()+ "/snlianshop/"+ "uploadtmp_"+now_photo_index+".jpg";
			goUploadImage(index,path);
			break;

		}
	}
	
	/**
	 * Signs the stored company id under the key comname together with the session, then sends
	 * act=com_upload with the image as the "file" part. If the file is missing, the exception is
	 * only logged and the request is still sent.
	 */
	public void goUploadImage(int index,String path){
		String signStr = ParameterTools.getSign(new String []{"comname","session"}, new String []{Tools.getValue(this, "companyid"),Tools.getSession(this)});
		RequestParams rp = ParameterTools.getRequestParams(new String[]{"sign", "act", "session"},
                new String[]{signStr, "com_upload",Tools.getSession(this)});
		try {
			rp.put("file", new File(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		requestUpload("https://api.example","/app_com.php", rp, index);
	}
	
	/**
	 * Shows a progress dialog and posts the upload. A successful reply that passes the status
	 * check carries data.com_upload.fileurl, which is stored in the field matching index; the
	 * mapping is the same one onclicklistener_close uses to clear it.
	 */
	public void requestUpload(final String urlHead, String urlBody,final RequestParams rp,final int index) {
        final MyProgressDialog dialog = new MyProgressDialog(this);
        dialog.show();
        final String url = urlHead + urlBody;
        mHttpc.post(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonStr = new String(responseBody);
                Tools.log("-----responseBody "+jsonStr);
                JSONObject jObj;
                try {
                    jObj = new JSONObject(jsonStr);
                    StatusModel sm = null;
                    if (jObj.has("status")) 
                    	sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"),RegThreeActivity.this);
					// ExceptionToastTools.ifError decides whether the status counts as an error;
					// only a non-error reply stores the URL.
					if (!ExceptionToastTools.ifError(sm,RegThreeActivity.this)) {					
						
                        JSONObject jsonobj = jObj.getJSONObject("data").getJSONObject("com_upload");
                        // A return inside the try still runs the finally block, so the dialog is
                        // dismissed on every path through onSuccess.
                        if (jsonobj==null) return;
                        String upload_url = jsonobj.getString("fileurl");
                        switch (index) {
						case 0:
							url_logo = upload_url;
							break;
						case 1:
							url_zhizhao = upload_url;
							break;
						case 2:
							url_shenfenzheng_1 = upload_url;
							break;
						case 3:
							url_shenfenzheng_2 = upload_url;
							break;
						case 4:
							url_shops[0] = upload_url;
							break;
						case 5:
							url_shops[1] = upload_url;
							break;
						case 6:
							url_shops[2] = upload_url;
							break;
						case 7:
							url_shops[3] = upload_url;
							break;
						case 8:
							url_shops[4] = upload_url;
							break;
						case 9:
							url_shops[5] = upload_url;
							break;
						case 10:
							url_shops[6] = upload_url;
							break;
						case 11:
							url_shops[7] = upload_url;
							break;
						default:
							break;
							}
                        // The redraw shows the new preview, and on the shop row it may reveal the
                        // next empty slot.
                        base.notifyDataSetChanged();
					}else{
						Tools.toastStr(RegThreeActivity.this, "添加失败,请稍后重新尝试");
					}
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally{
                	dialog.dismiss();
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
            	Tools.toastStr(RegThreeActivity.this, getString(R.string.exception_connect_faile));
            	 dialog.dismiss();
            }
        });
    }
	
	/**
	 * Signs the company name, the logo and licence URLs, the joined ID URLs ("front|back") and the
	 * joined shop URLs, and sends the signature with act=com_reg3.
	 */
	public void ConnectNext(String s_comname,String s_logo,String s_zhizhao,String s_shenfenzheng,String s_dianmian){
		
		String signStr = ParameterTools.getSign(new String[]{"comname", "logo", "zhizhao", "shenfenzheng", "dianmian"},
				new String[]{s_comname, s_logo, s_zhizhao, s_shenfenzheng, s_dianmian});
		RequestParams rp = ParameterTools.getRequestParams(new String[]{"sign", "act"},
                new String[]{signStr, "com_reg3"});
		requestNext("https://api.example","/app_com.php", rp);
	}
	/**
	 * Registration counts as done only when data.com_reg3 equals "OK"; it then sets
	 * AppConfig.auto_login and finishes the activity. Any other value leaves the screen open
	 * without a message.
	 */
	public void requestNext(String urlHead, String urlBody,RequestParams rp) {
        final MyProgressDialog dialog = new MyProgressDialog(this);
        dialog.show();
        final String url = urlHead + urlBody;
        mHttpc.post(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonStr = new String(responseBody);
                Tools.log("-----responseBody "+jsonStr);
                JSONObject jObj;
                try {
                    jObj = new JSONObject(jsonStr);
                    StatusModel sm = null;
                    if (jObj.has("status")) 
                    	sm = StatusModel.getStatusFromJson(jObj.getJSONObject("status"),RegThreeActivity.this);
					if (!ExceptionToastTools.ifError(sm,RegThreeActivity.this)) {
						
						JSONObject jsonobj = jObj.getJSONObject("data");
                        if (jsonobj==null) return;
                        String s_res = jsonobj.getString("com_reg3");
                        if(s_res!=null && s_res.equals("OK")){
                        	AppConfig.auto_login = true;
        					finish();
                        }
					}else{
						Tools.toastStr(RegThreeActivity.this, getString(R.string.exception_connect_faile));
					}
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally{
                	dialog.dismiss();
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
            	 // The dialog is dismissed before the toast, so a failed request never leaves the
            	 // progress dialog showing.
            	 dialog.dismiss();
            	Tools.toastStr(RegThreeActivity.this, getString(R.string.exception_connect_faile));
            }
        });
    }
}
