/*
 * Renders every placed instance of the widget from three values: station, song and playback state.
 * These come either from RadioService's ACTION_WIDGET_UPDATE broadcast or, on the system's own
 * update, from the current channel shown as stopped. The buttons carry pending intents from
 * RadioHelper.pendingAction, so a tap reaches RadioService even when no screen is open.
 */
package com.garrorel.animeradio.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.garrorel.animeradio.Dependence;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.service.RadioService;

/**
 * Home-screen widget: station, song and play state, with play/stop, previous and next buttons.
 * RadioService sends ACTION_WIDGET_UPDATE whenever its state changes.
 */
public class PlayWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_WIDGET_UPDATE = Dependence.APP_NAME + ".ACTION_WIDGET_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The custom action is handled here and never reaches super, which dispatches the standard
        // widget broadcasts such as onUpdate.
        if (ACTION_WIDGET_UPDATE.equals(intent.getAction())) {
            update(context, intent.getStringExtra(RadioService.FIELD_RADIO_TITLE), intent.getStringExtra(RadioService.FIELD_SONG_INFO),
                    intent.getIntExtra(RadioService.FIELD_PLAYBACK_STATE, RadioService.PlaybackState.STOPPED.ordinal()));
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // No live state is known here, so the widget shows the current channel as stopped, with no
        // song, until the service sends an update.
        update(context, RadioList.getInstance().getCurrentChannel().name, "", RadioService.PlaybackState.STOPPED.ordinal());
    }

    private static void update(Context context, String station, String song, int state) {
        // CONNECTING counts as playing, so the button already shows stop while a stream connects.
        boolean playing = state == RadioService.PlaybackState.PLAY.ordinal() || state == RadioService.PlaybackState.CONNECTING.ordinal();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_play);
        views.setTextViewText(R.id.tvStationTitle, station);
        views.setTextViewText(R.id.tvTrackTitle, song);
        views.setImageViewResource(R.id.btnPlay, playing ? R.drawable.ic_stop : R.drawable.ic_play_arrow);
        // The play button always sends ACTION_PLAY_STREAM, whether its icon shows play or stop.
        views.setOnClickPendingIntent(R.id.btnPlay, RadioHelper.pendingAction(context, 1, RadioService.ACTION_PLAY_STREAM));
        views.setOnClickPendingIntent(R.id.btnPrev, RadioHelper.pendingAction(context, 2, RadioService.ACTION_PLAY_PREV_STREAM));
        views.setOnClickPendingIntent(R.id.btnNext, RadioHelper.pendingAction(context, 3, RadioService.ACTION_PLAY_NEXT_STREAM));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // All instances get the same views, whatever ids were passed to onUpdate.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, PlayWidgetProvider.class)), views);
    }
}
