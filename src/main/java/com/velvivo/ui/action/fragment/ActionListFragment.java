/*
 * Shows the completed user actions recorded for one inspection and checks whether those actions
 * still fit when the inspection's module or date changes. A CursorLoader queries the actions for
 * the inspection raw id, and initList turns each completed row into a clickable row view. initList
 * also caches the parsed rows in mUserActionTables, and the readiness and removal methods work
 * from that cache, so they only see data from the last finished load. Row taps and delete taps go
 * to the host activity through OnActionsListIteraction, which onAttach requires. When the raw id
 * is -1 no loader starts and the list shows its empty state straight away.
 */
package com.velvivo.ui.action.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.db.model.dictionaries.ModulesActionTable;
import com.velvivo.db.model.dictionaries.modules_inspection.ModulesInspectionTopLevelEntiresTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.ui.action.ActionHelper;
import com.velvivo.ui.action.interfaces.OnActionsListIteraction;
import com.velvivo.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Rows are built by hand into a plain ViewGroup rather than an adapter, so every reload clears and
 * re-inflates all row views.
 */
public class ActionListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ActionListFragment";

    /**
     * These keys are shared by the fragment arguments and the loader bundle built in getBundle, so
     * renaming one affects both.
     */
    private static final String ARG_INSPECTION_DATE = "ARG_INSPECTION_DATE";
    private static final String ARG_MODULE_INSPECTION_ID = "ARG_MODULE_INSPECTION_ID";
    private static final String ARG_INSPECTION_RAW_ID = "ARG_INSPECTION_RAW_ID";
    private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
    private static final String ARG_IS_READ_ONLY = "ARG_IS_READ_ONLY";

    private ViewGroup mActionList;
    /**
     * Cursor from the last load, owned by the loader, which closes it; it is only read here, by
     * isReadyToSave, and is set to null on reset.
     */
    private  Cursor mCursor;
    /**
     * Parsed snapshot of every loaded row, including rows that get no row view; it is replaced on
     * each load and cleared on reset.
     */
    private final List<UserActionTable> mUserActionTables = new ArrayList<>();

    private long mPropertyId;
    private long mModuleInspectionId;
    private Date mInspectionDate;
    private long mInspectionRawId;

    /**
     * Host callback; it is null before attach and after detach, so click handlers check it first.
     */
    private OnActionsListIteraction mOnActionListAction;

    private  boolean mIsReadOnly;

    /**
     * Loader id matched in onCreateLoader and onLoadFinished.
     */
    private static final int LOADER_USER_ACTION = 1;

    public ActionListFragment() {
    }

    /**
     * Convenience overload that creates an editable list (read-only false).
     */
    public static ActionListFragment newInstance(long propertyId, long inspectionId, Date inspectionDate, long inspectionRawId) {
        return newInstance(propertyId, inspectionId, inspectionDate, inspectionRawId, false);
    }

    public static ActionListFragment newInstance(long propertyId, long inspectionId, Date inspectionDate, long inspectionRawId, boolean isReadOnly) {
        ActionListFragment fragment = new ActionListFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PROPERTY_ID, propertyId);
        args.putLong(ARG_MODULE_INSPECTION_ID, inspectionId);
        args.putSerializable(ARG_INSPECTION_DATE, inspectionDate);
        args.putLong(ARG_INSPECTION_RAW_ID, inspectionRawId);
        args.putBoolean(ARG_IS_READ_ONLY, isReadOnly);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity that implements OnActionsListIteraction; either failure
        // stops attachment with a ClassCastException that keeps the original cause.
        if (!(context instanceof Activity)) {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }
        try {
            mOnActionListAction = (OnActionsListIteraction) context;
        } catch (ClassCastException e) {
            throw (ClassCastException) new ClassCastException(context.toString() + " must implement OnActionsListIteraction").initCause(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing id becomes -1, which the rest of the class treats as "no value";
            // mInspectionDate stays null when no date was passed.
            mPropertyId = getArguments().getLong(ARG_PROPERTY_ID, -1);
            mModuleInspectionId = getArguments().getLong(ARG_MODULE_INSPECTION_ID, -1);
            mInspectionDate = (Date) getArguments().getSerializable(ARG_INSPECTION_DATE);
            mInspectionRawId = getArguments().getLong(ARG_INSPECTION_RAW_ID, -1);
            mIsReadOnly = getArguments().getBoolean(ARG_IS_READ_ONLY, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_action_list, container, false);
        mActionList = view.findViewById(R.id.actionList);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without a raw id there is nothing to query, so the empty state is drawn at once instead
        // of waiting for a load.
        if (mInspectionRawId != -1) {
            getLoaderManager().initLoader(LOADER_USER_ACTION, getBundle(), this);
        } else {
            initList(null);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        mOnActionListAction = null;
        super.onDetach();
    }

    /**
     * Copies the current ids into the loader arguments; onCreateLoader reads only the raw id back,
     * and the read-only flag is not included.
     */
    private Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_PROPERTY_ID, mPropertyId);
        bundle.putLong(ARG_MODULE_INSPECTION_ID, mModuleInspectionId);
        bundle.putSerializable(ARG_INSPECTION_DATE, mInspectionDate);
        bundle.putLong(ARG_INSPECTION_RAW_ID, mInspectionRawId);

        return bundle;
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_USER_ACTION:
                // Returns no loader for a missing raw id, as a second check after the one in
                // onActivityCreated.
                long inspectionRawId = args.getLong(ARG_INSPECTION_RAW_ID, -1);
                if (inspectionRawId == -1) {
                    return null;
                } else {
                    // Selects only rows for this inspection whose isCompleted column is 1; the
                    // projection is null, so all columns come back for the UserActionTable cursor
                    // constructor.
                    return new CursorLoader(getActivity(), UserActionTable.CONTENT_URI, null,
                            "inspectionRawId=? AND isCompleted=1",
                            new String[]{String.valueOf(inspectionRawId)}, null);
                }
            default:
                break;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_USER_ACTION:
                initList(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to close its cursor, so both the reference and everything built from
        // it are dropped.
        mCursor = null;
        mUserActionTables.clear();
        mActionList.removeAllViews();
        mActionList.setVisibility(View.GONE);
    }

    /**
     * Result of the readiness checks: READY means no conflicting actions; NOT_COMPLETED_EXIST is
     * returned only when exactly one conflicting action exists and it is not completed;
     * COMPLETED_EXIST covers every other non-empty case.
     */
    public enum NewModuleReady{
        READY,
        COMPLETED_EXIST,
        NOT_COMPLETED_EXIST
    }

    public NewModuleReady isReadyToNewModuleInspectionId(ModulesInspectionTopLevelEntiresTable inspectionTopLevelEntiresTable) {
        // Nothing is loaded, so there is nothing to conflict with the new module.
        if(mUserActionTables.size() == 0) return NewModuleReady.READY;

        Cursor cursor = getActivity().getContentResolver().query(ModulesActionTable.CONTENT_URI,null, "inspection_module_id=?",
                new String[]{String.valueOf(inspectionTopLevelEntiresTable.getModuleId())}, null);
        if (cursor != null) {
            // Only the first module action found for the module is used; if the module has none,
            // the method falls through to READY.
            if(cursor.getCount()>0 && cursor.moveToFirst()) {
                ModulesActionTable moduleActionTable = new ModulesActionTable(cursor);
                long newInspection = moduleActionTable.getId();
                List<UserActionTable> otherActions = new ArrayList<>();
                for (UserActionTable table : mUserActionTables) {
                    // Every cached action that belongs to a different module action conflicts; for
                    // example, with a module action id of 5 and cached actions pointing to 5 and
                    // 8, only the one pointing to 8 is collected.
                    if (newInspection != table.getModuleActionId()) {
                        otherActions.add(table);
                    }
                }
                if(otherActions.size()>0){
                    cursor.close();
                    return checkNotReadyAction(otherActions);
                }
            }
            cursor.close();
        }
        return NewModuleReady.READY;
    }

    public String getAttachedActions(){
        return convertToStringList(mUserActionTables);
    }

    /**
     * Joins raw ids into a parenthesised list, for example ids 4 and 9 give "(4, 9, " then "(4, 9"
     * after the trailing separator is cut, then "(4, 9)".
     */
    public String convertToStringList(List<UserActionTable> userActionTables){
        String result = "(";
        for(UserActionTable table:userActionTables){
            result += (table.getRawId()+", ");
        }
        if (result.endsWith(", ")) result = result.substring(0, result.length()-2);
        result = result + ")";
        // An empty input gives null rather than "()".
        if(result.equals("()")) result = null;

        return result;
    }

    public NewModuleReady isReadyToNewInspectionDate(Date inspectionDate){
        if(mUserActionTables.size() == 0) return NewModuleReady.READY;

        List<UserActionTable> invalidActions = findInvalidActions(inspectionDate);

        if(invalidActions.size()>0){
            return checkNotReadyAction(invalidActions);
        }

        return NewModuleReady.READY;
    }

    // An action is invalid when its target date lies before the inspection date
    // or after the inspection date plus the action's priority days.
    public List<UserActionTable> findInvalidActions(Date inspectionDate){
        // inspection stays fixed, while newInspection is moved forward by each action's priority
        // days and back again after each check, so every action is measured against the same start
        // date.
        Calendar inspection = Calendar.getInstance();
        inspection.setTime(inspectionDate);
        Calendar newInspection = Calendar.getInstance();
        newInspection.setTime(inspectionDate);

        Calendar target = Calendar.getInstance();
        List<UserActionTable> list = new ArrayList<>();

        for (UserActionTable table: mUserActionTables) {
          Date targetDate = table.getTargetDate();
          if(targetDate == null){
              continue;
          }
          target.setTime(targetDate);
            int days = table.getPriorityNumDays();
            // Calendar.add carries into the year, so an end date that crosses the year boundary is
            // still correct.
            newInspection.add(Calendar.DAY_OF_YEAR, days);

          if( DateUtils.isCalendarSame(inspection,target) > 0 ||
                  DateUtils.isCalendarSame(newInspection, target)<0){
              list.add(table);
          }

          newInspection.add(Calendar.DAY_OF_YEAR, -days);
        }

        return list;
    }

    private NewModuleReady checkNotReadyAction(List<UserActionTable> list){
        // Any list longer than one is reported as COMPLETED_EXIST whatever the completion state of
        // its members.
        NewModuleReady result = NewModuleReady.COMPLETED_EXIST;
        if(list.size()==1) {
            boolean isCompleted = list.get(0).isCompleted();
            if(!isCompleted){
                result = NewModuleReady.NOT_COMPLETED_EXIST;
            }
        }
        return result;
    }

    /**
     * Deletes this inspection's user actions that do not belong to the first module action of the
     * given top-level entry's module; if the entry or its module action is not found, nothing is
     * deleted.
     */
    public void removeNotValidActions(int inspectionId){
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor = cr.query(ModulesInspectionTopLevelEntiresTable.CONTENT_URI,
                new String [] {"id", "modules_inspections"},
                "id=?",
                new String [] {String.valueOf(inspectionId)}, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                ModulesInspectionTopLevelEntiresTable inspectionTopLevelEntiresTable = new ModulesInspectionTopLevelEntiresTable(cursor);
                Cursor cursorAction = cr.query(ModulesActionTable.CONTENT_URI,
                        new String[] {"id", "inspection_module_id"},
                        "inspection_module_id=?",
                        new String[] {String.valueOf(inspectionTopLevelEntiresTable.getModuleId())}, null);
                if (cursorAction != null) {
                    if (cursorAction.getCount() > 0 && cursorAction.moveToFirst()) {
                        ModulesActionTable moduleActionTable = new ModulesActionTable(cursorAction);
                        // Only rows in the provider are removed; mUserActionTables keeps its
                        // entries until the next load.
                        cr.delete(UserActionTable.CONTENT_URI,
                                "inspectionRawId=? AND moduleActionId!=?",
                                new String [] {String.valueOf(mInspectionRawId), String.valueOf(moduleActionTable.getId())});
                    }

                }
                if (cursorAction != null) cursorAction.close();
            }
        }
        if (cursor != null) cursor.close();
    }

    // Out-of-range actions lose their target date if not completed, otherwise they are deleted.
    public void removeNotValidActions(final Date inspectionDate){
        Calendar inspection = Calendar.getInstance();
        inspection.setTime(inspectionDate);
        Calendar newInspection = Calendar.getInstance();
        newInspection.setTime(inspectionDate);

        Calendar target = Calendar.getInstance();

        for (UserActionTable table: mUserActionTables) {
            Date targetDate = table.getTargetDate();
            if(targetDate == null){
                continue;
            }
            target.setTime(targetDate);
            int days = table.getPriorityNumDays();
            // Uses the same date window as findInvalidActions, so an action reported there is the
            // one changed here.
            newInspection.add(Calendar.DAY_OF_YEAR, days);

            if( DateUtils.isCalendarSame(inspection, target) > 0 || DateUtils.isCalendarSame(newInspection, target) < 0){
                if(!table.getIsCompleted()){
                    // The cached object is changed too, and the whole row is written back by its
                    // raw id with toContentValues.
                    table.setTargetDate(null);
                    getActivity().getContentResolver().update(UserActionTable.CONTENT_URI, table.toContentValues(),
                            "_id=?", new String[]{String.valueOf(table.getRawId())});
                }  else {
                    // Completed out-of-range actions are deleted from the provider but stay in
                    // mUserActionTables until the next load.
                    getActivity().getContentResolver().delete(UserActionTable.CONTENT_URI,
                            "_id=?",
                            new String[]{String.valueOf(table.getRawId())});
                }
            }

            newInspection.add(Calendar.DAY_OF_YEAR, -days);
        }
    }


    /**
     * Placeholder row shown only in read-only mode when nothing was loaded.
     */
    private void addNoItemsView(){
        View emptyView =  LayoutInflater.from(getActivity())
                .inflate(R.layout.row_line_no_values, mActionList, false);
        ((TextView)emptyView.findViewById(R.id.title)).setText(getString(R.string.no_actions));
        mActionList.addView(emptyView);
    }

    public boolean isReadyToSave(){
        boolean isReady = true;
        // Walks the loader's cursor directly and stops at the first action that ActionHelper
        // reports as not ready; a null or empty cursor counts as ready.
        if(mCursor != null && mCursor.getCount() !=0 && mCursor.moveToFirst()) {
            do {
                UserActionTable action = new UserActionTable(mCursor);
                boolean result = ActionHelper.isUserActionReady(action, true);
                if(!result) {
                    isReady = false;
                    break;
                }
            } while (mCursor.moveToNext());
        }

        return isReady;
    }

    private void initList(Cursor cursor){
        // The view list and the cache are rebuilt from scratch so they always match this cursor; a
        // null cursor leaves both empty.
        mCursor = cursor;
        mUserActionTables.clear();
        mActionList.removeAllViews();
        boolean isHaveObservation = false;
        if(cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
            final int notRestrictedColor = getResources().getColor(R.color.not_restricted_color);
            final int restrictColor = getResources().getColor(R.color.restrict_color);
            do {
                final UserActionTable userActionTable = new UserActionTable(cursor);
                mUserActionTables.add(userActionTable);


                final long actionId = userActionTable.getRawId();

                // Becomes true once any row is completed, and decides at the end whether the list
                // is shown.
                if (!isHaveObservation) isHaveObservation = userActionTable.getIsCompleted();
                if (userActionTable.getIsCompleted()) {
                    final boolean resultReady = ActionHelper.isUserActionReady(userActionTable, true);

                    // The first-row layout is chosen by cursor position 0, not by the first row
                    // actually shown.
                    View rowLine = LayoutInflater.from(getActivity())
                            .inflate(cursor.getPosition() == 0 ? R.layout.row_line_first_with_delete : R.layout.row_line_other_with_delete,
                                    mActionList, false);
                    final View vertLine = rowLine.findViewById(R.id.verticalLine);
                    // Read-only mode hides the vertical line and delete button and shows the more
                    // button; edit mode does the reverse.
                    vertLine.setVisibility(mIsReadOnly ? View.GONE : View.VISIBLE);
                    TextView title = (TextView) rowLine.findViewById(R.id.title);
                    String categoryName = userActionTable.getActionCategoryName();
                    if (userActionTable.getActionSubCategoryName() != null)
                        categoryName += (" / " + userActionTable.getActionSubCategoryName());

                    title.setText(categoryName);
                    title.setTextColor(resultReady ? notRestrictedColor : restrictColor);
                    TextView description = (TextView) rowLine.findViewById(R.id.description);
                    description.setText(userActionTable.getPriorityName());
                    final TextView deleteView = (TextView) rowLine.findViewById(R.id.delete);
                    final long userActionRawId = userActionTable.getRawId();
                    final ImageView imageView = rowLine.findViewById(R.id.btn_more);
                    imageView.setVisibility(mIsReadOnly?View.VISIBLE : View.GONE);

                    final TextView completedInfo = (TextView) rowLine.findViewById(R.id.completed_info);

                    boolean isImmediatelyCompleted = false;

                    // A non-null completion type marks the action as completed immediately, which
                    // shows the completed info and is passed to open().
                    if (userActionTable.getCompletionType() != null){
                        completedInfo.setVisibility(View.VISIBLE);
                        isImmediatelyCompleted = true;
                    }

                    deleteView.setVisibility(mIsReadOnly?View.GONE : View.VISIBLE);

                    deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnActionListAction != null) {
                                mOnActionListAction.delete(userActionRawId);
                            }
                        }
                    });


                    // Copied into a final local so the anonymous click listener can capture it.
                    final boolean finalIsImmediatelyCompleted = isImmediatelyCompleted;
                    rowLine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mOnActionListAction != null) {
                                mOnActionListAction.open(mPropertyId, mModuleInspectionId, mInspectionDate,
                                        mInspectionRawId, actionId, mIsReadOnly, finalIsImmediatelyCompleted);
                            }
                        }
                    });
                    mActionList.addView(rowLine);
                }
            } while (cursor.moveToNext());
            // If no loaded row was completed, no row views were added and the list is hidden.
            mActionList.setVisibility(isHaveObservation?View.VISIBLE:View.GONE);
        } else {
            // An empty load in read-only mode shows the "no actions" placeholder; in edit mode the
            // list is hidden instead.
            if (mIsReadOnly){
                mActionList.setVisibility(View.VISIBLE);
                addNoItemsView();
            } else {
                mActionList.setVisibility(View.GONE);
            }
        }
    }
}
