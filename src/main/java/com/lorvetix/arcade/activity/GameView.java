/*
 * Runs a side-scrolling obstacle game on a SurfaceView. RenderThread calls initialize on its first
 * frame, when the view has a size, and then calls update followed by drawFrame on every frame
 * while holding the holder lock. update scrolls four pipes and the road, makes the bird fall or
 * climb, and ends the round when the bird meets the front pipe or reaches the road. Touches start
 * play, trigger climbs, close the activity from the top-left corner, or reset the round once the
 * bird has landed at stopY. The flags started, touching and gameOver, and fallSpeed, are written
 * by onTouchEvent on the UI thread and read by the render thread.
 */
package com.lorvetix.arcade.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorvetix.arcade.R;
import com.lorvetix.arcade.sprites.Bird;
import com.lorvetix.arcade.sprites.Pipe;
import com.lorvetix.arcade.sprites.ScoreDisplay;
import com.lorvetix.arcade.sprites.ScrollingBar;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    // when set, the flash background is drawn for a short moment
    private static boolean flash;
    /**
     * Replaced in surfaceCreated when the previous thread has already been started.
     */
    private RenderThread renderThread;
    private Bird bird;
    private ScrollingBar road;
    private Bitmap background;
    private Bitmap flashBackground;
    private Bitmap gearIcon;
    private Bitmap logoIcon;
    private Pipe[] obstacles;
    private ScoreDisplay scoreMeter;
    /**
     * Pixels per frame passed to bird.fall. Every touch-down and every round reset sets it to 0.
     * It grows by 2 per frame during play and by 5 per frame after game over.
     */
    private int fallSpeed;

    // used to remove off-screen obstacles and know which is on-screen
    private Queue<Integer> obstacleQueue;
    /**
     * logoY and stopY are only placeholders until initialize recomputes them from the view height.
     */
    int logoY=1650;
    int stopY = 1520;
    private boolean started = false;
    private boolean touching = false;
    private boolean gameOver = false;
    /**
     * Set as the last step of initialize; RenderThread reads it through getInitComponents so that
     * initialize runs once, when getWidth and getHeight are valid.
     */
    private boolean initialized = false;
    /**
     * Kept only in memory and raised at game over; a round reset leaves it unchanged.
     */
    private int bestScore;

    private Context context;

    public GameView(Context context) {
        super(context);
        this.context = context;
        getHolder().addCallback(this);

        this.renderThread = new RenderThread(this.getHolder(), this);

        setFocusable(true);
    }

    /**
     * Only the front obstacle is tested, and only while its x is within 0..150, the band the bird
     * occupies.
     */
    private boolean isInHitZone() {
        // The head of the queue is the leftmost pipe still in play. The queue always holds all
        // four indices, because cycleObstacles re-adds every index it removes and the reset
        // refills it.
        int index = obstacleQueue.peek();
        Pipe obstacle = obstacles[index];
        int posX = obstacle.getPosX();
        if(posX >= 0 && posX <= 150) {
            // Hit when the bird's bottom reaches the obstacle base or its top reaches the gap top.
            if(bird.getPosY()+bird.getFrameHeight() >= obstacle.getBaseY())
                return true;
            // Uses the bird's top edge. For example, with the gap top at 300, a bird at posY 290
            // hits.
            if(bird.getPosY() <= obstacle.getGapTop())
                return true;
        }

        return false;
    }

    // check if the front obstacle is offscreen
    private void cycleObstacles() {
        try {
            int index = obstacleQueue.peek();
            Pipe obstacle = obstacles[index];
            // Once the head pipe reaches x = -10 or less, its index moves to the tail so the next
            // pipe becomes the one tested, and one point is counted.
            if(obstacle.getPosX() <= -10) {
                obstacleQueue.remove();
                obstacleQueue.add(index);
                scoreMeter.increment();
            }
        }
        catch(Exception e) {}
    }

    /**
     * Static, so callers need no view reference; the flag is shared by every GameView.
     */
    public static void setFlash(Boolean state) {
        flash = state;
    }

    public void drawFrame(Canvas canvas)    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;


        // The first runnable, posted 300 ms after the first flash frame, clears the flag.
        // Runnables posted by later flash frames only clear it again.
        if(flash) {
            canvas.drawBitmap(flashBackground, 0, 0, null);
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flash = false;
                }
            }, 300);
        } else {
            canvas.drawBitmap(background, 0, 0, null);
        }


        // Draw order sets layering: background, road, pipes once started, bird, score, gear, logo.
        road.draw(canvas);

        if(started) {
            for (Pipe o : obstacles)
                o.draw(canvas);
        }
        bird.draw(canvas);
        scoreMeter.draw(canvas);
        // The 100x100 gear at (30,10) lies inside the 120x120 corner that onTouchEvent treats as
        // exit.
        canvas.drawBitmap(gearIcon,30,10,null);
        // The logo is scaled to 400 px wide, so subtracting 200 centers it.
        canvas.drawBitmap(logoIcon,(this.getWidth()/2)-200,logoY,null);


        // After game over the bird keeps falling, 5 px more each frame, until it reaches stopY.
        if(gameOver && bird.getPosY()<stopY){
            bird.fall(fallSpeed);
            fallSpeed += 5;
        }


    }

    public void initialize() {

        try {
            AssetManager as = context.getAssets();
            InputStream is = as.open("surface.jpg");
            Bitmap bm = BitmapFactory.decodeStream(is);

            InputStream is2 = as.open("surface_flash.png");
            Bitmap bm2 = BitmapFactory.decodeStream(is2);
            is.close();
            is2.close();

            // Scales the background to the view height and adds 15 px of width. For example, a
            // 1920 px tall image on a 960 px view gives a ratio of 2.0 and a height of 960.
            float ratio = (float)bm.getHeight() / (float)getHeight();


            this.background = Bitmap.createScaledBitmap(
                    bm,
                    this.getWidth()+15,
                    Math.round( bm.getHeight() / ratio ),
                    true
            );

            // The flash bitmap takes its height from surface.jpg as well, so both backgrounds come
            // out the same size.
            this.flashBackground = Bitmap.createScaledBitmap(
                    bm2,
                    this.getWidth()+15,
                    Math.round( bm.getHeight() / ratio ),
                    true
            );

            gearIcon = BitmapFactory.decodeResource(getResources(),R.drawable.gearwhite);

            gearIcon = Bitmap.createScaledBitmap(gearIcon,100,100,true);

            logoIcon = BitmapFactory.decodeResource(getResources(),R.drawable.appicon);

            logoIcon = Bitmap.createScaledBitmap(logoIcon,400,244,true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // instantiate components
        obstacleQueue = new LinkedList<>();
        obstacles = new Pipe[4];
        // The first pipe starts at the right edge and each next one 320 px further. With a width
        // of 1080 this gives 1080, 1400, 1720 and 2040.
        int x = getWidth();

        scoreMeter = new ScoreDisplay(getContext(), (getWidth()/2)-30, (getWidth()/2)+30 ,getHeight()/5);


        this.bird = new Bird(getResources(), 55, getHeight()/2 - 150);

        // The logo sits 264 px above the bottom; the bird stops falling 130 px above the logo and
        // climbs are capped 65 px above it.
        logoY = getHeight()-264;
        // With a height of 1920: logoY = 1656, stopY = 1526, and the climb height is 1591.
        stopY = logoY-130;
        this.bird.setClimbHeight( logoY -65);

        for(int i = 0; i < obstacles.length; i++) {
            obstacleQueue.add(i);
            obstacles[i] = new Pipe(getResources(), x, getWidth(), getHeight());
            x += 320;
        }

        // A stored 0 means sound on, matching SettingActivity's picker, where 0 is shown as "On".
        int soundeffect = context.getSharedPreferences("mblink", Context.MODE_PRIVATE).getInt("sound_effect",0);
        if(soundeffect==0){
            bird.setSoundEnabled(true);
        }else {
            bird.setSoundEnabled(false);
        }

        int fail_power = context.getSharedPreferences("mblink", Context.MODE_PRIVATE).getInt("fail_power",11);
        bird.setFailLevel(fail_power);

        bird.setSpeed(getHeight());

        // The road top is 50 px above the logo; update ends the round when the bird's posY reaches
        // road.getOffsetY().
        road = new ScrollingBar(context, 0, logoY-50, getWidth());
        initialized = true;
    }

    public void update() {
        // Nothing moves after game over; drawFrame alone carries on the bird's fall to stopY.
        if(!gameOver) {
            if(started) {
                // Pipes scroll first, then the head is recycled, and only then is the collision
                // tested against the new head.
                for(Pipe o : obstacles)
                    o.scroll();

                cycleObstacles();
                if(isInHitZone() || bird.getPosY() >= road.getOffsetY()) {
                    gameOver = true;
                    // onTouchEvent's reset makes the same two calls in the same order.
                    bird.fail();
                    bird.toggleDead(GameView.this);
                    if(scoreMeter.getScore() > bestScore)
                        bestScore = scoreMeter.getScore();
                }
            }

            // Three states: hover before start, fall while not touching, and otherwise climb.
            // gameOver is always false at this point.
            if(!started)
                bird.hover();
            else if(!touching && !gameOver) {
                bird.fall(fallSpeed);
                // Fall speed grows by 2 each frame until the next touch resets fallSpeed to 0.
                fallSpeed += 2;
            }
            else {
                bird.climb();
                // A climb lasts until the bird's climb step returns to 0, then falling resumes.
                if(bird.getClimbStep() == 0)
                    touching = false;
            }

            // The road scrolls before the round starts too, so the ground moves on the title
            // screen.
            road.scroll();
        }
    }

    public boolean getInitComponents() {
        return this.initialized;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch in the top-left 120x120 px square finishes the hosting activity. A context that
        // is not an Activity makes the cast throw, which is caught.
        if(event.getAxisValue(MotionEvent.AXIS_X)<120 && event.getAxisValue(MotionEvent.AXIS_Y)<120){


            try{
                ((Activity) this.getContext()).finish();
            }catch (Throwable t){

            }

            return true;
        }


        // Only ACTION_DOWN begins a climb; move and up events go on to the start and reset checks.
        if(!gameOver && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touching = true;
            fallSpeed = 0;
        }

        // The first touch of any kind starts play and calls GameActivity.onAlive once per round
        // start from idle.
        if(!started) {
            started = true;
            GameActivity.onAlive();
        }

        // Resets the round only after the bird has fallen to stopY, then restores positions with
        // the same 320 px spacing as initialize, under the holder lock that RenderThread's update
        // holds.
        if(gameOver && bird.getPosY() >= stopY) { // waits for bird to hit floor before resetting
            synchronized (getHolder()) {
                obstacleQueue.clear();
                started = true;
                gameOver = false;
                fallSpeed = 0;
                bird.fail();
                bird.toggleDead(GameView.this);
                // The same starting height as initialize uses.
                bird.setPosY(getHeight() / 2 - 150);
                int x = getWidth();
                // Only the round score is cleared; bestScore is kept.
                scoreMeter.reset();
                for (int i = 0; i < obstacles.length; i++) {
                    obstacles[i].setPosX(x);
                    obstacles[i].randomizeGap();
                    obstacleQueue.add(i);
                    x += 320;
                }
            }
        }

        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread can be started only once, so a surface created again gets a new one.
        if (this.renderThread.getState() != Thread.State.NEW)
            this.renderThread = new RenderThread(holder, this);
        this.renderThread.setRunning(true);
        this.renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;

        // The loop runs exactly once, since retry becomes false whether or not join was
        // interrupted.
        while(retry) {
            try {
                // Clearing running lets run() leave its loop after the current frame; join then
                // blocks until it has.
                this.renderThread.setRunning(false);
                this.renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            retry = false;
        }
    }

}
