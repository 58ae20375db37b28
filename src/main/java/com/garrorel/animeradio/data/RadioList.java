/*
 * Shared station model for the screens and, through getMediaChildren, a media browser. load() must
 * run first: it sets the preferences object every setter writes to, reads the asset groups and
 * custom stations, then restores favourites, favourite tracks and the current station. Views are
 * built on demand from this state: getList flattens the visible groups plus custom stations,
 * getGroups wraps them into new GroupItems with the search applied, and next, previous and random
 * walk getList. The track history lives only in memory and is capped at one hundred items.
 */
package com.garrorel.animeradio.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.base.R;
import com.garrorel.base.utils.LogHelper;
import com.garrorel.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * All stations: the groups from assets/stations.json and the user's own stations, with the
 * favourites, the group filter, the search text, the current station and the track history.
 * Favourites, custom stations, favourite tracks, hidden groups and the current station are kept
 * in the app's preferences.
 */
public class RadioList {
    private static final String TAG = "RadioList";
    private static final String STATIONS_FILE = "stations.json";
    /**
     * Lowest id that saveChannel gives a user station.
     */
    private static final int FIRST_CUSTOM_ID = 10000;
    /**
     * Most tracks kept; the oldest is dropped past this.
     */
    private static final int HISTORY_SIZE = 100;

    private static RadioList instance;

    private SharedPreferences prefs;
    private String favoritesGroupName = "";
    private String customGroupName = "";
    private final List<GroupItem> groups = new ArrayList<>();
    private final List<RadioChannel> customChannels = new ArrayList<>();
    /**
     * Channel ids as strings, since preferences store string sets.
     */
    private final Set<String> favoriteIds = new HashSet<>();
    /**
     * Keys are HistoryItem.getSongInfo() texts.
     */
    private final Set<String> favoriteTracks = new HashSet<>();
    private final List<HistoryItem> history = new ArrayList<>();
    private final Random random = new Random();
    /**
     * Null until chosen, or when the stored id is no longer found; getCurrentChannel then falls
     * back to the first station.
     */
    private RadioChannel currentChannel;
    private String searchText = "";

    /**
     * Lazily created and shared; only creation is synchronized, not access to the lists it holds.
     */
    public static synchronized RadioList getInstance() {
        if (instance == null) instance = new RadioList();
        return instance;
    }

    public void load(Context context) {
        prefs = Prefs.getPrefs(context);
        favoritesGroupName = context.getString(R.string.favorites);
        customGroupName = context.getString(R.string.my_stations);
        // Clears earlier state so calling load again does not duplicate groups or custom stations.
        groups.clear();
        customChannels.clear();
        history.clear();
        searchText = "";
        try (InputStream in = context.getAssets().open(STATIONS_FILE)) {
            JSONArray groupsJson = new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
            // Groups are hidden by name, so renaming a group in the asset file shows it again.
            Set<String> hidden = prefs.getStringSet("hidden_groups", Collections.emptySet());
            for (int g = 0; g < groupsJson.length(); g++) {
                JSONObject groupJson = groupsJson.getJSONObject(g);
                // The expanded key is optional and defaults to false.
                GroupItem group = new GroupItem(groupJson.getString("name"), readChannels(groupJson.getJSONArray("stations"), false), groupJson.optBoolean("expanded"));
                group.visible = !hidden.contains(group.name);
                groups.add(group);
            }
            // Custom stations are saved as a JSON array string in preferences; "[]" when none were
            // ever saved.
            customChannels.addAll(readChannels(new JSONArray(prefs.getString("custom_stations", "[]")), true));
        } catch (IOException | JSONException e) {
            // A read or parse error is logged and leaves the groups added before it; custom
            // stations are then missing unless they were already read. Favourites and the current
            // station are still restored below.
            LogHelper.e(TAG, "stations not loaded: ", e);
        }
        favoriteIds.clear();
        favoriteIds.addAll(prefs.getStringSet("favorites", Collections.emptySet()));
        favoriteTracks.clear();
        favoriteTracks.addAll(prefs.getStringSet("favorite_tracks", Collections.emptySet()));
        // -1 is the default when nothing was saved; if no channel has the stored id the result is
        // null and getCurrentChannel picks the first station.
        currentChannel = getChannel(prefs.getInt("current_channel", -1));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns -1 at the end of the stream.
        for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static List<RadioChannel> readChannels(JSONArray json, boolean custom) throws JSONException {
        List<RadioChannel> channels = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject c = json.getJSONObject(i);
            // site and logo are optional and read as empty strings when absent; custom records
            // where the channel came from.
            channels.add(new RadioChannel(c.getInt("id"), c.getString("name"), c.getString("stream"), c.optString("site"), c.optString("logo"), custom));
        }
        return channels;
    }

    /**
     * Every station regardless of group visibility or search text, asset groups first.
     */
    private List<RadioChannel> getAllChannels() {
        List<RadioChannel> all = new ArrayList<>();
        for (GroupItem group : groups) all.addAll(group.channels);
        all.addAll(customChannels);
        return all;
    }

    private boolean matchesSearch(RadioChannel channel) {
        // Case-insensitive substring match; an empty search text matches every station.
        return searchText.isEmpty() || channel.name.toLowerCase().contains(searchText.toLowerCase());
    }

    private List<RadioChannel> filter(List<RadioChannel> channels) {
        List<RadioChannel> found = new ArrayList<>();
        for (RadioChannel channel : channels) {
            if (matchesSearch(channel)) found.add(channel);
        }
        return found;
    }

    /**
     * Every station of the groups the filter shows, in group order and then the custom ones, that
     * the search text matches.
     */
    public List<RadioChannel> getList() {
        // A fresh list on each call, so callers may change it; getRandomChannel removes from it.
        List<RadioChannel> shown = new ArrayList<>();
        for (GroupItem group : groups) {
            if (group.visible) shown.addAll(group.channels);
        }
        shown.addAll(customChannels);
        return filter(shown);
    }

    public RadioChannel getChannel(int id) {
        for (RadioChannel channel : getAllChannels()) {
            if (channel.id == id) return channel;
        }
        return null;
    }

    /** The chosen station; the first one until a station is chosen. */
    public RadioChannel getCurrentChannel() {
        // Falls back to the first station of all, even one in a hidden group, and keeps it without
        // saving it.
        if (currentChannel == null) currentChannel = getAllChannels().get(0);
        return currentChannel;
    }

    public void setCurrentChannel(RadioChannel channel) {
        currentChannel = channel;
        // Saved at once so load restores it on the next start.
        prefs.edit().putInt("current_channel", channel.id).apply();
    }

    public RadioChannel getNextChannel() {
        List<RadioChannel> list = getList();
        if (list.isEmpty()) return getCurrentChannel();
        // Wraps to the start: with 5 stations and the current one at index 4 this gives (4+1)%5 =
        // 0. If the current station is filtered out, indexOf is -1 and the first station is
        // chosen.
        return list.get((list.indexOf(getCurrentChannel()) + 1) % list.size());
    }

    public RadioChannel getPrevChannel() {
        List<RadioChannel> list = getList();
        if (list.isEmpty()) return getCurrentChannel();
        // Steps back with wraparound: the current one at index 0 of 5 gives (0+5-1)%5 = 4. A
        // current station not in the list counts as index 0, so the last station is chosen.
        return list.get((Math.max(list.indexOf(getCurrentChannel()), 0) + list.size() - 1) % list.size());
    }

    public RadioChannel getRandomChannel() {
        List<RadioChannel> list = getList();
        // When search and filter show nothing, any station may be picked.
        if (list.isEmpty()) list = getAllChannels();
        // Another station than the current one, which would be taken as a tap that stops it.
        if (list.size() > 1) list.remove(getCurrentChannel());
        // With a single station, that one is returned even if it is the current one.
        return list.get(random.nextInt(list.size()));
    }

    /** The first station whose name holds the query, or that the query names; null for none. */
    public RadioChannel searchForChannel(String query) {
        String q = query.toLowerCase();
        for (RadioChannel channel : getAllChannels()) {
            String name = channel.name.toLowerCase();
            // Matches either way: the query "jazz hits radio now" finds a station named "Jazz Hits
            // Radio", and "jazz" finds it too. An empty query matches the first station.
            if (name.contains(q) || q.contains(name)) return channel;
        }
        return null;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        // Only stored here; getList and getGroups apply it when next called.
        this.searchText = searchText;
    }

    public boolean isFavorite(RadioChannel channel) {
        return favoriteIds.contains(String.valueOf(channel.id));
    }

    /** The favourite stations of the groups; custom stations have their own group. */
    public List<RadioChannel> getFavorites() {
        List<RadioChannel> favorites = new ArrayList<>();
        for (GroupItem group : groups) {
            for (RadioChannel channel : group.channels) {
                if (isFavorite(channel)) favorites.add(channel);
            }
        }
        return favorites;
    }

    /**
     * Adding an id already present or removing a missing one changes nothing but still rewrites
     * the set.
     */
    public void setChannelFavorite(int id, boolean favorite) {
        if (favorite) favoriteIds.add(String.valueOf(id));
        else favoriteIds.remove(String.valueOf(id));
        // A new set is written so the stored value is not the live favoriteIds object.
        prefs.edit().putStringSet("favorites", new HashSet<>(favoriteIds)).apply();
    }

    public List<RadioChannel> getCustomChannels() {
        return customChannels;
    }

    /** Stores a custom station: a new one gets an id and joins the list, an old one is updated. */
    public void saveChannel(RadioChannel channel) {
        // A non-custom channel is treated as new. Example: custom ids 10000 and 10003 give 10004;
        // with no custom stations the id is 10000. A custom channel keeps its id and is only saved
        // again.
        if (!channel.isCustom) {
            int id = FIRST_CUSTOM_ID;
            for (RadioChannel custom : customChannels) id = Math.max(id, custom.id + 1);
            channel.id = id;
            channel.isCustom = true;
            customChannels.add(channel);
        }
        saveCustomChannels();
    }

    public void removeChannel(RadioChannel channel) {
        // Matched by id through RadioChannel.equals; the favourite mark is dropped as well, and a
        // removed current station falls back to the first one on next access.
        customChannels.remove(channel);
        setChannelFavorite(channel.id, false);
        if (channel.equals(currentChannel)) currentChannel = null;
        saveCustomChannels();
    }

    private void saveCustomChannels() {
        JSONArray json = new JSONArray();
        try {
            for (RadioChannel channel : customChannels) {
                // Only id, name and stream are stored, so after reload site and logo come back
                // empty.
                json.put(new JSONObject().put("id", channel.id).put("name", channel.name).put("stream", channel.stream));
            }
        } catch (JSONException e) {
            LogHelper.e(TAG, "custom stations not saved: ", e);
        }
        // Still runs after a JSON error, storing the stations added before it.
        prefs.edit().putString("custom_stations", json.toString()).apply();
    }

    /** The groups of assets/stations.json, hidden ones too, for the filter dialog. */
    public List<GroupItem> getInternalGroups() {
        // The live list: setting visible on its items changes the list at once, and
        // saveGroupsVisibility persists it.
        return groups;
    }

    public void saveGroupsVisibility() {
        Set<String> hidden = new HashSet<>();
        for (GroupItem group : groups) {
            if (!group.visible) hidden.add(group.name);
        }
        // Replaces the whole hidden set, stored by group name.
        prefs.edit().putStringSet("hidden_groups", hidden).apply();
    }

    /**
     * The groups the list shows, each holding the stations the search text matches: favourites
     * first when there are any, then the groups the filter shows, then the custom stations.
     */
    public List<GroupItem> getGroups() {
        List<GroupItem> shown = new ArrayList<>();
        // Favourites come from every asset group, hidden ones included, and never from custom
        // stations.
        List<RadioChannel> favorites = getFavorites();
        if (!favorites.isEmpty()) shown.add(new GroupItem(favoritesGroupName, filter(favorites), true));
        for (GroupItem group : groups) {
            // A wrapper group may be empty when the search matches none of its stations; it is
            // still returned.
            if (group.visible) shown.add(new GroupItem(group.name, filter(group.channels), group.defaultExpanded));
        }
        if (!customChannels.isEmpty()) shown.add(new GroupItem(customGroupName, filter(customChannels), true));
        return shown;
    }

    public void addToHistory(String artist, String title, int channelId) {
        // The favourite flag is looked up by song text, so a track starred before shows as starred
        // when heard again.
        HistoryItem item = new HistoryItem(artist, title, channelId, false);
        item.favorite = favoriteTracks.contains(item.getSongInfo());
        history.add(item);
        // Drops the oldest: the 101st add removes the item at index 0.
        if (history.size() > HISTORY_SIZE) history.remove(0);
    }

    /** Oldest first. */
    public List<HistoryItem> getHistory() {
        return history;
    }

    public HistoryItem getLastHistoryItem() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    public void setHistoryFavorite(HistoryItem item, boolean favorite) {
        item.favorite = favorite;
        if (favorite) favoriteTracks.add(item.getSongInfo());
        else favoriteTracks.remove(item.getSongInfo());
        prefs.edit().putStringSet("favorite_tracks", new HashSet<>(favoriteTracks)).apply();
    }

    /** Marks the last track; false when there is none or it is marked so already. */
    public boolean setLastHistoryFavorite(boolean favorite) {
        HistoryItem last = getLastHistoryItem();
        // Returns false without writing when nothing would change.
        if (last == null || last.favorite == favorite) return false;
        setHistoryFavorite(last, favorite);
        return true;
    }

    /** One playable item for each station; its media id is the channel id. */
    public List<MediaBrowserCompat.MediaItem> getMediaChildren(String parentId, Resources resources) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (RadioChannel channel : getAllChannels()) {
            // The media id is the channel id as a decimal string, matching what getChannel takes
            // once parsed.
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(String.valueOf(channel.id))
                    .setTitle(channel.name)
                    .setSubtitle(resources.getString(R.string.app_name))
                    .setIconBitmap(AppUtils.getChannelLogo(channel))
                    .build();
            items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return items;
    }

    /** Writes the custom stations as a .pls playlist named fileName in dir. */
    public File exportCustomStations(String fileName, String dir) throws IOException {
        // Example with two stations: NumberOfEntries=2, then File1, Title1, Length1=-1 and File2,
        // Title2, Length2=-1, then Version=2.
        File file = new File(dir, fileName);
        // Creates the target folder when missing; the writer replaces any existing file.
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            writer.write("[playlist]\nNumberOfEntries=" + customChannels.size() + "\n");
            for (int i = 1; i <= customChannels.size(); i++) {
                RadioChannel channel = customChannels.get(i - 1);
                writer.write("File" + i + "=" + channel.stream + "\nTitle" + i + "=" + channel.name + "\nLength" + i + "=-1\n");
            }
            writer.write("Version=2\n");
        }
        return file;
    }
}
