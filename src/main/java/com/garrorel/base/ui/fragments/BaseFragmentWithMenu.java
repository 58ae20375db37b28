/*
 * Adds an options menu to BaseFragment: onCreate asks the framework for one, and
 * onCreateOptionsMenu inflates getMenuResource before handing the menu to setupOptionsMenu.
 */
package com.garrorel.base.ui.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.annotation.NonNull;

/**
 * A screen with its own options menu.
 */
public abstract class BaseFragmentWithMenu extends BaseFragment {

    protected abstract int getMenuResource();

    protected abstract void setupOptionsMenu(Menu menu);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(getMenuResource(), menu);
        // Runs after inflate, so the subclass finds the resource's items already in the menu.
        setupOptionsMenu(menu);
    }
}
