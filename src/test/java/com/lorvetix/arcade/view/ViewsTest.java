/*
 * Tests three custom views by feeding them synthetic touches or attributes: SideBar turns a touch
 * height into a letter and shows it in a preview TextView; HDImageView loads the asset named in
 * its attribute; VerticalSeekBar maps a touch height to progress.
 */
package com.lorvetix.arcade.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorvetix.arcade.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only y matters to these views; x stays at 10 and the meta state at 0.
     */
    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, y, 0);
    }

    @Test
    public void sideBarSelectsTheLetterOfTheTouchedSlice() {
        SideBar sideBar = new SideBar(app, null);
        // The size is fixed by hand, since no parent lays the view out.
        sideBar.layout(0, 0, 40, 540);
        TextView preview = new TextView(app);
        List<String> heard = new ArrayList<>();
        sideBar.setOnTouchingLetterChangedListener(heard::add);
        sideBar.setTextView(preview);

        sideBar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // A move within the same slice must not report the letter again, so the listener hears F
        // only once.
        sideBar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 105));
        // A move to y 600, below the 540-pixel view, reports nothing.
        sideBar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 600));
        assertEquals(List.of("F"), heard);
        assertEquals("F", preview.getText().toString());
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The sidebar background is applied while a touch is in progress.
        assertEquals(R.drawable.sidebar_background, shadowOf(sideBar.getBackground()).getCreatedFromResId());

        // y 539, the last pixel row, falls in the last slice, "#".
        sideBar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 539));
        assertEquals(List.of("F", "#"), heard);
        sideBar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 539));
        // Lifting the finger hides the preview again.
        assertEquals(View.INVISIBLE, preview.getVisibility());
    }

    @Test
    public void hdImageViewShowsTheAssetItsAttributeNames() {
        HDImageView bar = new HDImageView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.asset, "bar.png").build());
        assertNotNull(bar.getDrawable());
        assertTrue(bar.getDrawable().getIntrinsicWidth() > 0);

        // A missing asset leaves the view without a drawable and does not throw.
        HDImageView missing = new HDImageView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.asset, "none.png").build());
        assertNull(missing.getDrawable());
    }

    @Test
    public void verticalSeekBarMapsTheTouchHeightToProgress() {
        VerticalSeekBar seekBar = new VerticalSeekBar(app, null);
        seekBar.setMax(100);
        seekBar.layout(0, 0, 60, 400);
        // A one-element array lets the anonymous listener count calls, since captured locals must
        // be effectively final.
        int[] starts = {0};
        seekBar.setOnListener(new VerticalSeekBar.OnSeekListener() {
            @Override
            public void onSeekMove() {
            }

            @Override
            public void onSeekStart() {
                starts[0]++;
            }
        });

        seekBar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 20));
        // The expected values fit max minus y times max over height: at y 20 on a 400-pixel bar
        // that is 100 - 5 = 95.
        assertEquals(95, seekBar.getProgress());
        assertEquals(1, starts[0]);
        seekBar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 390));
        // At y 390, 390 × 100 / 400 = 97.5, which truncates to 97, and 100 - 97 = 3.
        assertEquals(3, seekBar.getProgress());
    }
}
