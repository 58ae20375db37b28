/*
 * Builds RadioActivity the way Android would, waits for the runner to hold the service, presses
 * play, and then polls until two things are true: a song-info event has arrived, and the track
 * title on screen shows the runner's station text. Once both hold, the laid-out window is drawn
 * into a bitmap and written to disk, and the station and track titles are printed. The order
 * matters. The station is configured before the activity exists, the click waits for the service,
 * and the runner is closed only after everything has been read.
 */
package com.garrorel.animeradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.service.RadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as the Android host: the Application and RadioActivity are
 * created as Android creates them, the service gets what the screens send it, the play button
 * plays the current station from the station stand-in, and the screen is saved as a PNG.
 * Run: mvn -B test -Dtest=AppStart (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppRunner runner = new AppRunner().withStation(0, "Stand-in Artist - Stand-in Song", "Another Artist - Another Song");
        // setup() takes the activity through create, start, resume and making it visible, so its
        // views are attached and measured before they are drawn further down.
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        // The click below goes to the service, so this waits until the runner has a service to
        // handle it.
        runner.runUntil(() -> runner.service != null);
        activity.findViewById(R.id.btnPlay).performClick();
        // The event alone only shows that the service read a title. The text check also proves
        // that the screen took that title in.
        runner.runUntil(() -> runner.received(RadioService.EVENT_SONG_INFO)
                && ((TextView) activity.findViewById(R.id.tvTrackTitle)).getText().toString().contains("Stand-in"));

        View screen = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view. If the activity had not been made visible,
        // both sides would be zero and createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Resolving against the working directory makes the printed path a full one.
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Playing: " + ((TextView) activity.findViewById(R.id.tvStationTitle)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.tvTrackTitle)).getText());
        System.out.println("Screenshot: " + file);
        runner.close();
    }
}
