/*
 * Shows one checkbox per group, starting from each group's visible flag. Only on OK does it copy
 * the ticks back into the same GroupItem objects, save them through RadioList and call the
 * listener.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.RadioList;

import java.util.List;

/**
 * Which groups the station list shows; OK stores the choice and tells the listener.
 */
public class StationFilterDialog {
    private final Context context;
    private final List<GroupItem> groups;
    private final DialogInterface.OnClickListener listener;

    public StationFilterDialog(Context context, List<GroupItem> groups, DialogInterface.OnClickListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
    }

    public void show() {
        String[] names = new String[groups.size()];
        boolean[] checked = new boolean[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            names[i] = groups.get(i).name;
            checked[i] = groups.get(i).visible;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.filter)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Index i of checked matches group i because both were filled in list order,
                    // so the list must not change size while the dialog is open.
                    for (int i = 0; i < groups.size(); i++) groups.get(i).visible = checked[i];
                    RadioList.getInstance().saveGroupsVisibility();
                    // which is the positive button's id, passed on unchanged.
                    listener.onClick(dialog, which);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
