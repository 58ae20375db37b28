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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
