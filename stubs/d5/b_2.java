package d5;

import android.view.View;

/**
 * Stand-in for the animation helper library: a fade-in.
 */
public class b_2 {
    public static void a(View view, int duration) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration).start();
    }
}
