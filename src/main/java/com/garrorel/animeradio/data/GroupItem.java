/*
 * Holds one group's name, stations and initial expanded state; the station list is kept as passed
 * in, and only visible may change later.
 */
package com.garrorel.animeradio.data;

import java.util.List;

/**
 * A group of stations in the list; visible is false when the filter dialog hides it.
 */
public class GroupItem {
    public final String name;
    public final List<RadioChannel> channels;
    public final boolean defaultExpanded;
    public boolean visible = true;

    public GroupItem(String name, List<RadioChannel> channels, boolean defaultExpanded) {
        this.name = name;
        this.channels = channels;
        this.defaultExpanded = defaultExpanded;
    }
}
