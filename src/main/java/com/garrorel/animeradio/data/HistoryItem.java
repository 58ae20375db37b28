/*
 * Records one track played on a channel; getSongInfo builds the text RadioList uses as the key for
 * favourite tracks, so the same artist and title share one favourite state.
 */
package com.garrorel.animeradio.data;

/**
 * A track heard on a station.
 */
public class HistoryItem {
    public final String artist;
    public final String title;
    public final int channelId;
    public boolean favorite;

    public HistoryItem(String artist, String title, int channelId, boolean favorite) {
        this.artist = artist;
        this.title = title;
        this.channelId = channelId;
        this.favorite = favorite;
    }

    /** "artist - title", or the artist alone when there is no title. */
    public String getSongInfo() {
        return title.isEmpty() ? artist : artist + " - " + title;
    }
}
