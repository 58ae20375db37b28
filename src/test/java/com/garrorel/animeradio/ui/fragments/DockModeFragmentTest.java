/*
 * Robolectric tests for the dock screen. Each test builds RadioActivity, opens the dock through
 * the controls bar's FAB and then checks one behaviour: window flags and bar visibility, where a
 * hint window sits, what a tap or a spectrum drag sends to RadioService, and the swap of the
 * background image. AppRunner's idle() runs pending work after each UI step. Intents started
 * towards the service are read from the shadow application's queue, so open() empties that queue
 * before a test acts.
 */
package com.garrorel.animeradio.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import static com.garrorel.animeradio.AppRunner.idle;

import com.garrorel.animeradio.AppRunner;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DockModeFragmentTest {
    /**
     * Supplies runner.app, whose started-service queue the tests read, and send(), which delivers
     * a RadioService action to the open screen.
     */
    private final AppRunner runner = new AppRunner();
    private RadioActivity activity;
    private DockModeFragment dock;

    /**
     * Order matters: the FAB is clicked only after the first idle(), and the container is read
     * only after the click's pending work has run. Otherwise findFragmentById would still return
     * the previous fragment and the cast would fail.
     */
    private void open() {
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        idle();
        ((ControlsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.controls)).ivFAB.performClick();
        idle();
        dock = (DockModeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // the service's answer to the dock's status request
        runner.send(RadioService.ACTION_SEND_STATUS);
        idle();
        // Without this, the first getNextStartedService in a test could return an intent sent
        // while the dock opened, not the one the step under test caused.
        shadowOf(runner.app).clearStartedServices();
    }

    /**
     * Tests one bit of the window's flag mask; any set bit of flag makes the AND nonzero.
     */
    private boolean windowFlag(int flag) {
        return (activity.getWindow().getAttributes().flags & flag) != 0;
    }

    @Test
    public void opensFullscreenAndClosingRestoresTheBars() throws Exception {
        open();
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.controls).getVisibility());
        // The hidden controls bar shows no hints over the dock on help.
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.controls).isVisible());
        assertEquals(View.VISIBLE, dock.rvStations.getVisibility());
        // The close button must undo what opening did: keep-screen-on is cleared, and the toolbar
        // and controls bar show again.
        dock.btnClose.performClick();
        idle();
        assertTrue(!windowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.controls).isVisible());
        // Opened over the settings, which keep the tabs, it leaves them shown.
        activity.getSupportFragmentManager().findFragmentById(R.id.container).onOptionsItemSelected(new RoboMenuItem(R.id.item_settings));
        idle();
        ((ControlsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.controls)).ivFAB.performClick();
        idle();
        ((DockModeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).btnClose.performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void theHintAboveTheCarouselCentreEndsAboveIt() {
        open();
        // Moves the main looper clock a second ahead, so work the dock posts with a delay has run
        // before the window list is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int[] anchor = new int[2];
        dock.tooltipAnchorCenter.getLocationOnScreen(anchor);
        // Views added as separate windows, such as the hint, show up in the shadow window
        // manager's list and not in the activity's view tree.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View window : windows.getViews()) {
            View text = ((ViewGroup) window).getChildAt(0);
            if (text instanceof TextView && activity.getString(R.string.tooltip_dock_tap_to_start).equals(((TextView) text).getText().toString())) {
                // The window's bottom edge is its layout y plus its height. With y 100 and height
                // 40 the bottom is 140, which must not exceed the anchor's top on screen,
                // anchor[1].
                assertTrue(((WindowManager.LayoutParams) window.getLayoutParams()).y + window.getHeight() <= anchor[1]);
                return;
            }
        }
        // Reached only when no window's first child shows the hint text.
        throw new AssertionError("no hint");
    }

    @Test
    public void tappingASideCardPlaysItsStation() {
        open();
        // The card at adapter position 1. The tap must ask for the station at index 1 of RadioList
        // by its id, not by its position.
        View side = dock.rvStations.getLayoutManager().findViewByPosition(1);
        side.performClick();
        Intent sent = shadowOf(runner.app).getNextStartedService();
        assertEquals(RadioService.ACTION_PLAY_STREAM, sent.getAction());
        assertEquals(RadioList.getInstance().getList().get(1).id, sent.getIntExtra(RadioService.FIELD_CHANNEL_ID, 0));
    }

    @Test
    public void draggingAcrossTheSpectrumSetsTheVolume() {
        open();
        int width = dock.spectrumView.getWidth();
        // obtain takes downTime, eventTime, action, x, y and metaState. The drag's start point
        // does not matter; the gain follows the x where the finger now is.
        dock.spectrumView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width / 2f, 5, 0));
        dock.spectrumView.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, width / 4f, 5, 0));
        Intent moving = shadowOf(runner.app).getNextStartedService();
        // Line -3 carries the volume. x at a quarter of the width gives a gain of 0.25 while the
        // finger moves, and lifting it at 0.6 of the width stores 0.6.
        assertEquals(-3, moving.getIntExtra(RadioService.FIELD_EQ_LINE, 0));
        assertEquals(0.25f, moving.getFloatExtra(RadioService.FIELD_EQ_GAIN, 0), 0.01f);
        dock.spectrumView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, width * 0.6f, 5, 0));
        // The default of 1 means that 0.6 can only come from the stored value.
        assertEquals(0.6f, Prefs.getPrefs(runner.app).getFloat("pref_eq_volume", 1f), 0.01f);
    }

    @Test
    public void newStationSwapsTheBlurredBackground() {
        open();
        int shown = dock.vsBackground.getDisplayedChild();
        // Channel 5 is made current and then the status is sent, so the dock sees a new station.
        RadioList.getInstance().setCurrentChannel(RadioList.getInstance().getChannel(5));
        runner.send(RadioService.ACTION_SEND_STATUS);
        idle();
        // The switcher has two children. A new station shows the other one, so index 0 becomes 1
        // and 1 becomes 0.
        assertEquals(1 - shown, dock.vsBackground.getDisplayedChild());
        // Darkened, so that light text stays readable over it.
        ImageView background = (ImageView) dock.vsBackground.getCurrentView();
        Bitmap blurred = ((BitmapDrawable) background.getDrawable()).getBitmap();
        int centre = blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() / 2);
        // Each colour channel of the centre pixel must be below 0x40. On failure the message is
        // the pixel in hex.
        assertTrue(Integer.toHexString(centre), Color.red(centre) < 0x40 && Color.green(centre) < 0x40 && Color.blue(centre) < 0x40);
    }
}
