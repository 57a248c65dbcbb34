/*
 * Shows a dialog that asks the user to mark an action complete, either as prescribed or by another
 * means with typed details, and reports the choice back to the hosting activity. onAttach captures
 * the activity as the OnCompleteAction listener. newInstance packs two flags into the arguments,
 * onCreate reads them back, and onViewCreated uses them to hide a toggle that is not allowed. The
 * two toggles act as a radio pair and enable or clear the details box, and the complete button
 * checks the selection before calling the listener and dismissing.
 */
package com.velvivo.ui.action.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.velvivo.R;
import com.velvivo.ui.dialogs.NotificationDialogFragment;

public class CompleteActionDialogFragment extends DialogFragment {
    public static final String TAG = "CompleteActionDialogFragment";
    /**
     * Tag used when this fragment shows its own error dialogs.
     */
    public static final String DIALOG_TAG = "dialog_tag";
    // the fragment initialization parameters
    private static final String ARG_COMPLETE_PRESCRIBED_ACL = "ARG_COMPLETE_PRESCRIBED_ACL";
    private static final String ARG_COMPLETE_OTHER_ACL = "ARG_COMPLETE_OTHER_ACL";

    // Activity attached to this dialog
    private OnCompleteAction mOnCompleteAction;

    /**
     * Which completion options are allowed; both stay false when the fragment has no arguments,
     * because onCreate sets them only when a Bundle exists.
     */
    private boolean mActionCompletePrescribedACL;
    private boolean mActionCompleteOtherACL;

    // UI
    private ToggleButton mTogglePrescribedCompleted;
    private ToggleButton mToggleOtherCompleted;
    private EditText mCompletionDetails;
    private Button mCompleteButton;

    public interface OnCompleteAction {
        /**
         * reason is "prescribed" or "other"; otherDetails holds the typed text for "other" and is
         * null for "prescribed".
         */
        void onCompleteActionPressed(String reason, String otherDetails);
    }

    /**
     * The flags travel in the arguments Bundle so they are restored with the fragment, and
     * onCreate reads them back.
     */
    public static CompleteActionDialogFragment newInstance(long actionID,
                          boolean actionCompletePrescribedACL, boolean actionCompleteOtherACL) {
        Bundle args = new Bundle();
        CompleteActionDialogFragment dialogFragment = new CompleteActionDialogFragment();
        args.putBoolean(ARG_COMPLETE_PRESCRIBED_ACL, actionCompletePrescribedACL);
        args.putBoolean(ARG_COMPLETE_OTHER_ACL, actionCompleteOtherACL);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // can only attach a fragment to an activity context
        if (!(context instanceof Activity)) {
            // Checked before the cast below so that a non-Activity context gets its own message.
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }

        try {
            mOnCompleteAction = (OnCompleteAction) context;
        } catch (ClassCastException e) {
            // initCause keeps the original cast failure attached as the cause.
            throw (ClassCastException) new ClassCastException(context.toString()
                    + " must implement OnCompleteAction").initCause(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        if (args != null) {
            // A missing key defaults to true, which leaves that option shown.
            mActionCompletePrescribedACL = args.getBoolean(ARG_COMPLETE_PRESCRIBED_ACL, true);
            mActionCompleteOtherACL = args.getBoolean(ARG_COMPLETE_OTHER_ACL, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_complete_action_dialog, container, false);

        // Set dialog Title
        getDialog().setTitle(R.string.complete_dialog_title);
        // don't dismiss dialog on outside click
        getDialog().setCanceledOnTouchOutside(false);
        // center the title
        TextView titleView = (TextView) getDialog().findViewById(android.R.id.title);
        // findViewById can return null when the dialog has no title view, so the gravity is set
        // only if one is found.
        if(titleView != null){
            titleView.setGravity(Gravity.CENTER);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // find views
        mTogglePrescribedCompleted = view.findViewById(R.id.toggle_prescribed);
        mToggleOtherCompleted = view.findViewById(R.id.toggle_other);
        mCompletionDetails = view.findViewById(R.id.other_completed_details);
        mCompleteButton = view.findViewById(R.id.complete_action_in_dialog);

        // customise UI
        initListeners();

        // determine if only one option to complete should be shown
        if (!mActionCompleteOtherACL) {
            mToggleOtherCompleted.setVisibility(View.GONE);
            // adjust linear layout params
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight = 1.0f;
            // setMarginStart and setMarginEnd exist from API 17, so older levels get no side
            // margins.
            if (Build.VERSION.SDK_INT < 17) {
                // do nothing as no marginStart or marginEnd in APIs lower than 17
            } else {
                lp.setMarginStart(getResources().getInteger(R.integer.toggle_button_margin));
                lp.setMarginEnd(getResources().getInteger(R.integer.toggle_button_margin));
            }
            mTogglePrescribedCompleted.setLayoutParams(lp);

        } else if (!mActionCompletePrescribedACL) {
            mTogglePrescribedCompleted.setVisibility(View.GONE);
            // adjust linear layout params
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight = 1.0f;
            if (Build.VERSION.SDK_INT < 17) {
                // do nothing as no marginStart or marginEnd in APIs lower than 17
            } else {
                lp.setMarginStart(getResources().getInteger(R.integer.toggle_button_margin));
                lp.setMarginEnd(getResources().getInteger(R.integer.toggle_button_margin));
            }
            mToggleOtherCompleted.setLayoutParams(lp);
        }
    }

    private void initListeners() {
        // A ToggleButton flips its own checked state before onClick runs, so a tap on an already
        // checked toggle unchecks it. Re-checking it here and unchecking the other toggle gives
        // radio-button behaviour.
        mTogglePrescribedCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // should work like radio button (can't toggle off, but can toggle to other one)
                if(!mTogglePrescribedCompleted.isChecked()) {
                    mTogglePrescribedCompleted.setChecked(true);
                }
                mToggleOtherCompleted.setChecked(false);
                // Choosing prescribed disables the details box and clears its text.
                setCompletionDetailsEditBox(false);
            }
        });

        mToggleOtherCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // should work like radio button (can't toggle off, but can toggle to other one)
                if(!mToggleOtherCompleted.isChecked()) {
                    mToggleOtherCompleted.setChecked(true);
                }
                mTogglePrescribedCompleted.setChecked(false);
                // Choosing other enables the box so the alternative action can be typed.
                setCompletionDetailsEditBox(true);
            }
        });

        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Pressed Complete Button");
                // With neither toggle checked, no reason has been chosen, so an error dialog is
                // shown and this dialog stays open.
                if(!mTogglePrescribedCompleted.isChecked() && !mToggleOtherCompleted.isChecked()) {
                    NotificationDialogFragment errorDialogFragment = NotificationDialogFragment
                            .newInstance(0,
                                    "Error", "Please select a completion reason.",
                                    NotificationDialogFragment.DialogType.ONLY_POSITIVE);
                    errorDialogFragment.show(getFragmentManager(), DIALOG_TAG);
                } else if (mToggleOtherCompleted.isChecked()
                        && mCompletionDetails.getText().toString().equals("")) {
                    NotificationDialogFragment errorDialogFragment = NotificationDialogFragment
                            .newInstance(0,
                                    "Error", "Please enter the alternative action you took.",
                                    NotificationDialogFragment.DialogType.ONLY_POSITIVE);
                    errorDialogFragment.show(getFragmentManager(), DIALOG_TAG);
                } else {
                    Log.i(TAG, mCompletionDetails.getText().toString());
                    // The listeners keep the toggles exclusive, so the "other" toggle's state
                    // alone picks the reason.
                    if (mToggleOtherCompleted.isChecked()) {
                        mOnCompleteAction.onCompleteActionPressed("other",
                                mCompletionDetails.getText().toString());
                    } else {
                        mOnCompleteAction.onCompleteActionPressed("prescribed", null);
                    }
                    // Dismissal happens only after the listener call; both error paths leave the
                    // dialog open for correction.
                    dismiss();
                }
            }
        });
    }

    /**
     * Disabling also clears the text and the hint, so switching back to other starts with an empty
     * box and the hint restored.
     */
    private void setCompletionDetailsEditBox(boolean isEnabled) {
        if (isEnabled) {
            mCompletionDetails.setEnabled(true);
            mCompletionDetails.setHint(R.string.other_completed_details_default);
            // The box becomes focusable in touch mode so that a tap can focus it once it is
            // enabled.
            mCompletionDetails.setFocusableInTouchMode(true);
        } else {
            mCompletionDetails.setEnabled(false);
            mCompletionDetails.setHint("");
            mCompletionDetails.setText(null);
        }
    }
}
