/*
 * Keeps the last station, track, picture, session and play state, so any later call can rebuild
 * the same notification under one id. showNotification sets all of it and either starts the
 * service in the foreground or just posts; updatePlayState redraws with a new state;
 * killNotification takes it down. The inForeground and shown flags track what the system currently
 * has, so checkForeground and updatePlayState know whether to act.
 */
package com.garrorel.animeradio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioList;

/**
 * The playback notification: station, track, picture and the media session, with previous,
 * play/stop, next and add-to-favourites buttons that send RadioService its actions.
 */
public class NotificationHelper {
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    private final Service service;
    private final NotificationManager manager;
    private String station;
    private String artist = "";
    private String title = "";
    private Bitmap picture;
    private MediaSessionCompat session;
    private boolean playing = false;
    /**
     * True between startForeground and the next stopForeground.
     */
    private boolean inForeground = false;
    /**
     * True from the first show until killNotification; updatePlayState does nothing while false.
     */
    private boolean shown = false;

    public NotificationHelper(Service service) {
        this.service = service;
        manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; low importance keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** With foreground the service runs in the foreground while the notification shows. */
    public void showNotification(String station, String artist, String title, Bitmap picture, MediaSessionCompat session, boolean foreground, boolean playing) {
        this.station = station;
        this.artist = artist;
        this.title = title;
        this.picture = picture;
        this.session = session;
        this.playing = playing;
        shown = true;
        if (foreground) {
            // Remembered so checkForeground does not start it again.
            service.startForeground(NOTIFICATION_ID, build());
            inForeground = true;
        } else {
            manager.notify(NOTIFICATION_ID, build());
        }
    }

    /**
     * Posts nothing when no notification shows. A stopped one leaves the foreground, so that it
     * can be swiped away.
     */
    public void updatePlayState(boolean playing) {
        if (!shown) return;
        this.playing = playing;
        if (!playing) {
            // false keeps the notification posted while the service leaves the foreground; the one
            // rebuilt below is no longer ongoing.
            service.stopForeground(false);
            inForeground = false;
        }
        manager.notify(NOTIFICATION_ID, build());
    }

    public void killNotification() {
        // true also removes the notification when it was the foreground one; cancel covers one
        // posted only with notify.
        service.stopForeground(true);
        inForeground = false;
        shown = false;
        manager.cancel(NOTIFICATION_ID);
    }

    /** A service started from the background must show a notification in the foreground soon. */
    public void checkForeground() {
        if (!inForeground) {
            // Builds from whatever was stored last; with nothing stored, the current station's
            // name shows with empty track text.
            service.startForeground(NOTIFICATION_ID, build());
            inForeground = true;
            shown = true;
        }
    }

    private Notification build() {
        // Filled once from RadioList and kept until the next showNotification call replaces it.
        if (station == null) station = RadioList.getInstance().getCurrentChannel().name;
        // Compact view indexes follow the order of addAction below: previous, play/stop and next
        // show there, the favourites button only when expanded.
        MediaStyle style = new MediaStyle()
                .setShowActionsInCompactView(0, 1, 2);
        if (session != null) style.setMediaSession(session.getSessionToken());
        // Tapping the notification opens RadioActivity; FLAG_UPDATE_CURRENT reuses one pending
        // intent for it.
        PendingIntent open = PendingIntent.getActivity(service, 0, new Intent(service, RadioActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // The content text matches HistoryItem.getSongInfo, except that a null or empty title
        // gives the artist alone. The notification is ongoing only while playing. The second
        // button switches with the state, sending stop while playing and play otherwise; each
        // button passes its own number 1 to 4 to pendingAction.
        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(station)
                .setContentText(TextUtils.isEmpty(title) ? artist : artist + " - " + title)
                .setLargeIcon(picture)
                .setContentIntent(open)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(playing)
                .addAction(R.drawable.ic_skip_previous, service.getString(R.string.previous), RadioHelper.pendingAction(service, 1, RadioService.ACTION_PLAY_PREV_STREAM))
                .addAction(playing ? R.drawable.ic_stop : R.drawable.ic_play_arrow, service.getString(playing ? R.string.stop : R.string.play),
                        RadioHelper.pendingAction(service, 2, playing ? RadioService.ACTION_STOP_PLAYBACK : RadioService.ACTION_PLAY_STREAM))
                .addAction(R.drawable.ic_skip_next, service.getString(R.string.next), RadioHelper.pendingAction(service, 3, RadioService.ACTION_PLAY_NEXT_STREAM))
                .addAction(R.drawable.ic_star, service.getString(R.string.add_to_favorites), RadioHelper.pendingAction(service, 4, RadioService.ACTION_ADD_TO_FAVORITE))
                .setStyle(style)
                .build();
    }
}
