package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics: getInstance() is the instance, log(msg) logs a breadcrumb.
 * It sends nothing.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /**
     * This only writes to Logcat; Crashlytics keeps the message for its crash reports.
     */
    public void log(String message) {
        Log.d("Crashlytics", message);
    }
}
