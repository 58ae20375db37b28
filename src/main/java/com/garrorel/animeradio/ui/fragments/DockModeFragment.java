/*
 * Shows a swipeable carousel of radio stations with playback buttons, a spectrum view and a
 * blurred background tinted from the current logo or song artwork, either full screen or embedded.
 * initFragment builds the views in bindUI, then registers a RadioHelper whose radioEventsListener
 * callbacks drive the play/stop buttons, titles, carousel position and images. releaseFragment
 * unregisters it, clears the window flags and shows the toolbar, controls and tabs again. The
 * channel list and the current channel come from the shared RadioList instance. The boolean passed
 * to getInstance decides whether window flags are set and whether the buttons are recoloured.
 */
package com.garrorel.animeradio.ui.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.azoft.carousellayoutmanager.DefaultChildSelectionListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.adapters.StationsDockAdapter;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.ArtworkLoader;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.ui.events.EventShowHelp;
import com.garrorel.animeradio.views.OnSeekChangeListener;
import com.garrorel.animeradio.views.SpectrumView;
import com.garrorel.base.ui.fragments.BaseFragment;
import com.garrorel.utils.AnimationUtils;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.ImageViewUtils;
import com.garrorel.utils.TooltipUtils;
import com.garrorel.utils.ViewUtils;

import it.sephiroth.android.library.tooltip.Tooltip;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class DockModeFragment extends BaseFragment {

    private final static String TAG = "DockModeFragment";

    /**
     * Used only as the argument key written by getInstance, while the other two keys are written
     * by saveState and read by restoreState.
     */
    private final static String STATE_IS_FULLSCREEN = "outstate:isFullscreen";
    private final static String STATE_CHANNEL_HANDLE = "outstate:channelHandle";
    private final static String STATE_TABS_SHOWN = "outstate:tabsShown";

    @BindView(R.id.btnPlay)
    ImageButton btnPlay;

    @BindView(R.id.btnStop)
    ImageButton btnStop;

    @BindView(R.id.btnNext)
    ImageButton btnNext;

    @BindView(R.id.btnPrev)
    ImageButton btnPrev;

    @BindView(R.id.btnClose)
    ImageButton btnClose;

    @BindView(R.id.btnHelp)
    ImageButton btnHelp;

    @BindView(R.id.btnRandom)
    ImageButton btnRandom;

    @BindView(R.id.btnEQ)
    ImageButton btnEQ;

    @BindView(R.id.tvTrackTitle)
    TextView tvTrackTitle;

    @BindView(R.id.tvStationTitle)
    TextView tvStationTitle;



    @BindView(R.id.controlsLine)
    View controlsLine;

    @BindView(R.id.vsBackground)
    ViewSwitcher vsBackground;

    @BindView(R.id.ivBlurredImage1)
    ImageView ivBlurredImage1;

    @BindView(R.id.ivBlurredImage2)
    ImageView ivBlurredImage2;

    @BindView(R.id.rvStations)
    RecyclerView rvStations;

    @BindView(R.id.spectrumView)
    SpectrumView spectrumView;

    @BindView(R.id.tooltipAnchorCenter)
    View tooltipAnchorCenter;

    @BindView(R.id.mainControls)
    View mainControls;


    /**
     * Carousel item now showing song artwork in place of its own image. onSongInfo restores this
     * item's image before artwork moves to another item.
     */
    private StationsDockAdapter.ViewHolder lastViewHolder = null;

    private StationsDockAdapter adapter;
    private CarouselLayoutManager layoutManager;
    private RadioList radioList = RadioList.getInstance();

    /**
     * Id of the channel whose logo last set the background. Starting at -9999 makes the first
     * updateImages call load the logo unless a channel has that id.
     */
    private int displayChannelId = -9999;
    private RadioHelper radioHelper;
    /**
     * Playback handle from the radio events, passed to spectrumView and kept across
     * saveState/restoreState.
     */
    private int channelHandle = 0;
    /**
     * Whether the screen below showed the tabs. releaseFragment runs after that screen has set up
     * its view again, so it shows the tabs only if they were shown before.
     */
    private boolean tabsShown;
    /**
     * Posts the delayed onSongInfo call from onLastStatus.
     */
    private Handler handler = new Handler();
    private String lastLoadedImage = "";
    /**
     * Adapter position that onSongInfo uses to find the centred item. It is -1 after
     * checkScrollPosition when the current channel is missing from the list.
     */
    private int centerItemPosition = 0;


    /**
     * The flag is stored in the arguments rather than a field, so it survives re-creation of the
     * fragment and isFullscreen can read it back.
     */
    public static Fragment getInstance(boolean fullscreen) {
        Fragment fragment = new DockModeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(STATE_IS_FULLSCREEN, fullscreen);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Defaults to true when the key is absent. getArguments() must not be null, which holds for
     * instances made by getInstance.
     */
    private boolean isFullscreen() {
        return getArguments().getBoolean(STATE_IS_FULLSCREEN, true);
    }



    /**
     * Reverses initFragment and bindUI. It stops the spectrum, unregisters the radio listener and
     * resets the button tint to the accent colour. In fullscreen it also clears the window flags,
     * and it then brings back the controls and toolbar.
     */
    @Override
    protected void releaseFragment() {
        spectrumView.stop();
        radioHelper.unregister();
        colorizeButtons(getResources().getColor(R.color.colorAccent));
        if (isFullscreen()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // FLAG_TRANSLUCENT_STATUS exists from API 19, so it is cleared only there, matching
            // where initFragment sets it.
            if (Build.VERSION.SDK_INT >= 19) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        showControls();
        showToolbar();
        if (tabsShown) showTabs();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_dock_mode;
    }

    /**
     * Records tab visibility before hiding the tabs so releaseFragment can restore it. Fullscreen
     * hides the toolbar, tabs and activity controls. Embedded mode hides only the tabs and this
     * fragment's main controls, close and help buttons.
     */
    private void bindUI() {
        tabsShown = getActivity().findViewById(R.id.tabs).getVisibility() == View.VISIBLE;
        if (isFullscreen()) {
            hideToolbar();
            hideTabs();
            hideControls();
        } else {
            hideTabs();
            mainControls.setVisibility(View.GONE);
            btnClose.setVisibility(View.GONE);
            btnHelp.setVisibility(View.GONE);
        }
        colorizeButtons(getResources().getColor(R.color.colorAccent));
        // A TextView marquee scrolls only while the view is selected.
        tvTrackTitle.setSelected(true);
        spectrumView.setHandle(channelHandle);
        spectrumView.setOnSeekChangeListener(onSeekChangeListener);
        showToolTips(false);

        // Horizontal carousel whose items are scaled by CarouselZoomPostLayoutListener according
        // to their distance from the centre.
        layoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, true);
        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
        layoutManager.setMaxVisibleItems(3);
        adapter = new StationsDockAdapter();

        rvStations.setLayoutManager(layoutManager);
        rvStations.setHasFixedSize(true);
        rvStations.setAdapter(adapter);

        rvStations.addOnScrollListener(new CenterScrollListener());

        // The adapter position indexes radioList.getList() directly, so the adapter must list
        // channels in that same order. Changes while the fragment is hidden, or with position -1,
        // are ignored.
        layoutManager.addOnItemSelectionListener(new CarouselLayoutManager.OnCenterItemSelectionListener() {
            @Override
            public void onCenterItemChanged(final int adapterPosition) {
                if (-1 != adapterPosition && isVisible()) {
                    playChannel(radioList.getList().get(adapterPosition));
                    centerItemPosition = adapterPosition;
                }
            }
        });

        // Tapping the centred item acts like the play button. Tapping a side item plays that
        // channel without scrolling here; the carousel follows when onStartConnecting calls
        // checkScrollPosition.
        DefaultChildSelectionListener.initCenterItemListener(new DefaultChildSelectionListener.OnCenterItemClickListener() {
            @Override
            public void onCenterItemClicked(final RecyclerView recyclerView,
                                            final CarouselLayoutManager carouselLayoutManager,
                                            final View v) {
                btnPlayClick(btnPlay);
            }
            @Override
            public void onBackItemClicked(final RecyclerView recyclerView,
                                          final CarouselLayoutManager carouselLayoutManager,
                                          final View v) {
                final int position = carouselLayoutManager.getPosition(v);
                if (-1 != position) {
                    playChannel(radioList.getList().get(position));
                    centerItemPosition = position;
                }
            }
        }, rvStations, layoutManager);

        // Kept invisible until the first onLastStatus has scrolled to the current channel and
        // faded the list in.
        rvStations.setVisibility(View.INVISIBLE);
    }


    /**
     * Centers the current channel. It scrolls only when the channel is in the list, is not already
     * at getCenterItemPosition(), and its index is below layoutManager.getItemCount(). smooth
     * chooses smoothScrollToPosition (animated) over scrollToPosition.
     */
    private void checkScrollPosition(boolean smooth) {
        int i = radioList.getList().indexOf(radioList.getCurrentChannel());
        if (i >= 0) {

            if(layoutManager.getCenterItemPosition() != i && i < layoutManager.getItemCount()) {
                if(smooth) {
                    rvStations.smoothScrollToPosition(i);
                }
                else {
                    layoutManager.scrollToPosition(i);
                }
            }
        }
        // Set even when no scroll is needed. Example: current channel at index 4, centre at 2, 10
        // items: smooth or instant scroll to 4, then centerItemPosition = 4. A channel missing
        // from the list gives -1.
        centerItemPosition = i;
    }

    /**
     * bindUI runs first so the views, adapter and layoutManager exist before radioEventsListener
     * can be called through the registered RadioHelper.
     */
    @Override
    protected void initFragment(Bundle savedInstanceState) {
        bindUI();
        radioHelper = new RadioHelper(getContext(), radioEventsListener);
        radioHelper.register(true);

        if (isFullscreen()) {
            // Keep-screen-on is set only in fullscreen and is cleared again in releaseFragment.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= 19) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "Dock mode", null);

    }


    @OnClick
    public void btnCloseClick(View v) {
        navigateUp();
    }

    @OnClick
    public void btnHelpClick(View v) {
        showToolTips(true);
    }

    @OnClick
    public void btnPlayClick(View v) {
        playChannel(radioList.getCurrentChannel());
    }

    @OnClick
    public void btnStopClick(View v) {
        RadioHelper.stopPlayback(getContext(), false);
    }

    @OnClick
    public void btnNextClick(View v) {
        playAndScrollStation(radioList.getNextChannel());
    }

    @OnClick
    public void btnPrevClick(View v) {
        playAndScrollStation(radioList.getPrevChannel());
    }

    @OnClick
    public void onBtnRandomClick(View v) {
        playAndScrollStation(radioList.getRandomChannel());
    }

    /**
     * Toggles the EQ screen: the first tap shows EQSettingsFragment, and a tap while it is visible
     * navigates up to close it.
     */
    @OnClick
    public void btnEQClick(View v) {
        if (!isFragmentVisible(EQSettingsFragment.class)) {
            showFragment(EQSettingsFragment.getInstance(), true);
        } else {
            navigateUp();
        }
    }

    /**
     * Opens the menu for the latest history entry, and does nothing while the history is empty.
     */
    @OnClick
    public void onTextsClick() {
        if (radioList.getHistory().size() > 0)
            HistoryFragment.showHistoryItemMenu(getContext(), radioList.getLastHistoryItem());
    }


    /**
     * Dragging on the spectrum applies the value live through changeEQ. Only the final value at
     * seek completion is saved to "pref_eq_volume".
     */
    private OnSeekChangeListener onSeekChangeListener = new OnSeekChangeListener() {
        @Override
        public void onSeekChanged(SpectrumView sender, float position) {
            RadioHelper.changeEQ(getContext(), -3, position);
        }

        @Override
        public void onSeekComplete(SpectrumView sender, float position) {
            RadioHelper.changeEQ(getContext(), -3, position);
            Prefs.getPrefs(getContext()).edit().putFloat("pref_eq_volume", position).apply();
        }
    };


    /**
     * Reloads the logo background only when the current channel id differs from displayChannelId,
     * so repeated status events for one channel do not redo the palette and blur work.
     */
    private void updateImages() {

        if (displayChannelId != radioList.getCurrentChannel().id) {
            displayChannelId = radioList.getCurrentChannel().id;
            Bitmap channelBitmap = AppUtils.getChannelLogo(radioList.getCurrentChannel(), 100);
            updateBackground(channelBitmap, radioList.getCurrentChannel().logo);
        }
    }


    /**
     * Callbacks from RadioHelper. Most UI changes are guarded by isVisible, so events arriving
     * while the fragment is hidden only update stored state.
     */
    private RadioEventsListener radioEventsListener = new RadioEventsListener() {
        @Override
        public void onLastStatus(boolean playbackInProgress, int channelId, int channelHandle, String stationName, String lastSong) {
            // Stored before the visibility check so saveState keeps the latest handle even while
            // hidden.
            DockModeFragment.this.channelHandle = channelHandle;
            if (isVisible()) {
                checkScrollPosition(false);
                if (rvStations.getVisibility() == View.INVISIBLE) {
                    AnimationUtils.fadeIn(rvStations, 500);
                    rvStations.setVisibility(View.VISIBLE);
                }

                if (playbackInProgress) {
                    btnPlay.setVisibility(View.GONE);
                    btnStop.setVisibility(View.VISIBLE);
                } else {
                    btnPlay.setVisibility(View.VISIBLE);
                    btnStop.setVisibility(View.GONE);
                }

                updateImages();
                // Runs onSongInfo about 10 ms later through handler, passing the current channel's
                // name rather than the stationName argument.
                handler.postDelayed(() -> onSongInfo(channelId, radioList.getCurrentChannel().name, lastSong), 10);
                spectrumView.setHandle(channelHandle);
            }
        }

        @Override
        public void onStartConnecting(int channelId, String channelName) {
            // Spectrum state and carousel scroll are updated even when hidden; the text, buttons
            // and images only when visible.
            spectrumView.startConnecting();
            checkScrollPosition(true);
            if (isVisible()) {
                updateSongName(radioList.getCurrentChannel().name, getString(R.string.connecting_to_stream));
                btnPlay.setVisibility(View.GONE);
                btnStop.setVisibility(View.VISIBLE);
                updateImages();
            }
        }

        @Override
        public void onStartPlayback(int channelId, int channelHandle, String channelName) {
            DockModeFragment.this.channelHandle = channelHandle;
            if (isVisible()) {
                btnPlay.setVisibility(View.GONE);
                btnStop.setVisibility(View.VISIBLE);
                updateImages();
                spectrumView.setHandle(channelHandle);
            }
        }

        @Override
        public void onStopPlayback(int channelId, String channelName, boolean isByUser) {
            if (isVisible()) {
                btnPlay.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.GONE);
                updateSongName(channelName, "");
            }
        }

        @Override
        public void onBuffering(int percent) {
            // A null station keeps the station title, so only the track line changes, for example
            // to the buffering string followed by " 40%".
            if (isVisible())
                updateSongName(null, getString(R.string.buffering) + " " + percent + "%");
        }

        @Override
        public void onBufferStatus(int percent) {
        }

        @Override
        public void onSongInfo(int channelId, String station, String songName) {

            if (isVisible()) {
                updateSongName(station, songName);

                // Artwork is looked up by song name. When none is found, the centred item and
                // background stay as they are.
                Bitmap bitmap = ArtworkLoader.getImage(songName, null);
                if(bitmap!=null) {
                    StationsDockAdapter.ViewHolder viewHolder = (StationsDockAdapter.ViewHolder) rvStations.findViewHolderForAdapterPosition(centerItemPosition);
                    if(viewHolder!=null) {
                        // Returns the previous item to its own image when the centre has moved, so
                        // only one item shows artwork at a time.
                        if (viewHolder != lastViewHolder && lastViewHolder != null) {
                            lastViewHolder.restoreImage();
                        }
                        lastViewHolder = viewHolder;
                        lastViewHolder.showImage(bitmap);
                    }
                    updateBackground(bitmap, songName+"_bg");
                }
            }
        }
    };


    /**
     * Palette colours are applied per swatch: the light swatch tints titles, spectrum peaks and
     * buttons, and the dark swatch sets spectrum bars and the controls line. Either is skipped
     * when the palette has none. Nothing happens for a null bitmap or a hidden fragment.
     */
    private void updateBackground(Bitmap bitmap, String fileName) {

        if (bitmap != null && isVisible()) {

            Palette palette = Palette.from(bitmap).generate();
            Palette.Swatch lightColor = AppUtils.getLightSwatch(palette);
            if (lightColor != null) {
                tvStationTitle.setTextColor(lightColor.getRgb());
                tvTrackTitle.setTextColor(lightColor.getRgb());
                spectrumView.setPeaksColor(lightColor.getRgb());
                colorizeButtons(lightColor.getRgb());
            }
            Palette.Swatch darkColor = AppUtils.getDarkSwatch(palette);
            if (darkColor != null) {
                spectrumView.setBarsColor(darkColor.getRgb());
                controlsLine.setBackgroundColor(darkColor.getRgb());
            }
            // Alternates between the two image views. This takes ivBlurredImage1 to be child 0, so
            // the newly shown child receives the blurred bitmap.
            if(vsBackground.getDisplayedChild() == 0) {
                vsBackground.showNext();
                ivBlurredImage2.setImageBitmap(ImageViewUtils.getBlurredImage(getContext(), bitmap, fileName));
            }
            else {
                vsBackground.showPrevious();
                ivBlurredImage1.setImageBitmap(ImageViewUtils.getBlurredImage(getContext(), bitmap, fileName));
            }
        }
    }

    /**
     * An empty or null station leaves the station title unchanged. A song equal to the current
     * text, ignoring case, returns early. An empty or null song shows default_song, because
     * equalsIgnoreCase(null) is false.
     */
    private void updateSongName(String station, String songName) {
        if(isVisible()) {
            if (!TextUtils.isEmpty(station))
                tvStationTitle.setText(station);

            if (tvTrackTitle.getText().toString().equalsIgnoreCase(songName))
                return;

            if (!TextUtils.isEmpty(songName))
                tvTrackTitle.setText(songName);
            else
                tvTrackTitle.setText(getString(R.string.default_song));
        }
    }


    /**
     * Only fullscreen recolours; embedded mode keeps the layout's icons. Each icon drawable is
     * fetched again and tinted with the given colour.
     */
    private void colorizeButtons(int color) {
        if (isFullscreen()) {
            btnStop.setImageDrawable(ViewUtils.colorizeDrawable(getResources().getDrawable(R.drawable.ic_stop), color));
            btnPlay.setImageDrawable(ViewUtils.colorizeDrawable(getResources().getDrawable(R.drawable.ic_play_arrow), color));
            btnPrev.setImageDrawable(ViewUtils.colorizeDrawable(getResources().getDrawable(R.drawable.ic_skip_previous), color));
            btnNext.setImageDrawable(ViewUtils.colorizeDrawable(getResources().getDrawable(R.drawable.ic_skip_next), color));
            btnRandom.setImageDrawable(ViewUtils.colorizeDrawable(getResources().getDrawable(R.drawable.ic_shuffle), color));
            btnEQ.setImageDrawable(ViewUtils.colorizeDrawable(getResources().getDrawable(R.drawable.ic_equalizer), color));
            btnClose.setImageDrawable(ViewUtils.colorizeDrawable(getResources().getDrawable(R.drawable.ic_action_close), color));
            btnHelp.setImageDrawable(ViewUtils.colorizeDrawable(getResources().getDrawable(R.drawable.ic_action_live_help), color));
        }
    }


    /**
     * Only starts playback; the carousel scroll comes from checkScrollPosition(true) in
     * onStartConnecting.
     */
    private void playAndScrollStation(RadioChannel channel) {
        playChannel(channel);
    }

    /**
     * The channel must be non-null, since its id and name are read directly.
     */
    private void playChannel(RadioChannel channel) {
        RadioHelper.playStream(getContext(), channel.id, channel.name);
    }

    /**
     * Delivered on the main thread, and forces the tooltips only while the fragment is visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventShowHelp event) {
        if (isVisible()) {
            showToolTips(true);
        }
    }

    /**
     * Shows four tooltips, each with its own id, anchored to the centre, title and spectrum. force
     * is passed through unchanged.
     */
    private void showToolTips(boolean force) {
        TooltipUtils.showTooltip(getContext(), 201, tooltipAnchorCenter, getString(R.string.tooltip_dock_tap_to_start), Tooltip.Gravity.TOP, force);
        TooltipUtils.showTooltip(getContext(), 202, tooltipAnchorCenter, getString(R.string.tooltip_dock_swipe), Tooltip.Gravity.BOTTOM, force);
        TooltipUtils.showTooltip(getContext(), 203, tvTrackTitle, getString(R.string.tooltip_history), Tooltip.Gravity.CENTER, force);
        TooltipUtils.showTooltip(getContext(), 204, spectrumView, getString(R.string.tooltip_spectrum_volume), Tooltip.Gravity.CENTER, force);
    }



    /**
     * The fullscreen choice is not saved here because it lives in the fragment arguments.
     */
    @Override
    protected void saveState(Bundle bundle) {
        bundle.putInt(STATE_CHANNEL_HANDLE, channelHandle);
        bundle.putBoolean(STATE_TABS_SHOWN, tabsShown);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        channelHandle = savedInstanceState.getInt(STATE_CHANNEL_HANDLE);
        // Keeps the current tabsShown value if the bundle has no entry for it.
        tabsShown = savedInstanceState.getBoolean(STATE_TABS_SHOWN, tabsShown);
        spectrumView.setHandle(channelHandle);
    }

}
