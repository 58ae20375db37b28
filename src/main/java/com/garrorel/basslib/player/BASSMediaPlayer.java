/*
 * Each play() starts a Stream thread that opens the HTTP connection, reads ICY metadata blocks
 * apart from the audio bytes, feeds a stream made with BASS_StreamCreatePush and starts playback
 * once the network buffer is full. The stream field holds the one current Stream and is swapped
 * under the player's lock. Every event a Stream posts is dropped unless that Stream is still
 * current when the main thread runs it. Stopping and fading run on short-lived closer threads.
 * Volume, balance, bandwidth, band gains and the PreAmp and EQConfig switches live on the player,
 * and applySettings pushes them all to the current handle on every change and again when playback
 * starts.
 */
package com.garrorel.basslib.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garrorel.base.utils.LogHelper;
import com.garrorel.basslib.player.config.BASSConfig;
import com.garrorel.basslib.player.config.EQConfig;
import com.garrorel.basslib.player.config.EQPreset;
import com.un4seen.bass.BASS;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays one internet radio stream at a time through the BASS engine: connects (through a proxy
 * when given), fills the network buffer, starts playback and reports the stream's ICY titles.
 * Every listener call is posted to the main thread.
 */
public class BASSMediaPlayer {
    private static final String TAG = "BASSMediaPlayer";
    /**
     * Non-greedy, so "StreamTitle='A - B';StreamUrl='x';" yields "A - B" and stops at the first
     * quote-semicolon.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
    /**
     * kbit/s assumed when the station sends no icy-br header.
     */
    private static final int DEFAULT_BITRATE = 128;
    /**
     * Given to onError for any connect or read failure.
     */
    private static final int ERROR_NETWORK = -1;
    /**
     * Longest gap, in ms, between two buffer reports while the percent stays the same.
     */
    private static final int STATUS_INTERVAL = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BASSEventListener listener;
    private final BASSConfig config;
    /**
     * eqConfig and preamp call back into applySettings on each change, so a switch reaches the
     * playing handle at once.
     */
    private final EQConfig eqConfig = new EQConfig(this::applySettings);
    private final PreAmp preamp = new PreAmp(this::applySettings);
    /**
     * Kept on the player, not the stream, so each new stream gets the same gains when playback
     * starts.
     */
    private final float[] bands = new float[EQConfig.EQ_LINES];
    private float volume = 1f;
    private float balance = 0f;
    private float bandwidth = 0f;
    /**
     * The current stream, or null when stopped; report compares against it to drop a replaced
     * stream's events.
     */
    private volatile Stream stream;
    /**
     * Once true, play() does nothing and running fade loops end at their next step.
     */
    private volatile boolean released = false;

    public BASSMediaPlayer(Context context, BASSEventListener listener, BASSConfig config) {
        this.listener = listener;
        this.config = config;
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_DEV_BUFFER, config.audioDevBufferSize);
        boolean initialized = BASS.BASS_Init(config.frequency);
        // Posted: the caller gets the player back before it hears that the engine is ready.
        handler.post(() -> listener.onInitCompleted(initialized ? 0 : -1));
    }

    /**
     * Stops what plays now, at once, and opens url. proxy is "host:port", or empty for none.
     * A released player plays nothing.
     */
    public synchronized void play(String url, String proxy) {
        if (released) return;
        // Clears the old stream first, so anything it still posts is dropped from now on.
        stop(0);
        stream = new Stream(url, proxy);
        stream.start();
    }

    public void stop(int fadeout) {
        Stream old;
        synchronized (this) {
            // Taken and cleared under the lock, so a concurrent play() never sees a stream being
            // finished; finish itself only starts a thread.
            old = stream;
            stream = null;
        }
        if (old != null) old.finish(fadeout, false);
    }

    /**
     * Volume ramps down to 0 over ms, then the stream stops on its own and the listener hears
     * onStopPlayback, unless a stop or a newer play() came first.
     */
    public void startFadeOut(int ms) {
        // Read once, since play() or stop() may swap the field meanwhile.
        Stream current = stream;
        if (current != null) current.finish(ms, true);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        applySettings();
    }

    /**
     * line >= 0 sets that band's gain; -1 preamp, -2 bandwidth, -3 volume, -4 balance.
     */
    public void setEQParam(int line, float value) {
        // Indexes past the bands and other negative values change nothing, but the settings are
        // still re-applied.
        if (line >= 0 && line < bands.length) {
            bands[line] = value;
        } else if (line == -1) {
            preamp.gain = value;
        } else if (line == -2) {
            bandwidth = value;
        } else if (line == -3) {
            volume = value;
        } else if (line == -4) {
            balance = value;
        }
        applySettings();
    }

    public void setEQPreset(EQPreset preset) {
        // A shorter preset leaves the higher bands as they were, and a longer one's extra values
        // are ignored; for example, 8 values with 10 bands keep bands 8 and 9.
        System.arraycopy(preset.preset, 0, bands, 0, Math.min(bands.length, preset.preset.length));
        applySettings();
    }

    public EQConfig getEqConfig() {
        return eqConfig;
    }

    public PreAmp getPreamp() {
        return preamp;
    }

    /** The playing stream's handle; 0 while connecting, buffering or stopped. */
    public int getHandle() {
        Stream current = stream;
        // started is checked because handle is set right after connecting, well before the buffer
        // fills.
        return current != null && current.started ? current.handle : 0;
    }

    /** Ends any fade at once; after this the player plays nothing and the listener hears only onReleased. */
    public void release() {
        // Set before stopping, so any fade loop in progress ends and a late play() is refused.
        released = true;
        stop(0);
        BASS.BASS_Free();
        // Posted directly, not through report, so it is delivered even though stream is now null.
        handler.post(listener::onReleased);
    }

    private void applySettings() {
        Stream current = stream;
        // With no handle yet the values just stay in the fields; the stream thread calls this
        // again when playback starts.
        if (current == null || current.handle == 0) return;
        int handle = current.handle;
        BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_VOL, volume);
        BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_PAN, balance);
        for (int i = 0; i < bands.length; i++) {
            BASS.BASS_ChannelSetBand(handle, i, bands[i]);
        }
        // With the preamp off, gain 0 is sent instead of the stored gain, which is kept for when
        // it is turned on again.
        BASS.BASS_ChannelSetFX(handle, BASS.BASS_FX_PREAMP, preamp.usePreamp ? preamp.gain : 0f);
        BASS.BASS_ChannelSetFX(handle, BASS.BASS_FX_BANDWIDTH, bandwidth);
        BASS.BASS_ChannelEnableFX(handle, eqConfig.isUseEqualizer(), eqConfig.isUseCompressor());
    }

    /**
     * One thread per play(). closed ends its loop, started turns true when the buffer first fills,
     * and handle is set once the connection is open.
     */
    private class Stream extends Thread {
        private final String url;
        private final String proxy;
        private volatile boolean closed = false;
        private volatile boolean started = false;
        private volatile int handle = 0;
        private volatile HttpURLConnection connection;
        /**
         * title is the last one parsed from the metadata; reportedTitle is the last one told to
         * the listener.
         */
        private String title = null;
        private String reportedTitle = null;

        Stream(String url, String proxy) {
            super(TAG);
            this.url = url;
            this.proxy = proxy;
        }

        /** Posts to the listener only while this is still the player's stream. */
        private void report(Runnable event) {
            handler.post(() -> {
                // The check runs on the main thread when the event runs, so events queued before a
                // stop or a newer play() are dropped.
                if (stream == this) event.run();
            });
        }

        @Override
        public void run() {
            report(listener::onStartConnecting);
            try {
                InputStream in = open();
                // 0 means the station interleaves no metadata, and the reads then ignore
                // untilMeta.
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                // icy-br is in kbit/s: 128 gives 128 * 1000 / 8 = 16000 bytes a second.
                int bytesPerSecond = connection.getHeaderFieldInt("icy-br", DEFAULT_BITRATE) * 1000 / 8;
                // netBufferSize is in ms: 500 ms at 16000 bytes/s gives 8000 bytes; the floor of 1
                // keeps the percent division from dividing by zero.
                long bufferSize = Math.max(1, (long) config.netBufferSize * bytesPerSecond / 1000);
                handle = BASS.BASS_StreamCreatePush(bytesPerSecond, EQConfig.EQ_LINES);
                byte[] buffer = new byte[4096];
                int untilMeta = metaInt;
                int lastPercent = -1;
                long lastReport = 0;
                while (!closed) {
                    // Never reads past the next metadata block: with metaInt 16000 the reads are
                    // 4096, 4096, 4096 and 3712 bytes, then the block.
                    int read = in.read(buffer, 0, metaInt > 0 ? Math.min(buffer.length, untilMeta) : buffer.length);
                    if (read < 0) {
                        report(listener::onComplete);
                        return;
                    }
                    // The result is taken as the amount now queued and drives the buffer percent.
                    long queued = BASS.BASS_StreamPutData(handle, read);
                    // At zero the next byte is a metadata length byte, so the block is read and
                    // the count starts over.
                    if (metaInt > 0 && (untilMeta -= read) == 0) {
                        readMetaData(in);
                        untilMeta = metaInt;
                    }
                    // For example, 6000 queued of 8000 gives 75; the value is capped at 100.
                    int percent = (int) Math.min(100, queued * 100 / bufferSize);
                    // Only the first time the buffer is full; afterwards started stays true and
                    // later levels go to onBufferStatus.
                    if (!started && percent == 100) {
                        started = true;
                        BASS.BASS_ChannelPlay(handle);
                        // Applies the settings made while connecting and buffering, when handle
                        // was not playing yet.
                        applySettings();
                        // Copied so the posted event carries the handle as it was at start.
                        int startedHandle = handle;
                        report(() -> listener.onStartPlayback(startedHandle));
                    } else if (percent != lastPercent || System.currentTimeMillis() - lastReport >= STATUS_INTERVAL) {
                        // While playing, the level is told at least every STATUS_INTERVAL ms.
                        final int reported = percent;
                        report(started ? () -> listener.onBufferStatus(reported) : () -> listener.onBuffering(reported));
                        lastReport = System.currentTimeMillis();
                    }
                    lastPercent = percent;
                    reportTitle();
                    // A full buffer takes no more bytes until playback has drained some.
                    while (started && !closed && BASS.BASS_StreamGetBuffered(handle) >= bufferSize) {
                        Thread.sleep(50);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // Closing sets closed before it disconnects and interrupts this thread, so that
                // failure is told apart from a real one and no onError follows.
                if (!closed) {
                    LogHelper.e(TAG, "stream failed: ", e);
                    report(() -> listener.onError(ERROR_NETWORK));
                }
            } finally {
                // Runs on every exit, including end of stream and a close.
                if (connection != null) connection.disconnect();
            }
        }

        private InputStream open() throws IOException {
            URL address = new URL(url);
            if (proxy != null && proxy.contains(":")) {
                String host = proxy.substring(0, proxy.lastIndexOf(':'));
                int port = Integer.parseInt(proxy.substring(proxy.lastIndexOf(':') + 1).trim());
                connection = (HttpURLConnection) address.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
            } else {
                connection = (HttpURLConnection) address.openConnection();
            }
            // The same timeout bounds both the connect and each read.
            connection.setConnectTimeout(config.stuckBufferTimeout);
            // No byte for this long means the stream is stuck.
            connection.setReadTimeout(config.stuckBufferTimeout);
            // Asks for interleaved metadata; the icy-metaint header read in run then gives its
            // spacing.
            if (config.requestMetaInfo) connection.setRequestProperty("Icy-MetaData", "1");
            return connection.getInputStream();
        }

        private void readMetaData(InputStream in) throws IOException {
            // The length byte counts 16-byte units: 2 means 32 bytes, 0 means an empty block. At
            // end of stream read() gives -1, which makes -16.
            int length = in.read() * 16;
            if (length < 0) throw new IOException("stream ended in metadata");
            byte[] meta = new byte[length];
            // Loops because one read may return fewer bytes than asked.
            for (int done = 0; done < length; ) {
                int read = in.read(meta, done, length - done);
                if (read < 0) throw new IOException("stream ended in metadata");
                done += read;
            }
            Matcher matcher = STREAM_TITLE.matcher(new String(meta, StandardCharsets.UTF_8));
            // A block without StreamTitle keeps the previous title.
            if (matcher.find()) title = matcher.group(1);
        }

        /** A title is told once playback has started, and only when it changed. */
        private void reportTitle() {
            if (!started || title == null || title.equals(reportedTitle)) return;
            reportedTitle = title;
            // Splits at the first " - ": "A - B - C" gives artist "A" and song "B - C"; without
            // one, the whole title is the artist and the song is empty.
            int dash = title.indexOf(" - ");
            String artist = dash < 0 ? title : title.substring(0, dash);
            String song = dash < 0 ? "" : title.substring(dash + 3);
            report(() -> listener.onMetaInfo(artist, song));
        }

        /**
         * Ramps the volume down over fadeout ms, then closes the stream. A fade of its own stops
         * it only while it is still the player's stream, and tells that stop.
         */
        void finish(int fadeout, boolean own) {
            // A separate thread, so the caller never waits out the fade.
            Thread closer = new Thread(() -> {
                // Steps 20 ms at a time; over 1000 ms the last step sets 2% of volume. The loop
                // ends early on release, on close, or when there is no handle.
                for (int elapsed = 0; elapsed < fadeout && handle != 0 && !released && !closed; elapsed += 20) {
                    BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_VOL, volume * (1f - elapsed / (float) fadeout));
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Its own fade does not close the stream; it posts stop(0), which report runs only
                // if this is still the current stream. That stop then finishes it with own false.
                if (own) {
                    report(() -> {
                        BASSMediaPlayer.this.stop(0);
                        listener.onStopPlayback();
                    });
                    return;
                }
                // closed is set before the disconnect and interrupt, so run's loop and catch see
                // it as soon as they wake.
                closed = true;
                if (connection != null) connection.disconnect();
                // Interrupts this Stream's thread, waking it from the drain sleep.
                interrupt();
                BASS.BASS_StreamFree(handle);
            }, TAG + " stop");
            closer.start();
        }
    }
}
