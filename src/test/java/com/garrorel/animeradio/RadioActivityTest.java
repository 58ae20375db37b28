/*
 * Launches RadioActivity, runs the main looper's pending work, and then checks what the first
 * screen is made of. It looks for the action bar, the visible tabs, the station list in the
 * container with the controls next to it, and three groups in the station list. It also checks
 * that the first service start the activity caused asks for the service's status.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.ui.fragments.ControlsFragment;
import com.garrorel.animeradio.ui.fragments.StationsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {

    @Test
    public void startShowsToolbarTabsStationsAndControls() {
        ActivityController<RadioActivity> controller = Robolectric.buildActivity(RadioActivity.class).setup();
        RadioActivity activity = controller.get();
        // Fragment transactions and adapter work that were posted during setup only run once the
        // looper is idled, so the lookups below would find nothing without this step.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportActionBar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StationsListFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.controls) instanceof ControlsFragment);
        ExpandableListView list = activity.findViewById(R.id.listView);
        // The station list groups its entries, and three groups are expected on the first screen.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        // getNextStartedService takes the earliest start that has not yet been read, so this is
        // the first start since launch, and it must be the status request.
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RadioService.ACTION_SEND_STATUS, started.getAction());
    }
}
