/*
 * Shows the outstanding actions for one property and opens the action screen when a row is tapped.
 * onCreate adds an OutstandingActionsFragment to its container once, built from the property
 * extras. The base activity's sync flow then toggles that fragment through hideContent and
 * showContent, and addProgressFragment overlays a progress screen titled according to the setLogin
 * flag. Before ActionActivity starts, a tapped row's module action id is remapped and sent along
 * with the tap time and the row's ids.
 */
package com.velvivo.ui.action;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.db.model.properties.PropertiesCategoryTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.ui.AbstractBaseActivity;
import com.velvivo.ui.action.fragment.OutstandingActionsFragment;
import com.velvivo.ui.fragments.ProgressFragment;
import com.velvivo.ui.interfaces.InconsistencyErrorsCallbacks;

import java.util.Calendar;
import java.util.Date;

public class OutstandingActionsActivity
        extends AbstractBaseActivity
        implements OutstandingActionsFragment.OnOutstandingActionClickable,
        InconsistencyErrorsCallbacks {
    /**
     * Raised by setLogin and cleared in every onCreate, so recreation resets it. Only
     * addProgressFragment reads it.
     */
    private Boolean mIsLogin;
    //
    // Activity related methods
    //

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_outstanding_actions);

        // A restored state already holds the list fragment, so adding it again would put a
        // duplicate in the container.
        if (savedInstanceState == null) {
            final long propertyId;
            final String propertyName;
            // Without the extra the property id is -1. A missing name extra yields null, and only
            // a null intent yields an empty name.
            if (getIntent() != null) {
                propertyId = getIntent().getLongExtra("com.velvivo.extra.PROPERTY_ID", -1);
                propertyName = getIntent().getStringExtra("com.velvivo.extra.PROPERTY_NAME");
            } else {
                propertyId = -1;
                propertyName = "";
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.containerAction,
                            OutstandingActionsFragment.newInstance(propertyId, propertyName))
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

                // Shows the smart sync help while a fragment with that tag is attached and
                // visible, and the outstanding-action help otherwise.
                if ((fragment != null) && fragment.isVisible()) {
                    showHelp(R.drawable.help_smart_sync);
                } else {
                    showHelp(R.drawable.help_outstanding_action_list);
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
        // During a flagged login the progress title is blank; otherwise it is the action list
        // title.
        if (mIsLogin) {
            progressFragment.mPropertyName = "";
        } else {
            progressFragment.mPropertyName =
                    getString(R.string.action_list);
        }

        progressFragment.setInconsistencyErrorsCallbacks(this);
        // Covers the whole window through android.R.id.content rather than just the list
        // container. The fragment reaches showInsonsistencyErrors through the callback set above.
        transaction.add(android.R.id.content, progressFragment);
        transaction.commit();
    }

    @Override
    public void showInsonsistencyErrors() {
        showInconsistencyErrorsDialog();
    }

    @Override
    protected void hideContent() {
        // Null until onCreate's transaction has added the fragment, in which case nothing is
        // hidden.
        final Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.containerAction);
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
                .findFragmentById(R.id.containerAction);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().show(fragment).commit();
        }
    }

    @Override
    public void hideProgressFragment() {
        // Only asks for the progress screen to be hidden. The local broadcast never leaves the app
        // process, and the receiver for this action removes it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.velvivo.service.broadcast.ACTION_HIDE_SMARTSYNC"));
    }

    //
    // OutstandingActionsFragment methods
    //

    @Override
    public void onOutstandingActionClick(final long propertyId,
                                         final UserActionTable action) {
        // The inspection date is the moment of the tap, taken from the default calendar in the
        // device's time zone.
        final Date inspectionDate = Calendar.getInstance().getTime();
        // Copied into a local so it can be remapped below without touching the row object.
        long moduleActionId = action.getModuleActionId();

        // Map outstanding-action module ids onto the ones the action screen expects:
        // 4 -> 1, 9 -> 3, 23 -> 22
        if (moduleActionId == PropertiesCategoryTable.RISK_MODULE_ACTION_ID) {
            // The else-if chain stops at the first match. For example, a row whose id equals
            // RISK_MODULE_ACTION_ID reaches the action screen as 1, and that new value is never
            // compared again.
            moduleActionId = 1L;
        } else if (moduleActionId == PropertiesCategoryTable.ENVIRONMENTAL_MODULE_ACTION_ID) {
            moduleActionId = 3L;
        } else if (moduleActionId == PropertiesCategoryTable.BUSINESS_MODULE_ACTION_ID) {
            moduleActionId = 22L;
        }

        // Any other module id passes through unchanged. The raw inspection id and
        // outstanding action id come from the tapped row.
        final Intent intent = ActionActivity
                .getStartIntent(this, propertyId,
                        moduleActionId,
                        inspectionDate,
                        action.getInspectionRawId(),
                        action.getOutstandingActionId(),
                        true,
                        true,
                        false,
                        false);
        // Started without awaiting a result, so this list is not told when the action screen
        // closes.
        startActivity(intent);
    }
}
