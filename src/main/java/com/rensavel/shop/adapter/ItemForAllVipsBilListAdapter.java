/*
 * Adapter for AllVipsBill rows, where each order can carry extra note lines. initMe stores the
 * rows and a map of notes keyed by order id. It also stores the image-loading objects and reads
 * the stored "beizhu_bill_list_max" setting as the number of notes shown per row. getView reuses
 * row views through a ViewHolder, binds the text in updateView and then starts the avatar load.
 * setOrder switches the trade column between the raw trade type and a red or black label.
 */
package com.rensavel.shop.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rensavel.shop.R;
import com.rensavel.shop.dao.AllVipsBill;
import com.rensavel.shop.dao.BillExtraInfo;
import com.rensavel.shop.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemForAllVipsBilListAdapter extends BaseAdapter implements SectionIndexer{
	Context context;
	private List<AllVipsBill> vipCells = new ArrayList<AllVipsBill>();
	Map<String ,List<BillExtraInfo>> billExtraInfoMap = new HashMap<String ,List<BillExtraInfo>>();
	ImageLoader imageLoader = null;
	DisplayImageOptions options = null;
	/**
	 * With the default of 1, only the first note of an order is shown unless the stored setting
	 * overrides it.
	 */
	int limitBeizhuSize = 1;
	/**
	 * "0" shows the raw trade type; any other value shows the 储值/消费 labels.
	 */
	String order_state = "0";
	private ImageLoadingListener animateFirstListener = null;

	public void initMe(Context context, List<AllVipsBill> cells,Map<String ,List<BillExtraInfo>> billExtraInfoMap,ImageLoader imageLoader,DisplayImageOptions options,ImageLoadingListener animateFirstListener) {
		this.context = context;
		vipCells = cells;
		this.billExtraInfoMap = billExtraInfoMap;
		this.imageLoader = imageLoader;
		this.options = options;
		this.animateFirstListener = animateFirstListener;
		// The stored setting must be numeric when present, because Integer.parseInt throws on
		// anything else; an empty or missing value keeps the default.
		String sizeStr = Tools.getValue(context, "beizhu_bill_list_max");
		if(!TextUtils.isEmpty(sizeStr)){
			limitBeizhuSize = Integer.parseInt(sizeStr);
		}
	}

	/**
	 * Only the field changes here; rows already on screen pick up the new mode the next time
	 * getView binds them.
	 */
	public void setOrder(String str){
		order_state = str;
	}
	
	@Override
	public int getCount() {
		return vipCells != null ? vipCells.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		Tools.log("----getView    --  " + position);
		AllVipsBill vipBill = vipCells.get(position);
		if (convertView == null) {
			view = View.inflate(context, R.layout.e1_viplist_cell, null);
			holder = new ViewHolder(view,0);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		holder.updateView(vipBill);
		// The avatar URL is built by putting the storage host in front of the bill's avatar path.
		// The load starts only when the loader, the options and the listener are all non-null.
		if (imageLoader != null && options != null && animateFirstListener != null) {
			imageLoader.displayImage("http://storage.example"+vipCells.get(position).getAvatar(), holder.iv_head,options, animateFirstListener);
		}
		return view;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	public final class ViewHolder {
		public final ImageView iv_head;
		public final TextView tv_name;
		public final TextView tv_beizhu;
		public final TextView tv_money;
		public final TextView tv_date;
		public final TextView tv_time;
		public final TextView tv_trade;
		public final ImageView iv_icon;
		public final LinearLayout ll_date;
		public ViewHolder(View v,int viewid) {
			iv_head = (ImageView) v.findViewById(R.id.iv_head);
			tv_name = (TextView) v.findViewById(R.id.tv_name);
			tv_trade = (TextView) v.findViewById(R.id.tv_trade);
			tv_money = (TextView) v.findViewById(R.id.tv_money);
			tv_date = (TextView) v.findViewById(R.id.tv_date);
			tv_time = (TextView) v.findViewById(R.id.tv_time);
			iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
			tv_beizhu = (TextView) v.findViewById(R.id.tv_beizhu);
			ll_date = (LinearLayout) v.findViewById(R.id.ll_date);
		}
	

		public void updateView(final AllVipsBill vipBill) {
			if (tv_trade != null) {
				// Both branches set a text color every time, so a recycled row that showed the red
				// label is reset to black.
				if(order_state.equals("0")){
					tv_trade.setTextColor(Color.parseColor(context.getString(android.R.color.black)));
					tv_trade.setText(vipBill.getTradetype());
				}else{
					// Trade type "1" is labelled 储值 in red; every other value is labelled 消费 in
					// black.
					if(vipBill.getTradetype().equals("1")){
						tv_trade.setTextColor(Color.parseColor("#ff0000"));
						tv_trade.setText("储值");
					}else{
						tv_trade.setTextColor(Color.parseColor(context.getString(android.R.color.black)));
						tv_trade.setText("消费");
					}
				}
			}
			if (tv_money != null) {
				tv_money.setTextColor(Color.parseColor(context.getString(android.R.color.black)));
				tv_money.setText(vipBill.getMoney());
			}
			if (tv_date != null) {
				tv_date.setText(vipBill.getTdate());
			}
			if (tv_time != null) {
				tv_time.setText(vipBill.getTtime());
			}
			if (tv_name != null) {
				tv_name.setText(vipBill.getRealname());
			}
			if (ll_date != null) {
				if("1".equals(vipBill.getIsdatevisible())){
					ll_date.setVisibility(View.VISIBLE);
				}else{
					ll_date.setVisibility(View.GONE);
				}
			}
			if (iv_icon != null && tv_beizhu != null) {
				// Notes are looked up by order id. An order with no entry in the map hides both
				// the note text and its icon.
				if(billExtraInfoMap.containsKey(vipBill.getOrderid())){
					List<BillExtraInfo> list = billExtraInfoMap.get(vipBill.getOrderid());
					String finalStr = "";
					// Builds one line per note in the form "name : content", leaving out " :
					// content" when the content is empty. The loop stops after limitBeizhuSize
					// lines. Example: with a limit of 2 and notes A/x, B/"", C/y, the text is "A :
					// x\nB". A limit of 0 or less never matches i+1, so all notes are shown.
					for(int i=0;i<list.size();i++){
						BillExtraInfo vei = list.get(i);
						if(i>0){
							finalStr = finalStr+"\n";
						}
						finalStr = finalStr+vei.getName();
						if(!TextUtils.isEmpty(vei.getContent())){
							finalStr = finalStr+" : "+vei.getContent();
						}
						if(limitBeizhuSize == i+1){
							break;
						}
					}
					tv_beizhu.setText(finalStr);
					// The views are made visible first and hidden again just below if the joined
					// text turns out blank after trimming, for example when every note name is
					// empty.
					tv_beizhu.setVisibility(View.VISIBLE);
					iv_icon.setVisibility(View.VISIBLE);
					if(TextUtils.isEmpty(finalStr.trim().toString())){
						tv_beizhu.setVisibility(View.GONE);
						iv_icon.setVisibility(View.GONE);
					}
				}else{
					tv_beizhu.setVisibility(View.GONE);
					iv_icon.setVisibility(View.GONE);
				}
			}
		}
	}

}
