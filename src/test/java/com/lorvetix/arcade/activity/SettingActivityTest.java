/*
 * Drives SettingActivity under Robolectric to check three things: its four NumberPickers load and
 * save ints in the "mblink" preferences; a new max power applies to the next sendBuzz; and the
 * end_tour button's label and target depend on whether a toy is connected. Each test builds a
 * fresh activity after setUp, so the preferences and toy written beforehand are in place when the
 * activity is created. started(activity) lists the class names of the activities that were
 * launched.
 */
package com.lorvetix.arcade.activity;

import static com.lorvetix.arcade.TestSupport.started;
import static com.lorvetix.arcade.TestSupport.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorvetix.arcade.R;
import com.lorvetix.arcade.TestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * The same preference file the activity reads and writes; it is fetched after
     * TestSupport.reset.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mblink", Context.MODE_PRIVATE);
    }

    /**
     * Simulates a user's pick, because NumberPicker.setValue does not call the value-change
     * listener on its own.
     */
    private void change(SettingActivity activity, int picker, int value) {
        NumberPicker view = activity.findViewById(picker);
        // Read before setValue so that the listener gets the real old and new pair.
        int old = view.getValue();
        view.setValue(value);
        // Robolectric's shadow exposes the registered listener, which is then called with the
        // arguments a scroll would give.
        shadowOf(view).getOnValueChangeListener().onValueChange(view, old, value);
    }

    @Test
    public void pickersShowAndStoreTheSettingsAndMaxPowerAppliesAtOnce() throws Exception {
        // Distinct values, written synchronously before the activity exists, so a picker bound to
        // the wrong key would show the wrong number.
        prefs.edit().putInt("max_power", 9).putInt("fail_power", 4).putInt("game_music", 3).putInt("sound_effect", 1).commit();
        // A connected toy is needed for the later sendBuzz to write a packet.
        TestSupport.connectToy("MB Controller");
        // setup() runs create, start and resume, so the pickers are filled before they are read.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(9, ((NumberPicker) activity.findViewById(R.id.power_max)).getValue());
        assertEquals(4, ((NumberPicker) activity.findViewById(R.id.power_fail)).getValue());
        assertEquals(3, ((NumberPicker) activity.findViewById(R.id.game_music)).getValue());
        assertEquals(1, ((NumberPicker) activity.findViewById(R.id.sound_effect)).getValue());

        change(activity, R.id.power_max, 5);
        change(activity, R.id.power_fail, 2);
        change(activity, R.id.game_music, 4);
        // Moving sound_effect down to 0 checks that the lowest value is stored too.
        change(activity, R.id.sound_effect, 0);
        assertEquals(5, prefs.getInt("max_power", 0));
        assertEquals(2, prefs.getInt("fail_power", 0));
        assertEquals(4, prefs.getInt("game_music", 0));
        // The default of 1 makes a missing write fail here instead of matching 0.
        assertEquals(0, prefs.getInt("sound_effect", 1));

        // Passes the activity as the context; the picker change alone has to set the limit.
        MainActivity.sendBuzz(activity, 110);
        // Same leading bytes that SendBuzzTest expects for max power 5 and value 110.
        assertTrue(written().startsWith("ff321432"));
    }

    @Test
    public void aConnectedToyShowsItsNameAndDisconnect() throws Exception {
        TestSupport.connectToy("MB Controller");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The label shows the name given to connectToy.
        assertEquals("MB Controller", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        assertEquals("DISCONNECT", ((Button) activity.findViewById(R.id.end_tour)).getText().toString());

        // The playgame button must launch GameActivity and nothing else.
        activity.findViewById(R.id.playgame).performClick();
        assertEquals(Arrays.asList(GameActivity.class.getName()), started(activity));
    }

    @Test
    public void aFreshInstallWithoutAToyShowsEndTourThatReturnsToTheScan() {
        // No toy and no stored preferences, as on a fresh install.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        assertEquals("END TOUR", ((Button) activity.findViewById(R.id.end_tour)).getText().toString());
        // A fresh install shows the music the game plays by default.
        assertEquals(1, ((NumberPicker) activity.findViewById(R.id.game_music)).getValue());

        // Without a toy, end_tour goes back to the scan screen and closes this activity.
        activity.findViewById(R.id.end_tour).performClick();
        assertEquals(Arrays.asList(ScanBluetoothActivity.class.getName()), started(activity));
        assertTrue(activity.isFinishing());
    }
}
