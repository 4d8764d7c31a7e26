/*
 * Seek bar shown upright. It measures and sizes itself with width and height swapped, rotates the
 * canvas before the parent draws, and turns vertical touches into progress, with the top as
 * maximum. A two-digit label on the thumb shows progress on a 0..11 scale. A max of 510 is read as
 * centred on 255, so the label then shows distance from the middle. The listener hears seek start
 * and moves, and must be set before the first touch.
 */
package com.lorvetix.arcade.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {
	private Paint textPaint;
	private OnSeekListener listener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private long getInternalProgress() {
		int progress = getProgress();
		int max = getMax();
		// A 510 range is treated as -255..255 around the middle. Progress 400 gives 145/255*11 =
		// 6.25, shown as 06; progress 100 gives 155, shown as 07.
		if (max == 510) {
			progress -= 255;
			return Math.round((progress < 0 ? -progress : progress) * 1.0 / 255 * 11);
		}
		
		// Other ranges scale linearly: progress 50 of 100 gives 5.5, rounded to 6.
		return Math.round(progress * 1.0 / max * 11);
	}
	
	@Override
	protected synchronized void onDraw(Canvas c) {
		// Rotating by -90 degrees and shifting by the height makes the parent's horizontal drawing
		// land inside the upright view.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
		
		String progress = String.format("%02d", getInternalProgress());
		
		Rect textBounds = new Rect();
		// The paint is built once, on the first draw, with a bold, centred 14 dp font.
		if (textPaint == null) {
			textPaint = new TextPaint();
			textPaint.setColor(Color.DKGRAY);
			int textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
			textPaint.setTextSize(textSize);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setTextAlign(Paint.Align.CENTER);
		}
		textPaint.getTextBounds(progress, 0, progress.length(), textBounds);
		Rect thumbBounds = getThumb().getBounds();
		// The label is drawn at the thumb's horizontal centre, with its baseline a quarter of the
		// thumb's height below the thumb's top.
		int textHeightCenter = (thumbBounds.bottom - thumbBounds.top) / 4;
		c.drawText(progress, thumbBounds.centerX(), thumbBounds.top + textHeightCenter, textPaint);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Swapped specs make the parent measure a horizontal bar; the result is then swapped back
		// for the upright view.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Passes swapped sizes so the parent lays out its track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				listener.onSeekStart();
				// The top maps to max: with height 300 and max 510, y 75 gives 510 - 127 = 383.
				setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				break;
			case MotionEvent.ACTION_MOVE:
				listener.onSeekMove();
				setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
				break;
			// Up sets the final progress but does not notify the listener.
			case MotionEvent.ACTION_UP:
				setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
		}
		return true;
	}

	@Override
	public void setProgress(int progress) {
		super.setProgress(progress);
		// Re-running size handling makes the parent place the thumb for the new progress in the
		// rotated layout.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
	public void setOnListener(OnSeekListener listener) {
		this.listener = listener;
	}
	public static interface OnSeekListener {
		void onSeekMove();
		void onSeekStart();
	}
}
