/*
 * Receives a loaded picture on the main thread with its key.
 */
package com.garrorel.animeradio.service;

import android.graphics.Bitmap;

public interface ArtworkLoadingCallback {
    void onArtworkLoaded(String artworkKey, Bitmap image);
}
