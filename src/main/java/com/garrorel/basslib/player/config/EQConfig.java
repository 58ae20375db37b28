/*
 * Holds the two effect switches, each running the player's callback when set. Out of the box the
 * equalizer is on and the compressor off.
 */
package com.garrorel.basslib.player.config;

/**
 * The equalizer and compressor switches; a change reaches the playing stream at once.
 */
public class EQConfig {
    /**
     * Number of bands; it sizes the player's band array and is passed when each stream is created.
     */
    public static final int EQ_LINES = 10;

    private final Runnable onChange;
    private boolean useEqualizer = true;
    private boolean useCompressor = false;

    public EQConfig(Runnable onChange) {
        this.onChange = onChange;
    }

    public boolean isUseEqualizer() {
        return useEqualizer;
    }

    public void setUseEqualizer(boolean useEqualizer) {
        this.useEqualizer = useEqualizer;
        onChange.run();
    }

    public boolean isUseCompressor() {
        return useCompressor;
    }

    public void setUseCompressor(boolean useCompressor) {
        this.useCompressor = useCompressor;
        onChange.run();
    }
}
