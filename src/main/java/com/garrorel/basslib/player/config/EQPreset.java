/*
 * Holds a preset's title and band gains and carries them through a Parcel, writing the title and
 * then the array and reading them back in the same order through CREATOR.
 */
package com.garrorel.basslib.player.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named set of EQ_LINES band gains, each in -1..1. Parcelable, since it travels in an intent.
 */
public class EQPreset implements Parcelable {
    public String title;
    public float[] preset;

    public EQPreset(String title, float[] preset) {
        this.title = title;
        this.preset = preset;
    }

    public EQPreset(EQPreset other) {
        // Clones the array, so editing the copy's gains leaves the source preset unchanged.
        this(other.title, other.preset.clone());
    }

    protected EQPreset(Parcel in) {
        // Reads in the order writeToParcel writes; changing one without the other misreads the
        // parcel.
        this(in.readString(), in.createFloatArray());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeFloatArray(preset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable factory that Parcel looks up to rebuild presets and arrays of them.
     */
    public static final Creator<EQPreset> CREATOR = new Creator<EQPreset>() {
        @Override
        public EQPreset createFromParcel(Parcel in) {
            return new EQPreset(in);
        }

        @Override
        public EQPreset[] newArray(int size) {
            return new EQPreset[size];
        }
    };
}
