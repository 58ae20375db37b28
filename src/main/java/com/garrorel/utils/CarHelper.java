/*
 * Writes the three slot reservation extras into a bundle that the caller hands to its media
 * session.
 */
package com.garrorel.utils;

import android.os.Bundle;

/**
 * Media-session extras read by car head units.
 */
public class CarHelper {
    /**
     * Keys that head units read from the session extras; they must stay exactly as written.
     */
    private static final String SLOT_RESERVATION_QUEUE = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";
    private static final String SLOT_RESERVATION_SKIP_TO_NEXT = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";

    /** Keeps the queue, previous and next slots of the car's controls for this app's buttons. */
    public static void setSlotReservationFlags(Bundle extras, boolean reservePlayingQueueSlot, boolean reserveSkipToPrevSlot, boolean reserveSkipToNextSlot) {
        // A false flag is written too, rather than the key being left out.
        extras.putBoolean(SLOT_RESERVATION_QUEUE, reservePlayingQueueSlot);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevSlot);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNextSlot);
    }
}
