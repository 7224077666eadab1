/*
 * The state lives in nowChoose. onTouchEvent turns each release into performClick, which flips the
 * state, redraws and calls the listener; setNowChoose changes it without calling the listener.
 * onMeasure gives a default size, and onDraw sizes the track and knob from the actual height, so
 * every size keeps the same proportions.
 */
package com.oblarix.dcar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on/off switch drawn in code: a rounded track, green when on and grey when off, with a white
 * knob at the matching end. A tap toggles it and reports the new state to the OnChangedListener;
 * setNowChoose() only sets the state.
 */
public class SlipButton extends View {
	private static final int COLOR_ON = Color.rgb(0x4c, 0xd9, 0x64);
	private static final int COLOR_OFF = Color.rgb(0xcc, 0xcc, 0xcc);

	private boolean nowChoose;
	private OnChangedListener listener;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public SlipButton(Context context) {
		super(context);
		// Marked clickable because it acts as a control that responds to clicks.
		setClickable(true);
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnChangeListener(OnChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the state without calling the listener.
	 */
	public void setNowChoose(boolean nowChoose) {
		this.nowChoose = nowChoose;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every release toggles, even one that ends outside the view or after a drag.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
			return true;
		}
		// Consuming the down is what makes the rest of the gesture, including the up, come to this
		// view.
		return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		nowChoose = !nowChoose;
		invalidate();
		if (listener != null) {
			listener.OnChanged(nowChoose);
		}
		// super.performClick also runs any OnClickListener set on the view and sends its
		// accessibility event.
		return super.performClick();
	}

	/**
	 * wrap_content gives 50dp x 28dp.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
				getResources().getDisplayMetrics());
		int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28,
				getResources().getDisplayMetrics());
		// resolveSize follows an exact or at-most size from the parent; for example, 50dp x 28dp
		// at density 2.0 is 100 x 56 pixels.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		float radius = h / 2;

		paint.setColor(nowChoose ? COLOR_ON : COLOR_OFF);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, radius, radius, paint);

		// The knob leaves a margin of h/14 all round; with h 56 its radius is 28 - 4 = 24.
		float knobRadius = radius - h / 14;
		// The knob's centre sits one track radius in from the right end when on, and from the left
		// end when off.
		float cx = nowChoose ? w - radius : radius;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, radius, knobRadius, paint);
	}
}
