/*
 * Opens RadioActivity with its ControlsFragment and acts on that fragment's views and methods. It
 * then checks the intents the fragment sends to the service, the views it changes, the fragments
 * it swaps in, the dialogs and toasts it shows, and the stored settings. Local broadcasts stand in
 * for service events, and EventBus posts stand in for help requests. Most steps call idle after
 * them, because the fragment handles both clicks and broadcasts through posted work. sentToService
 * drains the queue of started-service intents, so each check sees only the intent that the latest
 * click sent.
 */
package com.garrorel.animeradio.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import static com.garrorel.animeradio.AppRunner.idle;

import com.garrorel.animeradio.AppRunner;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.ui.events.EventShowHelp;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlsFragmentTest {
    /**
     * A new runner for each test, closed in tearDown.
     */
    private final AppRunner runner = new AppRunner();
    private final RadioList radioList = RadioList.getInstance();
    private RadioActivity activity;
    private ControlsFragment controls;

    /**
     * Builds and shows a new activity and reads the controls fragment from it. Calling open a
     * second time replaces both fields.
     */
    private void open() {
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        controls = (ControlsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.controls);
        idle();
    }

    /**
     * Clicks are followed by idle, so that posted work has run before anything is asserted.
     */
    private void click(View view) {
        view.performClick();
        idle();
    }

    /**
     * Reads every started-service intent that has not yet been taken and returns the last one. It
     * returns null if there were none, and it leaves the queue empty for the next check.
     */
    private Intent sentToService() {
        Intent sent = null;
        for (Intent intent; (intent = shadowOf(runner.app).getNextStartedService()) != null; ) sent = intent;
        return sent;
    }

    @After
    public void tearDown() throws Exception {
        runner.close();
    }

    @Test
    public void buttonsPlayStopAndStepThroughStations() throws Exception {
        runner.withStation(0, "Artist A - Song One");
        open();
        click(controls.btnPlay);
        // The play button works end to end. The service's title reaches the fragment, and the stop
        // button takes the place of play.
        assertTrue(runner.runUntil(() -> "Artist A - Song One".equals(controls.tvTrackTitle.getText().toString())));
        assertEquals(View.VISIBLE, controls.btnStop.getVisibility());
        assertEquals(View.GONE, controls.btnPlay.getVisibility());
        assertEquals(radioList.getCurrentChannel().name, controls.tvStationTitle.getText().toString());

        // Each expected id is read just before its click, from the current channel at that moment.
        int next = radioList.getNextChannel().id;
        click(controls.btnNext);
        assertEquals(next, sentToService().getIntExtra(RadioService.FIELD_CHANNEL_ID, -1));
        int prev = radioList.getPrevChannel().id;
        click(controls.btnPrev);
        assertEquals(prev, sentToService().getIntExtra(RadioService.FIELD_CHANNEL_ID, -1));
        // Random picks another station than the one playing, which the service would stop.
        for (int i = 0; i < 40; i++) {
            click(controls.btnRandom);
            Intent random = sentToService();
            assertEquals(RadioService.ACTION_PLAY_STREAM, random.getAction());
            assertNotEquals(radioList.getCurrentChannel().id, random.getIntExtra(RadioService.FIELD_CHANNEL_ID, -1));
        }
        click(controls.btnStop);
        assertEquals(RadioService.ACTION_STOP_PLAYBACK, sentToService().getAction());
    }

    @Test
    public void bufferingShowsPercentAndBufferBarFollowsItsSetting() {
        open();
        LocalBroadcastManager.getInstance(runner.app).sendBroadcast(new Intent(RadioService.EVENT_BUFFERING).putExtra(RadioService.FIELD_BUFFERING_PROGRESS, 40));
        idle();
        // The buffering text is the buffering string followed by the percent, so 40 gives "… 40%".
        assertEquals(activity.getString(R.string.buffering) + " 40%", controls.tvTrackTitle.getText().toString());
        // The bar stays hidden unless its setting is on.
        assertEquals(View.GONE, controls.pbBuffer.getVisibility());
        Prefs.getPrefs(runner.app).edit().putBoolean("pref_show_buffer_bar", true).commit();
        // The bar shows as soon as the setting is committed, without idling, so the fragment
        // follows the setting's change.
        assertEquals(View.VISIBLE, controls.pbBuffer.getVisibility());
        LocalBroadcastManager.getInstance(runner.app).sendBroadcast(new Intent(RadioService.EVENT_BUFFER_STATUS).putExtra(RadioService.FIELD_BUFFERING_PROGRESS, 70));
        idle();
        // A buffer-status event sets the bar's progress to the value it carries.
        assertEquals(70, controls.pbBuffer.getProgress());
    }

    @Test
    public void aStationNotPlayingStaysDimAfterItsFadeIn() {
        open();
        LocalBroadcastManager.getInstance(runner.app).sendBroadcast(new Intent(RadioService.EVENT_STATUS).putExtra(RadioService.FIELD_PLAYBACK, false));
        // A second of looper time lets the fade-in finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The effective opacity is view alpha times image alpha out of 255. For example, 1.0 times
        // 128/255 gives about 0.5, as does 0.5 times 255/255.
        assertEquals(0.5f, controls.ivFAB.getAlpha() * controls.ivFAB.getImageAlpha() / 255f, 0.01f);
    }

    @Test
    public void eqButtonTogglesEqualizerWithAnAdAndDockButtonOpensDock() {
        open();
        // The first EQ click shows the equalizer settings and an ad dialog.
        click(controls.btnEQ);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EQSettingsFragment);
        assertNotNull(ShadowDialog.getLatestDialog());
        // A second EQ click brings back the station list.
        click(controls.btnEQ);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StationsListFragment);
        // The round button opens the dock mode.
        click(controls.ivFAB);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DockModeFragment);
    }

    @Test
    public void noAdOnceDonateAdIsSet() {
        // With donate_ad set before the activity opens, the EQ button shows no ad.
        Prefs.getPrefs(runner.app).edit().putBoolean("donate_ad", true).commit();
        open();
        click(controls.btnEQ);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EQSettingsFragment);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void elevenQuickEqTapsTurnAdsOff() {
        open();
        // Calling the handler directly ten times in a row, with no delay between calls, does not
        // yet set donate_ad.
        for (int i = 0; i < 10; i++) controls.btnEQClick(controls.btnEQ);
        assertFalse(Prefs.getPrefs(runner.app).getBoolean("donate_ad", false));
        // The eleventh quick call sets donate_ad and asks for a restart.
        controls.btnEQClick(controls.btnEQ);
        assertTrue(Prefs.getPrefs(runner.app).getBoolean("donate_ad", false));
        assertEquals("Now restart app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hintsShowOnceAndAgainOnHelp() {
        open();
        // The hint popup is posted, so a second of looper time lets it appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.widget.PopupWindow first = shadowOf(runner.app).getLatestPopupWindow();
        assertTrue(first.isShowing());
        first.dismiss();

        // Reopening the activity shows no new popup, because the latest one is still the first.
        open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(first, shadowOf(runner.app).getLatestPopupWindow());

        // A help request shows the hints again, in a new popup.
        EventBus.getDefault().post(new EventShowHelp());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(runner.app).getLatestPopupWindow().isShowing());
        assertTrue(first != shadowOf(runner.app).getLatestPopupWindow());
    }
}
