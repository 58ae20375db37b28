/*
 * Binds the historyList view into HistoryFragment.listView when constructed, and clears that field
 * on unbind.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class HistoryFragment_ViewBinding implements Unbinder {
    private HistoryFragment target;

    public HistoryFragment_ViewBinding(HistoryFragment target, View source) {
        this.target = target;

        // Throws if the layout has no historyList of type ListView.
        target.listView = Utils.findRequiredViewAsType(source, R.id.historyList, "field 'listView'", ListView.class);
    }

    @Override
    public void unbind() {
        HistoryFragment target = this.target;
        // unbind works only once; a second call throws because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.listView = null;
    }
}
