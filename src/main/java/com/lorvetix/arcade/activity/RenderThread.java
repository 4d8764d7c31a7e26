/*
 * Drives the game loop on its own thread. Each pass locks the holder's canvas, initializes the
 * view if needed, and runs update then drawFrame under the holder monitor. It then posts the
 * canvas and sleeps for the rest of a frame budget of 1000/frameRate ms. setRunning(false) ends
 * the loop after the pass in progress.
 */
package com.lorvetix.arcade.activity;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class RenderThread extends Thread {

    /**
     * Static and shared by all instances; it is set to null at the start of each pass.
     */
    public static Canvas canvas;

    private int frameRate = 30;
    private SurfaceHolder holder;
    private GameView view;
    private volatile boolean running;

    public RenderThread(SurfaceHolder holder, GameView view) {
        super();

        this.holder = holder;
        this.view = view;
        holder.setKeepScreenOn(true);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        // Integer division: at 30 fps each frame gets 33 ms.
        long ticksPS = 1000 / frameRate;
        long startTime;
        long sleepTime;

        while(running) {
            startTime = System.nanoTime();

            canvas = null;

            try {
                // lock canvas
                canvas = this.holder.lockCanvas();
                // GameView's round reset takes this same lock, so a reset never interleaves with
                // update or drawing.
                synchronized (this.holder) {
                    // initialize components if needed
                    if(!this.view.getInitComponents())
                        view.initialize();

                    this.view.update();
                    this.view.drawFrame(canvas);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                if(canvas != null) {
                    try {
                        // unlock canvas
                        this.holder.unlockCanvasAndPost(canvas);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // For example, a pass that took 10 ms sleeps 23 ms.
            sleepTime = ticksPS - ((System.nanoTime() - startTime) / 1000000L);
            // A frame that overran its budget sleeps none.
            sleepTime = Math.max(0, sleepTime);

            try {
                this.sleep(sleepTime);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

}
