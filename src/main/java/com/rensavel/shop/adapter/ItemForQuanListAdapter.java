/*
 * Binds a list of CouponInfo records to rows of the quanlist_cell layout, filling name, order id,
 * coupon id and a date-time line from each record. initMe hands over the context and the caller's
 * list and must run before the list is drawn. getView then recycles rows through a ViewHolder
 * stored in each view's tag.
 */
package com.rensavel.shop.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rensavel.shop.R;
import com.rensavel.shop.dao.CouponInfo;
import com.rensavel.shop.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class ItemForQuanListAdapter extends BaseAdapter implements SectionIndexer{
	Context context;
	private List<CouponInfo> quanCells = new ArrayList<CouponInfo>();
	ImageLoader imageLoader = null;
	DisplayImageOptions options = null;
	int limitBeizhuSize = 1;
	private ImageLoadingListener animateFirstListener = null;

	public void initMe(Context context, List<CouponInfo> cells,
				ImageLoader imageLoader, DisplayImageOptions options,
				ImageLoadingListener animateFirstListener) {
		this.context = context;
		this.quanCells = cells;

		this.imageLoader = imageLoader;
		this.options = options;
		this.animateFirstListener = animateFirstListener;

		// Reads the stored beizhu_mem_list_max setting. An empty or missing value keeps
		// limitBeizhuSize at 1, and a non-numeric one makes Integer.parseInt throw
		// NumberFormatException out of initMe.
		String beizhu_mem_list_max = Tools.getValue(context,
				"beizhu_mem_list_max");
		if (!TextUtils.isEmpty(beizhu_mem_list_max)) {

			limitBeizhuSize = Integer.parseInt(beizhu_mem_list_max);
		}
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return quanCells != null ? quanCells.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		// Always null; callers index the list by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ResourceAsColor") @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewBag = null;
		CouponInfo quanCm = quanCells.get(position);
		View view;
		// A new row is inflated only when there is no view to recycle, and a reused view already
		// carries its holder in its tag.
		if (convertView == null) {
			view = View.inflate(context, R.layout.quanlist_cell, null);
			viewBag = new ViewHolder(view, 0);
			view.setTag(viewBag);
		} else {
			view = convertView;
			viewBag = (ViewHolder) view.getTag();
		}
		// update data
		viewBag.updateView(quanCm);

		return view;
	}

	public Object[] getSections() {
		return null;
	}
	
	public int getPositionForSection(int sectionIndex) {
		return 0;
	}
	
	public int getSectionForPosition(int position) {
		return 0;
	}

	/**
	 * Looks up the four labels once per inflated row; a label missing from the layout is null and
	 * is skipped in updateView.
	 */
	public final class ViewHolder {
		public ViewHolder(View v, int viewid) {
			tv_name = (TextView) v.findViewById(R.id.tv_name);
			tv_billnumber = (TextView) v.findViewById(R.id.tv_billnumber);
			tv_couponnumber = (TextView) v.findViewById(R.id.tv_couponnumber);
			tv_date = (TextView) v.findViewById(R.id.tv_date);
		}

		public final TextView tv_name,tv_date,tv_billnumber,tv_couponnumber;
		

		public void updateView(CouponInfo vcModel) {
			if (tv_name != null) {
				tv_name.setText(vcModel.getCustomname());
			}
			if (tv_billnumber != null) {
				tv_billnumber.setText(vcModel.getOrderid());
			}
			if (tv_couponnumber != null) {
				tv_couponnumber.setText(vcModel.getQuanid());
			}
			if (tv_date != null) {
				// Date and time are joined with one space, and Java string concatenation prints a
				// null part as "null".
				tv_date.setText(vcModel.getTdate()+" "+vcModel.getTtime());
			}
		}

	}	

}
