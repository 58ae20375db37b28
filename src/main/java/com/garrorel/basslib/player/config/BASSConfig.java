/*
 * Carries the values BASSMediaPlayer reads: two before it starts the engine, the rest on every
 * connection and buffer it sets up.
 */
package com.garrorel.basslib.player.config;

/**
 * Engine settings, fixed when a player is created. Buffer sizes and the timeout are in
 * milliseconds.
 */
public class BASSConfig {
    public final String licenseKey;
    public final int audioDevBufferSize;
    /**
     * Milliseconds of audio buffered before playback starts and kept topped up while it plays.
     */
    public final int netBufferSize;
    public final int frequency;
    /**
     * Used as both the connect timeout and the read timeout.
     */
    public final int stuckBufferTimeout;
    /** Asks stations for ICY metadata (the track titles). */
    public final boolean requestMetaInfo;

    public BASSConfig(String licenseKey, int audioDevBufferSize, int netBufferSize, int frequency, int stuckBufferTimeout, boolean requestMetaInfo) {
        this.licenseKey = licenseKey;
        this.audioDevBufferSize = audioDevBufferSize;
        this.netBufferSize = netBufferSize;
        this.frequency = frequency;
        this.stuckBufferTimeout = stuckBufferTimeout;
        this.requestMetaInfo = requestMetaInfo;
    }
}
