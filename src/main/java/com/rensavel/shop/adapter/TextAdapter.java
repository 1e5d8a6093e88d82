/*
 * Lists HuodongInfo titles, one TextView per row, and marks one choice with the selected
 * background. The choice is kept either as a position or, when selectedPos is -1, as a title
 * matched against each row. Clicking a row switches to position mode, redraws the list and then
 * calls the registered listener.
 */
package com.rensavel.shop.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensavel.shop.R;
import com.rensavel.shop.dao.HuodongInfo;

import java.util.List;

/** Rows of campaign titles for ViewSingle; the chosen row has its own background. */
public class TextAdapter extends BaseAdapter {
	private Context mContext;
	private List<HuodongInfo> mList;
	private int selectedRes, normalRes;
	/**
	 * -1 means the choice is made by selectedText. With titles "A", "B", "A" and
	 * setSelectedText("A"), rows 0 and 2 are both marked, while a click on row 2 marks only row 2.
	 */
	private int selectedPos = -1;
	private String selectedText = "";
	private float textSize;
	private OnItemClickListener mOnItemClickListener;

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	public TextAdapter(Context context, List<HuodongInfo> list, int selectedRes, int normalRes) {
		mContext = context;
		mList = list;
		this.selectedRes = selectedRes;
		this.normalRes = normalRes;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	/** Marks the row with this title as chosen. */
	public void setSelectedText(String text) {
		selectedText = text == null ? "" : text;
		selectedPos = -1;
		notifyDataSetChanged();
	}

	/**
	 * This does not redraw, so the caller must call notifyDataSetChanged. A position outside the
	 * list throws from List.get.
	 */
	public void setSelectedPositionNoNotify(int position) {
		selectedPos = position;
		selectedText = mList.get(position).getTitle();
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView view = convertView != null ? (TextView) convertView
				: (TextView) LayoutInflater.from(mContext).inflate(R.layout.choose_item, parent, false);
		String title = mList.get(position).getTitle();
		view.setText(title);
		// A size of 0, the default, leaves the layout's own text size.
		if (textSize > 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
		boolean selected = selectedPos == position || (selectedPos == -1 && selectedText.equals(title));
		view.setBackgroundResource(selected ? selectedRes : normalRes);
		// The listener is set again on every bind, so a recycled view always reports its current
		// position.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedPos = position;
				selectedText = mList.get(position).getTitle();
				notifyDataSetChanged();
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(v, position);
				}
			}
		});
		return view;
	}
}
