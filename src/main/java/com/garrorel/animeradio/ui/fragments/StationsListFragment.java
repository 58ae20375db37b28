/*
 * Shows the radio stations as an expandable grouped list backed by the shared RadioList, and keeps
 * each row's playing or connecting mark in step with playback callbacks from RadioHelper. The
 * search box and the filter dialog change RadioList's search text or groups and then redraw the
 * adapter. Favorite toggles also shift which groups stay expanded, because a group appears or
 * disappears at the front. Exporting custom stations may first ask for write permission and
 * resumes when the permission result arrives on the event bus. Search text, expanded groups and
 * scroll position go into a static Bundle that the base class saves and restores.
 */
package com.garrorel.animeradio.ui.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.adapters.ChannelSetFavoriteListener;
import com.garrorel.animeradio.adapters.StationsListAdapter;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.ui.dialogs.EditStationDialog;
import com.garrorel.animeradio.ui.dialogs.SleepTimeDialog;
import com.garrorel.animeradio.ui.dialogs.StationFilterDialog;
import com.garrorel.animeradio.ui.events.EventShowHelp;
import com.garrorel.base.events.EventPermissionRequestResult;
import com.garrorel.base.ui.fragments.BaseFragmentWithMenu;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.TooltipUtils;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StationsListFragment extends BaseFragmentWithMenu {
    private static final String TAG = "StationsListFragment";
    /**
     * onEvent matches this request code before it resumes the export.
     */
    private static final int ASK_WRITE_PERMISSION_CODE = 6116;
    private static final String STATE_SEARCH_FILTER = "outstate:search_filter";
    private static final String STATE_EXPANDED_GROUPS = "outstate:expanded_groups";
    private static final String STATE_FIRST_ITEM = "outstate:first_item";
    /**
     * Static, so the saved state outlives this fragment instance; getInternalSaveState hands the
     * same Bundle to the base class each time.
     */
    private static Bundle saveState = new Bundle();

    @BindView(R.id.listView)
    ExpandableListView lvChannels;

    private StationsListAdapter stationsAdapter;
    /**
     * Shared singleton holding the channels, favorites, search text and groups; the adapter and
     * dialogs read the same instance.
     */
    private RadioList radioList = RadioList.getInstance();
    private String searchFilter = "";
    private RadioHelper radioHelper;
    private SearchView searchView;
    /**
     * The adapter calls this when a row's favorite toggle changes; both branches also adjust group
     * expansion where needed.
     */
    private ChannelSetFavoriteListener setFavListener = (channel, favorite) -> {
        if (favorite)
            addToFavorites(channel);
        else
            removeFromFavorites(channel);
    };


    /**
     * Given to the filter dialog so that pressing a dialog button redraws the list with the new
     * group selection.
     */
    DialogInterface.OnClickListener updateFilterListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            updateAdapters();
        }
    };

    /**
     * Only the connecting, playback and last-status callbacks touch the adapter; the buffering and
     * song-info callbacks do nothing here.
     */
    private RadioEventsListener radioEventsListener = new RadioEventsListener() {
        @Override
        public void onBufferStatus(int percent) {
        }

        @Override
        public void onLastStatus(boolean playing, int channelId, int handle, String stationName, String songName) {
            // Marks the channel that RadioList reports as current, not the channelId argument.
            stationsAdapter.setPlaying(playing, radioList.getCurrentChannel().id);
        }

        @Override
        public void onBuffering(int percent) {

        }

        @Override
        public void onSongInfo(int channelId, String stationName, String songName) {

        }

        @Override
        public void onStartConnecting(int channelId, String stationName) {
            stationsAdapter.setConnecting(radioList.getCurrentChannel().id);
        }

        @Override
        public void onStartPlayback(int channelId, int handle, String stationName) {
            stationsAdapter.setPlaying(true, radioList.getCurrentChannel().id);
        }

        @Override
        public void onStopPlayback(int channelId, String stationName, boolean byUser) {
            // Passing false with id 0 clears the playing mark from every row.
            stationsAdapter.setPlaying(false, 0);
        }
    };

    public static Fragment getInstance() {
        return new StationsListFragment();
    }

    /**
     * Each known menu id is handled and consumed by returning true; any other id returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.item_add) {
            // A new empty RadioChannel makes the edit dialog add a station; this fragment is
            // passed to the dialog as well.
            EditStationDialog.newInstance(new RadioChannel(), StationsListFragment.this).show(getFragmentManager(), "EditStationDialog");
            return true;
        }
        if (id == R.id.action_filter) {
            showFilterDialog();
            return true;
        }
        if (id == R.id.item_eq) {
            showFragment(EQSettingsFragment.getInstance(), true);
            return true;
        }
        if (id == R.id.item_settings) {
            showFragment(PrefsFragment.getInstance(), true);
            return true;
        }
        if (id == R.id.item_sleep) {
            SleepTimeDialog.newInstance().show(getFragmentManager(), "SleepTimeDialog");
            return true;
        }
        if (id == R.id.item_export) {
            exportCustomStations();
            return true;
        }


        return false;
    }

    /**
     * With no custom channels it only shows a toast. Without write permission it asks and returns,
     * and onEvent calls this again once the permission is granted. Otherwise it writes a .pls
     * playlist into the public Downloads folder and registers it with DownloadManager as a
     * completed, visible download with notification. Finally it toasts the file path. Any
     * exception during writing or registering shows a failure toast instead.
     */
    private void exportCustomStations() {
        if (radioList.getCustomChannels().size() == 0) {
            Toast.makeText(getContext(), R.string.no_custom_stations, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!getBaseActivity().isHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            getBaseActivity().askPermission(ASK_WRITE_PERMISSION_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        try {
            File outFile = radioList.exportCustomStations(getString(R.string.app_name) + " my stations.pls", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            ((DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE))
                    .addCompletedDownload(getString(R.string.your_stations_playlist), getString(R.string.your_stations_playlist_info),
                            false, "audio/x-scpls",
                            outFile.getAbsolutePath(), outFile.length(), true);
            Toast.makeText(getContext(), getString(R.string.playlist_was_saved_to)+outFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.playlist_not_saved, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Bundle getInternalSaveState() {
        return saveState;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_stations_list;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        // releaseFragment unregisters this same helper, so the two calls stay paired.
        radioHelper = new RadioHelper(getContext(), radioEventsListener);
        radioHelper.register(true);
        bindUI();
        showToolTips(false);

        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "Stations", null);
    }

    @Override
    protected void releaseFragment() {
        radioHelper.unregister();
    }

    @Override
    protected void restoreState(Bundle savedState) {
        // An absent key gives an empty filter; groups and scroll position are restored only when
        // an expansion array was saved.
        searchFilter = savedState.getString(STATE_SEARCH_FILTER, "");
        boolean[] expandedGroupStates = savedState.getBooleanArray(STATE_EXPANDED_GROUPS);
        if (expandedGroupStates != null) {
            // Restores groups by index, e.g. a saved [true, false] expands group 0 and collapses
            // group 1.
            for (int i = 0; i < expandedGroupStates.length; i++) {
                if (expandedGroupStates[i])
                    lvChannels.expandGroup(i);
                else
                    lvChannels.collapseGroup(i);
            }
            int firstItem = savedState.getInt(STATE_FIRST_ITEM, 0);
            lvChannels.setSelection(firstItem);
        }
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putString(STATE_SEARCH_FILTER, searchFilter);
        // lvChannels is null when no view is bound; then only the search text is saved.
        if (lvChannels != null) {
            int count = stationsAdapter.getGroupCount();
            boolean[] expandedGroupStates = new boolean[count];

            for (int i = 0; i < count; i++) {
                expandedGroupStates[i] = lvChannels.isGroupExpanded(i);
            }
            outState.putBooleanArray(STATE_EXPANDED_GROUPS, expandedGroupStates);
            // The flat position counts group headers as well as child rows.
            int firstItem = lvChannels.getFirstVisiblePosition();
            outState.putInt(STATE_FIRST_ITEM, firstItem);
        }
    }

    @Override
    protected int getMenuResource() {
        return R.menu.player_menu;
    }

    @Override
    protected void setupOptionsMenu(Menu menu) {
        // The action view can be missing, in which case no search handling is set up.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    searchFilter = s;
                    updateSearch();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Queries shorter than two characters clear the filter, e.g. typing "a" shows
                    // the full list and "ab" filters it.
                    if (s.length() >= 2) {
                        searchFilter = s;
                        updateSearch();
                        return true;
                    } else {
                        searchFilter = "";
                        updateSearch();
                        return true;
                    }
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    searchFilter = "";
                    updateSearch();
                    // Returning false lets SearchView run its default close behaviour after the
                    // filter is reset.
                    return false;
                }
            });
            // Re-enters a restored query without submitting it, and clears focus so the keyboard
            // does not open.
            if (!TextUtils.isEmpty(searchFilter)) {
                searchView.setIconified(false);
                searchView.setQuery(searchFilter, false);
                searchView.clearFocus();
            }

            View closeButton = searchView.findViewById(R.id.search_close_btn);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close search box
                    searchView.setQuery("", false);
                    searchView.onActionViewCollapsed();
                }
            });

            ImageView searchIcon = searchView.findViewById(androidx.appcompat.R.id.search_button);
            searchIcon.setImageResource(R.drawable.ic_action_search);
        }
    }

    protected void updateSearch() {
        // Apostrophes are stripped first, e.g. "Don't" is stored as "Dont". RadioList keeps the
        // text even while the fragment is hidden, but the list is redrawn only when it is visible.
        radioList.setSearchText(searchFilter.replaceAll("'", ""));
        if (isVisible()) {
            updateAdapters();
            // The toast reports how many entries RadioList's list holds after filtering.
            if (!searchFilter.equalsIgnoreCase(""))
                Toast.makeText(getContext(), getString(R.string.found) + " " + radioList.getList().size(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showFilterDialog() {
        new StationFilterDialog(getContext(), radioList.getInternalGroups(), updateFilterListener).show();
    }

    private void updateAdapters() {
        // Used after search and filter changes; the other edits in this class call
        // notifyDataSetChanged.
        stationsAdapter.notifyDataSetInvalidated();
    }

    private void bindUI() {
        showControls();
        showToolbar();
        showTabs();

        // Search text from RadioList is used only when none was restored, so a restored filter
        // wins.
        if (TextUtils.isEmpty(searchFilter))
            searchFilter = radioList.getSearchText();
        setTitle(R.string.app_name);

        stationsAdapter = new StationsListAdapter(getContext(), setFavListener);
        lvChannels.setAdapter(stationsAdapter);
        // Child clicks are always consumed, but they start playback only while the fragment is
        // visible.
        lvChannels.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            if (isVisible()) {
                playChannel((RadioChannel) stationsAdapter.getChild(groupPosition, childPosition));
            }
            return true;
        });
        expandStartGroups();
        // Long presses on group headers return false; only child rows open the channel menu, using
        // the child index within its group from the packed position.
        lvChannels.setOnItemLongClickListener((parent, view, position, id) -> {
            if (isVisible()) {
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int channelId = ExpandableListView.getPackedPositionChild(id);
                    RadioChannel selectedChannel = stationsAdapter.getChildById(channelId);
                    showChannelMenu(selectedChannel);
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Expands every group flagged defaultExpanded, e.g. groups 0 and 2 of four. If none is
     * flagged, all groups are expanded instead.
     */
    private void expandStartGroups() {
        int expanded = 0;
        for (int i = 0; i < stationsAdapter.getGroupCount(); i++) {
            GroupItem groupItem = (GroupItem) stationsAdapter.getGroup(i);
            if (groupItem.defaultExpanded) {
                lvChannels.expandGroup(i);
                expanded++;
            }
        }
        // No group is expanded by default, so open all of them
        if (expanded == 0) {
            for (int i = 0; i < stationsAdapter.getGroupCount(); i++) {
                lvChannels.expandGroup(i);
            }
        }
    }

    /**
     * Called when the last favorite is removed. It records expanded indices 1 to getGroupCount(),
     * refreshes the adapter, collapses everything, then re-expands each recorded index minus one,
     * e.g. open groups 2 and 3 become 1 and 2.
     */
    private void shiftOpenedGroupsUp() {
        ArrayList<Integer> openedGroups = new ArrayList<>();
        for (int i = 1; i < stationsAdapter.getGroupCount() + 1; i++) {
            if (lvChannels.isGroupExpanded(i))
                openedGroups.add(i);
        }

        stationsAdapter.notifyDataSetChanged();
        for (int i = 0; i < stationsAdapter.getGroupCount(); i++)
            lvChannels.collapseGroup(i);
        for (int i = 0; i < openedGroups.size(); i++)
            lvChannels.expandGroup(openedGroups.get(i) - 1);
    }

    /**
     * Called when the first favorite is added. It records expanded indices, refreshes the adapter
     * and collapses all groups. It then re-expands each one at index plus one, e.g. open groups 0
     * and 2 of four become 1 and 3.
     */
    private void shiftOpenedGroupsDown() {
        ArrayList<Integer> openedGroups = new ArrayList<>();
        for (int i = 0; i < stationsAdapter.getGroupCount(); i++) {
            if (lvChannels.isGroupExpanded(i))
                openedGroups.add(i);
        }
        stationsAdapter.notifyDataSetChanged();
        for (int i = 0; i < stationsAdapter.getGroupCount(); i++)
            lvChannels.collapseGroup(i);

        for (int i = 0; i < openedGroups.size(); i++) {
            // A shifted index that is not below the new group count is not expanded.
            if (openedGroups.get(i) + 1 < stationsAdapter.getGroupCount())
                lvChannels.expandGroup(openedGroups.get(i) + 1);
        }
    }

    protected void addToFavorites(RadioChannel channel) {
        radioList.setChannelFavorite(channel.id, true);
        // Only a non-custom channel that makes the favorite count exactly 1 shifts the groups;
        // every other case just refreshes the rows.
        if (!channel.isCustom && radioList.getFavorites().size() == 1) {
            shiftOpenedGroupsDown();
        } else
            stationsAdapter.notifyDataSetChanged();
    }

    protected void removeFromFavorites(RadioChannel channel) {
        radioList.setChannelFavorite(channel.id, false);
        // Mirrors addToFavorites: a non-custom channel leaving zero favorites shifts the groups
        // up.
        if (!channel.isCustom && radioList.getFavorites().size() == 0) {
            shiftOpenedGroupsUp();
        } else
            stationsAdapter.notifyDataSetChanged();
    }

    protected void deleteChannel(RadioChannel channel) {
        // The channel is removed only after the user confirms; "no" just closes the dialog.
        new AlertDialog.Builder(getContext()).setTitle(channel.name)
                .setMessage(R.string.delete_station_confirmation)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    radioList.removeChannel(channel);
                    stationsAdapter.notifyDataSetChanged();
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    protected void shareChannel(String stationName) {
        // Fills the @station@ and @link@ placeholders in the share text template.
        AppUtils.shareDialog(getContext(), getString(R.string.share_station_text)
                .replace("@station@", stationName)
                .replace("@link@", AppUtils.getAppUrl()));
    }

    /**
     * The clicked index in each array resource selects the action, so the entry order in those
     * arrays must match these cases. Custom channels get edit, share and delete; other channels
     * get copy stream, share and open site.
     */
    protected void showChannelMenu(RadioChannel channel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.what);
        if (channel.isCustom) {
            builder.setItems(R.array.custom_chanel_menu, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            EditStationDialog.newInstance(channel, StationsListFragment.this).show(getFragmentManager(), "EditStationDialog");
                            break;
                        case 1:
                            shareChannel(channel.name);
                            break;
                        case 2:
                            deleteChannel(channel);
                            break;
                    }
                }
            });
        } else {
            builder.setItems(R.array.chanel_menu, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            AppUtils.copyToClipboard(getContext(), channel.stream);
                            break;
                        case 1:
                            shareChannel(channel.name);
                            break;
                        case 2:
                            AppUtils.openURL(getContext(), channel.site);
                            break;
                    }
                }
            });
        }
        builder.create().show();
    }

    private void showToolTips(boolean scroll) {
        // The scroll flag is false at start-up and true when help is requested through the event
        // bus.
        TooltipUtils.showTooltip(getContext(), 300, lvChannels, getString(R.string.tooltip_stations), Tooltip.Gravity.CENTER, scroll);
    }

    public void updateData() {
        // Redraws rows in place without touching group expansion.
        stationsAdapter.notifyDataSetChanged();
    }

    private void playChannel(RadioChannel channel) {
        RadioHelper.playStream(getContext(), channel.id, channel.name);
    }

    @Subscribe
    public void onEvent(EventPermissionRequestResult permissionRequestResult) {
        if (permissionRequestResult.requestCode == ASK_WRITE_PERMISSION_CODE)
            if (permissionRequestResult.grantResults.length > 0 && permissionRequestResult.grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportCustomStations();
            }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventShowHelp event) {
        if (isVisible())
            showToolTips(true);
    }

    private RadioActivity getBaseActivity() {
        // Casts the host activity, so this fragment must be hosted by a RadioActivity.
        return (RadioActivity) getActivity();
    }

}
