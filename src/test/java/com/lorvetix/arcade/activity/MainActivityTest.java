/*
 * Checks what MainActivity's controls send to a connected toy, read back as hex from the last
 * packet written. open() connects the toy before building the activity, idles 100 ms and drains
 * the activities started so far, so later started() calls see only what a test triggers. Slider
 * packets go out after a short delay, hence the 200 ms idles before reading them.
 */
package com.lorvetix.arcade.activity;

import static com.lorvetix.arcade.TestSupport.idleFor;
import static com.lorvetix.arcade.TestSupport.started;
import static com.lorvetix.arcade.TestSupport.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lorvetix.arcade.R;
import com.lorvetix.arcade.TestSupport;
import com.lorvetix.arcade.d.ToggleState;
import com.lorvetix.arcade.view.VerticalSeekBar;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private void open() {
        TestSupport.connectToy("MB Controller");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(100);
        started(activity);
    }

    private int background(int button) {
        // The resource id the button's background drawable was created from, which tells the on
        // image from the off image.
        return shadowOf(activity.findViewById(button).getBackground()).getCreatedFromResId();
    }

    @Test
    public void buzzSliderAndButtonSendTheBuzzOrItsOffPacket() {
        open();
        ((VerticalSeekBar) activity.findViewById(R.id.buzz_bar)).setProgress(100);
        idleFor(200);
        // The byte after ff is 0x64 = 100, the slider's progress.
        assertEquals("ff641464146414641464146414641448ec", written());
        assertEquals(R.drawable.open_button, background(R.id.iv_custom_buzz));

        activity.findViewById(R.id.iv_custom_buzz).performClick();
        // The off packet goes out at once, with no idling.
        assertEquals("f000000000ec", written());
        assertEquals(R.drawable.off_button, background(R.id.iv_custom_buzz));

        activity.findViewById(R.id.iv_custom_buzz).performClick();
        assertEquals(R.drawable.open_button, background(R.id.iv_custom_buzz));
        idleFor(200);
        // Turning buzz back on resends the level the slider still holds.
        assertEquals("ff641464146414641464146414641448ec", written());
    }

    @Test
    public void twirlSliderSendsDirectionAndSpeedAndStopsAtCentre() {
        open();
        VerticalSeekBar twirl = activity.findViewById(R.id.twirl_bar);
        twirl.setProgress(400);
        idleFor(200);
        assertEquals("af299129912991299129912991299116ec", written());
        assertEquals(R.drawable.open_button, background(R.id.iv_custom_twirl));

        twirl.setProgress(100);
        idleFor(200);
        assertEquals("af2a9b2a9b2a9b2a9b2a9b2a9b2a9b63ec", written());

        twirl.setProgress(255);
        idleFor(200);
        // 255 is the centre: it sends the a0 packet and shows the off image, while 400 and 100, on
        // either side, send different af packets.
        assertEquals("a000000000ec", written());
        assertEquals(R.drawable.off_button, background(R.id.iv_custom_twirl));
    }

    @Test
    public void aBuzzLevelSetFromOutsideIsLimitedByMaxPower() {
        RuntimeEnvironment.getApplication().getSharedPreferences("mblink", Context.MODE_PRIVATE).edit()
                .putInt("max_power", 5).commit();
        open();
        // A level of 198 from outside, with max_power 5 stored, ends as progress 90, which the
        // packet carries as 0x5a.
        activity.showModeOnUi(198);
        idleFor(200);
        assertEquals(90, ((VerticalSeekBar) activity.findViewById(R.id.buzz_bar)).getProgress());
        assertEquals("ff5a145a145a145a145a145a145a1402ec", written());
    }

    @Test
    public void theVolumeLoopGoesOnFromTheMicrophone() {
        open();
        MainActivity.recording = true;
        // One message starts the loop; with recording true it writes a packet and leaves the next
        // message queued.
        activity.volumeHandler.sendEmptyMessage(activity.volumeMessageWhat);
        idleFor(10);
        assertEquals("1f0000ec", written());
        assertTrue(activity.volumeHandler.hasMessages(activity.volumeMessageWhat));
    }

    @Test
    public void tabsStopAndNavigation() {
        open();
        for (int tab : new int[]{R.id.ll_modes, R.id.ll_slide, R.id.ll_music, R.id.ll_custom}) {
            activity.findViewById(tab).performClick();
            idleFor(100);
            // Every tab keeps the buzz bar visible and shown and leaves the custom label in the
            // normal text colour.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.buzz_bar).getVisibility());
            assertTrue(activity.findViewById(R.id.buzz_bar).isShown());
            assertEquals(activity.getResources().getColor(R.color.text), ((TextView) activity.findViewById(R.id.tv_custom)).getCurrentTextColor());
        }

        activity.findViewById(R.id.ll_online).performClick();
        assertEquals("1f0000ec", written());
        activity.findViewById(R.id.iv_custom_buzz).performClick();
        idleFor(200);
        // Disconnecting writes the 1f0000ec packet over whatever the buzz button just sent.
        activity.findViewById(R.id.disconnected).performClick();
        assertEquals("1f0000ec", written());

        activity.findViewById(R.id.img_back).performClick();
        // Back opens settings; ending the tour opens the scan screen and finishes this one.
        assertEquals(Arrays.asList(SettingActivity.class.getName()), started(activity));
        activity.findViewById(R.id.end_tour).performClick();
        assertEquals(Arrays.asList(ScanBluetoothActivity.class.getName()), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTwirlLabelReadsBuckForAnMbLink201() {
        // Set before open(), so the flag is already in place while the screen is built.
        ScanBluetoothActivity.mbLink201 = true;
        open();
        assertEquals("Buck", ((TextView) activity.findViewById(R.id.Twirl)).getText().toString());
    }

    @Test
    public void aLostConnectionReturnsToTheScan() {
        open();
        // reset() cleared the default EventBus, so this post reaches the new activity; the checks
        // follow with no idling.
        EventBus.getDefault().post(new ToggleState(false));
        assertEquals(Arrays.asList(ScanBluetoothActivity.class.getName()), started(activity));
        assertTrue(activity.isFinishing());
    }
}
