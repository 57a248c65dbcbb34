/*
 * newInstance stores the mode and the pre-checked index in the arguments, and onCreateDialog reads
 * them back to choose the string array and bound the index. The host activity is captured as the
 * listener in onAttach and cleared in onDetach. A tap reports its index through that listener and
 * then dismisses the dialog.
 */
package com.velvivo.ui.inspection.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;

import com.velvivo.R;

/**
 * Single-choice list for the "will be" row of an inspection. Mode 1 (a normal inspection) lists
 * R.array.dialog_item_inspection_date, mode 2 (a scheduled one) R.array.dialog_item_inspection_date_shed.
 * The tapped index is reported to the host activity.
 */
public class InspectionDateTypeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	/**
	 * Any mode other than MODE_SCHEDULED shows the normal list.
	 */
	public static final int MODE_NORMAL = 1;
	public static final int MODE_SCHEDULED = 2;

	private static final String ARG_MODE = "ARG_MODE";
	private static final String ARG_SELECTED = "ARG_SELECTED";

	private OnInspectionDateSelected mOnInspectionDateSelected;

	/**
	 * selected is the index checked when the list opens; -1 (or any index outside the list)
	 * checks nothing.
	 */
	public static InspectionDateTypeDialogFragment newInstance(int mode, int selected) {
		InspectionDateTypeDialogFragment f = new InspectionDateTypeDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_MODE, mode);
		args.putInt(ARG_SELECTED, selected);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (!(context instanceof Activity)) {
			throw new ClassCastException(context.toString() + " context is not an Activity");
		}
		try {
			// A host that does not implement OnInspectionDateSelected makes attaching fail with
			// this exception.
			mOnInspectionDateSelected = (OnInspectionDateSelected) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnInspectionDateSelected");
		}
	}

	@Override
	public void onDetach() {
		// Once cleared, a click arriving after detach is dropped by the check in onClick.
		mOnInspectionDateSelected = null;
		super.onDetach();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without arguments, the mode is normal and nothing is checked.
		int mode = getArguments() != null ? getArguments().getInt(ARG_MODE, MODE_NORMAL) : MODE_NORMAL;
		int selected = getArguments() != null ? getArguments().getInt(ARG_SELECTED, -1) : -1;

		String[] items = getResources().getStringArray(mode == MODE_SCHEDULED
				? R.array.dialog_item_inspection_date_shed : R.array.dialog_item_inspection_date);
		// For example, selected 5 with 3 items becomes -1.
		if (selected < 0 || selected >= items.length) {
			selected = -1;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.select_dialog_singlechoice, android.R.id.text1, items);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setSingleChoiceItems(adapter, selected, this);
		AlertDialog d = b.create();
		d.setCanceledOnTouchOutside(true);
		return d;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mOnInspectionDateSelected == null) return;
		// The index refers to the array for the current mode, so the same number means a different
		// entry in each mode.
		mOnInspectionDateSelected.onInspectionDateTypeSelected(which);
		// The host is called before the dialog closes.
		this.dismiss();
	}

	public interface OnInspectionDateSelected {
		void onInspectionDateTypeSelected(int inspectionDateType);
	}
}
