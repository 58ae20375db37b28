/*
 * Drives RadioService under Robolectric for tests. It records the service's local broadcasts in
 * events, feeds each Intent sent to the service into one ServiceController with rising start ids,
 * and steps the main looper until a condition holds. withStation starts a local StationServer and
 * writes preferences that route the app's connection through it. close destroys the service and
 * stops the server.
 */
package com.garrorel.animeradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrorel.animeradio.service.RadioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import station.StationServer;

/**
 * Plays Android's part for tests and the start: hands the intents sent to RadioService to one
 * service instance, runs the main looper, and starts the station stand-in with the app's proxy
 * setting pointing at it.
 */
public class AppRunner {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast in arrival order; received and last search it.
     */
    public final List<Intent> events = new ArrayList<>();
    public ServiceController<RadioService> service;
    public StationServer station;
    /**
     * Raised before each startCommand, so every start gets a new id.
     */
    private int startId = 0;

    public AppRunner() {
        IntentFilter filter = new IntentFilter();
        // Only these service events are recorded; other broadcasts are ignored.
        for (String action : Arrays.asList(RadioService.EVENT_STATUS, RadioService.EVENT_START_CONNECTING, RadioService.EVENT_START_PLAYBACK,
                RadioService.EVENT_STOP_PLAYBACK, RadioService.EVENT_BUFFERING, RadioService.EVENT_BUFFER_STATUS, RadioService.EVENT_SONG_INFO)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
    }

    /** The station stand-in on a free loopback port, as the app's proxy; endAfter 0 never ends. */
    public AppRunner withStation(int endAfter, String... titles) throws Exception {
        station = new StationServer(0, 400000, 4000, 2, endAfter, Arrays.asList(titles));
        station.start();
        // commit, not apply, so the values are on disk before the service reads them. They give a
        // 500 ms buffer and a 3 s stuck timeout.
        Prefs.getPrefs(app).edit().putBoolean("use_proxy", true).putString("proxy_server", "127.0.0.1:" + station.getPort())
                .putInt("pref_net_buffer_size", 500).putInt("pref_stuck_buffer_timeout", 3000).commit();
        return this;
    }

    public RadioService startService(Intent intent) {
        // The first start creates the service; later starts reuse the same instance.
        if (service == null) service = Robolectric.buildService(RadioService.class).create();
        service.withIntent(intent).startCommand(0, ++startId);
        return service.get();
    }

    public RadioService send(String action) {
        return startService(new Intent(app, RadioService.class).setAction(action));
    }

    /** Runs what waits on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers what was sent to the service and runs the main looper, its clock moved on 20 ms a
     * round as the rounds wait 20 ms, until done or 8 s pass.
     */
    public boolean runUntil(BooleanSupplier done) throws InterruptedException {
        ShadowApplication shadowApp = shadowOf(app);
        // Wall-clock limit of 8 s, while the looper clock only moves 20 ms a round.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
            // Robolectric only records started-service intents, so this loop delivers them to the
            // service.
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
                // Intents for other components are taken off the queue and dropped.
                if (RadioService.class.getName().equals(intent.getComponent().getClassName())) startService(intent);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked after the looper has run, so events posted this round count.
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    public boolean received(String action) {
        for (Intent event : events) {
            if (action.equals(event.getAction())) return true;
        }
        return false;
    }

    public Intent last(String action) {
        // Keeps overwriting found, so the latest matching event wins; null when none came.
        Intent found = null;
        for (Intent event : events) {
            if (action.equals(event.getAction())) found = event;
        }
        return found;
    }

    public void close() throws Exception {
        // The service is destroyed before the server closes.
        if (service != null) service.destroy();
        if (station != null) station.close();
    }
}
