/*
 * Shows a single-choice dialog of the inspection types loaded for one property and passes the host
 * activity the picked row wrapped in a ModulesInspectionTopLevelEntiresTable. newInstance stores
 * the property and inspection ids, and onCreate passes only the property id to the loader, which
 * queries CONTENT_URI/<propertyId>. onLoadFinished fills the adapter built in onCreateDialog and
 * checks the row whose "id" equals the stored inspection id. A click sends the wrapped row to the
 * host and dismisses. Unlike the sub type dialog, this one offers the host no dismiss or cancel
 * callback, and the host must implement OnTypeSelected.
 */
package com.velvivo.ui.inspection.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.db.model.dictionaries.modules_inspection.ModulesInspectionTopLevelEntiresTable;
import com.velvivo.db.model.properties.properties.InspectionTypesTable;

public class InspectionTypeDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener {
	private SimpleCursorAdapter mSimpleCursorAdapter;
	private static final int LOADER = 1;
	private static final String ARG_PROPERTY_ID  = "ARG_PROPERTY_ID";
	private static final String ARG_INSPECTION_ID  = "ARG_INSPECTION_ID";
	/**
	 * Row to pre-check after loading; -1, the default when the argument is absent, skips the
	 * check.
	 */
	private long mInspectionId;
	private OnTypeSelected mOnTypeSelected;

	/**
	 * Both ids go into the arguments bundle so they survive fragment recreation; pass -1 as
	 * inspectionId to open with nothing checked.
	 */
	public static InspectionTypeDialogFragment newInstance(long propertyId, long inspectionId) {
		InspectionTypeDialogFragment f = new InspectionTypeDialogFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_PROPERTY_ID, propertyId);
		args.putLong(ARG_INSPECTION_ID, inspectionId);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Fails with ClassCastException unless the context is an Activity that implements
	 * OnTypeSelected.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(!(context instanceof Activity)) {
			throw new ClassCastException(context.toString() + " context is not an Activity");
		}
		try {
			mOnTypeSelected = (OnTypeSelected) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnActionCategorySelected");
		}
	}
	@Override
	public void onDetach() {
		// Cleared so onClick and onItemSelected return early once the host is gone.
		mOnTypeSelected = null;
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			long propertyId = getArguments().getLong(ARG_PROPERTY_ID, -1);
			mInspectionId = getArguments().getLong(ARG_INSPECTION_ID, -1);

			// Only the property id goes to the loader; mInspectionId is used after loading.
			Bundle b = new Bundle();
			b.putLong(ARG_PROPERTY_ID, propertyId);

			getLoaderManager().initLoader(LOADER, b, this);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// No cursor yet; the "name" column fills text1 once onLoadFinished supplies rows.
		mSimpleCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.select_dialog_singlechoice, null, new String[] { "name" }, new int[] { android.R.id.text1 }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setSingleChoiceItems(mSimpleCursorAdapter, -1, this);
		AlertDialog d = b.create();
		// A touch outside closes the dialog without telling the host.
		d.setCanceledOnTouchOutside(true);
		return d;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
    		// Any id other than LOADER gets no loader, and onCreate only ever starts LOADER.
    		if(loaderId != LOADER) {
    			return null;
    		}

    		long propertyId = bundle.getLong(ARG_PROPERTY_ID, -1);
    		
		// -1 is what getLong returns when the id is missing; a short toast shows the value and no
		// loader is created, so the list stays empty.
		if(propertyId == -1) {
			Toast.makeText(getActivity(), InspectionTypeDialogFragment.class.getSimpleName() + ":onCreateLoader:propertyId:" + propertyId, Toast.LENGTH_SHORT).show();
			return null;
		}
	
		// For example, propertyId 5 queries CONTENT_URI/5 with no projection, filter or sort
		// order.
		return new CursorLoader(getActivity(), ContentUris.withAppendedId(InspectionTypesTable.CONTENT_URI, propertyId), null, null, null, null);
    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// changeCursor closes the previous cursor; the content observer flag keeps rows current.
		mSimpleCursorAdapter.changeCursor(data);
    	
		if(mInspectionId > -1) {
        	// Check the previously chosen inspection type, if it is in the list
        	ListView listView = ((AlertDialog) getDialog()).getListView();
        	// Linear scan: a stored id of 3 found in the first row checks and scrolls to position
        	// 0, and with no match nothing is checked.
        	int end=mSimpleCursorAdapter.getCount();
        	Cursor c;
        	long inspectionId;
        	for(int i=0;i<end;i++) {
        		c=(Cursor)mSimpleCursorAdapter.getItem(i);
        		inspectionId = c.getLong(c.getColumnIndex("id"));
        			if(inspectionId == mInspectionId) {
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
	 * Host callback that receives the chosen type as a wrapper object rather than a bare id.
	 */
	public interface OnTypeSelected {
		void onInspectionTypeSelected(ModulesInspectionTopLevelEntiresTable type);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(mOnTypeSelected == null) return;
		ListView lv = ((AlertDialog) dialog).getListView();
		// The adapter returns its cursor moved to the clicked position, and the wrapper is built
		// from that cursor.
		Cursor c = (Cursor) lv.getAdapter().getItem(which);
		ModulesInspectionTopLevelEntiresTable type = new ModulesInspectionTopLevelEntiresTable(c);
		mOnTypeSelected.onInspectionTypeSelected(type);
		this.dismiss();
	}
	/**
	 * Reports the selected row the same way as onClick but leaves the dialog open.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(mOnTypeSelected == null) return;
		Cursor c = (Cursor) parent.getAdapter().getItem(position);
		ModulesInspectionTopLevelEntiresTable type = new ModulesInspectionTopLevelEntiresTable(c);
		mOnTypeSelected.onInspectionTypeSelected(type);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
