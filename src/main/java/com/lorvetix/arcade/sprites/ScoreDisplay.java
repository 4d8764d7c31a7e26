/*
 * Draws the score with digit bitmaps loaded from assets 0.png to 9.png, indexed by digit value.
 * Scores under 10 draw one digit at fx; higher scores draw the first digit at fx and the second at
 * sx, all at height py.
 */
package com.lorvetix.arcade.sprites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

public class ScoreDisplay {


    private Bitmap[] frames = new Bitmap[10];
    private int score=0;
    private int fx, sx, py;


    public ScoreDisplay(Context context, int tx, int ox, int y) {

        fx = tx;
        sx = ox;
        py = y;

        for (int i = 0; i <10; i++) {
            InputStream is = null;
            try {
                is = context.getAssets().open(i + ".png");
                frames[i] = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    public void draw(Canvas canvas) {

        int s = score;
        if(s < 10){
            canvas.drawBitmap(frames[s], fx, py, null);
        }
        else{
            // Covers two-digit scores: for 47, frames[4] is drawn at fx and frames[7] at sx.
            String temp = Integer.toString(score);


            int t = Character.getNumericValue(temp.charAt(0));
            int o = Character.getNumericValue(temp.charAt(1));
            canvas.drawBitmap(frames[t], fx, py, null);
            canvas.drawBitmap(frames[o], sx, py, null);
        }

    }

    public int getScore() {
        return score;
    }
    public void increment() {
        score++;
    }

    public void reset() {
        score = 0;
    }



}
