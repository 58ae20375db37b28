/*
 * Callbacks that SpectrumView fires for a horizontal drag, with the touch x given as a share of
 * its width.
 */
package com.garrorel.animeradio.views;

public interface OnSeekChangeListener {
    /** position is 0..1 across the view, while the finger moves. */
    void onSeekChanged(SpectrumView sender, float position);

    /** The last position, when the finger is lifted. */
    void onSeekComplete(SpectrumView sender, float position);
}
