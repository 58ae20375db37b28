/*
 * Station record loaded from JSON or entered by the user. Identity is the id alone: equals and
 * hashCode ignore every other field, so removals, indexOf and set lookups in RadioList match any
 * channel object with the same id.
 */
package com.garrorel.animeradio.data;

/**
 * A station. Two channels are the same station when their ids match.
 */
public class RadioChannel {
    /**
     * Custom stations get ids from 10000 up in RadioList.saveChannel.
     */
    public int id;
    public String name = "";
    public String stream = "";
    public String site = "";
    /** A file under the assets' logos/ folder; empty for custom stations. */
    public String logo = "";
    public boolean isCustom = false;

    public RadioChannel() {
    }

    public RadioChannel(int id, String name, String stream, String site, String logo, boolean isCustom) {
        this.id = id;
        this.name = name;
        this.stream = stream;
        this.site = site;
        this.logo = logo;
        this.isCustom = isCustom;
    }

    public String getStream() {
        return stream;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RadioChannel && ((RadioChannel) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
