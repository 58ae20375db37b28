package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in for the tooltip library: a small popup with the text beside its anchor, shown after a
 * delay and hidden after a duration.
 */
public class Tooltip {
    /**
     * This lacks LEFT and RIGHT, which the library's Gravity has.
     */
    public enum Gravity {TOP, BOTTOM, CENTER}

    private final PopupWindow popup;
    private final View anchor;
    private final Gravity gravity;
    private final long delay;
    private final long duration;

    private Tooltip(Context context, View anchor, String text, Gravity gravity, long delay, long duration) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0xEE333333);
        textView.setPadding(16, 8, 16, 8);
        popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.anchor = anchor;
        this.gravity = gravity;
        this.delay = delay;
        this.duration = duration;
    }

    public static Tooltip make(Context context, View anchor, String text, Gravity gravity, long delay, long duration) {
        return new Tooltip(context, anchor, text, gravity, delay, duration);
    }

    public void show() {
        anchor.postDelayed(() -> {
            if (anchor.getWindowToken() == null) return;
            popup.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int y = gravity == Gravity.TOP ? -anchor.getHeight() - popup.getContentView().getMeasuredHeight() : gravity == Gravity.CENTER ? -anchor.getHeight() / 2 : 0;
            popup.showAsDropDown(anchor, 0, y);
            anchor.postDelayed(popup::dismiss, duration);
        }, delay);
    }
}
