/*
 * Base dialog fragment that resizes its window on every resume to fixed pixel sizes read from
 * dimension resources, choosing the phone pair or the tablet pair by Utils.isDevicePhone().
 */
package com.velvivo.ui.dialogs;

import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.velvivo.R;
import com.velvivo.util.Utils;

public class ExtendedDialogFragment extends DialogFragment {

    @Override
    public void onResume() {
        super.onResume();

        int width;
        int height;

        // Pick the dialog size from the dimension resources for phones or tablets
        if (Utils.isDevicePhone()) {
            width = getResources().getDimensionPixelSize(R.dimen.dialog_width_phone);
            height = getResources().getDimensionPixelSize(R.dimen.dialog_height_phone);

        } else {
            width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
            height = getResources().getDimensionPixelSize(R.dimen.dialog_height);
        }

        Window window = getDialog().getWindow();
        // With no window the dialog keeps its default size; subclasses get this sizing by
        // extending the class.
        if (window != null)
            window.setLayout(width, height);
    }
}
