/*
 * Robolectric tests for the equalizer screen, opened through the controls bar's EQ button. Each
 * change to a switch, slider, preset or band is checked in two places: the app preferences, and
 * the intent started towards RadioService. sent() drains the shadow application's started-service
 * queue, so each check sees only the intents from the step just before it. One test instead starts
 * RadioService itself and inspects the BASS channel it plays on.
 */
package com.garrorel.animeradio.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.garrorel.animeradio.AppRunner.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.garrorel.animeradio.AppRunner;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.basslib.player.config.EQPreset;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EQSettingsFragmentTest {
    private final AppRunner runner = new AppRunner();
    /**
     * The same store the screen writes to, so a read here shows what was saved.
     */
    private final SharedPreferences prefs = Prefs.getPrefs(runner.app);
    private EQSettingsFragment eq;
    private RadioActivity activity;
    private ControlsFragment controls;

    private void open() {
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        idle();
        controls = (ControlsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.controls);
        controls.btnEQ.performClick();
        idle();
        eq = (EQSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Drops the intents that opening the screen sent.
        sent();
    }

    private List<Intent> sent() {
        List<Intent> sent = new ArrayList<>();
        // Each getNextStartedService call removes one intent from the queue until it is empty, so
        // calling sent() again right away returns an empty list.
        for (Intent intent; (intent = shadowOf(runner.app).getNextStartedService()) != null; ) sent.add(intent);
        return sent;
    }

    @After
    public void tearDown() throws Exception {
        runner.close();
    }

    @Test
    public void switchesAndSlidersAreSavedAndSentToThePlayer() {
        open();
        eq.cbEqualizer.setChecked(false);
        // The default of true shows that false was actually written.
        assertFalse(prefs.getBoolean("pref_eq_enabled", true));
        Intent enabled = sent().get(0);
        assertEquals(RadioService.ACTION_CHANGE_EQ_ENABLED, enabled.getAction());
        assertFalse(enabled.getBooleanExtra(RadioService.FIELD_ENABLED, true));

        // Progress is read as hundredths: 35 gives 0.35, stored and sent on line -1.
        eq.sbPreamp.setProgress(35);
        assertEquals(0.35f, prefs.getFloat("pref_eq_preamp", 0), 0.0001f);
        Intent preamp = sent().get(0);
        assertEquals(-1, preamp.getIntExtra(RadioService.FIELD_EQ_LINE, 0));
        assertEquals(0.35f, preamp.getFloatExtra(RadioService.FIELD_EQ_GAIN, 0), 0.0001f);

        // Balance goes out on line -4, and progress 25 must arrive as -0.5.
        eq.sbPlayerBalance.setProgress(25);
        Intent balance = sent().get(0);
        assertEquals(-4, balance.getIntExtra(RadioService.FIELD_EQ_LINE, 0));
        assertEquals(-0.5f, balance.getFloatExtra(RadioService.FIELD_EQ_GAIN, 0), 0.0001f);
        eq.btnResetBalanceClick();
        assertEquals(0f, prefs.getFloat("pref_eq_balance", 1), 0.0001f);
        // Discards the intents from the reset so the volume check below reads its own intent
        // first.
        sent();

        eq.sbPlayerVolume.setProgress(0);
        // A volume slider at 0 is expected to send a gain of 0.01, not 0.
        assertEquals(0.01f, sent().get(0).getFloatExtra(RadioService.FIELD_EQ_GAIN, 0), 0.0001f);
    }

    @Test
    public void presetsStepWrapSaveAndReachThePlayer() {
        open();
        // Back from the dock, the list holds each preset once.
        int count = eq.spEQPresets.getCount();
        controls.ivFAB.performClick();
        idle();
        ((DockModeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).btnClose.performClick();
        idle();
        assertEquals(count, eq.spEQPresets.getCount());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        eq.onNextPresetClick();
        eq.onNextPresetClick();
        eq.onNextPresetClick();
        idle();
        // manual -> flat -> acoustic -> bass boost
        assertEquals(3, prefs.getInt("pref_selected_eq", 0));
        assertEquals(0.48f, prefs.getFloat("pref_eq_preset_0", 0), 0.0001f);
        // If no ACTION_SET_EQ_PRESET intent was sent, this stays null and the read below fails the
        // test.
        EQPreset sent = null;
        for (Intent intent : sent()) {
            if (RadioService.ACTION_SET_EQ_PRESET.equals(intent.getAction())) sent = intent.getParcelableExtra(RadioService.FIELD_EQ_PRESET);
        }
        assertEquals(0.48f, sent.preset[0], 0.0001f);

        eq.spEQPresets.setSelection(1);
        // Stepping skips position 0 both ways: back from 1 wraps to the last entry, and forward
        // from the last entry returns to 1.
        eq.onPrevPresetClick();
        assertEquals(eq.spEQPresets.getCount() - 1, eq.spEQPresets.getSelectedItemPosition());
        eq.onNextPresetClick();
        assertEquals(1, eq.spEQPresets.getSelectedItemPosition());
    }

    @Test
    public void savedEqIsAppliedWhenAPlayerStarts() throws Exception {
        runner.withStation(0, "A - B");
        // commit() writes at once, so the service sees these values when it starts.
        prefs.edit().putFloat("pref_eq_preset_3", 0.3f).putFloat("pref_eq_balance", -0.5f).putBoolean("pref_compressor_enabled", true).commit();
        runner.startService(new Intent(runner.app, RadioService.class).setAction(RadioService.ACTION_PLAY_STREAM));
        // Waits for the service to report playback; the handle in that event names the BASS
        // channel to inspect.
        assertTrue(runner.runUntil(() -> runner.received(RadioService.EVENT_START_PLAYBACK)));
        BASS.Channel channel = BASS.BASS_GetChannel(runner.last(RadioService.EVENT_START_PLAYBACK).getIntExtra(RadioService.FIELD_STREAM_HANDLE, 0));
        assertEquals(0.3f, channel.bands[3], 0.0001f);
        // The stored balance must reach the channel as its pan attribute.
        assertEquals(-0.5f, channel.attributes.get(BASS.BASS_ATTRIB_PAN), 0.0001f);
        assertTrue(channel.compressorOn);
    }

    @Test
    public void draggingABandSavesItAndSwitchesToManual() {
        open();
        eq.spEQPresets.setSelection(3);
        idle();
        int width = eq.eqTuneView.getWidth();
        int height = eq.eqTuneView.getHeight();
        // A press and release near the right edge, a quarter of the height down, must set band 9
        // to 0.5. Changing a band moves the spinner back to position 0.
        eq.eqTuneView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, width * 0.95f, height * 0.25f, 0));
        eq.eqTuneView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, width * 0.95f, height * 0.25f, 0));
        assertEquals(0.5f, prefs.getFloat("pref_eq_preset_9", 0), 0.01f);
        assertEquals(0, eq.spEQPresets.getSelectedItemPosition());
    }
}
