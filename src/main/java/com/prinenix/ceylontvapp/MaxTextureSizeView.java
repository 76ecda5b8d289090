/*
 * Copies the canvas's maximum bitmap size into ImageLoader's static limits each time it draws.
 * Until it has been attached and drawn once, ImageLoader uses its 2048 defaults.
 */
package com.prinenix.ceylontvapp;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.View;

/**
 * An empty view that measures the largest bitmap the canvas draws, once it is drawn.
 */
public class MaxTextureSizeView extends View {

    public MaxTextureSizeView(Activity activity) {
        super(activity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ImageLoader.MAX_TEXTURE_WIDTH = canvas.getMaximumBitmapWidth();
        ImageLoader.MAX_TEXTURE_HEIGHT = canvas.getMaximumBitmapHeight();
    }
}
