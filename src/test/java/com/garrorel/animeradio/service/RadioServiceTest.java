/*
 * Exercises RadioService under Robolectric, starting it with intents, with broadcasts, or through
 * its media-session callback. It follows the results through the runner's recorded events, the
 * service's playbackState, the foreground notification, widget broadcasts and the shared
 * RadioList. Each test first calls withStation on the runner and only then starts playback,
 * because the titles the service reports come from that station. Many steps are asynchronous, so
 * the checks poll with runner.runUntil. The exceptions are the ones the service handles on the
 * spot, such as call state, focus changes and stops. Those are asserted right after the call.
 */
package com.garrorel.animeradio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.garrorel.animeradio.AppRunner;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.widget.PlayWidgetProvider;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;

import androidx.media.MediaBrowserServiceCompat;

import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    /**
     * JUnit makes a new instance for every test method, so every test gets its own runner, and
     * tearDown closes it.
     */
    private final AppRunner runner = new AppRunner();
    /**
     * The RadioList singleton is shared with the service. The current channel and the history are
     * read from it after the service has changed them.
     */
    private final RadioList radioList = RadioList.getInstance();

    @After
    public void tearDown() throws Exception {
        // @After runs even when the test fails, so the runner is closed in every case.
        runner.close();
    }

    /**
     * Builds an explicit ACTION_PLAY_STREAM intent for one channel id. Sending it again for the
     * channel that is already playing stops playback, as the first test shows.
     */
    private Intent play(int channelId) {
        return new Intent(runner.app, RadioService.class).setAction(RadioService.ACTION_PLAY_STREAM).putExtra(RadioService.FIELD_CHANNEL_ID, channelId);
    }

    /**
     * Searches every broadcast sent so far for a widget update whose song extra equals the given
     * text exactly. It returns false if there is none.
     */
    private boolean widgetSaw(String song) {
        for (Intent intent : shadowOf(runner.app).getBroadcastIntents()) {
            if (PlayWidgetProvider.ACTION_WIDGET_UPDATE.equals(intent.getAction()) && song.equals(intent.getStringExtra(RadioService.FIELD_SONG_INFO))) return true;
        }
        return false;
    }

    @Test
    public void playStreamConnectsPlaysAndTellsTitlesToScreensNotificationWidgetAndHistory() throws Exception {
        runner.withStation(0, "Artist A - Song One");
        RadioService service = runner.startService(play(2));
        // The service reports the song only after it has connected and read the station's title,
        // so this waits for that exact text.
        assertTrue(runner.runUntil(() -> runner.received(RadioService.EVENT_SONG_INFO)
                && "Artist A - Song One".equals(runner.last(RadioService.EVENT_SONG_INFO).getStringExtra(RadioService.FIELD_SONG_INFO))));
        assertTrue(runner.received(RadioService.EVENT_START_CONNECTING));
        // The start-playback event carries the channel that was asked for, and RadioList is moved
        // to that same channel.
        assertEquals(2, runner.last(RadioService.EVENT_START_PLAYBACK).getIntExtra(RadioService.FIELD_CHANNEL_ID, 0));
        assertEquals(2, radioList.getCurrentChannel().id);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification title is the name of channel 2, and its text holds the song part of the
        // title.
        assertEquals("Anime Classics", shadowOf(notification).getContentTitle().toString());
        assertTrue(shadowOf(notification).getContentText().toString().contains("Song One"));
        assertTrue(widgetSaw("Artist A - Song One"));
        // The history entry keeps only the part after "Artist A - " as its title, together with
        // the channel it was heard on.
        assertEquals("Song One", radioList.getLastHistoryItem().title);
        assertEquals(2, radioList.getLastHistoryItem().channelId);

        // The same channel again stops it.
        runner.startService(play(2));
        // A second play for the playing channel is treated as a stop, and it arrives as an event
        // as well.
        assertTrue(runner.runUntil(() -> runner.received(RadioService.EVENT_STOP_PLAYBACK)));
        assertEquals(RadioService.PlaybackState.STOPPED, service.playbackState);
    }

    /**
     * Starts a channel and returns only once the state is PLAY and a song title has come in. This
     * means the station has answered, and a stream handle has been reported in a start-playback
     * event.
     */
    private RadioService playing(int channelId) throws Exception {
        RadioService service = runner.startService(play(channelId));
        assertTrue(runner.runUntil(() -> service.playbackState == RadioService.PlaybackState.PLAY && runner.received(RadioService.EVENT_SONG_INFO)));
        return service;
    }

    /**
     * The volume is read from the stream whose handle the last start-playback event carried, by
     * looking up BASS_ATTRIB_VOL in that channel's attributes.
     */
    private float volume(RadioService service) {
        return BASS.BASS_GetChannel(runner.last(RadioService.EVENT_START_PLAYBACK).getIntExtra(RadioService.FIELD_STREAM_HANDLE, 0))
                .attributes.get(BASS.BASS_ATTRIB_VOL);
    }

    @Test
    public void stopActionsStopPlaybackAndTheIdleService() throws Exception {
        runner.withStation(0, "A - B");
        org.robolectric.shadows.ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A stop before anything has played posts no notification at all.
        runner.send(RadioService.ACTION_STOP_PLAYBACK);
        assertEquals(0, notifications.size());
        RadioService service = playing(1);
        // While the service is playing it is not idle, so the stop-if-idle request leaves it
        // running.
        runner.send(RadioService.ACTION_STOP_SERVICE_IF_IDLE);
        assertFalse(shadowOf(service).isStoppedBySelf());
        runner.send(RadioService.ACTION_STOP_PLAYBACK);
        assertTrue(runner.runUntil(() -> runner.received(RadioService.EVENT_STOP_PLAYBACK)));
        assertEquals(RadioService.PlaybackState.STOPPED, service.playbackState);
        Notification stopped = notifications.getNotification(NotificationHelper.NOTIFICATION_ID);
        // After a stop, the second action of the notification sends play again, and without
        // FLAG_ONGOING_EVENT the notification can be swiped away.
        assertEquals(RadioService.ACTION_PLAY_STREAM, shadowOf(stopped.actions[1].actionIntent).getSavedIntent().getAction());
        assertEquals(0, stopped.flags & Notification.FLAG_ONGOING_EVENT);
        // Now that playback has stopped, the same request makes the service stop itself.
        runner.send(RadioService.ACTION_STOP_SERVICE_IF_IDLE);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The first service has stopped itself, so the runner's reference to it is dropped before
        // a second one is started.
        runner.service = null;
        RadioService second = playing(2);
        // ACTION_STOP_SERVICE stops the service while it is playing, and it also ends playback.
        runner.send(RadioService.ACTION_STOP_SERVICE);
        assertEquals(RadioService.PlaybackState.STOPPED, second.playbackState);
        assertTrue(shadowOf(second).isStoppedBySelf());
    }

    @Test
    public void mediaSessionSkipsAndSearchPickStations() throws Exception {
        runner.withStation(0, "A - B");
        RadioService service = runner.send(RadioService.ACTION_SEND_STATUS);
        // Sets the starting point directly, so the skips below begin at channel 8.
        radioList.setCurrentChannel(radioList.getChannel(8));
        // The session hands the controller's commands to this callback.
        android.support.v4.media.session.MediaSessionCompat.Callback controls = service.mediaSessionCallback;
        // Skipping forward from channel 8 wraps around to channel 1.
        controls.onSkipToNext();
        assertTrue(runner.runUntil(() -> radioList.getCurrentChannel().id == 1));
        // Skipping back from channel 1 wraps around to channel 8.
        controls.onSkipToPrevious();
        assertTrue(runner.runUntil(() -> radioList.getCurrentChannel().id == 8));
        // The words of the search select channel 6, and playback starts on it.
        controls.onPlayFromSearch("play city pop", null);
        assertTrue(runner.runUntil(() -> radioList.getCurrentChannel().id == 6 && service.playbackState == RadioService.PlaybackState.PLAY));
        // onStop takes effect at once, without any polling.
        controls.onStop();
        assertEquals(RadioService.PlaybackState.STOPPED, service.playbackState);
        // The media id is the channel id as a string, which is the same form the browser listing
        // uses.
        controls.onPlayFromMediaId("4", null);
        assertTrue(runner.runUntil(() -> radioList.getCurrentChannel().id == 4 && service.playbackState == RadioService.PlaybackState.PLAY));
        // A search that matches no station sets the session to an error state and stops the
        // service.
        controls.onPlayFromSearch("no such station", null);
        // The player tells no stop that the service asked for, so the error state stays.
        Thread.sleep(1500);
        runner.runUntil(() -> true);
        // The session reports STATE_ERROR even though the service's own state is STOPPED.
        assertEquals(PlaybackStateCompat.STATE_ERROR, new MediaControllerCompat(runner.app, service.getSessionToken()).getPlaybackState().getState());
        assertEquals(RadioService.PlaybackState.STOPPED, service.playbackState);
    }

    @Test
    public void droppedStreamReconnectsAndTheLastFailedTryShowsNetworkError() throws Exception {
        runner.withStation(1, "A - B");
        RadioService service = runner.startService(play(3));
        // With this station set-up the stream drops after it starts, so a second start-playback
        // event means the service reconnected on its own.
        assertTrue(runner.runUntil(() -> runner.events.stream().filter(e -> RadioService.EVENT_START_PLAYBACK.equals(e.getAction())).count() >= 2));

        // connectionAttempts is a private static counter, so it is set with a null target.
        java.lang.reflect.Field attempts = RadioService.class.getDeclaredField("connectionAttempts");
        attempts.setAccessible(true);
        // Once the station is closed, every further reconnect fails.
        runner.station.close();
        // The value 9 puts the counter where the next failed try is the last one. After that the
        // service gives up and does not start the stream again.
        attempts.setInt(null, 9);
        // Clearing the events first means the checks below see only what happened after the
        // station closed.
        runner.events.clear();
        assertTrue(runner.runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        // The last failed try shows the network-error toast, sends a stop event, and leaves the
        // service STOPPED.
        assertEquals(service.getString(com.garrorel.animeradio.base.R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(runner.received(RadioService.EVENT_STOP_PLAYBACK));
        assertFalse(runner.received(RadioService.EVENT_START_PLAYBACK));
        assertEquals(RadioService.PlaybackState.STOPPED, service.playbackState);
    }

    @Test
    public void callPausesAndItsEndResumes() throws Exception {
        runner.withStation(0, "A - B");
        RadioService service = playing(1);
        TelephonyManager telephony = (TelephonyManager) runner.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing phone pauses playback right away.
        assertEquals(RadioService.PlaybackState.PAUSED, service.playbackState);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // When the call ends, paused playback resumes by connecting again rather than going
        // straight back to PLAY.
        assertTrue(runner.runUntil(() -> service.playbackState == RadioService.PlaybackState.CONNECTING));

        // A user stop during a call holds when the call ends.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        runner.send(RadioService.ACTION_STOP_PLAYBACK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // A stop requested during the call is kept, so the end of the call does not restart
        // playback.
        assertEquals(RadioService.PlaybackState.STOPPED, service.playbackState);
    }

    @Test
    public void headsetUnplugPausesAndPlugResumes() throws Exception {
        runner.withStation(0, "A - B");
        RadioService service = playing(1);
        // A headset broadcast with state 0 means unplugged and pauses playback, and state 1 means
        // plugged in and resumes it.
        runner.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(runner.runUntil(() -> service.playbackState == RadioService.PlaybackState.PAUSED));
        runner.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(runner.runUntil(() -> service.playbackState == RadioService.PlaybackState.PLAY));
    }

    @Test
    public void audioFocusLossDucksOrPausesAndGainRestores() throws Exception {
        runner.withStation(0, "A - B");
        // The setting for pausing on lost audio focus is switched on before playback starts.
        com.garrorel.animeradio.Prefs.getPrefs(runner.app).edit().putBoolean("pref_pause_on_lost_audio_focus", true).commit();
        RadioService service = playing(1);
        // A loss that allows ducking keeps the stream playing but sets its volume attribute to
        // VOLUME_DUCK.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(RadioService.PlaybackState.DUCKED, service.playbackState);
        assertEquals(RadioService.VOLUME_DUCK, volume(service), 0.001f);
        // Gaining focus after ducking returns the state to PLAY and the volume to 1.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(RadioService.PlaybackState.PLAY, service.playbackState);
        assertEquals(1f, volume(service), 0.001f);
        // With the setting on, a full loss of focus pauses playback.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(RadioService.PlaybackState.PAUSED, service.playbackState);
        // Gaining focus after a pause reconnects the stream, so the state is CONNECTING rather
        // than PLAY.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(RadioService.PlaybackState.CONNECTING, service.playbackState);
    }

    @Test
    public void sleepTimerFadesOut() throws Exception {
        runner.withStation(0, "A - B");
        RadioService service = playing(1);
        runner.send(RadioService.ACTION_SLEEP_TIMER);
        // 300 ms is long enough for the fade to have lowered the volume below 1.
        Thread.sleep(300);
        assertTrue(volume(service) < 1f);

        // The player tells the end of its fade; the service is then stopped, and a tap plays.
        service.radioEventsListener.onStopPlayback();
        assertEquals(RadioService.PlaybackState.STOPPED, service.playbackState);
        runner.startService(play(1));
        // After the sleep stop, a play for the same channel is not taken as a stop.
        assertNotEquals(RadioService.PlaybackState.STOPPED, service.playbackState);
    }

    @Test
    public void notificationFavouriteButtonMarksTheLastTrack() throws Exception {
        runner.withStation(0, "A - B");
        RadioService service = playing(1);
        // Action index 3 of the playing notification is the favourite button.
        Notification.Action favourite = shadowOf(service).getLastForegroundNotification().actions[3];
        // Its saved intent goes to the service just as a tap would send it. It marks the last
        // history item and shows a toast.
        runner.startService(shadowOf(favourite.actionIntent).getSavedIntent());
        assertTrue(radioList.getLastHistoryItem().favorite);
        assertEquals(runner.app.getString(com.garrorel.animeradio.base.R.string.track_to_favorites), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autostartPlaysOnlyFromStoppedAndStatusTellsTheState() throws Exception {
        runner.withStation(0, "A - B");
        RadioService service = runner.send(RadioService.ACTION_AUTOSTART);
        // Autostart begins playback only when the service is stopped.
        assertTrue(runner.runUntil(() -> service.playbackState == RadioService.PlaybackState.PLAY));
        runner.events.clear();
        runner.send(RadioService.ACTION_AUTOSTART);
        // A second autostart while playing causes no new connection.
        assertFalse(runner.received(RadioService.EVENT_START_CONNECTING));
        runner.send(RadioService.ACTION_SEND_STATUS);
        Intent status = runner.last(RadioService.EVENT_STATUS);
        assertTrue(status.getBooleanExtra(RadioService.FIELD_PLAYBACK, false));
        // The status event reports that playback is on and carries a valid stream handle.
        assertTrue(status.getIntExtra(RadioService.FIELD_STREAM_HANDLE, 0) > 0);
    }

    @Test
    public void bufferingIsReportedAndBufferStatusOnlyWithItsSetting() throws Exception {
        runner.withStation(0, "A - B");
        playing(1);
        // Buffering events come during the connect whatever the settings are.
        assertTrue(runner.received(RadioService.EVENT_BUFFERING));
        // The wait is long enough that a buffer status would already have been sent if it were on
        // by default.
        Thread.sleep(300);
        runner.runUntil(() -> true);
        assertFalse(runner.received(RadioService.EVENT_BUFFER_STATUS));
        com.garrorel.animeradio.Prefs.getPrefs(runner.app).edit().putBoolean("pref_show_buffer_bar", true).commit();
        // Turning the setting on starts buffer-status events without playback being restarted.
        assertTrue(runner.runUntil(() -> runner.received(RadioService.EVENT_BUFFER_STATUS)));
    }

    @Test
    public void trackArtworkReachesTheNotification() throws Exception {
        // The picture is an 8 by 8 PNG named after the full track title, so its width can be told
        // apart from any other icon.
        java.io.File folder = java.nio.file.Files.createTempDirectory("art").toFile();
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(folder, "Artist A - Song One.png"))) {
            picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Port 0 lets the system choose a free port, and getPort reports which one was chosen.
        artwork.ArtworkServer artworkServer = new artwork.ArtworkServer(0, folder);
        try {
            runner.withStation(0, "Artist A - Song One");
            com.garrorel.animeradio.Prefs.getPrefs(runner.app).edit().putBoolean("pref_load_track_image", true)
                    .putString("pref_artwork_url", "http://127.0.0.1:" + artworkServer.getPort() + "/").commit();
            RadioService service = playing(1);
            // The notification is polled until its large icon is 8 pixels wide, which shows that
            // the served picture reached it.
            assertTrue(runner.runUntil(() -> ((android.graphics.drawable.BitmapDrawable) shadowOf(service).getLastForegroundNotification()
                    .getLargeIcon().loadDrawable(runner.app)).getBitmap().getWidth() == 8));
            // The same title on another station comes from the cache.
            runner.events.clear();
            // Playing channel 2 changes station while the title stays the same, and the icon must
            // still be 8 pixels wide.
            runner.startService(play(2));
            assertTrue(runner.runUntil(() -> runner.received(RadioService.EVENT_SONG_INFO)
                    && "Artist A - Song One".equals(runner.last(RadioService.EVENT_SONG_INFO).getStringExtra(RadioService.FIELD_SONG_INFO))
                    && ((android.graphics.drawable.BitmapDrawable) shadowOf(service).getLastForegroundNotification()
                    .getLargeIcon().loadDrawable(runner.app)).getBitmap().getWidth() == 8));
        } finally {
            // The server is closed in finally, so it goes away even when an assertion fails.
            artworkServer.close();
        }
    }

    @Test
    public void mediaBrowserListsPlayableStationsByChannelId() throws Exception {
        // A car binds the service without starting it.
        runner.service = org.robolectric.Robolectric.buildService(RadioService.class).create();
        ComponentName component = new ComponentName(runner.app, RadioService.class);
        // The binder that onBind returns for the media-browser interface is what the browser
        // connects to.
        shadowOf(runner.app).setComponentNameAndServiceForBindService(component, runner.service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(runner.app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Connecting is asynchronous, so the looper has to run before isConnected can be checked.
        AppRunner.idle();
        assertTrue(browser.isConnected());
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children.addAll(items);
            }
        });
        AppRunner.idle();
        // All eight stations are listed, in channel-id order: the third item has id "3" and is
        // playable.
        assertEquals(8, children.size());
        assertEquals("3", children.get(2).getMediaId());
        assertTrue(children.get(2).isPlayable());
        assertEquals("Anime Soundtracks", children.get(2).getDescription().getTitle().toString());
        // A station has no children: the browser hears an error, and the service stays up.
        List<String> errors = new ArrayList<>();
        // Subscribing to a station id instead of the root yields onError for that id.
        browser.subscribe("3", new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onError(String parentId) {
                errors.add(parentId);
            }
        });
        AppRunner.idle();
        assertEquals("3", errors.get(0));
    }

    @Test
    public void widgetShowsTheServiceStateAndItsButtonsSendActions() throws Exception {
        runner.withStation(0, "Artist A - Song One");
        playing(1);
        org.robolectric.shadows.ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(runner.app));
        // createWidget places the provider with the given layout and returns the new widget's id.
        int id = widgets.createWidget(PlayWidgetProvider.class, com.garrorel.animeradio.base.R.layout.widget_play);
        Intent update = null;
        // The last widget update broadcast holds the service's current state.
        for (Intent intent : shadowOf(runner.app).getBroadcastIntents()) {
            if (PlayWidgetProvider.ACTION_WIDGET_UPDATE.equals(intent.getAction())) update = intent;
        }
        // The update is handed to a provider instance, which fills in the widget's views.
        new PlayWidgetProvider().onReceive(runner.app, update);
        android.view.View widget = widgets.getViewFor(id);
        // The station title is the name of channel 1, and the track title is the station's song
        // text.
        assertEquals("Anime Hits", ((android.widget.TextView) widget.findViewById(com.garrorel.animeradio.base.R.id.tvStationTitle)).getText().toString());
        assertEquals("Artist A - Song One", ((android.widget.TextView) widget.findViewById(com.garrorel.animeradio.base.R.id.tvTrackTitle)).getText().toString());
        widget.findViewById(com.garrorel.animeradio.base.R.id.btnNext).performClick();
        // The next button starts the service with ACTION_PLAY_NEXT_STREAM, flagged as coming from
        // the background.
        Intent next = shadowOf(runner.app).getNextStartedService();
        assertEquals(RadioService.ACTION_PLAY_NEXT_STREAM, next.getAction());
        assertTrue(next.getBooleanExtra(RadioService.FIELD_FROM_BACKGROUND, false));
        // The widget's pending action is built as a foreground-service start.
        assertTrue(shadowOf(RadioHelper.pendingAction(runner.app, 3, RadioService.ACTION_PLAY_NEXT_STREAM)).isForegroundService());
    }
}
