package com.garrorel.animeradio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.garrorel.animeradio.AppRunner;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.widget.PlayWidgetProvider;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;

import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    private final AppRunner runner = new AppRunner();
    private final RadioList radioList = RadioList.getInstance();

    @After
    public void tearDown() throws Exception {
        runner.close();
    }

    private Intent play(int channelId) {
        return new Intent(runner.app, RadioService.class).setAction(RadioService.ACTION_PLAY_STREAM).putExtra(RadioService.FIELD_CHANNEL_ID, channelId);
    }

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
        assertTrue(runner.runUntil(() -> runner.received(RadioService.EVENT_SONG_INFO)
                && "Artist A - Song One".equals(runner.last(RadioService.EVENT_SONG_INFO).getStringExtra(RadioService.FIELD_SONG_INFO))));
        assertTrue(runner.received(RadioService.EVENT_START_CONNECTING));
        assertEquals(2, runner.last(RadioService.EVENT_START_PLAYBACK).getIntExtra(RadioService.FIELD_CHANNEL_ID, 0));
        assertEquals(2, radioList.getCurrentChannel().id);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Anime Classics", shadowOf(notification).getContentTitle().toString());
        assertTrue(shadowOf(notification).getContentText().toString().contains("Song One"));
        assertTrue(widgetSaw("Artist A - Song One"));
        assertEquals("Song One", radioList.getLastHistoryItem().title);
        assertEquals(2, radioList.getLastHistoryItem().channelId);

        // The same channel again stops it.
        runner.startService(play(2));
        assertTrue(runner.runUntil(() -> runner.received(RadioService.EVENT_STOP_PLAYBACK)));
        assertEquals(RadioService.PlaybackState.STOPPED, service.playbackState);
    }

    private RadioService playing(int channelId) throws Exception {
        RadioService service = runner.startService(play(channelId));
        assertTrue(runner.runUntil(() -> service.playbackState == RadioService.PlaybackState.PLAY && runner.received(RadioService.EVENT_SONG_INFO)));
        return service;
    }

    private float volume(RadioService service) {
        return BASS.BASS_GetChannel(runner.last(RadioService.EVENT_START_PLAYBACK).getIntExtra(RadioService.FIELD_STREAM_HANDLE, 0))
                .attributes.get(BASS.BASS_ATTRIB_VOL);
    }

    @Test
    public void stopActionsStopPlaybackAndTheIdleService() throws Exception {
        runner.withStation(0, "A - B");
        RadioService service = playing(1);
        runner.send(RadioService.ACTION_STOP_SERVICE_IF_IDLE);
        assertFalse(shadowOf(service).isStoppedBySelf());
        runner.send(RadioService.ACTION_STOP_PLAYBACK);
        assertTrue(runner.runUntil(() -> runner.received(RadioService.EVENT_STOP_PLAYBACK)));
        assertEquals(RadioService.PlaybackState.STOPPED, service.playbackState);
        runner.send(RadioService.ACTION_STOP_SERVICE_IF_IDLE);
        assertTrue(shadowOf(service).isStoppedBySelf());

        runner.service = null;
        RadioService second = playing(2);
        runner.send(RadioService.ACTION_STOP_SERVICE);
        assertEquals(RadioService.PlaybackState.STOPPED, second.playbackState);
        assertTrue(shadowOf(second).isStoppedBySelf());
    }

    @Test
    public void mediaSessionSkipsAndSearchPickStations() throws Exception {
        runner.withStation(0, "A - B");
        RadioService service = runner.send(RadioService.ACTION_SEND_STATUS);
        radioList.setCurrentChannel(radioList.getChannel(8));
        // The session hands the controller's commands to this callback.
        android.support.v4.media.session.MediaSessionCompat.Callback controls = service.mediaSessionCallback;
        controls.onSkipToNext();
        assertTrue(runner.runUntil(() -> radioList.getCurrentChannel().id == 1));
        controls.onSkipToPrevious();
        assertTrue(runner.runUntil(() -> radioList.getCurrentChannel().id == 8));
        controls.onPlayFromSearch("play city pop", null);
        assertTrue(runner.runUntil(() -> radioList.getCurrentChannel().id == 6 && service.playbackState == RadioService.PlaybackState.PLAY));
        controls.onPlayFromMediaId("4", null);
        assertTrue(runner.runUntil(() -> radioList.getCurrentChannel().id == 4));
        controls.onPlayFromSearch("no such station", null);
        assertEquals(PlaybackStateCompat.STATE_ERROR, new MediaControllerCompat(runner.app, service.getSessionToken()).getPlaybackState().getState());
        assertEquals(RadioService.PlaybackState.STOPPED, service.playbackState);
    }

    @Test
    public void droppedStreamReconnectsAndTheLastFailedTryShowsNetworkError() throws Exception {
        runner.withStation(1, "A - B");
        RadioService service = runner.startService(play(3));
        assertTrue(runner.runUntil(() -> runner.events.stream().filter(e -> RadioService.EVENT_START_PLAYBACK.equals(e.getAction())).count() >= 2));

        java.lang.reflect.Field attempts = RadioService.class.getDeclaredField("connectionAttempts");
        attempts.setAccessible(true);
        runner.station.close();
        attempts.setInt(null, 9);
        runner.events.clear();
        assertTrue(runner.runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(service.getString(com.garrorel.animeradio.base.R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(runner.received(RadioService.EVENT_STOP_PLAYBACK));
        assertFalse(runner.received(RadioService.EVENT_START_PLAYBACK));
    }

    @Test
    public void callPausesAndItsEndResumes() throws Exception {
        runner.withStation(0, "A - B");
        RadioService service = playing(1);
        TelephonyManager telephony = (TelephonyManager) runner.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(RadioService.PlaybackState.PAUSED, service.playbackState);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(runner.runUntil(() -> service.playbackState == RadioService.PlaybackState.CONNECTING));
    }

    @Test
    public void headsetUnplugPausesAndPlugResumes() throws Exception {
        runner.withStation(0, "A - B");
        RadioService service = playing(1);
        runner.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(runner.runUntil(() -> service.playbackState == RadioService.PlaybackState.PAUSED));
        runner.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(runner.runUntil(() -> service.playbackState == RadioService.PlaybackState.PLAY));
    }

    @Test
    public void audioFocusLossDucksOrPausesAndGainRestores() throws Exception {
        runner.withStation(0, "A - B");
        com.garrorel.animeradio.Prefs.getPrefs(runner.app).edit().putBoolean("pref_pause_on_lost_audio_focus", true).commit();
        RadioService service = playing(1);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(RadioService.PlaybackState.DUCKED, service.playbackState);
        assertEquals(RadioService.VOLUME_DUCK, volume(service), 0.001f);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(RadioService.PlaybackState.PLAY, service.playbackState);
        assertEquals(1f, volume(service), 0.001f);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(RadioService.PlaybackState.PAUSED, service.playbackState);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(RadioService.PlaybackState.CONNECTING, service.playbackState);
    }

    @Test
    public void sleepTimerFadesOut() throws Exception {
        runner.withStation(0, "A - B");
        RadioService service = playing(1);
        runner.send(RadioService.ACTION_SLEEP_TIMER);
        Thread.sleep(300);
        assertTrue(volume(service) < 1f);
    }

    @Test
    public void notificationFavouriteButtonMarksTheLastTrack() throws Exception {
        runner.withStation(0, "A - B");
        RadioService service = playing(1);
        Notification.Action favourite = shadowOf(service).getLastForegroundNotification().actions[3];
        runner.startService(shadowOf(favourite.actionIntent).getSavedIntent());
        assertTrue(radioList.getLastHistoryItem().favorite);
        assertEquals(runner.app.getString(com.garrorel.animeradio.base.R.string.track_to_favorites), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autostartPlaysOnlyFromStoppedAndStatusTellsTheState() throws Exception {
        runner.withStation(0, "A - B");
        RadioService service = runner.send(RadioService.ACTION_AUTOSTART);
        assertTrue(runner.runUntil(() -> service.playbackState == RadioService.PlaybackState.PLAY));
        runner.events.clear();
        runner.send(RadioService.ACTION_AUTOSTART);
        assertFalse(runner.received(RadioService.EVENT_START_CONNECTING));
        runner.send(RadioService.ACTION_SEND_STATUS);
        Intent status = runner.last(RadioService.EVENT_STATUS);
        assertTrue(status.getBooleanExtra(RadioService.FIELD_PLAYBACK, false));
        assertTrue(status.getIntExtra(RadioService.FIELD_STREAM_HANDLE, 0) > 0);
    }

    @Test
    public void bufferingIsReportedAndBufferStatusOnlyWithItsSetting() throws Exception {
        runner.withStation(0, "A - B");
        playing(1);
        assertTrue(runner.received(RadioService.EVENT_BUFFERING));
        Thread.sleep(300);
        runner.runUntil(() -> true);
        assertFalse(runner.received(RadioService.EVENT_BUFFER_STATUS));
        com.garrorel.animeradio.Prefs.getPrefs(runner.app).edit().putBoolean("pref_show_buffer_bar", true).commit();
        assertTrue(runner.runUntil(() -> runner.received(RadioService.EVENT_BUFFER_STATUS)));
    }

    @Test
    public void trackArtworkReachesTheNotification() throws Exception {
        java.io.File folder = java.nio.file.Files.createTempDirectory("art").toFile();
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(folder, "Artist A - Song One.png"))) {
            picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        artwork.ArtworkServer artworkServer = new artwork.ArtworkServer(0, folder);
        try {
            runner.withStation(0, "Artist A - Song One");
            com.garrorel.animeradio.Prefs.getPrefs(runner.app).edit().putBoolean("pref_load_track_image", true)
                    .putString("pref_artwork_url", "http://127.0.0.1:" + artworkServer.getPort() + "/").commit();
            RadioService service = playing(1);
            assertTrue(runner.runUntil(() -> ((android.graphics.drawable.BitmapDrawable) shadowOf(service).getLastForegroundNotification()
                    .getLargeIcon().loadDrawable(runner.app)).getBitmap().getWidth() == 8));
        } finally {
            artworkServer.close();
        }
    }

    @Test
    public void mediaBrowserListsPlayableStationsByChannelId() throws Exception {
        RadioService service = runner.send(RadioService.ACTION_SEND_STATUS);
        String root = service.onGetRoot("car", 1, null).getRootId();
        androidx.media.BrowserResult<java.util.List<android.support.v4.media.MediaBrowserCompat.MediaItem>> result = new androidx.media.BrowserResult<>();
        service.onLoadChildren(root, result);
        assertEquals(8, result.sent.size());
        assertEquals("3", result.sent.get(2).getMediaId());
        assertTrue(result.sent.get(2).isPlayable());
        assertEquals("Anime Soundtracks", result.sent.get(2).getDescription().getTitle().toString());
    }

    @Test
    public void widgetShowsTheServiceStateAndItsButtonsSendActions() throws Exception {
        runner.withStation(0, "Artist A - Song One");
        playing(1);
        org.robolectric.shadows.ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(runner.app));
        int id = widgets.createWidget(PlayWidgetProvider.class, com.garrorel.animeradio.base.R.layout.widget_play);
        Intent update = null;
        for (Intent intent : shadowOf(runner.app).getBroadcastIntents()) {
            if (PlayWidgetProvider.ACTION_WIDGET_UPDATE.equals(intent.getAction())) update = intent;
        }
        new PlayWidgetProvider().onReceive(runner.app, update);
        android.view.View widget = widgets.getViewFor(id);
        assertEquals("Anime Hits", ((android.widget.TextView) widget.findViewById(com.garrorel.animeradio.base.R.id.tvStationTitle)).getText().toString());
        assertEquals("Artist A - Song One", ((android.widget.TextView) widget.findViewById(com.garrorel.animeradio.base.R.id.tvTrackTitle)).getText().toString());
        widget.findViewById(com.garrorel.animeradio.base.R.id.btnNext).performClick();
        assertEquals(RadioService.ACTION_PLAY_NEXT_STREAM, shadowOf(runner.app).getNextStartedService().getAction());
    }
}
