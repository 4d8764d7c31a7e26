/*
 * Checks the countdown that MainActivityTimer runs once it is stopped after losing window focus.
 * The countdown ends in a Done toast between 839 and 840 seconds after the stop, and coming back
 * to the activity cancels it.
 */
package com.lorvetix.arcade.activity;

import static com.lorvetix.arcade.TestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTimerTest {

    private ActivityController<MainActivityTimer> controller;

    @Before
    public void setUp() {
        // Static flags survive between tests in one JVM, so they are cleared before each build.
        MainActivityTimer.timerPaused = false;
        MainActivityTimer.focusLostOnce = false;
        controller = Robolectric.buildActivity(MainActivityTimer.class).setup();
        // The window loses focus before the stop that starts the countdown.
        controller.windowFocusChanged(false);
    }

    @Test
    public void stoppingWhileUnfocusedCountsDownToDone() {
        controller.pause().stop();
        idleFor(839_000);
        assertNull(ShadowToast.getTextOfLatestToast());
        idleFor(1_000);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startingAgainCancelsTheCountdown() {
        controller.pause().stop().restart().start().resume();
        // Runs past the 840 s that ends the countdown in the other test.
        idleFor(900_000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
