/*
 * Shows a single-choice dialog listing the inspection sub types of one property and inspection
 * type, and reports the picked sub type id to the hosting activity. onCreate reads the ids that
 * newInstance stored and starts the loader, and onCreateDialog builds an adapter that has no
 * cursor yet. onLoadFinished swaps the loaded cursor in and checks the row matching the previously
 * chosen id. A click reports that row's "id", sets choiceDone and dismisses. Dismiss and cancel
 * reach the host only while choiceDone is false, and the host must implement OnSubTypeSelected.
 */
package com.velvivo.ui.inspection.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.db.model.properties.properties.InspectionSubTypesTable;

public class InspectionSubTypeDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, DialogInterface.OnClickListener
{

	private SimpleCursorAdapter mSimpleCursorAdapter;
	private static final int LOADER = 1;
	private OnSubTypeSelected mSubTypeSelected;
	private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
	private static final String ARG_INSPECTION_TYPE_ID = "ARG_INSPECTION_TYPE_ID";
	private static final String ARG_INSPECTION_SUB_TYPE_ID = "ARG_INSPECTION_SUB_TYPE_ID";

	/**
	 * Sub type to pre-check once the list loads; -1, the default when the argument is absent,
	 * skips the check.
	 */
	private long mInspectionSubTypeId;
	/** Set once the user has picked an item, so dismiss/cancel are not reported to the listener. */
	private boolean choiceDone = false;

	/**
	 * Stores the three ids in the arguments bundle so they survive fragment recreation; pass -1 as
	 * inspectionSubTypeId to open with nothing checked.
	 */
	public static InspectionSubTypeDialogFragment newInstance(long propertyId, long inspectionTypeId, long inspectionSubTypeId) {
		InspectionSubTypeDialogFragment f = new InspectionSubTypeDialogFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_PROPERTY_ID, propertyId);
		args.putLong(ARG_INSPECTION_TYPE_ID, inspectionTypeId);
		args.putLong(ARG_INSPECTION_SUB_TYPE_ID, inspectionSubTypeId);
		f.setArguments(args);
		return f;
	}

	/**
	 * Keeps the host as listener; a non-Activity context, or an Activity not implementing
	 * OnSubTypeSelected, fails here with ClassCastException.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (!(context instanceof Activity)) {
			throw new ClassCastException(context.toString() + " context is not an Activity");
		}
		try {
			mSubTypeSelected = (OnSubTypeSelected) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnSubTypeSelected");
		}
	}

	@Override
	public void onDetach() {
		// Cleared so onClick returns early instead of calling a detached host.
		mSubTypeSelected = null;
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset on each creation, so a recreated fragment reports dismiss and cancel again until a
		// new pick is made.
		choiceDone=false;
		if (getArguments() != null) {
			long propertyId = getArguments().getLong(ARG_PROPERTY_ID, -1);
			long inspectionTypeId = getArguments().getLong(ARG_INSPECTION_TYPE_ID, -1);
			mInspectionSubTypeId = getArguments().getLong(ARG_INSPECTION_SUB_TYPE_ID, -1);
			// Only the property and inspection type ids go to the loader; the sub type id stays in
			// the field for use after loading.
			Bundle b = new Bundle();
			b.putLong(ARG_PROPERTY_ID, propertyId);
			b.putLong(ARG_INSPECTION_TYPE_ID, inspectionTypeId);
			getLoaderManager().initLoader(LOADER, b, this);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The adapter starts without a cursor and maps the "name" column to text1; rows appear
		// when onLoadFinished supplies the cursor.
		mSimpleCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.select_dialog_singlechoice, null, new String[] { "name" }, new int[] { android.R.id.text1 }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		// Position -1 means no row is checked initially; clicks come back to this fragment's
		// onClick.
		b.setSingleChoiceItems(mSimpleCursorAdapter, -1, this);
		AlertDialog d = b.create();
		// A touch outside cancels, which reaches onCancel and, with no pick made, the host's
		// onCancel.
		d.setCanceledOnTouchOutside(true);
		return d;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		long propertyId = bundle.getLong(ARG_PROPERTY_ID, -1);
		long inspectionTypeId = bundle.getLong(ARG_INSPECTION_TYPE_ID, -1);

		// Sub types are addressed as CONTENT_URI/<propertyId>/<inspectionTypeId>
		Uri inspectionSubTypesUri = ContentUris.withAppendedId(ContentUris.withAppendedId(InspectionSubTypesTable.CONTENT_URI, propertyId), inspectionTypeId);
		return new CursorLoader(getActivity(), inspectionSubTypesUri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// changeCursor also closes the previous cursor, and the content observer flag keeps the
		// list in step with provider changes.
		mSimpleCursorAdapter.changeCursor(data);
		if (mInspectionSubTypeId > -1) {
			// Check the previously chosen sub type, if it is in the list
			ListView listView = ((AlertDialog) getDialog()).getListView();
			// Linear scan over every row; for example, a stored id of 7 found in the third row
			// checks and scrolls to position 2, and with no match nothing is checked.
			int end = mSimpleCursorAdapter.getCount();
			Cursor c;
			long subTypeId;
			for (int i = 0; i < end; i++) {
				c = (Cursor) mSimpleCursorAdapter.getItem(i);
				subTypeId = c.getLong(c.getColumnIndex("id"));
				if (subTypeId == mInspectionSubTypeId) {
					listView.setItemChecked(i, true);
					listView.setSelection(i);
					break;
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mSimpleCursorAdapter.changeCursor(null);
	}

	/**
	 * Callbacks for the host: the picked sub type id, or notice that the dialog closed without a
	 * pick.
	 */
	public interface OnSubTypeSelected {
		void onInspectionSubTypeSelected(long id);
		void onDismiss();
		void onCancel();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(mSubTypeSelected == null) return;
		ListView lv = ((AlertDialog) dialog).getListView();
		// The adapter hands back its cursor moved to position which, so "id" is read from the
		// clicked row.
		Cursor c = (Cursor) lv.getAdapter().getItem(which);
		long subTypeId = c.getLong(c.getColumnIndex("id"));
		mSubTypeSelected.onInspectionSubTypeSelected(subTypeId);
		// Set before dismiss so the onDismiss it triggers does not also report to the host.
		choiceDone=true;
		this.dismiss();
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(!choiceDone) {
			mSubTypeSelected.onDismiss();
		}
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if(!choiceDone) {
			mSubTypeSelected.onCancel();
		}
	}
}
