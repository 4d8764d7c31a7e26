/*
 * Player sprite that keeps its position, four animation frames, a dead frame, and a SoundPool with
 * jump and game-over sounds. climb, fall and hover move posY, and climb and fall also send
 * MainActivity.sendBuzz a level from how high the bird sits relative to climbHeight. fail plays
 * the game-over sound, flashes the GameView, sets failing and sends a buzz from failLevel.
 * toggleDead flips dead and, on death, clears failing and stops the buzz 1200 ms later. draw
 * cycles the frames or shows the dead frame.
 */
package com.lorvetix.arcade.sprites;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.util.Log;
import android.view.View;

import com.lorvetix.arcade.R;
import com.lorvetix.arcade.activity.GameActivity;
import com.lorvetix.arcade.activity.GameView;
import com.lorvetix.arcade.activity.MainActivity;

import java.io.IOException;

public class Bird  {

    private int posX;
    private int posY;
    private boolean dead;
    private boolean rising;
    private Bitmap deadFrame;
    private int climbStep;
    /**
     * Reference height for the buzz level (climbHeight - posY) / climbHeight * 255; with 1585 and
     * posY 792 that is 793/1585*255 = 127.58, cast to 127.
     */
    private int climbHeight=1585;
    private int failLevel=0;
    private SoundPool soundPool;
    private int jumpSoundId;
    private boolean soundEnabled;
    private int gameOverSoundId;

    /**
     * Set by fail and cleared only by the delayed runnable in toggleDead; while true, climb and
     * fall send no buzz and fail returns at once.
     */
    private boolean failing=false;

    public Bird(Resources res, int x, int y) {
        frames[0] = BitmapFactory.decodeResource(res, R.drawable.bird_01);
        frames[1] = BitmapFactory.decodeResource(res, R.drawable.bird_02);
        frames[2] = BitmapFactory.decodeResource(res, R.drawable.bird_03);
        frames[3] = BitmapFactory.decodeResource(res, R.drawable.bird_04);
        deadFrame = BitmapFactory.decodeResource(res, R.drawable.dead_bird);

        posX = x;
        posY = y;
        dead = false;
        rising = false;
        climbStep=0;


        soundPool = new  SoundPool.Builder()
                .setMaxStreams(2)
                .build();
        // SoundPool keeps its own copy of each descriptor, so both are closed once loaded.
        try (AssetFileDescriptor jump = res.openRawResourceFd(R.raw.jump);
             AssetFileDescriptor gameOver = res.openRawResourceFd(R.raw.gameover)) {
            jumpSoundId = soundPool.load(jump,1);
            gameOverSoundId = soundPool.load(gameOver,1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only the change to dead schedules work on the given View; the change back to alive just
     * calls GameActivity.onAlive.
     */
    public void toggleDead(View v) {
         dead = !dead;
        Log.e("Buzz", "buzzvalue dead changed "+ dead);

        if(dead) {
            Log.w("Buzz", "buzzvalue dead");

            Log.w("Buzz", "buzzvalue fail");

            GameActivity.onDead();

            v.postDelayed(new Runnable(){
                @Override
                public void run(){
                    Log.e("Buzz","close device");
                    failing=false;

                    MainActivity.stopBuzz(MainActivity.appContext);
                }
            }, 1200);
        }
        else
            GameActivity.onAlive();

    }



    public void climb() {

        // climbStep cycles 0 to 4: four calls each move up 15 px and the fifth resets the step
        // without moving, so five calls rise 60 px.
        if(climbStep==4) {
            climbStep = 0;

        } else {
            climbStep++;
            posY-=15;

        }
        if (!dead && !failing) {
            if (soundEnabled)
                soundPool.play(jumpSoundId, 0.5f, 0.5f, 1, 0, 1f);

            Log.w("Buzz", "buzzvalue climb " + posY + " " + climbHeight + " ");

            // Gives 255 at posY 0 and 0 at posY equal to climbHeight; positions outside that range
            // give values outside 0 to 255.
            MainActivity.sendBuzz(MainActivity.appContext, (int) (((climbHeight - posY) / (climbHeight * 1.0)) * 255));
        }
    }

    public void draw(Canvas canvas) {
        if(!dead) {
            // Advances once per draw call, so the wing animation speed follows the frame rate.
            frameIndex = (frameIndex + 1) % 4;
            canvas.drawBitmap(frames[frameIndex], posX, posY, null);
        } else
            canvas.drawBitmap(deadFrame, posX, posY,null);
    }

    /**
     * A second call while failing is ignored, so the game-over sound and buzz fire once per
     * failure until toggleDead's runnable clears the flag.
     */
    public void fail() {
        if(failing)
            return;
        if(soundEnabled)
            soundPool.play(gameOverSoundId,0.5f,0.5f,1,0,1f);
        Log.e("Buzz", "failure "+(failLevel*255.0/11));
        // An unset level becomes 5, giving a buzz of 5*255/11 = 115.9, cast to 115.
        if(failLevel==0)
            failLevel=5;
        if(!dead) {
            GameView.setFlash(true);
            Log.e("Buzz","fail buzz device");
            failing=true;
            try {
                // Blocks the calling thread for 200 ms between the flash and the buzz.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            MainActivity.sendBuzz(MainActivity.appContext,(int)((failLevel*255.0/11)));
        }
    }


        private Bitmap frames[] = new Bitmap[4];

    private int frameIndex=0;

    public void fall(int y) {
        posY += y;
        // A zero step only logs; any nonzero step sends the same height-based buzz as climb,
        // unless dead or failing.
        if(y==0){
            Log.w("Buzz", "buzzvalue fall closeall");
        }
        if (y!=0 && !dead && !failing){

            Log.e("Buzz", "buzzvalue fall   "+ posY+" "+climbHeight+" dead ="+dead);

            MainActivity.sendBuzz(MainActivity.appContext, (int) (((climbHeight - posY) / (climbHeight * 1.0)) * 255));
        }
    }

    public void setFailLevel(int l) {
        this.failLevel=l;
    }

    /**
     * Oscillates between 654 and 854 at 8 px per call: it moves down until posY reaches 854, then
     * up until it reaches 654.
     */
    public void hover() {
        if (posY >= 854) {
            rising = true;
        }
        if (posY <= 654) {
            if (rising)
                rising = false;
        }
        if (!rising) {
            posY += 8;
        } else if (rising) {
            posY -= 8;
        }

    }

    public void setPosY(int y) {

        posY= y;
    }
    public int getClimbStep() { return climbStep;
    }

    public int getPosY() {

        return posY;

    }

    public int  getFrameHeight() {
        return frames[0].getHeight();

    }

    public void setClimbHeight(int y) {
        climbHeight=y;
    }

    public void setSoundEnabled(boolean b) {
        soundEnabled=b;
    }

    public void setSpeed(int s) {
    }
}
