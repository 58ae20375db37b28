/*
 * Fetches track pictures over HTTP on a new thread for each fetch and keeps every loaded picture
 * in a static in-memory map. One lock on the cache guards both the map and the set of keys being
 * fetched, so a key is fetched by only one thread at a time; callbacks always run on the main
 * looper.
 */
package com.garrorel.animeradio.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.garrorel.animeradio.Prefs;
import com.garrorel.base.utils.LogHelper;
import com.garrorel.utils.AppUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Track pictures from the artwork web service (its base URL is the pref_artwork_url setting),
 * asked for by "artist - title" and kept in memory.
 */
public class ArtworkLoader {
    private static final String TAG = "ArtworkLoader";
    public static final String DEFAULT_ARTWORK_URL = "http://artwork.radio.invalid/";

    private static final Map<String, Bitmap> cache = new HashMap<>();
    private static final Set<String> loading = new HashSet<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The cached picture, or null; with a callback, the picture is handed to it on the main
     * thread, once fetched in the background when it is not cached yet.
     */
    public static Bitmap getImage(String key, ArtworkLoadingCallback callback) {
        if (key == null || key.isEmpty()) return null;
        synchronized (cache) {
            Bitmap image = cache.get(key);
            if (image != null && callback != null) handler.post(() -> callback.onArtworkLoaded(key, image));
            // Returns here when the picture is cached, when no callback wants it, or when the key
            // is already being fetched; in that last case this caller gets null and its callback
            // is not called.
            if (image != null || callback == null || !loading.add(key)) return image;
        }
        String base = Prefs.getPrefs(AppUtils.getContext()).getString("pref_artwork_url", DEFAULT_ARTWORK_URL);
        new Thread(() -> {
            Bitmap image = null;
            try {
                // The key is URL-encoded and appended to the base: "A - B" becomes "A+-+B".
                HttpURLConnection connection = (HttpURLConnection) new URL(base + URLEncoder.encode(key, "UTF-8")).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    image = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                LogHelper.i(TAG, "no artwork for ", key);
            }
            Bitmap loaded = image;
            synchronized (cache) {
                // Removed even on failure, so a later request tries the key again.
                loading.remove(key);
                if (loaded != null) cache.put(key, loaded);
            }
            if (loaded != null) handler.post(() -> callback.onArtworkLoaded(key, loaded));
        }, TAG).start();
        return null;
    }
}
