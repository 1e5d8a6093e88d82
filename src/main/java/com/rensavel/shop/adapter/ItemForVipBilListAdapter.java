/*
 * Binds VipBill records to d1_vipbill_list_cell rows showing trade type, amount, date and time.
 * The context given to initMe must be a VipMainActivity. notifyDataSetChanged casts it and, once
 * that activity's firstLoad flag is false, calls its resizeListView before letting the base class
 * refresh the rows.
 */
package com.rensavel.shop.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rensavel.shop.R;
import com.rensavel.shop.activity.VipMainActivity;
import com.rensavel.shop.dao.VipBill;

import java.util.ArrayList;
import java.util.List;

public class ItemForVipBilListAdapter extends BaseAdapter implements SectionIndexer {
    Context context;
    private List<VipBill> vipCells = new ArrayList<VipBill>();
    ImageLoader imageLoader = null;
    DisplayImageOptions options = null;
    private ImageLoadingListener animateFirstListener = null;

    public void initMe(Context context, List<VipBill> cells,
                       ImageLoader imageLoader, DisplayImageOptions options,
                       ImageLoadingListener animateFirstListener) {
        // Keeps the caller's list by reference, so later changes to it appear after
        // notifyDataSetChanged.
        this.context = context;
        this.vipCells = cells;

        this.imageLoader = imageLoader;
        this.options = options;
        this.animateFirstListener = animateFirstListener;

    }

    public int getCount() {
        // A null list counts as empty.
        return vipCells != null ? vipCells.size() : 0;
    }

    public Object getItem(int position) {
        return null;
    }

    /**
     * Any other kind of context throws ClassCastException here. The resize runs before observers
     * are told that the data changed.
     */
    public void notifyDataSetChanged() {
        if (!((VipMainActivity) context).firstLoad) {
            ((VipMainActivity) context).resizeListView();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Ids are positions, so they are not stable when bills are reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ResourceAsColor")
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        VipBill vipBill = vipCells.get(position);
        View view;
        // Only a newly inflated row gets a new holder. Recycled rows reuse the one in their tag,
        // and updateView then overwrites each label found in the layout.
        if (convertView == null) {
            view = View.inflate(context, R.layout.d1_vipbill_list_cell, null);
            viewHolder = new ViewHolder(view, 0);
            view.setTag(viewHolder);
        } else {
            view = convertView;

            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.updateView(vipBill);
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

    public final class ViewHolder {
        public ViewHolder(View v, int viewid) {
            this.tv_trade = (TextView) v.findViewById(R.id.tv_trade);
            this.tv_money = (TextView) v.findViewById(R.id.tv_money);
            this.tv_date = (TextView) v.findViewById(R.id.tv_date);
            this.tv_time = (TextView) v.findViewById(R.id.tv_time);
        }

        // 交易项目，交易金额，交易日期，交易时间
        public final TextView tv_trade, tv_money, tv_date, tv_time;

        /**
         * Trade type and amount are colored black on every bind, from android.R.color.black read
         * as text and parsed by Color.parseColor; date and time keep the layout's color.
         */
        public void updateView(final VipBill vipBill) {
            if (tv_trade != null) {
                tv_trade.setTextColor(Color.parseColor(context
                        .getString(android.R.color.black)));
                tv_trade.setText(vipBill.getTradetype());
            }
            if (tv_money != null) {
                tv_money.setTextColor(Color.parseColor(context
                        .getString(android.R.color.black)));
                tv_money.setText(vipBill.getMoney());
            }
            if (tv_date != null) {
                tv_date.setText(vipBill.getTdate());
            }
            if (tv_time != null) {
                tv_time.setText(vipBill.getTtime());
            }
        }
    }
}
