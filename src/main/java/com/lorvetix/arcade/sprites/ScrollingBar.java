/*
 * Scrolling ground strip built from bar.png, scaled to 70 px high in two widths, w and w + 6. The
 * two tiles are drawn side by side, and scroll moves both 8 px left per call, sending a tile that
 * has run far off screen to the right so the strip appears continuous.
 */
package com.lorvetix.arcade.sprites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

public class ScrollingBar {


    private Bitmap tileBitmap;
    private Bitmap tileBitmapWide;
    private int offsetX, offsetY, offsetX2, offsetY2, w;


    public ScrollingBar(Context context, int x, int y,int w) {


        Bitmap baseBitmap = null;

        try {
            InputStream is = context.getAssets().open("bar.png");
            baseBitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If bar.png fails to load, baseBitmap stays null and the scaling call fails.
        tileBitmap = Bitmap.createScaledBitmap(baseBitmap, w, 70, true);
        tileBitmapWide = Bitmap.createScaledBitmap(baseBitmap, w + 6, 70, true);

        offsetX = x;
        offsetY = y;
        // The second tile starts at w - 12 whatever x is, overlapping a first tile at x = 0 by 12
        // px.
        offsetX2 = w - 12;
        offsetY2 = y;
        this.w = w;


    }


    public void draw(Canvas canvas) {
        canvas.drawBitmap(tileBitmap, offsetX, offsetY, null);
        canvas.drawBitmap(tileBitmapWide, offsetX2, offsetY2, null);
    }

    public int getOffsetY() {
        return offsetY;
    }
    public void scroll() {
        // A tile jumps back to w - 12 only once it is at or past -133 and the other tile has
        // reached 0 or less; both checks run before the 8 px move.
        if(offsetX2 <= 0){
            if(offsetX<=-133)
                offsetX =w-12;
        }
        if(offsetX <= 0){
            if(offsetX2<=-133)
                offsetX2 =w-12;
        }
        offsetX -=8;
        offsetX2 -=8;
    }

}
