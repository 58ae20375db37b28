/*
 * Callbacks for the service's playback events; RadioHelper's receiver calls exactly one of them
 * per broadcast, passing the extras that broadcast carries.
 */
package com.garrorel.animeradio.service;

/**
 * What a screen hears of RadioService, through RadioHelper.
 */
public interface RadioEventsListener {
    void onLastStatus(boolean playing, int channelId, int handle, String stationName, String songName);

    void onStartConnecting(int channelId, String stationName);

    void onStartPlayback(int channelId, int handle, String stationName);

    /**
     * RadioHelper always passes false for byUser.
     */
    void onStopPlayback(int channelId, String stationName, boolean byUser);

    void onBufferStatus(int percent);

    void onBuffering(int percent);

    void onSongInfo(int channelId, String stationName, String songName);
}
