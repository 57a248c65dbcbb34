package com.velvivo.ui.inspection;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.ui.AbstractBaseActivity;
import com.velvivo.ui.fragments.ProgressFragment;
import com.velvivo.ui.inspection.fragments.ScheduledInspectionsFragment;
import com.velvivo.ui.interfaces.InconsistencyErrorsCallbacks;

/**
 * Hosts ScheduledInspectionsFragment in containerScheduledInspections. A tapped scheduled date
 * opens InspectionActivity for that inspection; the footer button starts a new inspection.
 */
public class ScheduledInspectionsActivity
        extends AbstractBaseActivity
        implements ScheduledInspectionsFragment.OnScheduleInspectionClickable,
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

        setContentView(R.layout.activity_scheduled_inspections);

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
                    .add(R.id.containerScheduledInspections,
                            ScheduledInspectionsFragment.newInstance(propertyId, propertyName))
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
            progressFragment.mPropertyName = getString(R.string.label_scheduled_inspections);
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
                .findFragmentById(R.id.containerScheduledInspections);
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
                .findFragmentById(R.id.containerScheduledInspections);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().show(fragment).commit();
        }
    }

    @Override
    public void hideProgressFragment() {
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.velvivo.service.broadcast.ACTION_HIDE_SMARTSYNC"));
    }

    //
    // ScheduledInspectionsFragment methods
    //

    @Override
    public void onNewInspection(final long propertyId) {
        InspectionActivity.startIntent(this, propertyId, InspectionsTable.InspectionType.NONE);
    }

    @Override
    public void onScheduleInspectionClick(final long propertyId, final long inspectionId,
                                          final String unitId, final String unitName) {
        // getRawIntent parses the unit id, so a row without a unit is passed as "0" (no unit).
        final Intent intent = InspectionActivity.getRawIntent(this, propertyId, inspectionId,
                InspectionsTable.InspectionType.SCHEDULED,
                unitId == null ? "0" : unitId, unitName == null ? "0" : unitName);
        startActivity(intent);
    }
}
