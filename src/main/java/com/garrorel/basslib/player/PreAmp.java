/*
 * Holds the preamp gain and its on/off switch. Each setter stores its value and runs the player's
 * callback, and the player reads the package-private fields when it applies settings.
 */
package com.garrorel.basslib.player;

/**
 * The gain applied before the equalizer bands; a change reaches the playing stream at once.
 */
public class PreAmp {
    private final Runnable onChange;
    float gain = 0f;
    boolean usePreamp = true;

    PreAmp(Runnable onChange) {
        this.onChange = onChange;
    }

    public void updatePreAmp(float gain) {
        this.gain = gain;
        onChange.run();
    }

    public void setUsePreamp(boolean usePreamp) {
        this.usePreamp = usePreamp;
        onChange.run();
    }
}
