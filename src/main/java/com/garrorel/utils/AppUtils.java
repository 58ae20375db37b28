/*
 * Holds the application context and a logo cache for code without a context, and offers small
 * helpers. These load and scale station logos from assets, choose readable colours from a Palette,
 * and open share, clipboard and URL actions.
 */
package com.garrorel.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.palette.graphics.Palette;

import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.base.utils.LogHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AppUtils {
    private static final String TAG = "AppUtils";
    private static final String LOGOS_FOLDER = "logos/";
    private static final String APP_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Null until init is called; every helper that reads it needs init first.
     */
    private static Context context;
    /**
     * Logo bitmaps keyed by the station's logo file name and kept for the app's life; locked on
     * itself, since callers may be on any thread.
     */
    private static final Map<String, Bitmap> logos = new HashMap<>();

    /** The application context, for callers that have none (the service's helpers). */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /** The station's logo from assets; null for a station without one. */
    public static Bitmap getChannelLogo(RadioChannel channel) {
        // A null channel, a missing name and an empty name all give null without touching assets.
        if (channel == null || channel.logo == null || channel.logo.isEmpty()) return null;
        synchronized (logos) {
            Bitmap logo = logos.get(channel.logo);
            if (logo == null) {
                // The asset stream is closed however decoding ends.
                try (InputStream in = context.getAssets().open(LOGOS_FOLDER + channel.logo)) {
                    logo = BitmapFactory.decodeStream(in);
                    logos.put(channel.logo, logo);
                } catch (Exception e) {
                    LogHelper.e(TAG, "no logo ", channel.logo);
                }
            }
            return logo;
        }
    }

    /** The logo scaled to width; unscaled while width is 0 (a view not laid out yet). */
    public static Bitmap getChannelLogo(RadioChannel channel, int width) {
        Bitmap logo = getChannelLogo(channel);
        if (logo == null || width <= 0 || logo.getWidth() == width) return logo;
        // Height keeps the aspect ratio in integer maths: a 200x100 logo at width 50 becomes
        // 50x25. The scaled copy is made anew on each call and is not cached.
        return Bitmap.createScaledBitmap(logo, width, logo.getHeight() * width / logo.getWidth(), true);
    }

    /** A light colour of the picture, readable on its dark blurred copy; null when it has none. */
    public static Palette.Swatch getLightSwatch(Palette palette) {
        // Falls back from the vibrant to the muted swatch; null only when both are missing.
        Palette.Swatch swatch = palette.getLightVibrantSwatch();
        return swatch != null ? swatch : palette.getLightMutedSwatch();
    }

    public static Palette.Swatch getDarkSwatch(Palette palette) {
        Palette.Swatch swatch = palette.getDarkVibrantSwatch();
        return swatch != null ? swatch : palette.getDarkMutedSwatch();
    }

    public static void shareDialog(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser with no title, so the system's default heading is shown.
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static String getAppUrl() {
        return APP_URL + context.getPackageName();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text doubles as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    public static void openURL(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
