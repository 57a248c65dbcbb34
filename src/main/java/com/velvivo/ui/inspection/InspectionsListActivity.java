/*
 * The activity reads the property id and name from its launch intent, asks the subclass for the
 * list fragment through newListFragment and puts it in containerInspections; each subclass
 * supplies only that fragment and its title. The sync hooks overridden from AbstractBaseActivity
 * share two pieces of state: mIsLogin, which decides the name on the progress screen, and the
 * fragment found by getListFragment, which hideContent and showContent hide and show. The progress
 * screen is added here, but hideProgressFragment only sends a local broadcast.
 */
package com.velvivo.ui.inspection;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.ui.AbstractBaseActivity;
import com.velvivo.ui.fragments.ProgressFragment;
import com.velvivo.ui.interfaces.InconsistencyErrorsCallbacks;

/**
 * Hosts one of the property's inspection lists in containerInspections, with the refresh, help and
 * home items, and hides and shows the list around sync progress.
 */
public abstract class InspectionsListActivity
        extends AbstractBaseActivity
        implements InconsistencyErrorsCallbacks {
    /**
     * Boxed, and read unboxed in addProgressFragment, so it must be set before that runs; onCreate
     * sets it.
     */
    private Boolean mIsLogin;

    //
    // Activity related methods
    //

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inspections_list);

        // Adds the fragment only on first creation; on recreation the restored one is reused.
        if (savedInstanceState == null) {
            final long propertyId;
            final String propertyName;
            if (getIntent() != null) {
                // A missing id extra gives -1 and a missing name gives null.
                propertyId = getIntent().getLongExtra("com.velvivo.extra.PROPERTY_ID", -1);
                propertyName = getIntent().getStringExtra("com.velvivo.extra.PROPERTY_NAME");
            } else {
                // With no intent at all, the name is "" rather than null.
                propertyId = -1;
                propertyName = "";
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.containerInspections,
                            newListFragment(propertyId, propertyName))
                    .commit();
        }
        // This runs on every creation, including recreation, so a login flag set earlier does not
        // survive a configuration change.
        mIsLogin = false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_refresh:
                sync(false, false, false);
                return true;
            case R.id.action_help:
                // The smart sync help is chosen only while a fragment with this tag exists and is
                // visible; otherwise the inspections help is shown.
                final Fragment fragment =
                        getSupportFragmentManager().findFragmentByTag(
                                "SMART_SYNC_PROP_FRAGMENT_TAG");

                if ((fragment != null) && fragment.isVisible()) {
                    showHelp(R.drawable.help_smart_sync);
                } else {
                    showHelp(R.drawable.help_property_inspections);
                }
                return true;
        }

        // Other items, including any the subclasses add, go to the base class.
        return super.onOptionsItemSelected(item);
    }

    //
    // AbstractBaseActivity methods
    //

    @Override
    protected void addProgressFragment() {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final ProgressFragment progressFragment = ProgressFragment.newInstance();
        // During a login the progress screen shows an empty name; otherwise it shows the
        // subclass's title, for example label_scheduled_inspections for the scheduled list.
        if (mIsLogin) {
            progressFragment.mPropertyName = "";
        } else {
            progressFragment.mPropertyName = getString(getTitleRes());
        }
        // This lets the progress screen reach showInsonsistencyErrors on this activity.
        progressFragment.setInconsistencyErrorsCallbacks(this);
        // Added over android.R.id.content so it covers the whole window.
        transaction.add(android.R.id.content, progressFragment);
        transaction.commit();
    }

    @Override
    public void showInsonsistencyErrors() {
        showInconsistencyErrorsDialog();
    }

    @Override
    protected void hideContent() {
        final Fragment fragment = getListFragment();
        // Hides rather than removes, keeping the list state for showContent.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commit();
        }
    }

    @Override
    protected void setLogin() {
        // This only sets the flag; it takes effect on the next addProgressFragment.
        mIsLogin = true;
    }

    @Override
    protected void showContent() {
        final Fragment fragment = getListFragment();
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().show(fragment).commit();
        }
    }

    @Override
    public void hideProgressFragment() {
        // Nothing is removed here; this sends ACTION_HIDE_SMARTSYNC through the local broadcast
        // manager.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.velvivo.service.broadcast.ACTION_HIDE_SMARTSYNC"));
    }

    /** The list fragment this activity hosts. */
    protected abstract Fragment newListFragment(long propertyId, String propertyName);

    /** The screen's name, shown on the progress screen during a sync. */
    protected abstract int getTitleRes();

    /** The hosted list fragment. */
    protected Fragment getListFragment() {
        // Commits run asynchronously, so just after onCreate this can still be null; hideContent
        // and showContent check for that.
        return getSupportFragmentManager().findFragmentById(R.id.containerInspections);
    }
}
