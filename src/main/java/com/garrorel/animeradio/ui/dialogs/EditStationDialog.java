/*
 * Fills the name and stream fields from the given channel. On OK it writes the trimmed values into
 * that same channel object, saves it through RadioList and has the StationsListFragment reload.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.ui.fragments.StationsListFragment;

/**
 * Name and stream URL of a new or a custom station; saving stores it and refreshes the list.
 */
public class EditStationDialog extends DialogFragment {
    private RadioChannel channel;
    private StationsListFragment stationsListFragment;

    /**
     * Both arguments are kept only in fields and are never saved with the fragment's state.
     */
    public static EditStationDialog newInstance(RadioChannel channel, StationsListFragment stationsListFragment) {
        EditStationDialog dialog = new EditStationDialog();
        dialog.channel = channel;
        dialog.stationsListFragment = stationsListFragment;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system without its station: nothing to edit.
        if (channel == null) dismiss();
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_edit_station, null);
        EditText etName = view.findViewById(R.id.etName);
        EditText etStream = view.findViewById(R.id.etStream);
        if (channel != null) {
            etName.setText(channel.name);
            etStream.setText(channel.stream);
        }
        // Only a channel with isCustom set gets the edit title; every other channel gets the add
        // title.
        return new AlertDialog.Builder(requireContext())
                .setTitle(channel != null && channel.isCustom ? R.string.edit_station : R.string.add_station)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String name = etName.getText().toString().trim();
                    String stream = etStream.getText().toString().trim();
                    // An empty name or stream after trimming saves nothing, but the dialog still
                    // closes, because the OK button dismisses it either way.
                    if (name.isEmpty() || stream.isEmpty()) return;
                    // The passed object itself changes, so every holder of this channel sees the
                    // new values.
                    channel.name = name;
                    channel.stream = stream;
                    RadioList.getInstance().saveChannel(channel);
                    // The list reloads after the save, so it shows the stored values.
                    stationsListFragment.updateData();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
