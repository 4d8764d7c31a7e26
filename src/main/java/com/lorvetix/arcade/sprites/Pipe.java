/*
 * Obstacle made of a randomly chosen bottom pipe and two bitmaps stacked above it, separated by a
 * vertical gap gapY. scroll moves it 8 px left per call and sends it back to resetX once it passes
 * -280, shrinking the gap each time; randomizeGap restores a fresh gap.
 */
package com.lorvetix.arcade.sprites;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.lorvetix.arcade.R;

import java.util.concurrent.ThreadLocalRandom;

public class Pipe {


    private int base_y=1600;
    private int posX;
    private int resetX;
    private int gapY;
    private Bitmap topPipe1;
    private Bitmap topPipe2;
    private Bitmap bottomPipe;


    public Pipe(Resources res, int x,int r, int y) {
        // With y = 1900 and a 400 px bottom bitmap, base_y becomes 1600 and then 1200, so the
        // bottom pipe's top edge is at 1200 and it ends 300 px above y.
        base_y=y-300;
        posX = x;
        resetX = r;
        // nextInt excludes its upper bound, so the gap is 300 to 499 px.
        gapY = randomInt(300, 500);
        topPipe1 = BitmapFactory.decodeResource(res, R.drawable.pipe_up);
        topPipe2 = BitmapFactory.decodeResource(res, R.drawable.pipe);
        // Yields 0 to 4: 1, 2 and 3 choose their variants, while 0 and 4 both choose pipe_down4.
        int which = randomInt(0,5);
        if(which==1)
            bottomPipe = BitmapFactory.decodeResource(res, R.drawable.pipe_down1);
        else if (which==2)
            bottomPipe = BitmapFactory.decodeResource(res, R.drawable.pipe_down2);
        else if (which==3)
            bottomPipe = BitmapFactory.decodeResource(res, R.drawable.pipe_down3);
        else
            bottomPipe = BitmapFactory.decodeResource(res, R.drawable.pipe_down4);
        base_y -= bottomPipe.getHeight();
    }

    private int randomInt(int from, int to) {
        return ThreadLocalRandom.current().nextInt(from, to);
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(bottomPipe, posX, base_y, null);
        // The top pieces are stacked upward from the gap's upper edge, each placed by its own
        // height.
        canvas.drawBitmap(topPipe1, posX, base_y - gapY - topPipe1.getHeight(), null);
        canvas.drawBitmap(topPipe2, posX, base_y - gapY - topPipe1.getHeight() - topPipe2.getHeight(), null);

    }

    public int getBaseY() {
        return base_y;
    }

    public int getGapTop() {
        return base_y - gapY;
    }

    public int getPosX() {
        return posX;
    }

    public void scroll() {
        // The check runs before the move, so a pipe at -280 ends the call at resetX - 8.
        if(posX <= -280) {
            posX = resetX;
            // Each wrap narrows the gap by 50 to 99 px, for example 400 down to about 330; only
            // randomizeGap or a new Pipe sets it back into 300 to 499.
            gapY -= randomInt(50, 100);
        }
        posX -= 8;
    }

    public void randomizeGap() {
        gapY = randomInt(300, 500);
    }

    public void setPosX(int x) {
        posX=x;
    }
}
