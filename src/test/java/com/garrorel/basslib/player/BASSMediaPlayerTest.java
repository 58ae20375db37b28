/*
 * Tests BASSMediaPlayer against a StationServer on a free loopback port, over real sockets. The
 * listener turns each callback into a string in events, and waitFor polls that list. Between
 * sleeps waitFor idles the main looper, since nothing else runs that looper's queue in these
 * tests. Most tests compare the whole event list in order, so it must contain only the events the
 * code is meant to report.
 */
package com.garrorel.basslib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.garrorel.basslib.player.config.BASSConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class BASSMediaPlayerTest {
    private final List<String> events = new ArrayList<>();
    private StationServer server;

    private final BASSEventListener listener = new BASSEventListener() {
        public void onInitCompleted(int resultCode) { events.add("init " + resultCode); }
        public void onStartConnecting() { events.add("connecting"); }
        // Buffering is recorded once however many updates arrive, so the exact-order check does
        // not depend on timing.
        public void onBuffering(int percent) { if (!events.contains("buffering")) events.add("buffering"); }
        public void onStartPlayback(int handle) { events.add(handle > 0 ? "start" : "start without handle"); }
        public void onBufferStatus(int percent) { }
        public void onMetaInfo(String artist, String title) { events.add(artist + "|" + title); }
        public void onComplete() { events.add("complete"); }
        public void onError(int code) { events.add("error"); }
        public void onStopPlayback() { events.add("stop"); }
        public void onReleased() { events.add("released"); }
    };

    /**
     * Gives up silently after at most 200 rounds of 25 ms, about 5 s. The assertion that follows
     * then fails and prints the list.
     */
    static void waitFor(List<String> events, String event) throws InterruptedException {
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private BASSMediaPlayer playerOnStation(int endAfter) throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort(). The title "No Dash"
        // has no " - ", so it is expected to arrive as an artist with an empty title.
        server = new StationServer(0, 400000, 4000, 2, endAfter, Arrays.asList("Artist A - Song One", "Artist B - Song Two", "No Dash"));
        server.start();
        // The second BASSConfig value, 50, is what the fade test later reads back as
        // BASS_CONFIG_DEV_BUFFER.
        return new BASSMediaPlayer(RuntimeEnvironment.getApplication(), listener, new BASSConfig("", 50, 500, 44100, 3000, true));
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.close();
    }

    @Test
    public void playReportsBufferingStartTitlesInOrderAndCompleteWhenStationEnds() throws Exception {
        BASSMediaPlayer player = playerOnStation(3);
        player.play("http://127.0.0.1:" + server.getPort() + "/stream", "");
        waitFor(events, "complete");
        assertEquals(Arrays.asList("init 0", "connecting", "buffering", "start",
                "Artist A|Song One", "Artist B|Song Two", "No Dash|", "complete"), events);
    }

    @Test
    public void proxyLeadsAnyStationUrlToTheServer() throws Exception {
        BASSMediaPlayer player = playerOnStation(2);
        // A host that cannot resolve still reaches the server when the proxy points at it.
        player.play("http://anime-station.invalid/stream", "127.0.0.1:" + server.getPort());
        waitFor(events, "complete");
        assertTrue(events.toString(), events.contains("Artist A|Song One"));
    }

    @Test
    public void refusedConnectionGivesError() throws Exception {
        int port;
        // The port is bound and then released at once, so nothing listens on it and the connection
        // is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        BASSMediaPlayer player = new BASSMediaPlayer(RuntimeEnvironment.getApplication(), listener, new BASSConfig("", 50, 100, 44100, 3000, true));
        player.play("http://127.0.0.1:" + port + "/stream", "");
        waitFor(events, "error");
        assertEquals(Arrays.asList("init 0", "connecting", "error"), events);
    }

    @Test
    public void fadeOutLowersVolumeThenStopsAndTellsItButNoStopAskedForIsTold() throws Exception {
        BASSMediaPlayer player = playerOnStation(0);
        assertEquals(50, com.un4seen.bass.BASS.BASS_GetConfig(com.un4seen.bass.BASS.BASS_CONFIG_DEV_BUFFER));
        player.play("http://127.0.0.1:" + server.getPort() + "/stream", "");
        waitFor(events, "start");
        int handle = player.getHandle();
        // Line -3 sets the channel's volume attribute.
        player.setEQParam(-3, 0.8f);
        assertEquals(0.8f, com.un4seen.bass.BASS.BASS_GetChannel(handle).attributes.get(com.un4seen.bass.BASS.BASS_ATTRIB_VOL), 0.001f);
        player.startFadeOut(300);
        Thread.sleep(150);
        // Halfway through the 300 ms fade, the volume must already be below its starting 0.8.
        assertTrue(com.un4seen.bass.BASS.BASS_GetChannel(handle).attributes.get(com.un4seen.bass.BASS.BASS_ATTRIB_VOL) < 0.8f);
        waitFor(events, "stop");
        assertEquals(0, player.getHandle());
        // Gives the player time to free the channel after reporting stop.
        Thread.sleep(100);
        assertEquals(null, com.un4seen.bass.BASS.BASS_GetChannel(handle));

        // A fade that a newer play() replaced, and a stop the caller asked for, are not told.
        events.clear();
        player.play("http://127.0.0.1:" + server.getPort() + "/stream", "");
        player.startFadeOut(100);
        player.play("http://127.0.0.1:" + server.getPort() + "/stream", "");
        player.stop(0);
        // Longer than the 100 ms fade, so a fade that had not been cancelled would have ended and
        // reported stop by now.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.toString(), events.contains("stop"));
    }
}
