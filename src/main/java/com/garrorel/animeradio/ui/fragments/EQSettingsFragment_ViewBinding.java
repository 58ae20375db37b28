/*
 * Connects EQSettingsFragment to its layout. The constructor looks up each required view in the
 * source hierarchy and stores it in the fragment's fields. It also attaches listeners that forward
 * checked changes, spinner selections and button clicks to the fragment's handler methods. It
 * keeps its own reference to each view that gets a listener, so unbind can detach those listeners
 * and clear the fragment's fields. unbind works once per binding; a second call throws.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.views.EQTuneView;

public class EQSettingsFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; unbind sets this to null, and that null marks the binding as cleared.
   */
  private EQSettingsFragment target;

  /**
   * Views kept only so that unbind can remove the listeners attached to them.
   */
  private View view7f0a0137;

  private View view7f0a0135;

  private View view7f0a01ab;

  private View view7f0a00ce;

  private View view7f0a00cf;

  private View view7f0a00d0;

  private View view7f0a00cd;

  public EQSettingsFragment_ViewBinding(final EQSettingsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from the layout; the string names the field
    // and method for that error message.
    view = Utils.findRequiredView(source, R.id.cbEqualizer, "field 'cbEqualizer' and method 'onEqualizerChecked'");
    target.cbEqualizer = Utils.castView(view, R.id.cbEqualizer, "field 'cbEqualizer'", Switch.class);
    view7f0a0137 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onEqualizerChecked(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.cbCompressor, "field 'cbCompressor' and method 'onCompressorChecked'");
    target.cbCompressor = Utils.castView(view, R.id.cbCompressor, "field 'cbCompressor'", Switch.class);
    view7f0a0135 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCompressorChecked(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.spEQPresets, "field 'spEQPresets' and method 'eqItemSelected'");
    target.spEQPresets = Utils.castView(view, R.id.spEQPresets, "field 'spEQPresets'", Spinner.class);
    view7f0a01ab = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        // Passes the spinner, cast-checked against Spinner, and the selected position; the row
        // view and row id are not passed on.
        target.eqItemSelected(Utils.castParam(p0, "onItemSelected", 0, "eqItemSelected", 0, Spinner.class), p2);
      }

      // Left empty because the fragment has no handler for a cleared selection.
      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    // These views get no listener here; the fragment attaches the seek bar and tune view listeners
    // itself in bindUI.
    target.sbPreamp = Utils.findRequiredViewAsType(source, R.id.sbPreamp, "field 'sbPreamp'", SeekBar.class);
    target.sbBandwidth = Utils.findRequiredViewAsType(source, R.id.sbBandwidth, "field 'sbBandwidth'", SeekBar.class);
    target.sbPlayerVolume = Utils.findRequiredViewAsType(source, R.id.sbPlayerVolume, "field 'sbPlayerVolume'", SeekBar.class);
    target.sbPlayerBalance = Utils.findRequiredViewAsType(source, R.id.sbPlayerBalance, "field 'sbPlayerBalance'", SeekBar.class);
    target.eqTuneView = Utils.findRequiredViewAsType(source, R.id.eqTuneView, "field 'eqTuneView'", EQTuneView.class);
    view = Utils.findRequiredView(source, R.id.btnResetEQ, "method 'btnResetEQClick'");
    view7f0a00ce = view;
    // Button clicks go through ButterKnife's DebouncingOnClickListener, whose doClick forwards to
    // the fragment's handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnResetEQClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrevPreset, "method 'onPrevPresetClick'");
    view7f0a00cf = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrevPresetClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNextPreset, "method 'onNextPresetClick'");
    view7f0a00d0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextPresetClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnResetBalance, "method 'btnResetBalanceClick'");
    view7f0a00cd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnResetBalanceClick();
      }
    });
  }

  @Override
  public void unbind() {
    EQSettingsFragment target = this.target;
    // Because target is nulled on the first call, a repeated unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the fragment's view references so later use of them shows up as null.
    target.cbEqualizer = null;
    target.cbCompressor = null;
    target.spEQPresets = null;
    target.sbPreamp = null;
    target.sbBandwidth = null;
    target.sbPlayerVolume = null;
    target.sbPlayerBalance = null;
    target.eqTuneView = null;

    ((CompoundButton) view7f0a0137).setOnCheckedChangeListener(null);
    view7f0a0137 = null;
    ((CompoundButton) view7f0a0135).setOnCheckedChangeListener(null);
    view7f0a0135 = null;
    ((AdapterView<?>) view7f0a01ab).setOnItemSelectedListener(null);
    view7f0a01ab = null;
    // The button listeners are removed the same way, in the order they were attached.
    view7f0a00ce.setOnClickListener(null);
    view7f0a00ce = null;
    view7f0a00cf.setOnClickListener(null);
    view7f0a00cf = null;
    view7f0a00d0.setOnClickListener(null);
    view7f0a00d0 = null;
    view7f0a00cd.setOnClickListener(null);
    view7f0a00cd = null;
  }
}
