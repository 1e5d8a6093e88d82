package com.rensavel.shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/** A RelativeLayout that closes the suggestions of the note title being edited when it is touched. */
public class MyRelativeLayout extends RelativeLayout {
	private MyAutoCompleteTextView mactv;

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMactv(MyAutoCompleteTextView mactv) {
		this.mactv = mactv;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mactv != null && mactv.isPopupShowing()) {
			mactv.dismissDropDown();
		}
		return super.onInterceptTouchEvent(ev);
	}
}
