/*
 * Image view that loads its picture from an app asset named by the asset attribute in layout XML,
 * rather than from a drawable resource.
 */
package com.lorvetix.arcade.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.lorvetix.arcade.R;

import java.io.InputStream;

public class HDImageView extends AppCompatImageView {
	public HDImageView(Context context, AttributeSet attributes) {
		super(context, attributes);
		TypedArray typedArray = context.obtainStyledAttributes(attributes, R.styleable.HDImageView, 0, 0);
		String assetName = typedArray.getString(R.styleable.HDImageView_asset);
		typedArray.recycle();
		// try-with-resources closes the stream. If the asset can't be opened or decoded, a warning
		// is logged and the view stays empty.
		try (InputStream stream = context.getAssets().open(assetName)) {
			setImageDrawable(Drawable.createFromStream(stream, null));
		} catch (Exception e) {
			Log.w("MBLink", e);
		}
	}
}
