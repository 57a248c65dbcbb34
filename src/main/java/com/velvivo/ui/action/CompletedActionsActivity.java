/*
 * Shows the completed actions for one property and connects that list to the base activity's sync
 * flow. onCreate adds a CompletedActionsFragment to the content container once, built from the
 * property id and name extras. While a sync runs, hideContent and showContent toggle that same
 * fragment, and addProgressFragment lays a progress screen over everything. The progress screen's
 * title depends on the flag that setLogin raises, and it calls back here to show inconsistency
 * errors. Dialog button presses are passed to the content fragment when it can handle them.
 */
package com.velvivo.ui.action;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.ui.AbstractBaseActivity;
import com.velvivo.ui.action.fragment.CompletedActionsFragment;
import com.velvivo.ui.action.fragment.OutstandingActionsFragment;
import com.velvivo.ui.dialogs.NotificationDialogFragment;
import com.velvivo.ui.fragments.ProgressFragment;
import com.velvivo.ui.fragments.UploadFragment;
import com.velvivo.ui.interfaces.InconsistencyErrorsCallbacks;

public class CompletedActionsActivity
        extends AbstractBaseActivity
        implements OutstandingActionsFragment.OnOutstandingActionClickable,
        NotificationDialogFragment.OnDialogChoosen,
        InconsistencyErrorsCallbacks {
    /**
     * Set by setLogin and reset to false in every onCreate, so its value is lost when the activity
     * is recreated. addProgressFragment reads it to choose the progress title.
     */
    private Boolean mIsLogin;

    //
    // Activity related methods
    //

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_completed_actions);

        // On a restore the fragment manager has already put the list fragment back, so adding it
        // again here would stack a second copy in the container.
        if (savedInstanceState == null) {
            final long propertyId;
            final String propertyName;
            // A missing property id extra falls back to -1. A missing name extra gives null, and
            // only a null intent gives an empty name.
            if (getIntent() != null) {
                propertyId = getIntent().getLongExtra("com.velvivo.extra.PROPERTY_ID", -1);
                propertyName = getIntent().getStringExtra("com.velvivo.extra.PROPERTY_NAME");
            } else {
                propertyId = -1;
                propertyName = "";
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.containerCompletedAction,
                            CompletedActionsFragment.newInstance(propertyId, propertyName))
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
                // The help image follows what is on screen: the smart sync help while a fragment
                // with that tag is attached and visible, otherwise the completed-actions help.
                final Fragment fragment =
                        getSupportFragmentManager().findFragmentByTag(
                                "SMART_SYNC_PROP_FRAGMENT_TAG");

                if ((fragment != null) && fragment.isVisible()) {
                    showHelp(R.drawable.help_smart_sync);
                } else {
                    showHelp(R.drawable.help_completed_action_list);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //
    // AbstractBaseActivity methods
    //

    @Override
    protected void hideContent() {
        // The lookup is null until onCreate's transaction has added the fragment, and then nothing
        // is hidden. The commit runs asynchronously.
        final Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.containerCompletedAction);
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
                .findFragmentById(R.id.containerCompletedAction);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().show(fragment).commit();
        }
    }

    @Override
    public void onDialogPressed(final int whichButton, final NotificationDialogFragment.DialogChoose callbackType,
                                final Bundle args, final UploadFragment uploadFragment) {
        // Only the content fragment is told about the press, and only if it implements the
        // callback. The upload fragment received here is not forwarded; null goes in its place.
        final Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.containerCompletedAction);
        if (fragment != null) {
            if (fragment instanceof NotificationDialogFragment.OnDialogChoosen) {
                ((NotificationDialogFragment.OnDialogChoosen) fragment).onDialogPressed(whichButton, callbackType, args, null);
            }
        }
    }

    @Override
    protected void addProgressFragment() {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final ProgressFragment progressFragment = ProgressFragment.newInstance();
        // A flagged login gets an empty title; any other sync shows the completed actions title.
        if (mIsLogin) {
            progressFragment.mPropertyName = "";
        } else {
            progressFragment.mPropertyName =
                    getString(R.string.completed_actions);
        }
        progressFragment.setInconsistencyErrorsCallbacks(this);
        // Added over android.R.id.content, so it covers the whole screen rather than only the list
        // container.
        transaction.add(android.R.id.content, progressFragment);
        transaction.commit();
    }

    @Override
    public void showInsonsistencyErrors() {
        showInconsistencyErrorsDialog();
    }

    @Override
    public void hideProgressFragment() {
        // The progress fragment is not removed here. A local broadcast stays inside the app
        // process, and whatever receiver listens for this action does the hiding.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.velvivo.service.broadcast.ACTION_HIDE_SMARTSYNC"));
    }

    //
    // OutstandingActionsFragment
    //

    @Override
    public void onOutstandingActionClick(final long propertyId,
                                         final UserActionTable action) {
        // Tapping a completed action only shows a short toast with its module action id.
        Toast.makeText(this, "Action " + action.getModuleActionId() + " Pressed", Toast.LENGTH_SHORT).show();

    }
}
