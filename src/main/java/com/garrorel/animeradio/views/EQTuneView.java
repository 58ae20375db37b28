/*
 * Keeps one working set of EQConfig.EQ_LINES gains and draws each gain as a bar up or down from
 * the vertical middle, over the spectrum of the stream whose handle is set. Touches write into the
 * working gains and report a new EQPreset built from them: eqChanged while moving, eqSet on
 * release. loadPreset overwrites the gains and reports eqSet with userInteract false.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrorel.basslib.player.config.EQConfig;
import com.garrorel.basslib.player.config.EQPreset;
import com.un4seen.bass.BASS;

/**
 * The EQ_LINES band gains (-1 at the bottom, 1 at the top) as bars over the stream's spectrum; a
 * drag sets the band under the finger.
 */
public class EQTuneView extends View {

    public interface EQChangeListener {
        /** While dragging. */
        void eqChanged(EQPreset presets, boolean userInteract);

        /** On release, and when a preset is loaded (userInteract false). */
        void eqSet(EQPreset presets, boolean userInteract);
    }

    /**
     * Listeners always get a new EQPreset built from this one, never this object.
     */
    private final EQPreset preset = new EQPreset("", new float[EQConfig.EQ_LINES]);
    private final float[] fft = new float[512];
    private final Paint bandPaint = new Paint();
    private final Paint spectrumPaint = new Paint();
    private EQChangeListener listener;
    private int handle = 0;
    private float bandWidth = 0f;

    public EQTuneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bandPaint.setColor(Color.rgb(255, 152, 0));
        spectrumPaint.setColor(Color.DKGRAY);
    }

    public void setEQChangeListener(EQChangeListener listener) {
        this.listener = listener;
    }

    public void setHandle(int handle) {
        this.handle = handle;
        invalidate();
    }

    /** 0..1: wider bands draw wider bars. */
    public void setBandWidth(float bandWidth) {
        this.bandWidth = bandWidth;
        invalidate();
    }

    public void loadPreset(EQPreset loaded) {
        // A shorter preset leaves the remaining bands unchanged.
        System.arraycopy(loaded.preset, 0, preset.preset, 0, Math.min(loaded.preset.length, preset.preset.length));
        invalidate();
        if (listener != null) listener.eqSet(new EQPreset(preset), false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = getWidth() / (float) EQConfig.EQ_LINES;
        float middle = getHeight() / 2f;
        // Redraws every 40 ms only while FFT data comes back; with handle 0 the view draws once
        // and then stays still.
        if (handle != 0 && BASS.BASS_ChannelGetFFT(handle, fft) > 0) {
            for (int i = 0; i < EQConfig.EQ_LINES; i++) {
                // Band i shows bin i*8, scaled by 4 and capped: a value of 0.1 fills 40% of the
                // height.
                canvas.drawRect(i * slot, getHeight() * (1 - Math.min(1f, fft[i * 8] * 4)), (i + 1) * slot, getHeight(), spectrumPaint);
            }
            postInvalidateDelayed(40);
        }
        // A bandWidth of 0 makes bars 30% of a slot wide, and 1 makes them 90%.
        float half = slot * (0.15f + 0.3f * bandWidth);
        for (int i = 0; i < EQConfig.EQ_LINES; i++) {
            float center = (i + 0.5f) * slot;
            float y = middle - preset.preset[i] * middle;
            // A gain of 0.5 on a 200 px view gives y 50, so the bar spans 50 to 102; the extra 2
            // px keep a zero gain visible.
            canvas.drawRect(center - half, Math.min(y, middle), center + half, Math.max(y, middle) + 2, bandPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0 || getHeight() == 0) return false;
        // With 10 lines, x 250 on a 1000 px view is band 2; touches past either edge clamp to the
        // first or last band.
        int band = Math.max(0, Math.min(EQConfig.EQ_LINES - 1, (int) (event.getX() / getWidth() * EQConfig.EQ_LINES)));
        // The top edge maps to 1, the bottom to -1 and the middle to 0.
        preset.preset[band] = Math.max(-1f, Math.min(1f, 1f - 2f * event.getY() / getHeight()));
        invalidate();
        if (listener == null) return true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            listener.eqSet(new EQPreset(preset), true);
        } else {
            listener.eqChanged(new EQPreset(preset), true);
        }
        return true;
    }
}
