/*
 * Callbacks BASSMediaPlayer posts as a stream moves from connecting through buffering to playback,
 * together with title, error and end events.
 */
package com.garrorel.basslib.player;

/**
 * What BASSMediaPlayer reports. Every call arrives on the main thread.
 */
public interface BASSEventListener {
    /**
     * 0 when the engine started, -1 when it did not.
     */
    void onInitCompleted(int resultCode);

    void onStartConnecting();

    void onBuffering(int percent);

    void onStartPlayback(int handle);

    void onBufferStatus(int percent);

    void onMetaInfo(String artist, String title);

    void onComplete();

    void onError(int code);

    void onStopPlayback();

    void onReleased();
}
