/*
 * Robolectric tests for the stations list, which RadioActivity shows in its container at start.
 * Helpers drive the options menu by calling the fragment directly with RoboMenuItem, read groups
 * from the expandable list's adapter, take the newest AlertDialog from ShadowAlertDialog, and find
 * the SearchView in the toolbar's menu. The tests check results in RadioList, the shadow
 * application's started services, toasts, the clipboard, scheduled alarms and an exported file.
 * The fragment keeps open groups and the search across instances, so @After clears that kept
 * state, or it would leak into the next test.
 */
package com.garrorel.animeradio.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import static com.garrorel.animeradio.AppRunner.idle;

import com.garrorel.animeradio.AppRunner;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StationsListFragmentTest {
    private final AppRunner runner = new AppRunner();
    /**
     * The singleton the screen reads and edits; the tests look at it directly to confirm changes.
     */
    private final RadioList radioList = RadioList.getInstance();
    private RadioActivity activity;
    private StationsListFragment stations;

    private void open() {
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        stations = (StationsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        idle();
    }

    private void menu(int id) {
        // Bypasses the toolbar and calls the fragment's handler, as a menu tap would.
        stations.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private GroupItem group(int position) {
        return (GroupItem) stations.lvChannels.getExpandableListAdapter().getGroup(position);
    }

    /**
     * The newest dialog shown anywhere, so each helper reads it right after the step that opens
     * one.
     */
    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private SearchView search() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    @After
    public void forgetKeptState() {
        // stations is null when a test never called open().
        if (stations != null) stations.getInternalSaveState().clear();
    }

    private void addStation(String name, String stream) {
        // The add dialog has name and stream fields; its positive button saves the station.
        menu(R.id.item_add);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.etName)).setText(name);
        ((EditText) dialog.findViewById(R.id.etStream)).setText(stream);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void tapPlaysTheStation() throws Exception {
        open();
        ExpandableListView list = stations.lvChannels;
        shadowOf(runner.app).clearStartedServices();
        // Group 0, child 1 is turned into a position in the flat list before clicking. That row
        // must play the channel with id 2.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        Intent sent = shadowOf(runner.app).getNextStartedService();
        assertEquals(RadioService.ACTION_PLAY_STREAM, sent.getAction());
        assertEquals(2, sent.getIntExtra(RadioService.FIELD_CHANNEL_ID, 0));
    }

    private void clickStar(int group, int child) {
        ExpandableListView list = stations.lvChannels;
        // Until the list is measured and laid out it has no row views, and getChildAt would return
        // null. The 2000 px height leaves room for every row these tests reach.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // Child views are indexed from the first visible row, not from the start of the list.
        View star = list.getChildAt(flat - list.getFirstVisiblePosition()).findViewById(R.id.ivFavorite);
        assertEquals(View.VISIBLE, star.getVisibility());
        star.performClick();
        idle();
    }

    @Test
    public void starAddsAFavouritesGroupFirstAndOpenGroupsShiftWithIt() {
        open();
        assertTrue(stations.lvChannels.isGroupExpanded(0));
        assertFalse(stations.lvChannels.isGroupExpanded(1));
        // Starring group 0, child 1 adds a favourites group at index 0 holding id 2. The open
        // group moves with it: old group 0, still open, is now 1, and the new group 0 starts
        // closed.
        clickStar(0, 1);
        assertEquals(activity.getString(R.string.favorites), group(0).name);
        assertEquals(2, group(0).channels.get(0).id);
        assertFalse(stations.lvChannels.isGroupExpanded(0));
        assertTrue(stations.lvChannels.isGroupExpanded(1));
        // Group 1, child 1 is the same station. Unstarring it removes the favourites group, so
        // Anime is back at 0 and still open.
        clickStar(1, 1);
        assertEquals("Anime", group(0).name);
        assertTrue(stations.lvChannels.isGroupExpanded(0));
        assertFalse(stations.lvChannels.isGroupExpanded(1));
    }

    @Test
    public void searchFiltersFromTwoCharactersAndTellsTheCount() {
        open();
        SearchView search = search();
        // A query of two or more characters filters the list and shows the match count in a toast;
        // group 1 then has no matches.
        search.setQuery("anime", false);
        assertEquals(activity.getString(R.string.found) + " 3", ShadowToast.getTextOfLatestToast());
        assertEquals(0, group(1).channels.size());
        // A single character does not filter, so group 1 shows all 3 stations again.
        search.setQuery("a", false);
        assertEquals(3, group(1).channels.size());
    }

    @Test
    public void filterDialogHidesUncheckedGroups() {
        open();
        menu(R.id.action_filter);
        AlertDialog dialog = latestDialog();
        // Unchecks the group at index 1. After OK, only two groups are left and Game moves up to
        // index 1.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, stations.lvChannels.getExpandableListAdapter().getGroupCount());
        assertEquals("Game", group(1).name);
        // The count leaves out the hidden group's stations.
        search().setQuery("pop", false);
        assertEquals(activity.getString(R.string.found) + " 0", ShadowToast.getTextOfLatestToast());
    }

    private void rename(RadioChannel channel, String name) {
        // For a custom station the menu's item 0 edits and item 2 deletes. For the built-in
        // station in the clipboard test, item 0 copies the stream URL instead.
        stations.showChannelMenu(channel);
        shadowOf(latestDialog()).clickOnItem(0);
        idle();
        AlertDialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.etName)).setText(name);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void customStationsAreAddedEditedAndDeletedAfterConfirmation() {
        open();
        addStation("My Station", "http://my.radio.invalid/stream");
        // The first custom station creates a fourth group, named with the my_stations string.
        GroupItem custom = group(3);
        assertEquals(activity.getString(R.string.my_stations), custom.name);
        RadioChannel channel = custom.channels.get(0);
        assertTrue(channel.isCustom);
        // The group is opened so that its row exists for clickStar.
        stations.lvChannels.expandGroup(3);
        clickStar(3, 0);
        assertTrue(radioList.isFavorite(channel));

        rename(channel, "Renamed");
        assertEquals("Renamed", radioList.getChannel(channel.id).name);
        // An emptied name is refused and leaves the station as it was.
        rename(channel, "");
        assertEquals("Renamed", radioList.getChannel(channel.id).name);

        stations.showChannelMenu(channel);
        shadowOf(latestDialog()).clickOnItem(2);
        idle();
        // Delete asks first; the station stays until the confirm dialog's positive button is
        // clicked.
        assertEquals(1, radioList.getCustomChannels().size());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, radioList.getCustomChannels().size());
    }

    @Test
    public void stationMenuCopiesTheStreamUrl() {
        open();
        stations.showChannelMenu(radioList.getChannel(5));
        shadowOf(latestDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) runner.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://jrock.radio.invalid/stream", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void exportWritesAPlaylistOnceStorageIsAllowed() throws Exception {
        open();
        menu(R.id.item_export);
        // With no custom stations, export only shows a toast and asks for no permission.
        assertEquals(activity.getString(R.string.no_custom_stations), ShadowToast.getTextOfLatestToast());

        addStation("Mine", "http://mine.radio.invalid/stream");
        menu(R.id.item_export);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow activity records the permission request but does not answer it, so the result
        // is delivered by hand. A grant result of 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        idle();
        File playlist = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AnimeRadio my stations.pls");
        assertEquals("Playlist saved to " + playlist.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The file is a PLS playlist: a header, the entry count, File, Title and Length lines for
        // each station numbered from 1, then Version, each line ending in a newline.
        assertEquals("[playlist]\nNumberOfEntries=1\nFile1=http://mine.radio.invalid/stream\nTitle1=Mine\nLength1=-1\nVersion=2\n",
                new String(Files.readAllBytes(playlist.toPath())));
    }

    @Test
    public void sleepTimerSchedulesTheFadeOut() {
        open();
        menu(R.id.item_sleep);
        // Choosing item 1 must schedule an alarm whose PendingIntent starts the ACTION_SLEEP_TIMER
        // action.
        shadowOf(latestDialog()).clickOnItem(1);
        AlarmManager alarms = (AlarmManager) runner.app.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(RadioService.ACTION_SLEEP_TIMER, alarm.getAction());
    }

    @Test
    public void settingsScreenStoresIntoTheAppPreferences() {
        open();
        menu(R.id.item_settings);
        PrefsFragment prefs = (PrefsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        androidx.preference.SeekBarPreference netBuffer = prefs.findPreference("pref_net_buffer_size");
        netBuffer.setValue(8000);
        // The settings screen must save into the same store that Prefs.getPrefs returns.
        assertEquals(8000, com.garrorel.animeradio.Prefs.getPrefs(runner.app).getInt("pref_net_buffer_size", 0));
    }

    @Test
    public void historyTabListsTracksNewestFirstAndItsMenuMarksFavourites() {
        // Added before open() so that the history tab lists them when first shown.
        radioList.addToHistory("Old", "Track", 1);
        radioList.addToHistory("New", "Track", 2);
        open();
        activity.findViewById(R.id.tabHistory).performClick();
        idle();
        android.widget.ListView list = activity.findViewById(R.id.historyList);
        // The row for the entry added last comes first.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("New - Track"));
        shadowOf(list).performItemClick(0);
        shadowOf(latestDialog()).clickOnItem(0);
        // Item 0 of the row's dialog marks that entry, the most recently added one, as a
        // favourite.
        assertTrue(radioList.getLastHistoryItem().favorite);
    }

    @Test
    public void openGroupsAndSearchAreKeptWhenTheListComesBack() {
        open();
        stations.lvChannels.expandGroup(2);
        stations.lvChannels.collapseGroup(0);
        search().setIconified(false);
        search().setQuery("anime", false);
        activity.findViewById(R.id.tabHistory).performClick();
        idle();
        activity.findViewById(R.id.tabStations).performClick();
        idle();
        // Returning to the tab builds a new fragment, so it is fetched again. The open groups and
        // the search come from the kept state, not from the old instance.
        stations = (StationsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(stations.lvChannels.isGroupExpanded(2));
        assertFalse(stations.lvChannels.isGroupExpanded(1));
        assertFalse(stations.lvChannels.isGroupExpanded(0));
        assertTrue(search().isShown());
        assertFalse(search().isIconified());
        assertEquals("anime", search().getQuery().toString());
    }
}
