/*
 * Vertical A-to-Z index strip with a trailing # that turns touch positions into letters.
 * dispatchTouchEvent maps the touch's y to one of the equal-height cells. It reports a newly
 * entered letter to the listener, shows it in the optional preview TextView and stores it in
 * selectedIndex. onDraw then paints every letter, with the selected one in white. Lifting or
 * cancelling the touch resets the selection to -1 and hides the preview.
 */
package com.lorvetix.arcade.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorvetix.arcade.R;

public class SideBar extends View {
	public static String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
	private OnTouchingLetterChangedListener listener;
	/**
	 * -1 means no letter is selected; onDraw compares this value against each row index.
	 */
	private int selectedIndex = -1;
	private Paint paint = new Paint();
	private TextView textView;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldSelectedIndex = selectedIndex;
		final OnTouchingLetterChangedListener listener = this.listener;
		// Scales y to a cell: with height 540 and y 100, 100/540*27 = 5.0, so index 5, "F". A y at
		// or below the bottom gives 27 or more and is ignored by the range check.
		final int index = (int)(y / getHeight() * letters.length);
		// All actions but up and cancel highlight the strip and can change the selection.
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
			setBackgroundResource(R.drawable.sidebar_background);
			// Only a change of cell fires the listener, so dragging within one letter sends
			// nothing more.
			if (oldSelectedIndex !=index) {
				if (index >= 0 && index < letters.length) {
					if (listener != null) listener.onTouchingLetterChanged(letters[index]);
					if (textView != null) {
						textView.setText(letters[index]);
						textView.setVisibility(VISIBLE);
					}
					selectedIndex = index;
					invalidate();
				}
			}
		} else {
			// Releasing or cancelling clears the background, the selection and the preview text.
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			selectedIndex = -1;
			invalidate();
			if (textView != null)
				textView.setVisibility(INVISIBLE);
		}
		// Returning true for every action, including down, makes the view receive the rest of the
		// gesture.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int height = getHeight();
		final int width = getWidth();
		// Integer division: with height 540, each of the 27 cells is 20 px tall, and any remainder
		// is left blank at the bottom.
		final int singleHeight = height / letters.length;

		for(int i = 0; i < letters.length; i++) {
			paint.setColor(Color.parseColor("#E3E3E3"));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(20);
			if (i == selectedIndex) {
				paint.setColor(Color.parseColor("#FFFFFF"));
				paint.setFakeBoldText(true);
			}
			float xPos = width / 2 - paint.measureText(letters[i]) / 2;
			// The baseline sits at each cell's bottom edge, so letter 0 is drawn at y =
			// singleHeight.
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(letters[i], xPos, yPos, paint);
			// Reset clears the white colour and fake bold so they don't carry into the next
			// letter.
			paint.reset();
		}

	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}
}
