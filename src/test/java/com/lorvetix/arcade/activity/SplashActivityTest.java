/*
 * Checks that the splash screen shows its version line and opens ScanBluetoothActivity only after
 * about two seconds of simulated time, and that every listed layout inflates without error.
 */
package com.lorvetix.arcade.activity;

import static com.lorvetix.arcade.TestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.lorvetix.arcade.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsVersionThenOpensScanAfterTwoSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The text is compared with its "version : " prefix included.
        assertEquals("version : 1.0", ((TextView) splash.findViewById(R.id.version)).getText().toString());

        // At 1900 ms the delayed start has not run yet, so no activity has been launched.
        idleFor(1900);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The clock now stands at 2100 ms, past the two-second mark, and the scan activity must
        // have been started.
        idleFor(200);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ScanBluetoothActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void everyLayoutInflates() {
        // A set-up MainActivity provides an activity context with a theme for inflating.
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(host);
        for (int layout : new int[]{R.layout.activity_splash, R.layout.activity_scanbluetooth, R.layout.item_find_ble,
                R.layout.activity_setting, R.layout.activity_main, R.layout.popupwindow_activity, R.layout.custom_fragment}) {
            // Inflating with a null root only checks that each layout parses and builds.
            assertNotNull(inflater.inflate(layout, null));
        }
    }
}
