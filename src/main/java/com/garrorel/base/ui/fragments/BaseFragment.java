/*
 * Base for the app's screens, which runs each subclass's hooks in a fixed order around the view's
 * life. onViewCreated binds views, calls initFragment, restores state and registers with EventBus,
 * and onDestroyView undoes these steps in reverse. State passes through a single pair of hooks,
 * saveState and restoreState, fed either by the system's bundle or by the longer-lived bundle from
 * getInternalSaveState. The remaining helpers act on the host activity: they swap the fragment in
 * R.id.container, pop the back stack, and show or hide the toolbar, tabs and controls bar by view
 * id.
 */
package com.garrorel.base.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garrorel.animeradio.base.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * A screen: inflates its layout, binds its views, then initFragment and restoreState (from the
 * saved state, or from getInternalSaveState); saveState and releaseFragment when the view goes.
 * Fragments with @Subscribe methods get EventBus events while their view lives.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Set by ButterKnife.bind in onViewCreated and used up in onDestroyView, so it is only valid
     * while the view exists.
     */
    private Unbinder unbinder;

    protected abstract int getLayoutResource();

    protected abstract void initFragment(Bundle savedInstanceState);

    protected abstract void releaseFragment();

    protected abstract void saveState(Bundle outState);

    protected abstract void restoreState(Bundle savedState);

    /** A bundle that outlives the fragment, for screens that keep their state so; null for none. */
    protected Bundle getInternalSaveState() {
        return null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(getLayoutResource(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound before initFragment, so the subclass's view fields are filled by the time it runs.
        unbinder = ButterKnife.bind(this, view);
        initFragment(savedInstanceState);
        // The system's bundle wins; the internal bundle is used only when savedInstanceState is
        // null, as on a view rebuilt from the back stack.
        Bundle state = savedInstanceState != null ? savedInstanceState : getInternalSaveState();
        // Runs after initFragment, so restoreState can fill views the subclass has set up; with
        // neither bundle, nothing is restored.
        if (state != null) restoreState(state);
        try {
            // Registered last, so no handler runs before the views are bound and the state
            // restored.
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // no @Subscribe method: this screen takes no events
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public void onDestroyView() {
        // Unregistered first, so no event reaches a screen whose views are about to be unbound.
        EventBus.getDefault().unregister(this);
        // Saved into the internal bundle before releaseFragment, while the views still hold what
        // restoreState will read next time.
        if (getInternalSaveState() != null) saveState(getInternalSaveState());
        releaseFragment();
        // Comes after releaseFragment, which may still touch bound views; after this the bound
        // fields are cleared.
        unbinder.unbind();
        super.onDestroyView();
    }

    protected void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager manager = requireActivity().getSupportFragmentManager();
        // replace removes whatever fragment sits in R.id.container; commit schedules the change
        // rather than running it at once.
        FragmentTransaction transaction = manager.beginTransaction().replace(R.id.container, fragment);
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
    }

    protected void navigateUp() {
        // Pops the last transaction added with addToBackStack; with an empty back stack, nothing
        // changes.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    protected boolean isFragmentVisible(Class<? extends Fragment> fragmentClass) {
        Fragment shown = requireActivity().getSupportFragmentManager().findFragmentById(R.id.container);
        // isInstance is false for null, so an empty container gives false without reaching
        // isVisible.
        return fragmentClass.isInstance(shown) && shown.isVisible();
    }

    protected void setTitle(int title) {
        requireActivity().setTitle(title);
    }

    private void setShown(int viewId, boolean shown) {
        View view = requireActivity().findViewById(viewId);
        // An activity without that view is left as it is; GONE also frees the space the view took.
        if (view != null) view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    protected void showToolbar() {
        setShown(R.id.toolbar, true);
    }

    protected void hideToolbar() {
        setShown(R.id.toolbar, false);
    }

    protected void showTabs() {
        setShown(R.id.tabs, true);
    }

    protected void hideTabs() {
        setShown(R.id.tabs, false);
    }

    protected void showControls() {
        setControlsShown(true);
    }

    protected void hideControls() {
        setControlsShown(false);
    }

    /** The controls bar's own view too, so that its isVisible() tells that it is hidden. */
    private void setControlsShown(boolean shown) {
        setShown(R.id.controls, shown);
        Fragment controls = requireActivity().getSupportFragmentManager().findFragmentById(R.id.controls);
        if (controls != null && controls.getView() != null) controls.getView().setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}
