package com.garrorel.animeradio.service;

import androidx.media.session.MediaButtonReceiver;

/**
 * Hands media buttons to RadioService, whose session acts on them.
 */
public class MediaButtonIntentReceiver extends MediaButtonReceiver {
}
