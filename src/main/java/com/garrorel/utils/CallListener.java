/*
 * Turns TelephonyManager call states into the three ICallStateListener calls.
 */
package com.garrorel.utils;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Tells a listener when the phone rings, a call is taken and the line is free again.
 */
public class CallListener extends PhoneStateListener {
    private final ICallStateListener listener;

    public CallListener(ICallStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        // Each state value calls at most one method, and any other value calls none; the phone
        // number is not passed on.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            listener.onCall();
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            listener.onOffHook();
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            listener.onIdle();
        }
    }
}
