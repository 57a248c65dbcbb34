/*
 * Shows a one-button alert whose title and message travel in the fragment arguments, and calls an
 * optional IErrorPositiveListener when OK is pressed, before dismissing.
 */
package com.velvivo.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {

    //tags
    private static final String TITLE = "TITLE";
    private static final String MESSAGE = "MESSAGE";

    public interface IErrorPositiveListener{
        void confirm();
    }

    /**
     * Set through setListener rather than the arguments, so a fragment rebuilt from its arguments
     * alone has no listener until it is set again.
     */
    private IErrorPositiveListener listener;

    public static ErrorDialogFragment newInstance(String title, String message) {
        Bundle arguments = new Bundle();

        arguments.putString(TITLE, title);
        arguments.putString(MESSAGE, message);

        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        errorDialogFragment.setArguments(arguments);

        return errorDialogFragment;
    }

    public void setListener(IErrorPositiveListener listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Requires creation through newInstance; otherwise getArguments() returns null here.
        String title = getArguments().getString(TITLE);
        String message = getArguments().getString(MESSAGE);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener runs before dismissal; with none set, OK only dismisses.
                        if (listener != null) listener.confirm();
                        ErrorDialogFragment.this.dismiss();
                    }
                })
                .create();
    }
}
