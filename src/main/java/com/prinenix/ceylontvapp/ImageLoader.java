/*
 * Sets image views from drawable resources at a size the device can draw. load takes the texture
 * limits that MaxTextureSizeView records when it is drawn, or 2048 for each until then.
 * decodeSampledBitmap first reads only the bounds, then decodes at the smallest power-of-two
 * reduction that fits.
 */
package com.prinenix.ceylontvapp;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads drawables into image views, sampled down to fit the largest texture the device draws.
 */
public class ImageLoader {

    /**
     * The largest bitmap width the canvas draws, 0 or less when not known yet
     */
    static int MAX_TEXTURE_WIDTH = 0;

    /**
     * The largest bitmap height the canvas draws, 0 or less when not known yet
     */
    static int MAX_TEXTURE_HEIGHT = 0;

    /**
     * Load a drawable into an image view within the texture limits
     */
    public static void load(ImageView imageView, Resources res, int resId) {
        int width = MAX_TEXTURE_WIDTH > 0 ? MAX_TEXTURE_WIDTH : 2048;
        int height = MAX_TEXTURE_HEIGHT > 0 ? MAX_TEXTURE_HEIGHT : 2048;
        Bitmap bitmap = decodeSampledBitmap(res, resId, width, height);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // A resource that does not decode to a bitmap is given to the view directly.
            imageView.setImageResource(resId);
        }
    }

    /**
     * Decode a drawable, sampled by powers of two until it fits the requested size
     * @return The bitmap, or null if the resource is no bitmap
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int sampleSize = 1;
        // The division is integer division. A 5000x3000 image within 2048x2048 tries a sample size
        // of 1 (5000 is too wide) and 2 (2500 is too wide), then stops at 4 (1250x750).
        while (options.outWidth / sampleSize > reqWidth || options.outHeight / sampleSize > reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
