/*
 * Rebuilds, on every resume, a list of history entries in reverse of RadioList's order; each row
 * shows an optional star, the song info and, when the channel still exists, the channel name.
 * items and the adapter rows are filled in the same order, so a tapped position indexes items
 * directly and opens the static track menu, which other screens can call too.
 */
package com.garrorel.animeradio.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.HistoryItem;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.base.ui.fragments.BaseFragment;
import com.garrorel.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import butterknife.BindView;

/**
 * The History tab: the tracks heard, newest first, favourites starred; a tap opens the track menu.
 */
public class HistoryFragment extends BaseFragment {
    @BindView(R.id.historyList)
    ListView listView;

    /**
     * Row n of the adapter shows items.get(n).
     */
    private final List<HistoryItem> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static Fragment getInstance() {
        return new HistoryFragment();
    }

    /** Add to favourites, copy, share. */
    public static void showHistoryItemMenu(Context context, HistoryItem item) {
        // Indices follow the history_menu array: 0 favourites the track, 1 copies its song info
        // and 2 shares it; any other index does nothing.
        new AlertDialog.Builder(context)
                .setTitle(item.getSongInfo())
                .setItems(R.array.history_menu, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            // The star shows up in this list only at the next onResume rebuild.
                            RadioList.getInstance().setHistoryFavorite(item, true);
                            Toast.makeText(context, R.string.track_to_favorites, Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            AppUtils.copyToClipboard(context, item.getSongInfo());
                            break;
                        case 2:
                            AppUtils.shareDialog(context, item.getSongInfo());
                            break;
                    }
                })
                .show();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_history;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        showTabs();
        setTitle(R.string.history);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> showHistoryItemMenu(getContext(), items.get(position)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilled on each resume, so changes made elsewhere appear when the tab comes back.
        items.clear();
        items.addAll(RadioList.getInstance().getHistory());
        // Reversing the copy leaves RadioList's own list in its order and puts its last entry
        // first.
        Collections.reverse(items);
        adapter.clear();
        for (HistoryItem item : items) {
            RadioChannel channel = RadioList.getInstance().getChannel(item.channelId);
            // A favourite on channel X reads ★, then the song info, then (X); an unknown channel
            // id drops the parenthesis.
            adapter.add((item.favorite ? "\u2605 " : "") + item.getSongInfo() + (channel != null ? " (" + channel.name + ")" : ""));
        }
    }

    @Override
    protected void releaseFragment() {
    }

    @Override
    protected void saveState(Bundle outState) {
    }

    @Override
    protected void restoreState(Bundle savedState) {
    }
}
