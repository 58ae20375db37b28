/*
 * Shows and edits the player's equalizer, compressor, preamp, bandwidth, volume and balance
 * settings. Each control change is written to the "AnimeRadio" shared preferences and sent to the
 * player through static RadioHelper calls, and bindUI reads the same keys back to restore the
 * controls when the screen opens. A preset spinner and an EQTuneView share one curve list: picking
 * a preset loads its curve into the view, and a user edit in the view is saved and moves the
 * spinner to its Manual entry. A registered RadioHelper supplies the current channel handle, which
 * the tune view needs and which is kept across state saves.
 */
package com.garrorel.animeradio.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.views.EQTuneView;
import com.garrorel.base.ui.fragments.BaseFragment;
import com.garrorel.basslib.player.config.EQConfig;
import com.garrorel.basslib.player.config.EQPreset;

import java.util.ArrayList;
import java.util.List;

public class EQSettingsFragment extends BaseFragment {

	/**
	 * Bundle key under which saveState stores the channel handle and restoreState reads it back.
	 */
	private static final String STATE_CHANNEL_HANDLE = "outstate:channelHandle";

	@BindView(R.id.cbEqualizer)
	Switch cbEqualizer;

	@BindView(R.id.cbCompressor)
	Switch cbCompressor;

	@BindView(R.id.spEQPresets)
	Spinner spEQPresets;

	@BindView(R.id.sbPreamp)
	SeekBar sbPreamp;

	@BindView(R.id.sbBandwidth)
	SeekBar sbBandwidth;

	@BindView(R.id.sbPlayerVolume)
	SeekBar sbPlayerVolume;

	@BindView(R.id.sbPlayerBalance)
	SeekBar sbPlayerBalance;
	@BindView(R.id.eqTuneView)
	EQTuneView eqTuneView;

	/**
	 * Opened in initFragment; every listener below writes through it, so none of them may fire
	 * before initFragment has run.
	 */
	SharedPreferences prefs;
	/**
	 * Spinner contents in display order; index 0 is the Manual entry, which eqItemSelected never
	 * loads, and index 1 (Flat) is the first real preset.
	 */
	ArrayList<EQPreset> presets = new ArrayList<>();

	/**
	 * Player channel handle taken from radio events or restored state; stays 0 until one arrives,
	 * and is passed to EQTuneView.setHandle.
	 */
	private int channelHandle = 0;
	private RadioHelper radioHelper;

	/**
	 * eqChanged only applies the curve to the player, while eqSet also persists its band values
	 * under "pref_eq_preset_" so that loadEQ() can restore them later.
	 */
	EQTuneView.EQChangeListener eqChangeListener = new EQTuneView.EQChangeListener() {
		@Override
		public void eqChanged(EQPreset preset, boolean userInteract) {
			RadioHelper.setEQPreset(getContext(), preset);
		}

		@Override
		public void eqSet(EQPreset preset, boolean userInteract) {
			RadioHelper.setEQPreset(getContext(), preset);
			Prefs.putFloatArray(prefs, "pref_eq_preset_", preset.preset);
			// A user edit moves the spinner to Manual (0) without animation; eqItemSelected then
			// stores 0 and loads nothing, so the edited curve stays in place.
			if (userInteract && isVisible()) {
				spEQPresets.setSelection(0, false);
			}
		}
	};
	/**
	 * Progress is divided by 100, so progress 50 gives a preamp of 0.5; the value is saved and
	 * sent on every change, including each step of a drag.
	 */
	SeekBar.OnSeekBarChangeListener eqChangePreampListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			float val = progress / 100.0f;
			prefs.edit().putFloat("pref_eq_preamp", val).apply();
			onChangeEQPreamp(val);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};
	/**
	 * Uses the same /100 scaling as preamp, and also tells the tune view the new bandwidth before
	 * saving and sending it.
	 */
	SeekBar.OnSeekBarChangeListener eqChangeBandwidthListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			float val = progress / 100.0f;
			eqTuneView.setBandWidth(val);
			prefs.edit().putFloat("pref_eq_bandwidth", val).apply();
			onChangeEQBandwidth(val);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};
	/**
	 * Clamped to at least 0.01, so progress 0 yields 0.01 rather than 0. While dragging, the value
	 * is only sent to the player; it is stored once, when the touch ends.
	 */
	SeekBar.OnSeekBarChangeListener eqChangeVolumeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			float val = Math.max(0.01f, progress / 100.0f);
			onChangeEQVolume(val);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			float val = Math.max(0.01f, seekBar.getProgress() / 100.0f);
			prefs.edit().putFloat("pref_eq_volume", val).apply();
		}
	};
	/**
	 * Maps progress to -1..1 through p/100*2-1: 0 gives -1, 50 gives 0, 100 gives 1. Like volume,
	 * it is sent live and saved only on release.
	 */
	SeekBar.OnSeekBarChangeListener eqChangeBalanceListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			float val = seekBar.getProgress() / 100.0f * 2 - 1.0f;
			onChangeVolumeBalance(val);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			float val = seekBar.getProgress() / 100.0f * 2 - 1.0f;
			prefs.edit().putFloat("pref_eq_balance", val).apply();
		}
	};

	/**
	 * Only the playback start and last-status events carry a channel handle; both record it and
	 * push it to the tune view when the fragment is visible, and the other events are ignored.
	 */
	RadioEventsListener radioEventsListener = new RadioEventsListener() {
		@Override
		public void onStartConnecting(int channelId, String stationName) {

		}

		@Override
		public void onStartPlayback(int channelId, int channelHandle, String stationName) {
			EQSettingsFragment.this.channelHandle = channelHandle;
			if (isVisible())
				eqTuneView.setHandle(channelHandle);
		}

		@Override
		public void onLastStatus(boolean playing, int channelId, int channelHandle, String stationName, String songName) {
			EQSettingsFragment.this.channelHandle = channelHandle;
			if (isVisible())
				eqTuneView.setHandle(channelHandle);
		}

		@Override
		public void onStopPlayback(int channelId, String stationName, boolean byUser) {
		}

		@Override
		public void onBufferStatus(int percent) {

		}

		@Override
		public void onBuffering(int percent) {

		}

		@Override
		public void onSongInfo(int channelId, String stationName, String songName) {

		}
	};

	/**
	 * Factory that attaches an empty arguments bundle; the fragment reads no arguments.
	 */
	public static Fragment getInstance() {
		Fragment fragment = new EQSettingsFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * The programmatic setProgress(50) runs onProgressChanged, which sends balance 0, but not
	 * onStopTrackingTouch, so the preference is written here directly.
	 */
	@OnClick(R.id.btnResetBalance)
	public void btnResetBalanceClick() {
		sbPlayerBalance.setProgress(50);
		prefs.edit().putFloat("pref_eq_balance", 0).apply();
	}

	/**
	 * Selecting index 1 loads Flat through eqItemSelected. Each control whose value actually
	 * changes passes through its own listener, which saves and applies the reset value.
	 */
	@OnClick(R.id.btnResetEQ)
	public void btnResetEQClick() {
		spEQPresets.setSelection(1);
		sbPreamp.setProgress(0);
		sbBandwidth.setProgress(0);
		cbCompressor.setChecked(false);
	}

	/**
	 * Cycles forward through the real presets; past the last one it wraps to 1, skipping Manual at
	 * 0. With 21 entries, position 20 goes to 1.
	 */
	@OnClick(R.id.btnNextPreset)
	public void onNextPresetClick() {
		if (spEQPresets.getSelectedItemPosition() == spEQPresets.getCount() - 1) {
			spEQPresets.setSelection(1);
		} else {
			spEQPresets.setSelection(spEQPresets.getSelectedItemPosition() + 1);
		}
	}

	/**
	 * Backward counterpart: from Manual (0) or Flat (1) it wraps to the last entry, which is 20
	 * with the current list.
	 */
	@OnClick(R.id.btnPrevPreset)
	public void onPrevPresetClick() {
		if (spEQPresets.getSelectedItemPosition() <= 1) {
			spEQPresets.setSelection(spEQPresets.getCount() - 1);
		} else {
			spEQPresets.setSelection(spEQPresets.getSelectedItemPosition() - 1);
		}
	}

	@OnCheckedChanged(R.id.cbEqualizer)
	public void onEqualizerChecked(CompoundButton buttonView, boolean isChecked) {
		prefs.edit().putBoolean("pref_eq_enabled", isChecked).apply();
		onEQEnabled(isChecked);
	}

	@OnCheckedChanged(R.id.cbCompressor)
	public void onCompressorChecked(CompoundButton buttonView, boolean isChecked) {
		prefs.edit().putBoolean("pref_compressor_enabled", isChecked).apply();
		onCompressorEnabled(isChecked);
	}

	/**
	 * The position is saved even for Manual, but only positions above 0 push a preset curve to the
	 * tune view.
	 */
	@OnItemSelected(R.id.spEQPresets)
	public void eqItemSelected(Spinner spinner, int position) {
		prefs.edit().putInt("pref_selected_eq", position).apply();
		if (position > 0) {
			loadEQ(presets.get(position));
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_eq_settings;
	}

	/**
	 * Prefs and the radio helper are created before bindUI because restoring the controls reads
	 * prefs and triggers listeners that write to it.
	 */
	@Override
	protected void initFragment(Bundle savedState) {
		setTitle(R.string.equalizer);
		prefs = getContext().getSharedPreferences("AnimeRadio", Context.MODE_PRIVATE);
		radioHelper = new RadioHelper(getContext(), radioEventsListener);
		radioHelper.register(true);
		bindUI();
		FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "EQ settings", null);
	}

	/**
	 * Each seek bar gets its saved progress before its listener is attached, so restoring the
	 * positions neither rewrites prefs nor sends changes to the player. Stored floats are turned
	 * back into progress with the inverse of the listener formulas; for example, balance 0.5
	 * becomes 0.5*50+50 = 75.
	 */
	private void bindUI() {
		showControls();
		showToolbar();
		hideTabs();
		cbEqualizer.setChecked(prefs.getBoolean("pref_eq_enabled", true));
		cbCompressor.setChecked(prefs.getBoolean("pref_compressor_enabled", false));

		sbPreamp.setProgress(Math.round(prefs.getFloat("pref_eq_preamp", 0) * 100));
		sbPreamp.setOnSeekBarChangeListener(eqChangePreampListener);
		sbBandwidth.setProgress(Math.round(prefs.getFloat("pref_eq_bandwidth", 0) * 100));
		sbBandwidth.setOnSeekBarChangeListener(eqChangeBandwidthListener);
		sbPlayerVolume.setProgress(Math.round(prefs.getFloat("pref_eq_volume", 1) * 100));
		sbPlayerVolume.setOnSeekBarChangeListener(eqChangeVolumeListener);
		sbPlayerBalance.setProgress(Math.round(prefs.getFloat("pref_eq_balance", 0) * 50 + 50));
		sbPlayerBalance.setOnSeekBarChangeListener(eqChangeBalanceListener);

		// The preset list and spinner selection are set up first. The tune view then receives its
		// handle and listener before loadEQ() pushes the saved curve into it.
		createEQPresets();
		eqTuneView.setHandle(channelHandle);
		eqTuneView.setEQChangeListener(eqChangeListener);
		loadEQ();
	}

	@Override
	protected void restoreState(Bundle savedState) {
		// Replaces the handle that initFragment left in place with the saved one and applies it to
		// the view again.
		channelHandle = savedState.getInt(STATE_CHANNEL_HANDLE);
		eqTuneView.setHandle(channelHandle);
	}

	@Override
	protected void saveState(Bundle outState) {
		outState.putInt(STATE_CHANNEL_HANDLE, channelHandle);
	}

	@Override
	protected void releaseFragment() {
		// After this call, radio events stop reaching this fragment.
		radioHelper.unregister();
	}

	/**
	 * Builds 21 presets of ten band gains each; Manual and Flat are both all zeros. The saved
	 * index is clamped with Math.min, so a stored 25 lands on the last entry, 20.
	 */
	private void createEQPresets() {
		presets.clear();
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_manual), new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_flat), new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_acoustic), new float[]{0.36f, 0.36f, 0.22f, 0.02f, 0.16f, 0.1f, 0.26f, 0.34f, 0.32f, 0.14f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_bass_boost), new float[]{0.48f, 0.34f, 0.2f, 0.12f, 0f, 0f, 0f, 0f, 0f, 0f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_bass_reduce), new float[]{-0.44f, -0.36f, -0.24f, -0.14f, 0f, 0f, 0f, 0f, 0f, 0f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_classical), new float[]{0.38f, 0.3f, 0.16f, 0.14f, -0.16f, -0.12f, 0f, 0.18f, 0.24f, 0.28f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_dance), new float[]{0.26f, 0.58f, 0.4f, 0.02f, 0.16f, 0.24f, 0.4f, 0.26f, 0.12f, 0f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_deep), new float[]{0.38f, 0.3f, 0.12f, 0.02f, 0.34f, 0.18f, 0.06f, -0.2f, -0.38f, -0.42f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_electronic), new float[]{0.26f, 0.3f, 0.12f, -0.08f, -0.26f, 0.18f, 0f, 0.08f, 0.3f, 0.38f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_hiphop), new float[]{0.38f, 0.34f, 0.06f, 0.18f, -0.18f, -0.18f, 0.12f, -0.12f, 0.16f, 0.34f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_jazz), new float[]{0.32f, 0.22f, 0.04f, 0.16f, -0.12f, -0.14f, 0f, 0.1f, 0.2f, 0.32f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_latin), new float[]{0.42f, 0.22f, 0f, 0.06f, -0.12f, -0.14f, -0.12f, 0f, 0.2f, 0.32f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_loudness), new float[]{0.54f, 0.46f, 0f, 0f, -0.24f, 0f, -0.12f, -0.5f, 0.5f, 0.08f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_lounge), new float[]{-0.36f, -0.18f, 0f, 0.08f, 0.34f, 0.2f, 0f, -0.18f, 0.18f, 0.08f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_piano), new float[]{0.24f, 0.12f, 0f, 0.14f, 0.22f, 0.1f, 0.24f, 0.3f, 0.16f, 0.28f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_pop), new float[]{-0.2f, -0.12f, 0f, 0.14f, 0.3f, 0.34f, 0.16f, 0f, -0.12f, -0.2f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_rnb), new float[]{0.18f, 0.6f, 0.46f, 0.08f, -0.18f, -0.12f, 0.12f, 0.2f, 0.24f, 0.3f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_rock), new float[]{0.42f, 0.36f, 0.26f, 0.08f, -0.06f, -0.18f, 0f, 0.14f, 0.3f, 0.46f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_treble_booster), new float[]{0f, 0f, 0f, 0f, 0f, 0.1f, 0.24f, 0.36f, 0.44f, 0.52f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_treble_reduce), new float[]{0f, 0f, 0f, 0f, 0f, -0.1f, -0.24f, -0.36f, -0.44f, -0.52f}));
		presets.add(new EQPreset(getResources().getString(R.string.eq_preset_vocal_booster), new float[]{-0.14f, -0.26f, -0.32f, 0.06f, 0.3f, 0.38f, 0.24f, 0.06f, -0.04f, -0.16f}));

		EQAdapter adapter = new EQAdapter(getContext(), presets);
		spEQPresets.setAdapter(adapter);
		spEQPresets.setSelection(Math.min(prefs.getInt("pref_selected_eq", 0), presets.size() - 1));
	}

	/**
	 * Spinner adapter that shows only each preset's title in list_item_preset, for both the closed
	 * spinner and the dropdown. Resource id 0 is passed to super because both view methods inflate
	 * their own layout.
	 */
	private class EQAdapter extends ArrayAdapter<EQPreset> {

		LayoutInflater inflater;

		public EQAdapter(Context context, List<EQPreset> objects) {
			super(context, 0, objects);
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			View view = convertView;
			// Reuses the recycled row when one is given; otherwise it inflates a new row without a
			// parent.
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_preset, null);
			}
			EQPreset preset = getItem(position);
			TextView tvTitle = view.findViewById(R.id.tvTitle);
			tvTitle.setText(preset.title);
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_preset, null);
			}
			EQPreset preset = getItem(position);
			TextView tvTitle = view.findViewById(R.id.tvTitle);
			tvTitle.setText(preset.title);
			return view;
		}
	}

	public void loadEQ() {
		// Rebuilds the last saved user curve from EQConfig.EQ_LINES stored values and loads it
		// into the tune view under an empty title.
		EQPreset preset = new EQPreset("", Prefs.getFloatArray(prefs, "pref_eq_preset_", EQConfig.EQ_LINES, 0));
		eqTuneView.loadPreset(new EQPreset(preset));
	}

	// Negative indices select the non-band parameters of changeEQ
	public void onChangeEQBandwidth(float bandwidth) {
		RadioHelper.changeEQ(getContext(), -2, bandwidth);
	}

	public void onChangeEQPreamp(float preamp) {
		RadioHelper.changeEQ(getContext(), -1, preamp);
	}

	public void onChangeEQVolume(float volume) {
		RadioHelper.changeEQ(getContext(), -3, volume);
	}

	public void onChangeVolumeBalance(float balance) {
		RadioHelper.changeEQ(getContext(), -4, balance);
	}

	public void onCompressorEnabled(boolean isChecked) {
		RadioHelper.setEnableCompressor(getContext(), isChecked);
	}

	public void onEQEnabled(boolean isChecked) {
		RadioHelper.setEnableEQ(getContext(), isChecked);
	}

	public void loadEQ(EQPreset preset) {
		// Hands the view a new EQPreset built from the chosen list entry rather than the entry
		// itself.
		eqTuneView.loadPreset(new EQPreset(preset));
	}
}
