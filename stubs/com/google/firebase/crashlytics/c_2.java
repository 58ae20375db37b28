package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics under the name the service uses: a() is the instance, c(msg)
 * logs a breadcrumb. It sends nothing.
 */
public class c_2 {
    private static final c_2 instance = new c_2();

    public static c_2 a() {
        return instance;
    }

    public void c(String message) {
        Log.d("Crashlytics", message);
    }
}
