/*
 * Fills a ListView with IncomeBill rows. The list and the image-loading objects are supplied
 * through initMe rather than a constructor. getView reuses row views through a ViewHolder kept in
 * each view's tag. updateView writes money, date, time and description into the row. It shows the
 * date block only when the bill's isdatevisible value is "1". The SectionIndexer methods report no
 * sections.
 */
package com.rensavel.shop.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rensavel.shop.R;
import com.rensavel.shop.dao.IncomeBill;
import com.rensavel.shop.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class ItemForAllIncomeBilListAdapter extends BaseAdapter implements SectionIndexer{
	Context context;
	private List<IncomeBill> billCells = new ArrayList<IncomeBill>();
	ImageLoader imageLoader = null;
	DisplayImageOptions options = null;
	private ImageLoadingListener animateFirstListener = null;

	/**
	 * initMe must run before the list asks for rows. It keeps the caller's list object itself, so
	 * later changes to that list show after notifyDataSetChanged.
	 */
	public void initMe(Context context, List<IncomeBill> cells,ImageLoader imageLoader,DisplayImageOptions options,ImageLoadingListener animateFirstListener) {
		this.context = context;
		billCells = cells;
		this.imageLoader = imageLoader;
		this.options = options;
		this.animateFirstListener = animateFirstListener;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return billCells != null ? billCells.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// getItem always returns null, so callers must work from the position or from their own
		// copy of the list.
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
		IncomeBill bill = billCells.get(position);
		// A new row is inflated and given a holder only when there is no view to recycle. A
		// recycled view brings its holder back through getTag, so findViewById runs once per row
		// view.
		if (convertView == null) {
			view = View.inflate(context, R.layout.f1_incomingbills_list_cell, null);
			holder = new ViewHolder(view,0);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		holder.updateView(bill);
		return view;
	}

	/**
	 * No sections exist, so every section maps to position 0 and every position maps to section 0.
	 */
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

	/**
	 * Any field is null if the row layout lacks that id, which is why updateView checks each one
	 * before use.
	 */
	public final class ViewHolder {
		public final TextView tv_money;
		public final TextView tv_date;
		public final TextView tv_time;
		public final TextView tv_titledesc;
		public final LinearLayout ll_date;
		public ViewHolder(View v,int viewid) {
			tv_titledesc = (TextView) v.findViewById(R.id.tv_titledesc);
			tv_money = (TextView) v.findViewById(R.id.tv_money);
			tv_date = (TextView) v.findViewById(R.id.tv_date);
			tv_time = (TextView) v.findViewById(R.id.tv_time);
			ll_date = (LinearLayout) v.findViewById(R.id.ll_date);
		}
	

		public void updateView(final IncomeBill bill) {
			if (tv_money != null) {
				tv_money.setTextColor(Color.parseColor(context.getString(android.R.color.black)));
				tv_money.setText(bill.getMoney());
			}
			if (tv_date != null) {
				tv_date.setText(bill.getTdate());
			}
			if (tv_time != null) {
				tv_time.setText(bill.getTtime());
			}
			if (tv_titledesc != null) {
				tv_titledesc.setText(bill.getTitledesc());
			}
			if (ll_date != null) {
				// "1".equals is null-safe. Any other value, null included, uses GONE, so the
				// hidden date block also takes up no space in the row.
				if("1".equals(bill.getIsdatevisible())){
					ll_date.setVisibility(View.VISIBLE);
				}else{
					ll_date.setVisibility(View.GONE);
				}
			}
		}
	}

}
