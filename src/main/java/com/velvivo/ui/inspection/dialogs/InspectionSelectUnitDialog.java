package com.velvivo.ui.inspection.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.db.model.properties.properties.UnitsTable;

/**
 * Single-choice list of one property's units, with the inspection's current unit checked. It
 * reports a pick, a cancel or a dismiss without a pick (the inspection then has no unit) to the
 * host activity.
 */
public class InspectionSelectUnitDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, DialogInterface.OnClickListener {

	private static final int LOADER = 1;
	private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
	private static final String ARG_UNIT_ID = "ARG_UNIT_ID";

	private SimpleCursorAdapter mSimpleCursorAdapter;
	private OnUnitSelected mOnUnitSelected;
	/** The current unit's id as stored on the inspection; "0" or null means no unit. */
	private String mUnitId;
	/** Set once the user has picked a unit, so dismiss/cancel are not reported. */
	private boolean choiceDone = false;

	public static InspectionSelectUnitDialog newInstance(long propertyId, String unitId) {
		InspectionSelectUnitDialog f = new InspectionSelectUnitDialog();
		Bundle args = new Bundle();
		args.putLong(ARG_PROPERTY_ID, propertyId);
		args.putString(ARG_UNIT_ID, unitId);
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
			mOnUnitSelected = (OnUnitSelected) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnUnitSelected");
		}
	}

	@Override
	public void onDetach() {
		mOnUnitSelected = null;
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		choiceDone = false;
		if (getArguments() != null) {
			mUnitId = getArguments().getString(ARG_UNIT_ID);
			Bundle b = new Bundle();
			b.putLong(ARG_PROPERTY_ID, getArguments().getLong(ARG_PROPERTY_ID, -1));
			getLoaderManager().initLoader(LOADER, b, this);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mSimpleCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.select_dialog_singlechoice, null,
				new String[]{UnitsTable.COLUMN_NAME}, new int[]{android.R.id.text1}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		// -1 leaves every row unchecked. The current unit is checked once the cursor arrives.
		b.setSingleChoiceItems(mSimpleCursorAdapter, -1, this);
		AlertDialog d = b.create();
		d.setCanceledOnTouchOutside(true);
		return d;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		long propertyId = bundle.getLong(ARG_PROPERTY_ID, -1);
		return new CursorLoader(getActivity(), UnitsTable.CONTENT_URI, null,
				UnitsTable.COLUMN_PROPERTY_ID + "=?", new String[]{String.valueOf(propertyId)}, UnitsTable.COLUMN_NAME);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mSimpleCursorAdapter.changeCursor(data);
		if (mUnitId == null || getDialog() == null) return;
		// Check the current unit, if it is in the list
		ListView listView = ((AlertDialog) getDialog()).getListView();
		for (int i = 0; i < mSimpleCursorAdapter.getCount(); i++) {
			Cursor c = (Cursor) mSimpleCursorAdapter.getItem(i);
			if (mUnitId.equals(String.valueOf(c.getLong(c.getColumnIndex("id"))))) {
				listView.setItemChecked(i, true);
				listView.setSelection(i);
				break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mSimpleCursorAdapter.changeCursor(null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mOnUnitSelected == null) return;
		ListView lv = ((AlertDialog) dialog).getListView();
		UnitsTable unit = new UnitsTable((Cursor) lv.getAdapter().getItem(which));
		// Set before dismiss(), so the onDismiss this triggers is not reported.
		choiceDone = true;
		mOnUnitSelected.onInspectionUnitSelected(unit.getId(), unit.getName());
		this.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (!choiceDone && mOnUnitSelected != null) {
			mOnUnitSelected.onUnitSelectCancel();
		}
	}

	/**
	 * A cancel also leads here, so backing out without a pick reports onUnitSelectCancel and then
	 * onUnitSelectDismiss. The dismiss that comes with recreating the activity is not reported.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (!choiceDone && mOnUnitSelected != null
				&& !(getActivity() != null && getActivity().isChangingConfigurations())) {
			mOnUnitSelected.onUnitSelectDismiss();
		}
	}

	public interface OnUnitSelected {
		void onInspectionUnitSelected(long id, String name);

		void onUnitSelectCancel();

		void onUnitSelectDismiss();
	}
}
