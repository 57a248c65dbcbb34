/*
 * Shows a titled list dialog of upload sources and forwards the tapped item to the host activity.
 * newInstance puts the image-only flag, the from-dialog flag and the id into the arguments bundle,
 * and keeps the UploadFragment in a plain field. onCreate reads the arguments back, onCreateDialog
 * picks which choice array to show, and onClick turns the tapped index into one listener call that
 * carries the stored values.
 */
package com.velvivo.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.velvivo.R;
import com.velvivo.ui.fragments.UploadFragment;

public class UploadDialogFragment extends DialogFragment implements Dialog.OnClickListener {

    private static final String ARG_IS_ONLY_IMAGE = "ARG_IS_ONLY_IMAGE";
    private static final String ARG_RAW_ID = "ARG_RAW_ID";
    private static final String ARG_IS_FROM_DIALOG = "ARG_IS_FROM_DIALOG";

    /**
     * Set to the host activity in onAttach and cleared in onDetach, so callbacks reach the
     * activity only while the dialog is attached.
     */
    private OnUploadDialogListener mListener;

    private boolean mIsOnlyImage = false;

    /**
     * Kept as a field rather than in the arguments bundle, and passed only to the camera and
     * gallery callbacks.
     */
    private UploadFragment mUploadFragment;

    private boolean mIsFromDialog = false;

    /**
     * Boxed, so it stays null when no arguments were set; otherwise it holds the stored id, or -1
     * when the key is absent.
     */
    private Long mId;

    public UploadDialogFragment() {
    }

    public static UploadDialogFragment newInstance(final boolean isOnlyImage, final boolean isFromDialog, final long id, final UploadFragment uploadFragment) {
        final UploadDialogFragment fragment = new UploadDialogFragment();
        final Bundle args = new Bundle();
        args.putBoolean(ARG_IS_ONLY_IMAGE, isOnlyImage);
        args.putLong(ARG_RAW_ID, id);
        args.putBoolean(ARG_IS_FROM_DIALOG, isFromDialog);
        fragment.mUploadFragment = uploadFragment;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Attaching fails early unless the host is an Activity that implements
        // OnUploadDialogListener, so onClick can call mListener without a type check.
        if (!(context instanceof Activity)) {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }

        try {
            mListener = (OnUploadDialogListener) context;
        } catch (final ClassCastException e) {
            throw (ClassCastException) new ClassCastException(context.toString() + " must implement OnUploadDialogListener").initCause(e);
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsOnlyImage = getArguments().getBoolean(ARG_IS_ONLY_IMAGE, false);
            mId = getArguments().getLong(ARG_RAW_ID, -1);
            mIsFromDialog = getArguments().getBoolean(ARG_IS_FROM_DIALOG, false);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Image-only mode swaps in a separate string array, so the set and order of the listed
        // choices depend on this flag.
        final int resource = mIsOnlyImage ? R.array.upload_choices_only_images : R.array.upload_choices;
        final String[] choices = getResources().getStringArray(resource);
        final AlertDialog dialog = builder.setTitle(getString(R.string.upload_dialog_title)).setItems(choices, this).create();
        // A tap outside the dialog closes it without calling onClick, so no listener method runs.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int choice) {
        // The index is the item's position in the shown array: 0 takes a picture, 1 picks from the
        // gallery and 2 picks a file. Index 2 is reached only if the array has a third entry, and
        // any other index does nothing.
        switch (choice) {
            case 0:
                mListener.onTakePicture(mId, mIsFromDialog, mUploadFragment);
                break;
            case 1:
                mListener.onTakeFromGallery(mId, mIsFromDialog, mUploadFragment);
                break;
            case 2:
                mListener.onTakeFileFromFS(mId);
                break;
        }
    }

    /**
     * Must be implemented by the host activity, which onAttach checks with a cast.
     */
    public interface OnUploadDialogListener {
        void onTakePicture(final long id, final boolean isFromDialog, final UploadFragment uploadFragment);

        void onTakeFromGallery(final long id, final boolean isFromDialog, final UploadFragment uploadFragment);

        void onTakeFileFromFS(final long id);
    }
}
