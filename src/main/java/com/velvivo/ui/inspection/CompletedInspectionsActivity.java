package com.velvivo.ui.inspection;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velvivo.R;
import com.velvivo.ui.dialogs.NotificationDialogFragment;
import com.velvivo.ui.fragments.UploadFragment;
import com.velvivo.ui.inspection.fragments.CompletedInspectionsFragment;

/**
 * Hosts CompletedInspectionsFragment. A tapped inspection is read-only through the fragment itself. Dialog button presses
 * (removing the checked inspections) are forwarded to it.
 */
public class CompletedInspectionsActivity extends InspectionsListActivity
        implements NotificationDialogFragment.OnDialogChoosen {

    @Override
    protected Fragment newListFragment(final long propertyId, final String propertyName) {
        return CompletedInspectionsFragment.newInstance(propertyId, propertyName);
    }

    @Override
    protected int getTitleRes() {
        return R.string.label_completed_inspections;
    }

    /**
     * The list's dialogs (1: select at least one, 2: confirm removal) are shown through this
     * activity; the press goes to the fragment, which acts on a positive answer to dialog 2.
     */
    @Override
    public void onDialogPressed(final int dialogId, final NotificationDialogFragment.DialogChoose choose,
                                final Bundle args, final UploadFragment uploadFragment) {
        final Fragment fragment = getListFragment();
        if (fragment instanceof NotificationDialogFragment.OnDialogChoosen) {
            ((NotificationDialogFragment.OnDialogChoosen) fragment).onDialogPressed(dialogId, choose, args, null);
        }
    }
}
