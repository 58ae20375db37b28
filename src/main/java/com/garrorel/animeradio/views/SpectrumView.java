/*
 * Draws one state at a time, in priority order: a sweeping marker while connecting, a progress
 * line while buffering, otherwise the handle's FFT as BARS bars with peak marks. The setters
 * switch state and invalidate. Connecting and spectrum drawing keep themselves going by posting a
 * redraw every FRAME_TIME ms, while the buffering line changes only on the next setBuffering.
 * Touches only report positions to the listener and never change the drawing.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.un4seen.bass.BASS;

/**
 * The playing stream's spectrum as bars with falling peaks; a moving bar while connecting and a
 * filling line while buffering. A horizontal drag reports 0..1 to the OnSeekChangeListener.
 */
public class SpectrumView extends View {
    private static final int BARS = 32;
    private static final int FRAME_TIME = 40;
    /**
     * The height share a peak mark drops per frame: from full height it reaches the bottom in 50
     * frames, about 2 s at 40 ms a frame.
     */
    private static final float PEAK_FALL = 0.02f;

    private final float[] fft = new float[512];
    private final float[] peaks = new float[BARS];
    private final Paint barsPaint = new Paint();
    private final Paint peaksPaint = new Paint();
    private int handle = 0;
    private boolean connecting = false;
    private int buffering = -1;
    private long connectingSince;
    private OnSeekChangeListener onSeekChangeListener;

    public SpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barsPaint.setColor(Color.GRAY);
        peaksPaint.setColor(Color.WHITE);
    }

    public void setHandle(int handle) {
        this.handle = handle;
        // Only a real handle clears connecting and buffering; setHandle(0) leaves them as they
        // are, so a running connect animation continues.
        if (handle != 0) {
            connecting = false;
            buffering = -1;
        }
        invalidate();
    }

    public void startConnecting() {
        connecting = true;
        buffering = -1;
        connectingSince = System.currentTimeMillis();
        invalidate();
    }

    public void setBuffering(int percent) {
        connecting = false;
        buffering = percent;
        invalidate();
    }

    public void setBarsColor(int color) {
        barsPaint.setColor(color);
        invalidate();
    }

    public void setPeaksColor(int color) {
        peaksPaint.setColor(color);
        invalidate();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener onSeekChangeListener) {
        this.onSeekChangeListener = onSeekChangeListener;
    }

    /** Stops drawing until a new handle comes. */
    public void stop() {
        handle = 0;
        connecting = false;
        buffering = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) return;
        if (connecting) {
            // The marker crosses the view once a second: 250 ms after startConnecting it sits at a
            // quarter of the width.
            float x = (System.currentTimeMillis() - connectingSince) % 1000 / 1000f * width;
            canvas.drawRect(x, height - 4, x + width / 8f, height, peaksPaint);
            postInvalidateDelayed(FRAME_TIME);
        } else if (buffering >= 0) {
            canvas.drawRect(0, height - 4, width * buffering / 100f, height, peaksPaint);
        } else if (handle != 0 && BASS.BASS_ChannelGetFFT(handle, fft) > 0) {
            float barWidth = width / (float) BARS;
            for (int i = 0; i < BARS; i++) {
                // Bar i reads bin i*8 (512/32/2), so the 32 bars cover bins 0 to 248; a value of
                // 0.25 or more fills the bar.
                float level = Math.min(1f, fft[i * fft.length / BARS / 2] * 4);
                // Peaks jump up to a higher level at once but fall at most PEAK_FALL per frame;
                // they are never reset, so old peaks fall from where they were when drawing
                // resumes.
                peaks[i] = Math.max(level, peaks[i] - PEAK_FALL);
                canvas.drawRect(i * barWidth + 1, height * (1 - level), (i + 1) * barWidth - 1, height, barsPaint);
                canvas.drawRect(i * barWidth + 1, height * (1 - peaks[i]) - 3, (i + 1) * barWidth - 1, height * (1 - peaks[i]), peaksPaint);
            }
            postInvalidateDelayed(FRAME_TIME);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onSeekChangeListener == null || getWidth() == 0) return false;
        float position = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming DOWN is what makes the view receive the MOVE and UP events that
                // follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                onSeekChangeListener.onSeekChanged(this, position);
                return true;
            case MotionEvent.ACTION_UP:
                onSeekChangeListener.onSeekComplete(this, position);
                return true;
        }
        // Other actions, such as cancel, report nothing, so an interrupted drag ends without
        // onSeekComplete.
        return false;
    }
}
