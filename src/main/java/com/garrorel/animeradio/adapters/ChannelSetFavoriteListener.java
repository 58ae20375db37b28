/*
 * Callback for a row's star: the channel and its new favourite state.
 */
package com.garrorel.animeradio.adapters;

import com.garrorel.animeradio.data.RadioChannel;

public interface ChannelSetFavoriteListener {
    void onSetFavorite(RadioChannel channel, boolean favorite);
}
