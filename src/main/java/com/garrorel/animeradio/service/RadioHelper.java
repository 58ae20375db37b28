/*
 * Connects screens and RadioService in both directions. The static methods put one ACTION_* and
 * its extras into an explicit intent and start the service with it, or wrap that intent in a
 * PendingIntent for notifications and widgets. An instance owns a local receiver that, between
 * register and unregister, turns each EVENT_* broadcast into one RadioEventsListener call.
 */
package com.garrorel.animeradio.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.basslib.player.config.EQPreset;

/**
 * The screens' side of RadioService: static calls send it actions; an instance hands its
 * EVENT_* broadcasts to a RadioEventsListener while registered.
 */
public class RadioHelper {
    private final Context context;
    private final RadioEventsListener listener;

    /**
     * Reads the shared extras once, with defaults of -1 for the channel id, 0 for the handle and
     * null for the title, then dispatches on the action; an action with no branch is ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int channelId = intent.getIntExtra(RadioService.FIELD_CHANNEL_ID, -1);
            String title = intent.getStringExtra(RadioService.FIELD_RADIO_TITLE);
            int handle = intent.getIntExtra(RadioService.FIELD_STREAM_HANDLE, 0);
            if (RadioService.EVENT_STATUS.equals(action)) {
                listener.onLastStatus(intent.getBooleanExtra(RadioService.FIELD_PLAYBACK, false), channelId, handle, title, intent.getStringExtra(RadioService.FIELD_SONG_INFO));
            } else if (RadioService.EVENT_START_CONNECTING.equals(action)) {
                listener.onStartConnecting(channelId, title);
            } else if (RadioService.EVENT_START_PLAYBACK.equals(action)) {
                listener.onStartPlayback(channelId, handle, title);
            } else if (RadioService.EVENT_STOP_PLAYBACK.equals(action)) {
                // The broadcast carries no user flag, so byUser is always false here.
                listener.onStopPlayback(channelId, title, false);
            } else if (RadioService.EVENT_BUFFER_STATUS.equals(action)) {
                listener.onBufferStatus(intent.getIntExtra(RadioService.FIELD_BUFFERING_PROGRESS, 0));
            } else if (RadioService.EVENT_BUFFERING.equals(action)) {
                listener.onBuffering(intent.getIntExtra(RadioService.FIELD_BUFFERING_PROGRESS, 0));
            } else if (RadioService.EVENT_SONG_INFO.equals(action)) {
                // The id and name come from RadioList's current channel at the time the broadcast
                // is handled, not from the intent, so a current channel must exist.
                RadioChannel channel = RadioList.getInstance().getCurrentChannel();
                listener.onSongInfo(channel.id, channel.name, intent.getStringExtra(RadioService.FIELD_SONG_INFO));
            }
        }
    };

    public RadioHelper(Context context, RadioEventsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** With askStatus the service answers at once with EVENT_STATUS. */
    public void register(boolean askStatus) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(RadioService.EVENT_STATUS);
        filter.addAction(RadioService.EVENT_START_CONNECTING);
        filter.addAction(RadioService.EVENT_START_PLAYBACK);
        filter.addAction(RadioService.EVENT_STOP_PLAYBACK);
        filter.addAction(RadioService.EVENT_BUFFER_STATUS);
        filter.addAction(RadioService.EVENT_BUFFERING);
        filter.addAction(RadioService.EVENT_SONG_INFO);
        // As a LocalBroadcastManager receiver it hears only broadcasts sent through this process's
        // local manager, and they are delivered on the main thread.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The status request goes out only after registering, so the EVENT_STATUS reply cannot
        // arrive before anyone is listening.
        if (askStatus) send(context, new Intent(RadioService.ACTION_SEND_STATUS));
    }

    /**
     * Must be called on the instance that registered; after this the listener hears nothing.
     */
    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private static void send(Context context, Intent intent) {
        // Setting the class makes the intent explicit, so every action reaches RadioService;
        // startService creates the service when it is not running.
        intent.setClass(context, RadioService.class);
        context.startService(intent);
    }

    /**
     * The action as an intent for RadioService that a notification or widget button sends later,
     * from the background: from API 26 it starts the service as a foreground service.
     */
    public static PendingIntent pendingAction(Context context, int requestCode, String action) {
        // FIELD_FROM_BACKGROUND is always true on intents built here.
        Intent intent = new Intent(context, RadioService.class).setAction(action).putExtra(RadioService.FIELD_FROM_BACKGROUND, true);
        if (Build.VERSION.SDK_INT >= 26) {
            // FLAG_UPDATE_CURRENT keeps a matching PendingIntent that already exists and replaces
            // its extras with these.
            return PendingIntent.getForegroundService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The name travels as FIELD_RADIO_TITLE next to the id.
     */
    public static void playStream(Context context, int channelId, String channelName) {
        send(context, new Intent(RadioService.ACTION_PLAY_STREAM)
                .putExtra(RadioService.FIELD_CHANNEL_ID, channelId)
                .putExtra(RadioService.FIELD_RADIO_TITLE, channelName));
    }

    public static void stopPlayback(Context context, boolean fromBackground) {
        send(context, new Intent(RadioService.ACTION_STOP_PLAYBACK).putExtra(RadioService.FIELD_FROM_BACKGROUND, fromBackground));
    }

    public static void changeEQ(Context context, int line, float value) {
        send(context, new Intent(RadioService.ACTION_CHANGE_EQ_PARAM)
                .putExtra(RadioService.FIELD_EQ_LINE, line)
                .putExtra(RadioService.FIELD_EQ_GAIN, value));
    }

    /**
     * The preset goes through putExtra, so EQPreset must be Serializable or Parcelable.
     */
    public static void setEQPreset(Context context, EQPreset preset) {
        send(context, new Intent(RadioService.ACTION_SET_EQ_PRESET).putExtra(RadioService.FIELD_EQ_PRESET, preset));
    }

    /**
     * Both switches share FIELD_ENABLED; only the action tells the service which one changes.
     */
    public static void setEnableEQ(Context context, boolean enabled) {
        send(context, new Intent(RadioService.ACTION_CHANGE_EQ_ENABLED).putExtra(RadioService.FIELD_ENABLED, enabled));
    }

    public static void setEnableCompressor(Context context, boolean enabled) {
        send(context, new Intent(RadioService.ACTION_CHANGE_COMPRESSOR_ENABLED).putExtra(RadioService.FIELD_ENABLED, enabled));
    }
}
