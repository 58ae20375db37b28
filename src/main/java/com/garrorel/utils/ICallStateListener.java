/*
 * Callbacks CallListener makes for ringing, a call taken, and an idle line.
 */
package com.garrorel.utils;

public interface ICallStateListener {
    void onCall();

    void onOffHook();

    void onIdle();
}
