package com.velvivo.ui.inspection.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the in-progress and completed inspection lists: the property the list belongs to, read
 * from the arguments in the subclass's onCreate, and the content / no-content views it switches
 * between.
 */
public abstract class InspectionsListFragment extends Fragment {
    /** -1 until onCreate reads the property id; the subclasses skip loading while it is -1. */
    protected long mPropertyId = -1;
    protected String mPropertyName;
    /** Shown while the list has rows. */
    protected View mContentView;
    /** Shown instead of mContentView when the list is empty. */
    protected View mNoContentView;

    public InspectionsListFragment() {
    }
}
