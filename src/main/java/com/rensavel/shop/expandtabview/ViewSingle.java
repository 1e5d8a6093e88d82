/*
 * Single-choice list view over HuodongInfo items. It inflates a layout holding a ListView and
 * binds a TextAdapter to an internal item list. Taps are reported through OnSelectListener with
 * the tapped item's id and title. Callers fill the list with setDataAdapter and then call
 * refreshData so the adapter redraws. showText holds the title of the last tapped item.
 */
package com.rensavel.shop.expandtabview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.rensavel.shop.R;
import com.rensavel.shop.adapter.TextAdapter;
import com.rensavel.shop.dao.HuodongInfo;

import java.util.ArrayList;
import java.util.List;

public class ViewSingle extends RelativeLayout implements ViewBaseAction {

    private Context mContext;
    private ListView mListView;
    private String mSelectedHuodongid;
    /**
     * The adapter is built on this same list object, so the list must be refilled in place rather
     * than reassigned; a new list would never reach the adapter.
     */
    private List<HuodongInfo> items = new ArrayList<HuodongInfo>();
    private OnSelectListener mOnSelectListener;
    private TextAdapter adapter;
    /**
     * Starts empty. init passes it to the adapter as the preselected text, and taps overwrite it
     * with the tapped title.
     */
    private String showText = "";

    public ViewSingle(Context context) {
        super(context);
        init(context);
    }

    public ViewSingle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewSingle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public String getShowText() {
        return showText;
    }

    /**
     * Clears and refills the shared list so the adapter sees the new rows, but the view only
     * redraws after refreshData. A null argument makes addAll throw.
     */
    public void setDataAdapter(List<HuodongInfo> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void refreshData() {
        adapter.notifyDataSetChanged();
    }

    private void init(Context context) {
        mContext = context;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated layout to this view, so findViewById below finds the ListView
        // inside it.
        mInflater.inflate(R.layout.view_type, this, true);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setDividerHeight(1);
        adapter = new TextAdapter(context, items, R.drawable.choose_item_right, R.drawable.choose_eara_item_selector);
        adapter.setTextSize(17.0F);

        adapter.setSelectedText(showText);// 设置默认选择项

        if (mSelectedHuodongid != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getHuodongid().equals(mSelectedHuodongid)) {
                    adapter.setSelectedPositionNoNotify(i);
                    showText = items.get(i).getTitle();
                    break;
                }
            }
        }
        mListView.setAdapter(adapter);
        adapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // showText is updated only when a listener is set. position indexes items, so the
                // adapter rows must follow the list order.
                if (mOnSelectListener != null) {
                    showText = items.get(position).getTitle();
                    mOnSelectListener.getValue(items.get(position).getHuodongid(), items.get(position).getTitle());
                }
            }
        });
    }

    public interface OnSelectListener {
        /**
         * huodongid receives the item's Huodongid and showText its title.
         */
        public void getValue(String huodongid, String showText);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        mOnSelectListener = onSelectListener;
    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

}
