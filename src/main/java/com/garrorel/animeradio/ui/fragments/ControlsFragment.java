/*
 * Drives the player control strip: the play, stop, next, previous, random and equalizer buttons,
 * the station and track titles, the artwork button, the buffer bar and the spectrum view. User
 * clicks pick a channel from the shared RadioList and hand it to RadioHelper. The service reports
 * back through radioEventsListener, whose callbacks swap the play and stop buttons and refresh the
 * texts and artwork. initFragment registers the helper and a preference listener, and
 * releaseFragment must undo both. Most UI updates are skipped while the fragment is not visible.
 */
package com.garrorel.animeradio.ui.fragments;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.ArtworkLoader;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.ui.events.EventShowHelp;
import com.garrorel.animeradio.views.SpectrumView;
import com.garrorel.base.ui.fragments.BaseFragment;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.ImageViewUtils;
import com.garrorel.utils.TooltipUtils;
import com.garrorel.utils.ViewUtils;

import it.sephiroth.android.library.tooltip.Tooltip;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class ControlsFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    @BindView(R.id.btnPlay)
    ImageButton btnPlay;
    @BindView(R.id.btnStop)
    ImageButton btnStop;
    @BindView(R.id.btnNext)
    ImageButton btnNext;
    @BindView(R.id.btnPrev)
    ImageButton btnPrev;
    @BindView(R.id.btnRandom)
    ImageButton btnRandom;
    @BindView(R.id.btnEQ)
    ImageButton btnEQ;

    @BindView(R.id.tvTrackTitle)
    TextView tvTrackTitle;
    @BindView(R.id.tvStationTitle)
    TextView tvStationTitle;

    @BindView(R.id.ivFAB)
    ImageView ivFAB;

    @BindView(R.id.textsView)
    View textsView;

    @BindView(R.id.pbBuffer)
    ProgressBar pbBuffer;
    @BindView(R.id.spectrumView)
    SpectrumView spectrumView;

    /**
     * Count of quick equalizer taps in the current streak, and the time of the last tap in
     * milliseconds; checkClicks uses both.
     */
    private int eqClicks = 0;
    private long eqClicksTime = 0;

    private RadioList radioList = RadioList.getInstance();
    private RadioHelper radioHelper;

    /**
     * The spectrum view is updated before each visibility check, so it keeps its handle and state
     * even while the fragment is hidden.
     */
    private RadioEventsListener radioEventsListener = new RadioEventsListener() {
        @Override
        public void onLastStatus(boolean playbackStarted, int channelId, int handle, String stationName, String songName) {
            spectrumView.setHandle(handle);
            if (!isVisible()) return;
            updateSongName(radioList.getCurrentChannel().name, songName);
            if (playbackStarted) {
                btnPlay.setVisibility(View.GONE);
                btnStop.setVisibility(View.VISIBLE);
                ImageViewUtils.updateImageView(ivFAB, getFabImage(songName), radioList.getCurrentChannel().id, true);
            } else {
                btnPlay.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.GONE);
                ImageViewUtils.updateImageView(ivFAB, getFabImage(songName), radioList.getCurrentChannel().id, false);
            }
        }

        @Override
        public void onStartConnecting(int channelId, String stationName) {
            spectrumView.startConnecting();
            if (!isVisible()) return;
            updateSongName(radioList.getCurrentChannel().name, getString(R.string.connecting_to_stream));
            btnPlay.setVisibility(View.GONE);
            btnStop.setVisibility(View.VISIBLE);
            ImageViewUtils.updateImageView(ivFAB, getFabImage(null), radioList.getCurrentChannel().id, false);
        }

        @Override
        public void onStartPlayback(int channelId, int handle, String stationName) {
            spectrumView.setHandle(handle);
            if (!isVisible()) return;
            btnPlay.setVisibility(View.GONE);
            btnStop.setVisibility(View.VISIBLE);
            ImageViewUtils.updateImageView(ivFAB, getFabImage(null), radioList.getCurrentChannel().id, true);
        }

        @Override
        public void onStopPlayback(int channelId, String stationName, boolean byUser) {
            if (!isVisible()) return;
            btnPlay.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.GONE);
            // An empty station name keeps the old title. The empty song name makes the track line
            // fall back to default_song.
            updateSongName(stationName, "");
            ImageViewUtils.updateImageView(ivFAB, getFabImage(null), radioList.getCurrentChannel().id, false);
        }

        @Override
        public void onBufferStatus(int percent) {
            if (!isVisible()) return;
            pbBuffer.setProgress(percent);
        }

        @Override
        public void onSongInfo(int channelId, String stationName, String songName) {
            updateSongName(stationName, songName);
            ImageViewUtils.updateImageView(ivFAB, getFabImage(songName), radioList.getCurrentChannel().id, true);
        }

        @Override
        public void onBuffering(int percent) {
            updateSongName(null, getString(R.string.buffering) + " " + percent + "%");
            spectrumView.setBuffering(percent);
        }
    };

    @OnClick
    public void btnEQClick(View view) {
        checkClicks();
        if (!isFragmentVisible(EQSettingsFragment.class)) {
            showFragment(EQSettingsFragment.getInstance(), true);
            showAds();
        } else
            navigateUp();
    }

    @OnClick
    public void btnNextClick(View view) {
        playAndScrollStation(radioList.getNextChannel());
    }

    @OnClick
    public void btnPlayClick(View view) {
        playChannel(radioList.getCurrentChannel());
    }

    @OnClick
    public void btnPrevClick(View view) {
        playAndScrollStation(radioList.getPrevChannel());
    }

    @OnClick
    public void onBtnRandomClick(View view) {
        playAndScrollStation(radioList.getRandomChannel());
    }

    @OnClick
    public void btnStopClick(View view) {
        RadioHelper.stopPlayback(getContext(), false);
    }

    @OnClick
    public void onFabClick() {
        showFragment(DockModeFragment.getInstance(true), true);
        showAds();
    }

    /**
     * Opens the menu for the most recent history entry. With an empty history the tap does
     * nothing.
     */
    @OnClick
    public void onTextsClick() {
        if (radioList.getHistory().size() > 0) {
            HistoryFragment.showHistoryItemMenu(getContext(), radioList.getLastHistoryItem());
        }
    }

    /**
     * Re-shows the tooltips on request. force is true, so the low-volume hint is left out.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventShowHelp event) {
        if (!isVisible()) return;
        showToolTips(true);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        radioHelper = new RadioHelper(getContext(), radioEventsListener);
        radioHelper.register(true);

        bindUI();

        Prefs.getPrefs(getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    private void bindUI() {
        // Each control icon is tinted with the accent color, and the buffer bar starts from the
        // saved preference.
        colorizeButtons(getResources().getColor(R.color.colorAccent));
        updateBufferBarStatus();

        // The selected state is what lets a marquee-ellipsized TextView scroll its text.
        tvTrackTitle.setSelected(true);

        showToolTips(false);
    }

    @Override
    protected void releaseFragment() {
        radioHelper.unregister();
        Prefs.getPrefs(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected void restoreState(Bundle outState) {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_controls;
    }

    private void showToolTips(boolean force) {
        // Each tooltip has its own numeric id, 100 to 103, passed to TooltipUtils.
        TooltipUtils.showTooltip(getContext(), 100, ivFAB, getString(R.string.tooltip_dock), Tooltip.Gravity.TOP, force);
        TooltipUtils.showTooltip(getContext(), 101, btnEQ, getString(R.string.tooltip_eq), Tooltip.Gravity.TOP, force);
        TooltipUtils.showTooltip(getContext(), 102, btnRandom, getString(R.string.tooltip_random), Tooltip.Gravity.TOP, force);

        // The stored volume is a fraction, 1.0 by default, scaled to a percent. For example, 0.45
        // becomes 45, which is below 50, so the hint is shown, but only on the non-forced pass
        // from bindUI.
        int volume = Math.round(Prefs.getPrefs(getContext()).getFloat("pref_eq_volume", 1.0f) * 100f);
        if (volume < 50 && !force)
            TooltipUtils.showTooltip(getContext(), 103, btnEQ,
                    getString(R.string.volume_level_hint, volume), Tooltip.Gravity.TOP, true, 0, 2000);
    }

    private void showAds() {
        // The ad is shown only if it has finished loading; after showing, a new one is requested.
        if (getBaseActivity().getInterstitialAd().isLoaded()) {
            getBaseActivity().getInterstitialAd().show();
            getBaseActivity().requestNewInterstitial();
        }
    }

    /**
     * A tap within 500 ms of the previous one extends the streak; a slower tap resets it to 0. The
     * first tap always resets, because eqClicksTime starts at 0. Eleven quick taps give 0, 1, …
     * 10, and on reaching exactly 10 the flag is stored and a toast shown. Further quick taps go
     * past 10, so this happens once per streak.
     */
    private void checkClicks() {
        if (System.currentTimeMillis() - eqClicksTime < 500) {
            eqClicks++;
        } else {
            eqClicks = 0;
        }
        eqClicksTime = System.currentTimeMillis();
        if (eqClicks == 10) {
            Prefs.getPrefs(getContext()).edit().putBoolean("donate_ad", true).apply();
            Toast.makeText(getContext(), "Now restart app", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both titles are updated independently.
     */
    private void updateSongName(String stationName, String songTitle) {
        if (!isVisible()) return;
        // An empty or null station name keeps the current station text.
        if (!TextUtils.isEmpty(stationName))
            tvStationTitle.setText(stationName);
        // Skips rewriting an identical track title, compared case-insensitively. A null songTitle
        // never matches and then falls back to default_song.
        if (tvTrackTitle.getText().toString().equalsIgnoreCase(songTitle))
            return;
        if (!TextUtils.isEmpty(songTitle)) {
            tvTrackTitle.setText(songTitle);
        } else
            tvTrackTitle.setText(getString(R.string.default_song));
    }

    private void updateBufferBarStatus() {
        // The bar is shown only when the preference is set; it defaults to hidden.
        if (Prefs.getPrefs(getContext()).getBoolean("pref_show_buffer_bar", false))
            pbBuffer.setVisibility(View.VISIBLE);
        else
            pbBuffer.setVisibility(View.GONE);
    }

    private void colorizeButtons(int color) {
        btnStop.setImageDrawable(ViewUtils.colorizeDrawable(getResources().getDrawable(R.drawable.ic_stop), color));
        btnPlay.setImageDrawable(ViewUtils.colorizeDrawable(getResources().getDrawable(R.drawable.ic_play_arrow), color));
        btnPrev.setImageDrawable(ViewUtils.colorizeDrawable(getResources().getDrawable(R.drawable.ic_skip_previous), color));
        btnNext.setImageDrawable(ViewUtils.colorizeDrawable(getResources().getDrawable(R.drawable.ic_skip_next), color));
        btnRandom.setImageDrawable(ViewUtils.colorizeDrawable(getResources().getDrawable(R.drawable.ic_shuffle), color));
        btnEQ.setImageDrawable(ViewUtils.colorizeDrawable(getResources().getDrawable(R.drawable.ic_action_av_equalizer), color));
    }

    /**
     * Currently identical to playChannel; next, previous and random all route through it.
     */
    private void playAndScrollStation(RadioChannel channel) {
        playChannel(channel);
    }

    private void playChannel(RadioChannel channel) {
        // Playback starts through RadioHelper's static call using the channel's id and name. The
        // resulting state comes back through radioEventsListener, not from this call.
        RadioHelper.playStream(getContext(), channel.id, channel.name);
    }

    private RadioActivity getBaseActivity() {
        return (RadioActivity) getActivity();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the buffer-bar key triggers a refresh; other keys are ignored.
        if (key.equalsIgnoreCase("pref_show_buffer_bar"))
            updateBufferBarStatus();
    }

    /**
     * Looks up artwork by song name, skipping the lookup when the name is null. If nothing is
     * found, it returns the current channel's logo sized to the artwork view's width.
     */
    private Bitmap getFabImage(String songName) {
        Bitmap b = null;
        if (songName != null)
            b = ArtworkLoader.getImage(songName, null);
        if (b != null) return b;

        return AppUtils.getChannelLogo(radioList.getCurrentChannel(), ivFAB.getWidth());
    }
}
