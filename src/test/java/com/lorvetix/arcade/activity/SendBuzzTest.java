/*
 * Checks that MainActivity.sendBuzz turns one game value into the packet format of whichever toy
 * TestSupport.connectToy last connected; written() returns the last bytes sent, as hex. The tests
 * share static state: MainActivity.maxPower, the Settings singleton and the "mblink" preferences.
 * setUp calls TestSupport.reset so that each test starts from the same state.
 */
package com.lorvetix.arcade.activity;

import static com.lorvetix.arcade.TestSupport.connectToy;
import static com.lorvetix.arcade.TestSupport.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lorvetix.arcade.MyApplication;
import com.lorvetix.arcade.TestSupport;
import com.lorvetix.arcade.e.HexUtil;
import com.lorvetix.arcade.e.Settings;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendBuzzTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void eachToyFamilyGetsItsOwnPacket() {
        connectToy("Lush12-A");
        // The assertion expects 119 to become level 10 in a text command, which is compared as its
        // UTF-8 bytes in hex.
        MainActivity.sendBuzz(app, 119);
        assertEquals(HexUtil.bytesToHex("Vibrate:10;".getBytes(StandardCharsets.UTF_8)), written());

        connectToy("Chorus 2");
        MainActivity.sendBuzz(app, 119);
        assertEquals("0f03005500030000", written());

        connectToy("OhMiBod 4");
        MainActivity.sendBuzz(app, 119);
        assertEquals("012d", written());

        connectToy("MB Controller");
        MainActivity.sendBuzz(app, 10);
        // A value of 10 gives a packet whose bytes repeat and end in a trailer; the next call
        // checks the lower clamp against this one.
        assertEquals("ff0a140a140a140a140a140a140a14d2ec", written());
        // Below 3 counts as 3.
        MainActivity.sendBuzz(app, 0);
        assertEquals("ff0314031403140314031403140314a1ec", written());
    }

    @Test
    public void syncAndChorusLevelsRiseWithTheGamesValueAndFallWithMaxPower() {
        for (String name : new String[]{"SYNC", "We-Vibe Chorus"}) {
            connectToy(name);
            // Starting at -1 lets the first level pass the rising check whatever it is.
            int last = -1;
            for (int value : new int[]{0, 16, 40, 96, 128, 200, 255}) {
                int level = chorusLevel(value);
                assertTrue(name + " " + value, level >= last);
                last = level;
            }
            // The levels must not all be equal: 255 has to give more than 0 does.
            assertTrue(last > chorusLevel(0));
            // Lowering maxPower to 4 must pull the level for 255 below its level at 11.
            MainActivity.maxPower = 4;
            assertTrue(chorusLevel(255) < last);
            // Put back before the next name so both toy names are measured under the same limit.
            MainActivity.maxPower = 11;
        }
    }

    /** The level byte of the sync/chorus packet, checked to hold one value in both nibbles. */
    private int chorusLevel(int value) {
        MainActivity.sendBuzz(app, value);
        // Characters 6 to 7 of the hex string are the fourth byte of the packet.
        int level = Integer.parseInt(written().substring(6, 8), 16);
        // The high and low nibbles must hold the same value; the low nibble is returned as the
        // level.
        assertEquals(level >> 4, level & 0xf);
        return level & 0xf;
    }

    @Test
    public void theSavedMaxPowerLimitsEveryBuzzFromTheAppsStart() throws Exception {
        // commit() writes at once, so the value is stored before the application start reads it.
        app.getSharedPreferences("mblink", Context.MODE_PRIVATE).edit().putInt("max_power", 5).commit();
        // Clears the Settings singleton so that the restart has to load max_power again.
        TestSupport.setStatic(Settings.class, "instance", null);
        ((MyApplication) app).onCreate();
        connectToy("MB Controller");

        // Sends through MainActivity.appContext rather than app, so the context prepared at
        // application start is used.
        MainActivity.sendBuzz(MainActivity.appContext, 110);
        assertEquals("ff3214321432143214321432143214eaec", written());
    }
}
