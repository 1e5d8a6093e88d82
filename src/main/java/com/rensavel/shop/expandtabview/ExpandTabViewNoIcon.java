/*
 * Builds a row of toggle buttons and one shared PopupWindow from caller-given views; setValue must
 * run before any toggle is tapped, since it creates the popup. A tap makes that toggle
 * selectedButton. showOrHide then either puts the toggle's wrapper into the popup below the bar or
 * dismisses it, depending on the toggle's new checked state. The dismiss listener is where the
 * selected toggle is unchecked and its content is told it is hidden.
 */
package com.rensavel.shop.expandtabview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.rensavel.shop.R;

import java.util.ArrayList;

/**
 * A title bar drop-down: one toggle per view; checking a toggle shows its view in a popup
 * below the bar, unchecking it (or a tap on the dimmed area) hides it.
 */
public class ExpandTabViewNoIcon extends LinearLayout {
	private ArrayList<ToggleButton> toggleButtons = new ArrayList<ToggleButton>();
	private ArrayList<RelativeLayout> viewArray = new ArrayList<RelativeLayout>();
	private ToggleButton selectedButton;
	private PopupWindow popupWindow;

	public ExpandTabViewNoIcon(Context context) {
		super(context);
	}

	public ExpandTabViewNoIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** One toggle labelled textArray[i] for each views[i]. */
	public void setValue(ArrayList<String> textArray, ArrayList<View> views) {
		int w = getResources().getDisplayMetrics().widthPixels, h = getResources().getDisplayMetrics().heightPixels;
		for (int i = 0; i < views.size(); i++) {
			RelativeLayout r = new RelativeLayout(getContext());
			// The content takes 70% of the screen height, e.g. 1344 px on a 1920 px screen. The
			// rest of the wrapper shows the background colour and, being clickable, closes the
			// popup.
			r.addView(views.get(i), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (h * 0.7)));
			r.setBackgroundColor(getResources().getColor(R.color.popup_main_background));
			r.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onPressBack();
				}
			});
			viewArray.add(r);
			final ToggleButton tb = (ToggleButton) LayoutInflater.from(getContext()).inflate(R.layout.toggle_button, this, false);
			addView(tb);
			// The tag is the index into viewArray that showOrHide receives.
			tb.setTag(i);
			tb.setText(textArray.get(i));
			// The same text for on and off keeps the label from changing when the toggle is
			// checked.
			tb.setTextOn(textArray.get(i));
			tb.setTextOff(textArray.get(i));
			toggleButtons.add(tb);
			tb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a different toggle first closes the open popup, so the dismiss
					// listener unchecks the previous toggle before selectedButton moves on.
					if (selectedButton != tb) {
						onPressBack();
					}
					selectedButton = tb;
					showOrHide((Integer) tb.getTag());
				}
			});
		}
		popupWindow = new PopupWindow(getContext());
		popupWindow.setWidth(w);
		popupWindow.setHeight(h);
		popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
		// Non-focusable, so the popup does not take key events and Back still reaches the
		// activity, which can call onPressBack.
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (selectedButton != null) {
					selectedButton.setChecked(false);
				}
				View v = ((RelativeLayout) popupWindow.getContentView()).getChildAt(0);
				if (v instanceof ViewBaseAction) {
					((ViewBaseAction) v).hide();
				}
			}
		});
	}

	void showOrHide(int position) {
		// ToggleButton flips its checked state before its click listener runs, so this reads the
		// state the tap just set.
		if (selectedButton.isChecked()) {
			popupWindow.setContentView(viewArray.get(position));
			View v = viewArray.get(position).getChildAt(0);
			if (v instanceof ViewBaseAction) {
				((ViewBaseAction) v).show();
			}
			popupWindow.showAsDropDown(this, 0, 0);
		} else {
			popupWindow.dismiss();
		}
	}

	public void setTitle(String text, int position) {
		if (position >= 0 && position < toggleButtons.size()) {
			ToggleButton tb = toggleButtons.get(position);
			tb.setText(text);
			tb.setTextOn(text);
			tb.setTextOff(text);
		}
	}

	public String getTitle(int position) {
		if (position >= 0 && position < toggleButtons.size() && toggleButtons.get(position).getText() != null) {
			return toggleButtons.get(position).getText().toString();
		}
		return "";
	}

	/** Hides the open popup; false when none was open. */
	public boolean onPressBack() {
		// Returns true only when it closed the popup; otherwise it still unchecks the selected
		// toggle so the toggle matches the hidden popup.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return true;
		}
		if (selectedButton != null) {
			selectedButton.setChecked(false);
		}
		return false;
	}
}
