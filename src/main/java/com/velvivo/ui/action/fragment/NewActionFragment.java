/*
 * Keeps one not-completed user action row ready for an inspection and hands its raw id to the host
 * when the new-action button is pressed. On create it looks for an existing row with isCompleted=0
 * for the inspection and inserts one if none exists; either way, a loader then watches that row by
 * raw id. Whenever the loaded row reports completed, createNew inserts a fresh row and points the
 * loader at it, so mActionRawId follows the latest open row. Read-only mode only hides the button.
 */
package com.velvivo.ui.action.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.db.model.user.action.UserActionTable;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NewActionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NewActionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {

    /**
     * Implemented by the host Activity; receives the raw id of the current open action.
     */
    public interface OnNewActionInteraction {
        void onNewAction(long actionRawId);
    }

    private static final String ARG_IS_READ_ONLY = "ARG_IS_READ_ONLY";
    private static final String ARG_INSPECTION_RAW_ID = "ARG_INSPECTION_RAW_ID";
    /**
     * Keys the loader's args bundle rather than the fragment arguments.
     */
    private static final String ARG_ACTION_RAW_ID = "ARG_ACTION_RAW_ID";
    private static final int LOADER_ACTION = 1;
    private boolean mIsReadOnly;
    private long mInspectionRawId;
    /**
     * Raw id of the open action row that the loader watches and the button reports; set by
     * findExistingAction or createNew.
     */
    private long mActionRawId;

    private Button mNewActionButton;
    private OnNewActionInteraction mOnNewActionInteraction;

    public static NewActionFragment newInstance() {
        // Defaults to an editable fragment with inspection raw id -1.
        return newInstance(false, -1);
    }

    public static NewActionFragment newInstance(boolean isReadOnly, long inspectionRawId) {
        NewActionFragment fragment = new NewActionFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_READ_ONLY, isReadOnly);
        args.putLong(ARG_INSPECTION_RAW_ID, inspectionRawId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ACTION:
                // Reads the row id from the args given to restartLoader, and limits the projection
                // to the id and the completion flag. Any other loader id yields null.
                long actionRawId = args.getLong(ARG_ACTION_RAW_ID);
                return new CursorLoader(getActivity(),
                        UserActionTable.CONTENT_URI,
                        new String[]{"_id", "isCompleted"},
                        "_id=?",
                        new String[]{String.valueOf(actionRawId)},
                        null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ACTION:
                // When the watched row has been completed, a replacement is inserted. createNew
                // restarts this same loader on the new row, which starts out not completed, so the
                // cycle pauses until that row is completed in turn.
                if (data != null && data.getCount() != 0 && data.moveToFirst()) {
                    UserActionTable actionTable = new UserActionTable(data);
                    if (actionTable.getIsCompleted()) {
                        createNew();
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void createNew() {
        UserActionTable completedAction = new UserActionTable();
        // The new row carries only the completion flag and the inspection raw id; parseId takes
        // the new id from the last path segment of the returned URI.
        completedAction.setIsCompleted(false);
        completedAction.setInspectionRawId(mInspectionRawId);
        Uri uri = getActivity().getContentResolver()
                .insert(UserActionTable.CONTENT_URI, completedAction.toContentValues());
        mActionRawId = ContentUris.parseId(uri);
        Bundle args = new Bundle();
        args.putLong(ARG_ACTION_RAW_ID, mActionRawId);
        // restartLoader drops the previous query and starts watching the new row.
        getLoaderManager().restartLoader(LOADER_ACTION, args, this);
    }

    @Override
    public void onClick(View view) {
        // Only the new-action button is handled.
        switch (view.getId()){
            case R.id.btn_new_action:
                openNewAction();
        }
    }

    private void openNewAction() {
        // onDetach clears the callback, so a click after detaching does nothing.
        if (mOnNewActionInteraction != null) {
            mOnNewActionInteraction.onNewAction(mActionRawId);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity implementing OnNewActionInteraction; otherwise attaching
        // fails with a ClassCastException that carries the failed cast as its cause.
        if (!(context instanceof Activity)) {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }

        try {
            mOnNewActionInteraction = (OnNewActionInteraction) context;
        } catch (ClassCastException e) {
            throw (ClassCastException) new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener").initCause(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mIsReadOnly = getArguments().getBoolean(ARG_IS_READ_ONLY, false);
            mInspectionRawId = getArguments().getLong(ARG_INSPECTION_RAW_ID, -1);
        }

        // findExistingAction returns true when no open row exists, and then one is inserted.
        // Otherwise mActionRawId already holds the found row's id and the loader starts on it.
        if (findExistingAction()) {
            createNew();
        } else {
            Bundle args = new Bundle();
            args.putLong(ARG_ACTION_RAW_ID, mActionRawId);
            getLoaderManager().restartLoader(LOADER_ACTION, args, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_new_action, container, false);
        mNewActionButton = (Button) rootView.findViewById(R.id.btn_new_action);
        // In read-only mode the button is gone, so openNewAction cannot be reached from this view.
        mNewActionButton.setVisibility(mIsReadOnly? View.GONE:View.VISIBLE);

        setOnClickListeners();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnNewActionInteraction = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!isHidden()) {
            inflater.inflate(R.menu.global, menu);
            VelviVoApp.setupActionBar(getActivity(), getString(R.string.back), getString(R.string.log_action));
        }
    }

    private boolean findExistingAction() {
        // Selects open rows by concatenating the id into the selection: inspection raw id 42 gives
        // "inspectionRawId=42 AND isCompleted=0". If several rows match, the first one returned is
        // used. Returns true only when no row matched.
        boolean noExistingActon = false;
        Cursor actionRawCursor = getContext()
                .getContentResolver()
                .query(UserActionTable.CONTENT_URI,
                        null,
                        "inspectionRawId=" + mInspectionRawId
                                + " AND isCompleted=0",
                        null,
                        null);
        if (actionRawCursor.getCount() > 0) {
            actionRawCursor.moveToFirst();
            UserActionTable actionTable= new UserActionTable(actionRawCursor);
            mActionRawId = actionTable.getRawId();
        } else {
            noExistingActon = true;
        }
        // The cursor is closed on both branches before returning.
        actionRawCursor.close();
        return noExistingActon;
    }

    private void setOnClickListeners() {
        mNewActionButton.setOnClickListener(this);
    }

}
