/*
 * Feeds an expandable list from a snapshot of RadioList.getGroups(), refreshed only when
 * notifyDataSetChanged or notifyDataSetInvalidated is called on this adapter. Playback state is
 * one marked channel id plus a connecting flag; setPlaying and setConnecting change it and redraw
 * the rows without rebuilding the groups. Star taps go to the ChannelSetFavoriteListener with the
 * opposite of the state drawn, and child ids are channel ids, so a clicked row can be resolved
 * with getChildById.
 */
package com.garrorel.animeradio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;

import java.util.List;

/**
 * RadioList's groups (after the search text and the group filter) with one row for each
 * station: its name, a favourite star and a mark on the playing or connecting station. A child's
 * id is its channel id.
 */
public class StationsListAdapter extends BaseExpandableListAdapter {
    private static final int PLAYING_COLOR = Color.rgb(67, 160, 71);
    private static final int CONNECTING_COLOR = Color.rgb(251, 140, 0);

    private final LayoutInflater inflater;
    private final ChannelSetFavoriteListener favoriteListener;
    private final RadioList radioList = RadioList.getInstance();
    /**
     * Snapshot from RadioList; getGroups builds new GroupItem objects on each call, so this list
     * does not change by itself.
     */
    private List<GroupItem> groups;
    /**
     * 0 means no row is marked.
     */
    private int markedChannelId = 0;
    private boolean markConnecting = false;

    public StationsListAdapter(Context context, ChannelSetFavoriteListener favoriteListener) {
        this.inflater = LayoutInflater.from(context);
        this.favoriteListener = favoriteListener;
        groups = radioList.getGroups();
    }

    @Override
    public void notifyDataSetChanged() {
        groups = radioList.getGroups();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        groups = radioList.getGroups();
        super.notifyDataSetInvalidated();
    }

    public void setPlaying(boolean playing, int channelId) {
        // A stop clears the mark: setPlaying(false, 7) leaves no station marked, while
        // setPlaying(true, 7) marks station 7 with the playing tint.
        markedChannelId = playing ? channelId : 0;
        markConnecting = false;
        super.notifyDataSetChanged();
    }

    public void setConnecting(int channelId) {
        // Marks the station with the connecting tint until setPlaying is called.
        markedChannelId = channelId;
        markConnecting = true;
        super.notifyDataSetChanged();
    }

    public RadioChannel getChildById(int id) {
        return radioList.getChannel(id);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).channels.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).channels.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The channel id, not a position, so a click handler can pass it to getChildById.
        return groups.get(groupPosition).channels.get(childPosition).id;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(groups.get(groupPosition).name);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Rows are recycled, so visibility, tint, star and click listener are all set again on
        // every call.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_station, parent, false);
        RadioChannel channel = (RadioChannel) getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.tvName)).setText(channel.name);
        ImageView state = view.findViewById(R.id.ivState);
        // Only the row whose channel id matches is marked; the tint below applies to that one
        // visible icon.
        state.setVisibility(channel.id == markedChannelId ? View.VISIBLE : View.INVISIBLE);
        state.setColorFilter(markConnecting ? CONNECTING_COLOR : PLAYING_COLOR);
        ImageView favorite = view.findViewById(R.id.ivFavorite);
        boolean isFavorite = radioList.isFavorite(channel);
        favorite.setImageResource(isFavorite ? R.drawable.ic_star : R.drawable.ic_star_border);
        // isFavorite is captured when the row is bound, so a tap asks for the opposite: a starred
        // row sends false. The star drawn changes only when this adapter redraws.
        favorite.setOnClickListener(v -> favoriteListener.onSetFavorite(channel, !isFavorite));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
