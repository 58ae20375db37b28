/*
 * Binds ControlsFragment's fields to the views in its layout and connects click handlers. The
 * constructor looks up each view by id, stores it on the fragment and, for clickable ones,
 * attaches a DebouncingOnClickListener that calls the matching fragment method. The listened views
 * are also kept in this object's own fields so that unbind can detach their listeners after
 * clearing the fragment's references. unbind may run only once.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.views.SpectrumView;

public class ControlsFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound; it is set to null by unbind, which marks the bindings as cleared.
   */
  private ControlsFragment target;

  /**
   * Private copies of each view that got a click listener, so unbind can remove the listeners
   * after the fragment's fields are nulled.
   */
  private View playView;

  private View stopView;

  private View nextView;

  private View prevView;

  private View randomView;

  private View eqView;

  private View fabView;

  private View textsView;

  public ControlsFragment_ViewBinding(final ControlsFragment target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method, and is used in the error raised if the
    // view is missing or of the wrong type.
    view = Utils.findRequiredView(source, R.id.btnPlay, "field 'btnPlay' and method 'btnPlayClick'");
    target.btnPlay = Utils.castView(view, R.id.btnPlay, "field 'btnPlay'", ImageButton.class);
    playView = view;
    // The debouncing listener filters out repeated clicks delivered in quick succession before
    // calling the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnPlayClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnStop, "field 'btnStop' and method 'btnStopClick'");
    target.btnStop = Utils.castView(view, R.id.btnStop, "field 'btnStop'", ImageButton.class);
    stopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnStopClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'btnNextClick'");
    target.btnNext = Utils.castView(view, R.id.btnNext, "field 'btnNext'", ImageButton.class);
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnNextClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrev, "field 'btnPrev' and method 'btnPrevClick'");
    target.btnPrev = Utils.castView(view, R.id.btnPrev, "field 'btnPrev'", ImageButton.class);
    prevView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnPrevClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRandom, "field 'btnRandom' and method 'onBtnRandomClick'");
    target.btnRandom = Utils.castView(view, R.id.btnRandom, "field 'btnRandom'", ImageButton.class);
    randomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnRandomClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnEQ, "field 'btnEQ' and method 'btnEQClick'");
    target.btnEQ = Utils.castView(view, R.id.btnEQ, "field 'btnEQ'", ImageButton.class);
    eqView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnEQClick(p0);
      }
    });
    // These views only get bound and have no click handler, so no copy is kept for unbind.
    target.tvTrackTitle = Utils.findRequiredViewAsType(source, R.id.tvTrackTitle, "field 'tvTrackTitle'", TextView.class);
    target.tvStationTitle = Utils.findRequiredViewAsType(source, R.id.tvStationTitle, "field 'tvStationTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ivFAB, "field 'ivFAB' and method 'onFabClick'");
    target.ivFAB = Utils.castView(view, R.id.ivFAB, "field 'ivFAB'", ImageView.class);
    fabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The handler takes no view argument, so the clicked view is not passed on.
        target.onFabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.textsView, "field 'textsView' and method 'onTextsClick'");
    // Stored as a plain View with no cast, matching the fragment's field type.
    target.textsView = view;
    textsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTextsClick();
      }
    });
    target.pbBuffer = Utils.findRequiredViewAsType(source, R.id.pbBuffer, "field 'pbBuffer'", ProgressBar.class);
    target.spectrumView = Utils.findRequiredViewAsType(source, R.id.spectrumView, "field 'spectrumView'", SpectrumView.class);
  }

  @Override
  public void unbind() {
    ControlsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fragment's view references are released first; then each kept view loses its click
    // listener so it no longer calls into the fragment.
    target.btnPlay = null;
    target.btnStop = null;
    target.btnNext = null;
    target.btnPrev = null;
    target.btnRandom = null;
    target.btnEQ = null;
    target.tvTrackTitle = null;
    target.tvStationTitle = null;
    target.ivFAB = null;
    target.textsView = null;
    target.pbBuffer = null;
    target.spectrumView = null;

    playView.setOnClickListener(null);
    playView = null;
    stopView.setOnClickListener(null);
    stopView = null;
    nextView.setOnClickListener(null);
    nextView = null;
    prevView.setOnClickListener(null);
    prevView = null;
    randomView.setOnClickListener(null);
    randomView = null;
    eqView.setOnClickListener(null);
    eqView = null;
    fabView.setOnClickListener(null);
    fabView = null;
    textsView.setOnClickListener(null);
    textsView = null;
  }
}
