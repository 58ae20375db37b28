package com.garrorel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import d5.b_2;

public class ImageViewUtils {
    private static final int FADE_IN_TIME = 300;
    private static final int BLUR_SCALE = 16;
    private static final Map<String, Bitmap> blurred = new HashMap<>();

    /**
     * Shows bitmap, fading it in when the view shows another station than before; a station that
     * is not playing shows dimmed.
     */
    public static void updateImageView(ImageView view, Bitmap bitmap, int channelId, boolean playing) {
        view.setImageBitmap(bitmap);
        view.setAlpha(playing ? 1f : 0.5f);
        if (!Integer.valueOf(channelId).equals(view.getTag())) {
            view.setTag(channelId);
            b_2.a(view, FADE_IN_TIME);
        }
    }

    /** A blurred copy (shrunk, then scaled up smoothly), made once for each file name. */
    public static Bitmap getBlurredImage(Context context, Bitmap bitmap, String fileName) {
        synchronized (blurred) {
            Bitmap image = blurred.get(fileName);
            if (image == null) {
                Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / BLUR_SCALE), Math.max(1, bitmap.getHeight() / BLUR_SCALE), true);
                image = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
                blurred.put(fileName, image);
            }
            return image;
        }
    }
}
