package com.velvivo.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.velvivo.R;
import com.velvivo.ui.fragments.UploadFragment;

/**
 * Helper class that is used to display an alert dialog with parameters passed as arguments of the dialog.
 */
public class NotificationDialogFragment extends DialogFragment {

    //****************************************************************************************************************
    // Definition of enums to control the buttons and action that will take place after the dialog is selected
    //****************************************************************************************************************

    /**
     * Indicates the action that took place when the user selects the dialog
     */
    public enum DialogChoose {
        /**
         * Tells the listener which button was pressed.
         */
        POSITIVE,
        NEGATIVE
    }


    /**
     * Picks which buttons appear; only POSITIVE_NEGATIVE consults DialogButtonsStyle, the
     * single-button types always use the system Ok or Cancel label.
     */
    public enum DialogType {
        ONLY_POSITIVE,
        ONLY_NEGATIVE,
        POSITIVE_NEGATIVE
    }

    /**
     * Label pair used only when the type is POSITIVE_NEGATIVE.
     */
    public enum DialogButtonsStyle {
        OKCANCEL,
        YESNO,
        CANCELCONFIRM
    }

    //****************************************************************************************************************
    // Keys for the fragment arguments
    //****************************************************************************************************************
    private static final String BUTTON_STYLE = "BUTTON_STYLE";
    private static final String DATA = "DATA";
    private static final String DIALOG_ID = "DIALOG_ID";
    private static final String DIALOG_TYPE = "DIALOG_TYPE";
    private static final String MESSAGE = "MESSAGE";
    private static final String TITLE = "TITLE";

    private Bundle mBundle;
    private DialogButtonsStyle mButtonStyle;
    private int mDialogId;
    private DialogType mDialogType;
    private String mMessage;
    private OnDialogChoosen mOnDialogChoosen;
    /**
     * Set directly on the instance in newInstance rather than through the arguments, so a
     * recreated fragment has it null.
     */
    private UploadFragment mUploadFragment;
    private String mTitle;

    //****************************************************************************************************************
    // Methods that will determine the action to be taken according to the one clicked by the user
    //****************************************************************************************************************
    private final DialogInterface.OnClickListener mPositive = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            choose(mDialogId, DialogChoose.POSITIVE, mBundle);
        }
    };

    private final DialogInterface.OnClickListener mNegative = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            choose(mDialogId, DialogChoose.NEGATIVE, mBundle);
        }
    };


    //****************************************************************************************************************
    // Methods
    //****************************************************************************************************************

    /**
     * Interface that should be implemented by all the activities that want to consume the choose of one of the
     * buttons in the dialog
     */
    public interface OnDialogChoosen {
        /**
         * uploadFragment is null unless the seven-argument newInstance was used.
         */
        void onDialogPressed(int dialogId, DialogChoose choose, Bundle bundle, UploadFragment uploadFragment);
    }



    /**
     * Defaults to Ok and Cancel labels and no extra data.
     */
    @SuppressWarnings("unused")
    public static NotificationDialogFragment newInstance(int dialogId, String title, String message, DialogType type) {
        return NotificationDialogFragment.newInstance(dialogId,title,message,type,DialogButtonsStyle.OKCANCEL, null);
    }

    /**
     * Create a new instance of this fragment
     *
     * @param dialogId  The dialog id that will be sent back to the activity containing the callback of this fragment.
     * @param title     The title of the dialog
     * @param message   The message that will be displayed in the dialog
     * @param type      The type of dialog, it defines if the dialog will have buttons ok, cancel, ok and cancel
     * @param buttonStyle   The style that defines the button labels
     * @param bundle        Information that will be send back to the caller in the choose event
     * @param uploadFragment
     *      Upload Fragment that will continue to execute the upload of the files after dialog is selected
     *
     * @return A new instance of fragment NotificationDialogFragment.
     */
    public static NotificationDialogFragment newInstance(int dialogId, String title, String message, DialogType type, DialogButtonsStyle buttonStyle, Bundle bundle, UploadFragment uploadFragment) {
        Bundle args = new Bundle();
        // The data bundle is only stored when given, so onCreate reads null for it otherwise.
        if (bundle!=null)
            args.putBundle(DATA,bundle);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putInt(DIALOG_ID,dialogId);
        args.putSerializable(DIALOG_TYPE,type);
        args.putSerializable(BUTTON_STYLE,buttonStyle);

        NotificationDialogFragment fragment = new NotificationDialogFragment();
        fragment.mUploadFragment = uploadFragment;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create a new instance of this fragment
     *
     * @param dialogId  The dialog id that will be sent back to the activity containing the callback of this fragment.
     * @param title     The title of the dialog
     * @param message   The message that will be displayed in the dialog
     * @param type      The type of dialog, it defines if the dialog will have buttons ok, cancel, ok and cancel
     * @param buttonStyle   The style that defines the button labels
     * @param bundle        Information that will be send back to the caller in the choose event
     *
     * @return A new instance of fragment NotificationDialogFragment.
     */
    public static NotificationDialogFragment newInstance(int dialogId, String title, String message, DialogType type, DialogButtonsStyle buttonStyle, Bundle bundle) {

        return NotificationDialogFragment.newInstance(dialogId,title,message,type,buttonStyle,bundle,null);

    }

    /**
     * Create a new instance of this fragment
     *
     * @param dialogId
     *      The dialog id that will be sent back to the activity containing the callback of this fragment.
     * @param title
     *      The title of the dialog
     * @param message
     *      The message that will be displayed in the dialog
     * @param type
     *      The type of dialog, it defines if the dialog will have buttons ok, cancel, ok and cancel
     * @param buttonStyle
     *      The style that defines the button labels
     * @return
     *      A new instance of fragment NotificationDialogFragment.
     */
    public static NotificationDialogFragment newInstance(int dialogId, String title, String message, DialogType type, DialogButtonsStyle buttonStyle) {
        return newInstance(dialogId,title,message,type,buttonStyle,null);
    }

    /**
     * The host activity must implement OnDialogChoosen; otherwise attaching throws at once.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnDialogChoosen)
            mOnDialogChoosen = (OnDialogChoosen) activity;
        else
            throw new ClassCastException(activity.toString()
                    + " must implement OnDialogChoosen");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mBundle = getArguments().getBundle(DATA);
            mDialogId = getArguments().getInt(DIALOG_ID);
            mTitle = getArguments().getString(TITLE);
            mMessage = getArguments().getString(MESSAGE);
            mDialogType = (DialogType) getArguments().getSerializable(DIALOG_TYPE);
            mButtonStyle = (DialogButtonsStyle) getArguments().getSerializable(BUTTON_STYLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(mTitle);
        builder.setMessage(mMessage);

        // A null type throws here, so every newInstance path must supply one.
        switch (mDialogType){

            case ONLY_POSITIVE:
                builder.setPositiveButton(getString(android.R.string.ok), mPositive);
                break;

            case ONLY_NEGATIVE:
                builder.setNegativeButton(getString(android.R.string.cancel), mNegative);
                break;

            case POSITIVE_NEGATIVE:
                // Both buttons are set here, with labels chosen by the style.
                setType(builder,mButtonStyle);
                break;
        }

        return builder.create();
    }


    private void setType(AlertDialog.Builder builder, DialogButtonsStyle buttonStyle){

        switch (buttonStyle){

            case OKCANCEL:
                builder.setPositiveButton(getString(android.R.string.ok), mPositive);
                builder.setNegativeButton(getString(android.R.string.cancel), mNegative);
                break;

            case YESNO:
                builder.setPositiveButton(getString(R.string.dialog_yes), mPositive);
                builder.setNegativeButton(getString(R.string.dialog_no), mNegative);
                break;

            case CANCELCONFIRM:
                builder.setPositiveButton(getString(R.string.dialog_confirm), mPositive);
                builder.setNegativeButton(getString(R.string.dialog_cancel), mNegative);
                break;
        }

    }

    /**
     * Callback method of the dialog calling the onDialogPressed activity
     *
     * @param dialogId The dialog id passed back to the listener
     * @param pressed The button that was pressed
     * @param data Information that was to be send back the source with
     */
    private void choose(int dialogId, DialogChoose pressed, Bundle data) {

        // It was not possible to call the controller, therefore halt the operation
        if (mOnDialogChoosen == null) {
            return;
        }


        mOnDialogChoosen.onDialogPressed(dialogId, pressed, data, mUploadFragment);
    }

}
