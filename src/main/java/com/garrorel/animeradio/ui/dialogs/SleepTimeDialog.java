/*
 * Lists the minute values of the sleep_minutes array; a tap sets an alarm that later starts
 * RadioService with ACTION_SLEEP_TIMER.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.service.RadioService;

/**
 * Sleep timer: after the chosen minutes RadioService gets ACTION_SLEEP_TIMER and fades out.
 */
public class SleepTimeDialog extends DialogFragment {

    public static SleepTimeDialog newInstance() {
        return new SleepTimeDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] minutes = getResources().getIntArray(R.array.sleep_minutes);
        String[] labels = new String[minutes.length];
        // Labels keep the array's order, so a tapped index maps straight back to its minutes.
        for (int i = 0; i < minutes.length; i++) labels[i] = getString(R.string.minutes, minutes[i]);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.sleep_timer)
                .setItems(labels, (dialog, which) -> schedule(requireContext(), minutes[which]))
                .create();
    }

    private static void schedule(Context context, int minutes) {
        Intent intent = new Intent(context, RadioService.class).setAction(RadioService.ACTION_SLEEP_TIMER);
        // Request code 0 and an identical intent give the same PendingIntent each time, so a new
        // choice replaces any earlier sleep alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime counts from boot, time asleep included, and the alarm wakes the device;
        // 15 minutes gives now + 900000 ms.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + minutes * 60000L, pendingIntent);
    }
}
