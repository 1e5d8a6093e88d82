package com.rensavel.shop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.rensavel.shop.R;

/** The scan window: a centred square, the rest of the preview masked. */
public class FinderView extends View {
	private final Paint paint = new Paint();

	public FinderView(Context context) {
		super(context);
	}

	public FinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The window in this view: a square of 3/5 of the shorter side, centred. */
	Rect getFrame() {
		int w = getMeasuredWidth(), h = getMeasuredHeight(), side = Math.min(w, h) * 3 / 5;
		return new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
	}

	/**
	 * The window scaled to a w x h area: the preview's size on screen, or the camera frame's
	 * (whose sides are swapped, the preview being turned 90 degrees).
	 */
	public Rect getScanImageRect(int w, int h) {
		int vw = getMeasuredWidth(), vh = getMeasuredHeight();
		if (vw == 0 || vh == 0) {
			return new Rect(0, 0, w, h);
		}
		Rect f = getFrame();
		return new Rect(f.left * w / vw, f.top * h / vh, f.right * w / vw, f.bottom * h / vh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect f = getFrame();
		int w = getWidth(), h = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(R.color.viewfinder_mask));
		canvas.drawRect(0, 0, w, f.top, paint);
		canvas.drawRect(0, f.top, f.left, f.bottom, paint);
		canvas.drawRect(f.right, f.top, w, f.bottom, paint);
		canvas.drawRect(0, f.bottom, w, h, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(getResources().getColor(R.color.viewfinder_frame));
		canvas.drawRect(f, paint);
	}
}
