/*
 * Builds the main screen, swaps the Stations and History fragments into the container and keeps
 * the controls fragment in its own slot. The help menu item and permission results are not handled
 * here but posted on the default EventBus, so whichever subscribers are registered act on them. It
 * also owns one interstitial ad, loaded at start and again on request unless the user has turned
 * ads off. Public getters and permission helpers let other code holding this activity reach the ad
 * and check or ask for permissions.
 */
package com.garrorel.animeradio;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.ui.events.EventShowHelp;
import com.garrorel.animeradio.ui.fragments.ControlsFragment;
import com.garrorel.animeradio.ui.fragments.HistoryFragment;
import com.garrorel.animeradio.ui.fragments.StationsListFragment;
import com.garrorel.base.events.EventPermissionRequestResult;
import com.google.android.gms.ads.InterstitialAd;

import org.greenrobot.eventbus.EventBus;

/**
 * The launcher screen: toolbar, the Stations and History tabs, the screen container and the
 * controls bar.
 */
public class RadioActivity extends AppCompatActivity {
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.tabStations).setOnClickListener(v -> showTab(StationsListFragment.getInstance()));
        findViewById(R.id.tabHistory).setOnClickListener(v -> showTab(HistoryFragment.getInstance()));
        // Only on a fresh start: after recreation the fragment manager restores both fragments
        // itself, so they are set up here only when there is no saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, StationsListFragment.getInstance())
                    .replace(R.id.controls, new ControlsFragment())
                    .commit();
        }

        // A new ad object for each creation of the activity, loaded at once unless ads are off.
        interstitialAd = new InterstitialAd(this);
        requestNewInterstitial();
    }

    private void showTab(Fragment fragment) {
        // Clears every back stack entry first, so a screen opened over one tab does not come back
        // over the newly chosen tab.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help is posted as an event for any subscriber to show, and the item counts as handled.
        if (item.getItemId() == R.id.action_help) {
            EventBus.getDefault().post(new EventShowHelp());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    /** No ad once the user has turned ads off (donate_ad). */
    public void requestNewInterstitial() {
        // The preference defaults to false, so ads load until donate_ad is set.
        if (!Prefs.getPrefs(this).getBoolean("donate_ad", false)) {
            interstitialAd.loadAd();
        }
    }

    public boolean isHasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void askPermission(int requestCode, String permission) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the request code and results unchanged to EventBus subscribers, which can match
        // the code they passed to askPermission.
        EventBus.getDefault().post(new EventPermissionRequestResult(requestCode, permissions, grantResults));
    }
}
