/*
 * Finds the fragment's required list view by id in the inflated view and assigns it to lvChannels,
 * then clears that field on unbind.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.ExpandableListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class StationsListFragment_ViewBinding implements Unbinder {
    private StationsListFragment target;

    public StationsListFragment_ViewBinding(StationsListFragment target, View source) {
        this.target = target;

        target.lvChannels = Utils.findRequiredViewAsType(source, R.id.listView, "field 'lvChannels'", ExpandableListView.class);
    }

    @Override
    public void unbind() {
        StationsListFragment target = this.target;
        // Unbinding a second time throws instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.lvChannels = null;
    }
}
