/*
 * Initialises AppUtils with the application, then loads the stations once per process, before any
 * activity or service is created.
 */
package com.garrorel.animeradio;

import android.app.Application;

import com.garrorel.animeradio.data.RadioList;
import com.garrorel.utils.AppUtils;

/**
 * Loads the stations before any screen or the service asks for them.
 */
public class RadioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.init(this);
        RadioList.getInstance().load(this);
    }
}
