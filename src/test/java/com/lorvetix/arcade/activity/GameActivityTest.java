/*
 * Plays GameActivity's game by hand. startGame saves the game settings, connects a toy and builds
 * the activity. Each frame() runs the GameView's update() and then its drawFrame() into an
 * off-screen 1080x1920 bitmap. The pixel at (1050, 1850) tells sky from the game-over flash, the
 * last packet on the toy's gatt gives the buzz, and idling the main looper reaches timed packets.
 */
package com.lorvetix.arcade.activity;

import static com.lorvetix.arcade.TestSupport.idleFor;
import static com.lorvetix.arcade.TestSupport.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.lorvetix.arcade.R;
import com.lorvetix.arcade.TestSupport;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {

    private ActivityController<GameActivity> controller;
    private GameView game;
    private static final int FLASH = 0xFFFF5252;
    private final Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Gives the shadow player a 1000 ms duration and no preparation delay for the raw chase
        // track's URI, so the game can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.lorvetix.arcade/" + R.raw.chase),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Starts the game as the host would: the activity, then the surface's first frame. */
    private void startGame(int music) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("mblink", Context.MODE_PRIVATE).edit()
                .putInt("game_music", music).putInt("fail_power", 4).commit();
        // Connected before the activity is built, so the game's packets go to the gatt that
        // written() reads.
        TestSupport.connectToy("MB Controller");
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = (GameView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        game.initialize();
    }

    private void frame() {
        game.update();
        game.drawFrame(new Canvas(screen));
    }

    /**
     * Frames until the game over flash shows. Left alone, the bird falls to the road; kept climbing,
     * by a touch at each climb's end, it stays far above the road until a pipe ends the run.
     */
    private void runUntilFlash(boolean keepClimbing) {
        // At most 200 frames; the loop stops as soon as the flash pixel appears, and the assert
        // below fails a run that never ends.
        for (int i = 0; i < 200 && screen.getPixel(1050, 1850) != FLASH; i++) {
            // Touches on frames 0, 5, 10 and so on, since a climb rises for four frames and then
            // holds still for one.
            if (keepClimbing && i % 5 == 0) touch(540, 900);
            frame();
        }
        assertEquals(FLASH, screen.getPixel(1050, 1850));
    }

    private void touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** The buzz level in the last 17-byte packet the toy got, or -1 for another packet. */
    private int buzz() {
        String packet = written();
        // A 17-byte packet is 34 hex characters; for ff5c145c... the level is 0x5c = 92, while a
        // 4-byte packet such as 1f0000ec gives -1.
        return packet != null && packet.length() == 34 && packet.startsWith("ff") ? Integer.parseInt(packet.substring(2, 4), 16) : -1;
    }

    private static MediaPlayer music() throws Exception {
        Field field = GameActivity.class.getDeclaredField("music");
        field.setAccessible(true);
        return (MediaPlayer) field.get(null);
    }

    @Test
    public void climbingAndFallingDriveTheBuzzUntilTheRoadEndsTheRun() throws Exception {
        startGame(2);
        assertTrue(music().isLooping());
        assertTrue(music().isPlaying());

        frame();
        // Taken before any touch, this is the sky colour the restarted game must show again at the
        // end.
        int sky = screen.getPixel(1050, 1850);
        touch(540, 900);
        int last = 0;
        for (int i = 0; i < 4; i++) {
            frame();
            // With last starting at 0, the first rising frame must already send a buzz packet; -1
            // from any other packet fails.
            assertTrue(buzz() > last);
            last = buzz();
        }
        // The climb's last step holds still, and the fall starts from speed 0 and gains speed.
        int top = last;
        for (int i = 0; i < 8; i++) {
            frame();
            assertTrue(buzz() <= last);
            last = buzz();
        }
        assertTrue(last < top);

        runUntilFlash(false);
        // The game-over packet: buzz() would read 0x5c = 92 from it, the same level the other
        // tests assert.
        assertEquals("ff5c145c145c145c145c145c145c1410ec", written());
        idleFor(1200);
        // 1200 ms later a short packet follows, the same one that pausing sends below.
        assertEquals("1f0000ec", written());

        for (int i = 0; i < 40; i++) frame();
        touch(540, 900);
        idleFor(400);
        frame();
        frame();
        // The flash pixel is back to sky and the new climb buzzes, so the touch started a new run.
        assertEquals(sky, screen.getPixel(1050, 1850));
        assertTrue(buzz() > 0);

        controller.pause();
        // Pausing sends the short packet at once, with no idling.
        assertEquals("1f0000ec", written());
        touch(50, 50);
        assertTrue(controller.get().isFinishing());
    }

    /**
     * xxhdpi is three pixels per dp, so the screen is 1080 by 1440 pixels, shorter than the
     * 1920-pixel bitmap the frames are drawn into.
     */
    @Test
    @Config(qualifiers = "w360dp-h480dp-xxhdpi")
    public void onAShorterScreenATouchAfterTheFallStillRestarts() throws Exception {
        startGame(4);
        touch(540, 900);
        for (int i = 0; i < 100; i++) frame();
        assertEquals(92, buzz());
        // Waits out the 1200 ms delay before the short packet, as seen in the first test, before
        // touching again.
        idleFor(1200);
        touch(540, 900);
        frame();
        frame();
        assertTrue(buzz() > 0);
    }

    @Test
    public void aSurfaceCreatedAgainDrawsOnANewThread() throws Exception {
        startGame(4);
        SurfaceHolder holder = game.getHolder();
        // There is no assertion: the test passes when none of these calls throws, as Thread.start
        // does on a thread that was already started.
        game.surfaceCreated(holder);
        game.surfaceDestroyed(holder);
        game.surfaceCreated(holder);
        game.surfaceDestroyed(holder);
    }

    @Test
    public void hittingAPipeEndsTheRun() throws Exception {
        startGame(4);
        assertNull(music());
        runUntilFlash(true);
        assertEquals(92, buzz());
    }
}
