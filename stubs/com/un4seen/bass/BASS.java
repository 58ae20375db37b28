package com.un4seen.bass;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native BASS audio engine, which can't be had here. It keeps each stream's
 * settings (volume, balance, equalizer bands, preamp, compressor) and takes its bytes, draining
 * them at the stream's byte rate as a player would, but it decodes and plays nothing: its spectrum
 * data is silence.
 */
public class BASS {
    public static final int BASS_ATTRIB_VOL = 2;
    public static final int BASS_ATTRIB_PAN = 3;
    public static final int BASS_FX_PREAMP = 1;
    public static final int BASS_FX_BANDWIDTH = 2;
    public static final int BASS_CONFIG_DEV_BUFFER = 27;

    private static final Map<Integer, Channel> channels = new HashMap<>();
    private static final Map<Integer, Integer> config = new HashMap<>();
    private static int nextHandle = 1;
    private static boolean initialized = false;

    /** One stream's state: what the engine would play and how. */
    public static class Channel {
        public final int bytesPerSecond;
        public final Map<Integer, Float> attributes = new HashMap<>();
        public final float[] bands;
        public final Map<Integer, Float> fx = new HashMap<>();
        public boolean equalizerOn, compressorOn;
        long queued = 0;
        long drainedAt;
        boolean playing = false;

        Channel(int bytesPerSecond, int bands) {
            this.bytesPerSecond = bytesPerSecond;
            this.bands = new float[bands];
            attributes.put(BASS_ATTRIB_VOL, 1f);
            attributes.put(BASS_ATTRIB_PAN, 0f);
        }

        /**
         * Drains by wall-clock time since play, at bytesPerSecond; the real engine drains only as
         * its output device consumes audio.
         */
        synchronized long buffered() {
            if (!playing) return queued;
            long now = System.currentTimeMillis();
            queued = Math.max(0, queued - (now - drainedAt) * bytesPerSecond / 1000);
            drainedAt = now;
            return queued;
        }
    }

    /** Sets an engine option, such as the output device's buffer length in ms. */
    public static synchronized boolean BASS_SetConfig(int option, int value) {
        // Any option is stored and the call always succeeds, whereas BASS returns FALSE for an
        // option it does not know.
        config.put(option, value);
        return true;
    }

    public static synchronized int BASS_GetConfig(int option) {
        return config.getOrDefault(option, -1);
    }

    public static synchronized boolean BASS_Init(int frequency) {
        initialized = frequency > 0;
        return initialized;
    }

    public static synchronized void BASS_Free() {
        channels.clear();
        initialized = false;
    }

    /** A push stream that plays bytes at the given rate; 0 when the engine is not set up. */
    public static synchronized int BASS_StreamCreatePush(int bytesPerSecond, int bands) {
        if (!initialized) return 0;
        int handle = nextHandle++;
        channels.put(handle, new Channel(bytesPerSecond, bands));
        return handle;
    }

    public static synchronized Channel BASS_GetChannel(int handle) {
        return channels.get(handle);
    }

    /** Queues bytes for playback; returns the bytes still queued, or -1 for an unknown handle. */
    public static long BASS_StreamPutData(int handle, int length) {
        Channel channel = BASS_GetChannel(handle);
        if (channel == null) return -1;
        synchronized (channel) {
            channel.buffered();
            channel.queued += length;
            return channel.queued;
        }
    }

    /** Bytes queued and not yet played; -1 for an unknown handle. */
    public static long BASS_StreamGetBuffered(int handle) {
        Channel channel = BASS_GetChannel(handle);
        return channel == null ? -1 : channel.buffered();
    }

    /** Starts playing: from now on the queued bytes drain at the stream's byte rate. */
    public static boolean BASS_ChannelPlay(int handle) {
        Channel channel = BASS_GetChannel(handle);
        if (channel == null) return false;
        synchronized (channel) {
            channel.playing = true;
            channel.drainedAt = System.currentTimeMillis();
        }
        return true;
    }

    public static boolean BASS_ChannelSetAttribute(int handle, int attribute, float value) {
        Channel channel = BASS_GetChannel(handle);
        if (channel == null) return false;
        // Any attribute number is stored, whereas BASS fails on an attribute it does not know.
        channel.attributes.put(attribute, value);
        return true;
    }

    public static boolean BASS_ChannelSetBand(int handle, int band, float gain) {
        Channel channel = BASS_GetChannel(handle);
        if (channel == null || band < 0 || band >= channel.bands.length) return false;
        channel.bands[band] = gain;
        return true;
    }

    public static boolean BASS_ChannelSetFX(int handle, int fx, float value) {
        Channel channel = BASS_GetChannel(handle);
        if (channel == null) return false;
        channel.fx.put(fx, value);
        return true;
    }

    public static boolean BASS_ChannelEnableFX(int handle, boolean equalizer, boolean compressor) {
        Channel channel = BASS_GetChannel(handle);
        if (channel == null) return false;
        channel.equalizerOn = equalizer;
        channel.compressorOn = compressor;
        return true;
    }

    /** Fills the buffer with the stream's FFT magnitudes: silence. -1 for an unknown handle. */
    public static int BASS_ChannelGetFFT(int handle, float[] buffer) {
        if (BASS_GetChannel(handle) == null) return -1;
        // This is always silence because nothing is decoded, whereas BASS returns the FFT of the
        // audio actually playing.
        Arrays.fill(buffer, 0f);
        return buffer.length;
    }

    public static synchronized boolean BASS_StreamFree(int handle) {
        return channels.remove(handle) != null;
    }
}
