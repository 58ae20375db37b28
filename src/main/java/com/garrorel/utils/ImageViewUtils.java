/*
 * Shows station images on an ImageView and builds dark blurred backdrops, both cached per view tag
 * or file name.
 */
package com.garrorel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

public class ImageViewUtils {
    private static final int FADE_IN_TIME = 300;
    private static final int BLUR_SCALE = 16;
    /**
     * Blurred copies keyed by file name and kept for the app's life; locked on itself.
     */
    private static final Map<String, Bitmap> blurred = new HashMap<>();

    /**
     * Shows bitmap, fading it in when the view shows another station than before; a station that
     * is not playing shows dimmed.
     */
    public static void updateImageView(ImageView view, Bitmap bitmap, int channelId, boolean playing) {
        view.setImageBitmap(bitmap);
        // The picture's own alpha, which the view's fade-in leaves as it is.
        view.setImageAlpha(playing ? 255 : 128);
        // The tag holds the last channel id; a null or different tag counts as a new station, so
        // the first bitmap on a view always fades in.
        if (!Integer.valueOf(channelId).equals(view.getTag())) {
            view.setTag(channelId);
            AnimationUtils.fadeIn(view, FADE_IN_TIME);
        }
    }

    /**
     * A blurred copy (shrunk, then scaled up smoothly) at a quarter of the light, so that text in
     * the picture's light colour stays readable over it; made once for each file name.
     */
    public static Bitmap getBlurredImage(Context context, Bitmap bitmap, String fileName) {
        synchronized (blurred) {
            Bitmap image = blurred.get(fileName);
            // For a known file name the bitmap passed in is ignored and the cached copy returned.
            if (image == null) {
                // Shrinks to 1/16 per side, for example 320x160 to 20x10; the floor of 1 keeps
                // tiny images valid.
                Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / BLUR_SCALE), Math.max(1, bitmap.getHeight() / BLUR_SCALE), true);
                Bitmap scaled = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
                int[] pixels = new int[scaled.getWidth() * scaled.getHeight()];
                scaled.getPixels(pixels, 0, scaled.getWidth(), 0, 0, scaled.getWidth(), scaled.getHeight());
                // Quarters each colour channel and forces full alpha: 0xFFC08040 becomes
                // 0xFF302010. The mask drops bits the shift carried in from the channel above and
                // from the sign.
                for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | (pixels[i] >> 2 & 0x3F3F3F);
                image = Bitmap.createBitmap(pixels, scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
                blurred.put(fileName, image);
            }
            return image;
        }
    }
}
