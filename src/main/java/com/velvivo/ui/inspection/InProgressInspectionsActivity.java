package com.velvivo.ui.inspection;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.ui.AbstractBaseActivity;
import com.velvivo.ui.dialogs.NotificationDialogFragment;
import com.velvivo.ui.fragments.ProgressFragment;
import com.velvivo.ui.fragments.UploadFragment;
import com.velvivo.ui.inspection.fragments.InProgressInspectionsFragment;
import com.velvivo.ui.interfaces.InconsistencyErrorsCallbacks;

/**
 * Hosts InProgressInspectionsFragment in containerInProgressInspections. A tapped inspection is reopened by the fragment itself. It hides and shows that fragment around sync progress and
 * forwards dialog button presses (removing the checked inspections) to it.
 */
public class InProgressInspectionsActivity
        extends AbstractBaseActivity
        implements NotificationDialogFragment.OnDialogChoosen,
        InconsistencyErrorsCallbacks {
    /**
     * Boxed and null until onCreate sets it. addProgressFragment unboxes it, so that method must
     * not run before onCreate.
     */
    private Boolean mIsLogin;

    //
    // Activity related methods
    //

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_in_progress_inspections);

        // Adds the fragment only on first creation; on recreation the restored one is reused.
        if (savedInstanceState == null) {
            final long propertyId;
            final String propertyName;
            if (getIntent() != null) {
                propertyId = getIntent().getLongExtra("com.velvivo.extra.PROPERTY_ID", -1);
                propertyName = getIntent().getStringExtra("com.velvivo.extra.PROPERTY_NAME");
            } else {
                propertyId = -1;
                propertyName = "";
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.containerInProgressInspections,
                            InProgressInspectionsFragment.newInstance(propertyId, propertyName))
                    .commit();
        }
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
                final Fragment fragment =
                        getSupportFragmentManager().findFragmentByTag(
                                "SMART_SYNC_PROP_FRAGMENT_TAG");

                // Help follows the smart sync fragment when it is visible over the list.
                if ((fragment != null) && fragment.isVisible()) {
                    showHelp(R.drawable.help_smart_sync);
                } else {
                    showHelp(R.drawable.help_property_inspections);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //
    // AbstractBaseActivity methods
    //

    @Override
    protected void addProgressFragment() {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final ProgressFragment progressFragment = ProgressFragment.newInstance();
        // During login the progress screen gets no title; otherwise it uses this screen's name.
        if (mIsLogin) {
            progressFragment.mPropertyName = "";
        } else {
            progressFragment.mPropertyName = getString(R.string.label_in_progress_inspections);
        }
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
        final Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.containerInProgressInspections);
        // Hides rather than removes, keeping the list state for showContent.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commit();
        }
    }

    @Override
    protected void setLogin() {
        mIsLogin = true;
    }

    @Override
    protected void showContent() {
        final Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.containerInProgressInspections);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().show(fragment).commit();
        }
    }

    @Override
    public void hideProgressFragment() {
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.velvivo.service.broadcast.ACTION_HIDE_SMARTSYNC"));
    }

    /**
     * The list's dialogs (1: select at least one, 2: confirm removal) are shown through this
     * activity; the press goes to the fragment, which acts on a positive answer to dialog 2.
     */
    @Override
    public void onDialogPressed(final int dialogId, final NotificationDialogFragment.DialogChoose choose,
                                final Bundle args, final UploadFragment uploadFragment) {
        final Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.containerInProgressInspections);
        if (fragment instanceof NotificationDialogFragment.OnDialogChoosen) {
            ((NotificationDialogFragment.OnDialogChoosen) fragment).onDialogPressed(dialogId, choose, args, null);
        }
    }
}
