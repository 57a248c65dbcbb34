/*
 * Shows and edits one inspection record of a property, with its type, subtype, unit, dates, review
 * schedule, notes, audit, actions and uploads. onCreate either inserts a fresh row through an
 * AsyncQueryHandler or starts a cursor loader for an existing one by its local _id or its id
 * column. Each loaded row goes to fillInspection, which starts a chain of loaders: type row, then
 * subtype count, then subtype row, and each step refreshes views, the audit panel and whether the
 * unit row shows. Dialog callbacks change the in-memory InspectionsTable, and saveInspection
 * writes it back on pause, before a new action and on completion, together with the upload file
 * paths. The static removeInspection helpers either mark a row for deletion or turn an outstanding
 * inspection back into a scheduled one and delete its audit data.
 */
package com.velvivo.ui.inspection.fragments;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.db.model.dictionaries.modules_inspection.ModulesInspectionTopLevelEntiresTable;
import com.velvivo.db.model.dictionaries.modules_inspection.inspectionTopLevelEntires.ModulesInspectionSubLevelEntriesTable;
import com.velvivo.db.model.properties.properties.InspectionSubTypesTable;
import com.velvivo.db.model.properties.properties.InspectionTypesTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.UnitsTable;
import com.velvivo.db.model.properties.properties.inspections.InspectionDatesTable;
import com.velvivo.db.model.properties.properties.inspections.ScheduledInspectionsTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.db.model.user.audit.UserAuditValidationTable;
import com.velvivo.db.model.user.audit.answer.UserAnswerTable;
import com.velvivo.db.model.user.uploads.UserActionUploadsTable;
import com.velvivo.db.model.user.uploads.UserAuditAnswerUploadsTable;
import com.velvivo.db.model.user.uploads.UserInspectionUploadsTable;
import com.velvivo.io.model.plist.users.ACLPList;
import com.velvivo.ui.action.fragment.ActionListFragment;
import com.velvivo.ui.action.fragment.NewActionFragment;
import com.velvivo.ui.dialogs.DatePickerDialogFragment;
import com.velvivo.ui.dialogs.NotificationDialogFragment;
import com.velvivo.ui.fragments.UploadFragment;
import com.velvivo.ui.inspection.InspectionActivity;
import com.velvivo.ui.inspection.dialogs.InspectionDateTypeDialogFragment;
import com.velvivo.ui.inspection.dialogs.InspectionSelectUnitDialog;
import com.velvivo.ui.inspection.dialogs.InspectionSubTypeDialogFragment;
import com.velvivo.ui.inspection.dialogs.InspectionTypeDialogFragment;
import com.velvivo.ui.inspection.interfaces.InspectionInterface;
import com.velvivo.ui.inspection.interfaces.OnInspectionIteraction;
import com.velvivo.ui.interfaces.ExternalIntent;
import com.velvivo.ui.property.PropertyActivity;
import com.velvivo.util.FilePath;
import com.velvivo.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

@SuppressWarnings("FieldCanBeLocal")
public class InspectionFragment extends Fragment implements View.OnClickListener
        , LoaderManager.LoaderCallbacks<Cursor>, DatePickerDialogFragment.OnDateListener
        , InspectionTypeDialogFragment.OnTypeSelected, InspectionSubTypeDialogFragment.OnSubTypeSelected
        , InspectionSelectUnitDialog.OnUnitSelected, InspectionDateTypeDialogFragment.OnInspectionDateSelected
        , NotificationDialogFragment.OnDialogChoosen, InspectionInterface {

    /**
     * Implemented by whatever fragment sits in the R.id.uploads slot;
     * updateUploadsForInspectionRawId calls it when onCreate opens an existing row by raw id.
     */
    public interface OnUploadsUpdater {
        void onUpdateUploadsForInspectionRawId(Long id);
    }

    private static final String TAG = InspectionFragment.class.getSimpleName();
    private static final String DIALOG_TAG = "dialog_tag";

    /**
     * Bundle keys shared by the factory methods, onCreate and the loader bundles built in
     * refreshLoader. ARG_INSPECTION_ID selects on the "id" column, while ARG_INSPECTION_RAW_ID
     * selects on the local "_id" column.
     */
    private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
    private static final String ARG_INSPECTION_TYPE_ID = "ARG_INSPECTION_TYPE_ID";
    private static final String ARG_INSPECTION_ID = "ARG_INSPECTION_ID";
    private static final String ARG_INSPECTION_RAW_ID = "ARG_INSPECTION_RAW_ID";
    private static final String ARG_INSPECTION_SUB_TYPE_ID = "ARG_INSPECTION_SUB_TYPE_ID";
    private static final String ARG_AUDIT_ID = "ARG_AUDIT_ID";
    private static final String ARG_DATE_ID = "ARG_DATE_ID";
    private static final String ARG_IS_READ_ONLY = "ARG_IS_READ_ONLY";
    private static final String ARG_PROPERTY_HAS_UNITS = "ARG_PROPERTY_HAS_UNITS";

    /**
     * Option index handed to setInspectionWillBeCell by fillInspection when the will-be row is not
     * user-editable.
     */
    private static final int INSPECTION_WILL_BE_FIRST_OPTION = 0;
    /**
     * Review schedule types of a scheduled inspection; they are both the value stored with
     * setReviewScheduleType and the index into R.array.dialog_item_inspection_date_shed.
     */
    public static final int SCHEDULED_WILL_BE_CONTINUE_ON_THIS_SCHEDULE = 0;
    public static final int SCHEDULED_WILL_BE_END_AFTER_THIS_REVIEW = 1;
    public static final int SCHEDULED_WILL_BE_BE_RESCHEDULED_AFTER_THIS_REVIEW = 2;
    /**
     * Tag of the confirm-removal NotificationDialogFragment, handled in onDialogPressed.
     */
    private static final int DIALOG_REMOVE_INSPECTION = 14;
    private static final int NO_SHIFT_DAYS = 0;

    /**
     * Loader ids; onCreateLoader builds each loader from the bundle that onCreate or refreshLoader
     * supplies, and onLoadFinished routes each result by the same id.
     */
    private static final int LOADER_INSPECTION_ID = 1;
    private static final int LOADER_INSPECTION_RAW_ID = 2;
    private static final int LOADER_INSPECTION_TYPE_ID = 3;
    private static final int LOADER_INSPECTION_SUB_TYPE_ID = 4;
    private static final int LOADER_INSPECTION_SUB_TYPE_COUNT = 5;
    private static final int LOADER_AUDIT_ANSWERS_COUNT = 6;
    private static final int LOADER_DATE_ID = 7;
    private static final int LOADER_SCHEDULED_INSPECTION_ID = 10; 
    private static final int LOADER_UNIT_COUNT = 9;


    /**
     * Dialog ids: the two date ids come back through onDateSet, the notification ids through
     * onDialogPressed.
     */
    private static final int DIALOG_INSPECTION_CURRENT_DATE = 11;
    private static final int DIALOG_INSPECTION_NEXT_DATE = 12;
    private static final int DIALOG_CONFORMATION = 13;
    private static final int DIALOG_AUDIT_WILL_BE_LOST = 15;

    /**
     * Will-be options for inspections that are not scheduled; setInspectionTypeNorm stores option
     * 0 as periodical 0 and option 1 as periodical 1, and uses them as indexes into
     * R.array.dialog_item_inspection_date.
     */
    private static final int NORMAL_WILL_BE_A_ONE_OFF_INSPECTION = 0;
    private static final int NORMAL_WILL_BE_DUE_FOR_REVIEW = 1;

    private Button mBtnRemove;
    private TextView mTxtSelectUnitValue;
    private TextView mTxtInspectionNextDateTitle;
    private TextView mTxtInspectionWillBeTitle;
    private TextView mTxtInspectionDateTitle;
    private TextView mTxtInspectionTypeTitle;
    /**
     * Taken from the arguments; picks the completed layout, enables the remove button and stops
     * setInspectionWillBeCell from forcing a value.
     */
    private boolean isReadOnly;

    /**
     * Title colours that markRestrict and markNormal switch between to flag missing required
     * fields.
     */
    private int mRestrictColor;
    private int mNotRestrictColor;

    /**
     * -1 until onCreate reads the arguments; a negative value there finishes the host activity.
     */
    private long mPropertyId = -1;
    /**
     * Module id of the chosen top-level type, set in setInspectionType and passed on to new
     * actions and the action list.
     */
    private long mModuleInspectionId = -1;
    private TextView mTxtInspectionType;
    private TextView mTxtInspectionSubtype;
    private TextView mTxtInspectionDate;

    private TextView mTxtInspectionWillBe;
    private TextView mTxtAuditCount;

    private TextView mTxtInspectionNextDate;
    private EditText mEdtTxtInspectionNotes;

    /**
     * In-memory copy of the inspection row, built by fillInspection; it stays null until the first
     * inspection loader delivers a row, and most handlers dereference it.
     */
    private InspectionsTable mInspectionsTable;

    /**
     * Host callbacks cast in onAttach and cleared in onDetach, which is why callers test it for
     * null.
     */
    private OnInspectionIteraction mOnInspectionIteraction;
    private ExternalIntent mExternalIntent;

    private View mTblRowInspectionType;
    private View mTblRowInspectionSubType;
    private View mRowInspectionDate;
    private View mRowInspectionWillBe;
    private View mTblRowNextInspectionDate;

    private Button mBtnComplete;
    private Button mBtnNewAction;
    
    private LinearLayout mAuditLayout;
    private TableLayout mAuditTable;
    private LinearLayout mLinearLayout;
    private View mNextInspectionLine;

    private View mTableRowSelectUnit;

    /**
     * Local _id of the row; -1 until the arguments or onInsertComplete supply it.
     */
    private long mInspectionRawId = -1;
    /**
     * Type picked in the type dialog but not applied yet; it is held while the audit-loss dialog
     * is open, and inspectionTypeSelected consumes it and sets it back to null.
     */
    private ModulesInspectionTopLevelEntiresTable mModulesInspectionTopLevelEntiresTable = null;

    private List<InspectionTypesTable> mInspectionTypeList;
    private List<InspectionSubTypesTable> mInspectionSubTypeList;

    /**
     * Pending subtype id; inspectionSubTypeSelected copies it into the row and resets it to -1,
     * and -1 also means the subtype is cleared.
     */
    private long mInspectionSubType = -1;

    /**
     * Created in init; runs inserts, updates and deletes off the main thread, and its insert
     * callback starts loading a newly created row.
     */
    private AsyncQueryHandler mHandler;

    /**
     * Audit attached to the current type or subtype, -1 when none; updateAuditLayout sets it and
     * deletePreviousAudit and checkAuditCompleted query by it.
     */
    private long mAuditId = -1;
    /**
     * Number of answered audit questions, filled by setAuditAnswersCount; a value above zero makes
     * a type or subtype change ask before the answers are deleted.
     */
    private int mAuditAnswersCount = 0;

    private long mNewActionRawId = -1;

    /**
     * Type given in the arguments; when present it wins over the row's own type for the action bar
     * title.
     */
    private InspectionsTable.InspectionType mTypeFromArgs = null;
    /**
     * These three flags are combined in checkUnitsIsApplicable to decide whether the unit row
     * shows; setInspectionUnitCount can overwrite the argument value.
     */
    private boolean mPropertyHasUnits = false;
    private boolean mTypeIsApplicableToUnits = false;
    private boolean mSubtypeIsApplicableToUnits = false;
    /**
     * Set by setInspectionMode for SCHEDULED rows.
     */
    private boolean mInspectionIsScheduled = false;
    /**
     * Date row of a scheduled inspection, loaded by LOADER_DATE_ID; null when the inspection has
     * none or none was found. makeComplete marks it completed and setInspectionTypeSched reads its
     * next date.
     */
    private InspectionDatesTable mInspectionDatesTable;
    private ScheduledInspectionsTable mScheduledInspectionsTable;
    /**
     * Whether the subtype row is shown (the type has subtypes) and whether a subtype is chosen;
     * both feed checkUnitsIsApplicable.
     */
    private boolean mInspectionSubtypeIsVisible = false;
    private boolean mInspectionSubTypeIsEmpty = true;
    /**
     * True while a row loaded by raw id is being filled; it makes the next
     * setInspectionSubTypeCount skip the unit check once and is then cleared.
     */
    private boolean mFillingInspection = false;

    /**
     * Permission flag read in onCreate; when true the will-be row is clickable, when false
     * setInspectionWillBeCell fixes the value instead.
     */
    private boolean mInspectionDueForReviewACL = true;
    private boolean mActionButtonWasPressed = false;

    private static final int DEFAULT_SHIFT_DAYS = 1;

    /**
     * Arguments hold no raw id and no inspection id, so onCreate inserts a new row; type NONE is
     * given and read-only defaults to false.
     */
    public static InspectionFragment newInspectionInstance(final long propertyId, boolean propertyHasUnits) {
        InspectionFragment fragment = new InspectionFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PROPERTY_ID, propertyId);
        args.putLong(ARG_INSPECTION_TYPE_ID, InspectionsTable.InspectionType.NONE.getType());
        args.putBoolean(ARG_PROPERTY_HAS_UNITS, propertyHasUnits);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passes -1 for both ids; since the raw id key is present with -1, onCreate inserts a new row,
     * and the type put afterwards replaces nothing because the private builder sets no type.
     */
    public static InspectionFragment newInstance(final long propertyId, int type, boolean isReadOnly
            , boolean propertyHasUnits) {
        InspectionFragment fragment = newInstance(propertyId, -1, -1, isReadOnly, propertyHasUnits);
        fragment.getArguments().putInt(ARG_INSPECTION_TYPE_ID, type);
        return fragment;
    }

    /**
     * Opens an existing row by _id; no type key is put, so mTypeFromArgs stays null and the row's
     * own type names the screen.
     */
    public static InspectionFragment newRawInstance(long propertyId, final long inspectionRawId
            , boolean isReadOnly, boolean propertyHasUnits) {
        return newInstance(propertyId, -1, inspectionRawId, isReadOnly, propertyHasUnits);
    }

    /**
     * Like newRawInstance, but the given type overrides the row's type for the action bar title.
     */
    public static InspectionFragment newRawInstanceWithType(long propertyId, final long inspectionRawId
            , boolean isReadOnly, boolean propertyHasUnits, InspectionsTable.InspectionType type) {
        InspectionFragment fragment = new InspectionFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_INSPECTION_RAW_ID, inspectionRawId);
        args.putLong(ARG_PROPERTY_ID, propertyId);
        args.putBoolean(ARG_IS_READ_ONLY, isReadOnly);
        args.putBoolean(ARG_PROPERTY_HAS_UNITS, propertyHasUnits);
        args.putInt(ARG_INSPECTION_TYPE_ID, type.getType());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Puts both id keys; onCreate tests the raw id key first, so fragments built here are loaded
     * or created by raw id.
     */
    private static InspectionFragment newInstance(long propertyId, final long inspectionId
            , final long inspectionRawId, boolean isReadOnly, boolean propertyHasUnits) {
        InspectionFragment fragment = new InspectionFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_INSPECTION_ID, inspectionId);
        args.putLong(ARG_INSPECTION_RAW_ID, inspectionRawId);
        args.putLong(ARG_PROPERTY_ID, propertyId);
        args.putBoolean(ARG_IS_READ_ONLY, isReadOnly);
        args.putBoolean(ARG_PROPERTY_HAS_UNITS, propertyHasUnits);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the "id" key is set, so onCreate loads by the id column through LOADER_INSPECTION_ID,
     * or inserts a new row when the id is -1.
     */
    public static InspectionFragment newInstanceWithType(long propertyId, final long inspectionId
            , boolean isReadOnly, boolean propertyHasUnits, InspectionsTable.InspectionType type) {
        InspectionFragment fragment = new InspectionFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_INSPECTION_ID, inspectionId);
        args.putLong(ARG_PROPERTY_ID, propertyId);
        args.putBoolean(ARG_IS_READ_ONLY, isReadOnly);
        args.putBoolean(ARG_PROPERTY_HAS_UNITS, propertyHasUnits);
        args.putInt(ARG_INSPECTION_TYPE_ID, type.getType());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used by the remove dialog. An outstanding inspection is reset to SCHEDULED with periodical
     * and review schedule type set to -1 and loses its audit data, so it goes back to the
     * schedule; any other inspection is only flagged marked_to_delete. Both cases end in one
     * update by _id.
     */
    private static void removeInspection(Context ctx, InspectionsTable inspectionsTable) {

        long rawId = inspectionsTable.getRawId();
        ContentValues values = new ContentValues();
        if(inspectionsTable.isOutstanding()) {
            values.put("inspection_type"
                    , InspectionsTable.InspectionType.SCHEDULED.getType());
            values.put("inspection_is_periodical", -1);
            values.put("inspection_review_schedule_type", -1);
            removeAuditAnswers(ctx, rawId);
        } else {
            values.put("marked_to_delete", 1);
        }
        ctx.getContentResolver().update(InspectionsTable.CONTENT_URI, values
                , "_id=?", new String[]{String.valueOf(rawId)});
    }

    /**
     * Removes every answer, answer upload and audit validation of the inspection, whatever audit they
     * belong to.
     */
    private static void removeAuditAnswers(Context ctx, long rawId) {
        ctx.getContentResolver().delete(UserAnswerTable.CONTENT_URI
                , "inspectionRawId=?", new String[]{String.valueOf(rawId)});

        ctx.getContentResolver().delete(UserAuditAnswerUploadsTable.CONTENT_URI
                , "inspection_raw_id=?", new String[]{String.valueOf(rawId)});

        // Validation rows go too, so checkAuditCompleted finds no completed audit for this
        // inspection afterwards.
        ctx.getContentResolver().delete(UserAuditValidationTable.CONTENT_URI
                , "inspection_raw_id=?", new String[]{String.valueOf(rawId)});
    }
    /**
     * Removes the inspection's own actions (outstandingActionId=-1) and their uploads. The raw ids
     * are read before the delete because once the action rows are gone there is nothing left to
     * build the upload filter from.
     */
    private static void removeActions(Context ctx, long inspectionRawId) {
        //Get all Actions related to this Inspection
        Cursor c = ctx.getContentResolver().query(UserActionTable.CONTENT_URI, null // projection
                , "inspectionRawId=" + inspectionRawId + " AND outstandingActionId=-1"
                , null, null);

        List<Long> rawIds = new ArrayList<>();
        if(c != null){
            if(c.getCount() > 0) {
                c.moveToFirst();
                do {
                    UserActionTable userActionsTable = new UserActionTable(c);
                    rawIds.add(userActionsTable.getRawId());
                } while(c.moveToNext() && !c.isAfterLast());
            }
            c.close();
        }

        // Null when no actions matched, which skips the upload delete below.
        String actionList = convertToStringList(rawIds);

        //Delete these actions from UserActions
        ctx.getContentResolver().delete(UserActionTable.CONTENT_URI
                , "inspectionRawId=" + inspectionRawId + " AND outstandingActionId=-1"
                , null);

        //Delete related UserActionUploads
        if(actionList != null) {
            ctx.getContentResolver().delete(UserActionUploadsTable.CONTENT_URI
                    , "action_id IN " + actionList
                    , null);
        }
    }

    /**
     * Turns ids into an SQL IN list, for example [3, 7] gives "(3, 7)"; an empty list gives null
     * instead of "()".
     */
    private static String convertToStringList(List<Long> idList) {
        String list = "(";
        for(Long number : idList) {
            list += String.valueOf(number) + ", ";
        }
        // Drops the separator after the last id, so "(3, 7, " becomes "(3, 7" before the closing
        // bracket.
        list = (list.endsWith(", ")) ? list.substring(0, list.length() - 2) : list;
        list += ")";

        if(list.equals("()"))
            return null;
        else
            return list;
    }

    /**
     * Public variant keyed by raw id. For an outstanding inspection the stored row decides: its
     * date row is reopened, then a synced row is deleted outright while an unsynced one reverts to
     * SCHEDULED, loses its audit data and is marked unsynced. Any other inspection is flagged
     * marked_to_delete and loses its own actions.
     */
    public static void removeInspection(Context ctx, long inspectionRawId, boolean isOutstanding) {
        ContentValues values = new ContentValues();
        if(isOutstanding) {

            Cursor c = ctx.getContentResolver().query(InspectionsTable.CONTENT_URI, null
                    , "_id=?"
                    , new String[]{String.valueOf(inspectionRawId)}, null);
            if(c != null) {
                // The matching date row, found by the inspection's date id, is set back to not
                // completed so the schedule shows it again.
                if(c.getCount() > 0 && c.moveToFirst()) {
                    InspectionsTable inspection = new InspectionsTable(c);
                    ContentValues dateValues = new ContentValues();
                    dateValues.put("is_compleated", false);

                    ctx.getContentResolver().update(InspectionDatesTable.CONTENT_URI
                            , dateValues
                            , "id=?"
                            , new String[]{String.valueOf(inspection.getDateId())});

                    // The early return skips the update at the end, since the row no longer
                    // exists.
                    if(inspection.isSynced()) {
                        ctx.getContentResolver().delete(InspectionsTable.CONTENT_URI
                                , "_id=?"
                                , new String[]{String.valueOf(inspectionRawId)});
                        c.close();
                        return;
                    } else {
                        values.put("inspection_type"
                                , InspectionsTable.InspectionType.SCHEDULED.getType());
                        values.put("inspection_is_periodical", -1);
                        values.put("inspection_review_schedule_type", -1);
                        values.put("inspection_is_synced", false);

                        removeAuditAnswers(ctx, inspectionRawId);
                    }
                }
            }
            // Closes the cursor on every path that did not return above.
            if(c != null)
                c.close();
        } else {
            values.put("marked_to_delete", 1);
            removeActions(ctx, inspectionRawId);
        }

        // One update by _id applies whichever values the branches above collected.
        ctx.getContentResolver().update(InspectionsTable.CONTENT_URI
                , values
                , "_id=?"
                , new String[]{String.valueOf(inspectionRawId)}
        );
    }

    /**
     * These interface getters read mInspectionsTable, so they only work after fillInspection has
     * built it.
     */
    @Override
    public long getPropertyId() {
        return mInspectionsTable.getPropertyId();
    }

    @Override
    public long getModuleInspectionId() {
        return mModuleInspectionId;
    }

    @Override
    public Date getInspectionDate() {
        return mInspectionsTable.getInspectionDate();
    }

    @Override
    public long getInspectionRawId() {
        return mInspectionsTable.getRawId();
    }

    @Override
    public void updateAuditsCounter() {
        // refreshLoader does nothing here while no audit is attached.
        refreshLoader(LOADER_AUDIT_ANSWERS_COUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The host must be an Activity that implements both OnInspectionIteraction and ExternalIntent;
     * a failed cast is rethrown as ClassCastException with the original as cause.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(!(context instanceof Activity))
            throw  new ClassCastException(context.toString() + " context is not an Activity");

        try {
            mOnInspectionIteraction = (OnInspectionIteraction) context;
        } catch (ClassCastException e) {
            ClassCastException thr = new ClassCastException(context.toString()
                    + " must implement OnInspectionIteraction");
            thr.initCause(e);
            throw thr;
        }

        try {
            mExternalIntent = (ExternalIntent) context;
        } catch (ClassCastException e) {
            ClassCastException thr = new ClassCastException(context.toString()
                    + " must implement OnInspectionIteraction");
            thr.initCause(e);
            throw thr;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // init must run before the arguments are read, because insertNewInspection needs the
        // handler it creates.
        init();

        // The permission value 1 means the user may choose the will-be option.
        mInspectionDueForReviewACL = (ACLPList.getAllowInspectionDueForReview() == 1);

        Bundle args = getArguments();
        if(args != null) {
            mPropertyId = args.getLong(ARG_PROPERTY_ID, -1);
            // Without a property nothing can be shown or inserted, so the host is closed.
            if(mPropertyId < 0) {
                getActivity().finish();
                return;
            }
            mPropertyHasUnits = args.getBoolean(ARG_PROPERTY_HAS_UNITS, false);

            if(args.containsKey(ARG_INSPECTION_TYPE_ID))
                mTypeFromArgs = InspectionsTable.InspectionType.convert(args.getInt(ARG_INSPECTION_TYPE_ID));
            isReadOnly = args.getBoolean(ARG_IS_READ_ONLY, false);
            // The raw id key is checked first, so it wins over the inspection id key when both are
            // present.
            if(args.containsKey(ARG_INSPECTION_RAW_ID)) {
                mInspectionRawId = getArguments().getLong(ARG_INSPECTION_RAW_ID, -1);
                if(mInspectionRawId == -1) {
                    // A raw id of -1 means a new inspection; onInsertComplete then starts the raw
                    // loader with the new id.
                    insertNewInspection(mPropertyId);
                } else {
                    Bundle b = new Bundle();
                    b.putLong(ARG_INSPECTION_RAW_ID, mInspectionRawId);
                    getLoaderManager().initLoader(LOADER_INSPECTION_RAW_ID, b, this);
                    // Tells an already attached uploads fragment which row it belongs to.
                    updateUploadsForInspectionRawId(mInspectionRawId);
                }
            } else if(args.containsKey(ARG_INSPECTION_ID)) {
                long inspectionId = getArguments().getLong(ARG_INSPECTION_ID, -1);
                if(inspectionId == -1) {
                    insertNewInspection(mPropertyId);
                } else {
                    Bundle b = new Bundle();
                    b.putLong(ARG_INSPECTION_ID, inspectionId);
                    getLoaderManager().initLoader(LOADER_INSPECTION_ID, b, this);
                }
            } else {
                insertNewInspection(mPropertyId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read-only fragments use the completed layout, the only one where the remove button is
        // looked up.
        int layout = (isReadOnly)
                ? R.layout.fragment_inspection_completed
                : R.layout.fragment_inspection;

        // Inflated without a parent, so it is not attached here.
        View v = inflater.inflate(layout, null);

        mTxtInspectionType = (TextView) v.findViewById(R.id.value_inspection_type);
        mTxtInspectionTypeTitle = (TextView) v.findViewById(R.id.inspectionTypeTitle);
        mTxtInspectionSubtype = (TextView) v.findViewById(R.id.value_inspection_subtype);
        mTxtInspectionDate = (TextView) v.findViewById(R.id.value_inspection_date);
        mTxtInspectionDateTitle = (TextView) v.findViewById(R.id.inspectionDateTitle);
        mTxtInspectionWillBe = (TextView) v.findViewById(R.id.value_inspection_will_be);
        mTxtInspectionWillBeTitle = (TextView) v.findViewById(R.id.inspectionWillBeTitle);
        mTxtInspectionNextDate = (TextView) v.findViewById(R.id.value_next_inspection_date);
        mTxtInspectionNextDateTitle = (TextView) v.findViewById(R.id.inspectionNextDateTitle);
        mEdtTxtInspectionNotes = (EditText) v.findViewById(R.id.value_inspection_notes);
        mLinearLayout = (LinearLayout) v.findViewById(R.id.clickable_layout);

        mTblRowInspectionType = v.findViewById(R.id.table_row_inspection_type);
        mTblRowInspectionSubType = v.findViewById(R.id.table_row_inspection_subtype);
        mRowInspectionDate = v.findViewById(R.id.table_row_inspection_date);
        mRowInspectionWillBe = v.findViewById(R.id.table_row_inspection_will_be);
        mTblRowNextInspectionDate = v.findViewById(R.id.table_row_next_inspection_date);

        mBtnComplete = (Button) v.findViewById(R.id.btn_log_inspection);
        mBtnNewAction = (Button) v.findViewById(R.id.btn_new_action);

        mAuditLayout = (LinearLayout) v.findViewById(R.id.layout_audit);
        mTxtAuditCount = (TextView) v.findViewById(R.id.value_audits_count);
        mAuditTable = (TableLayout) v.findViewById(R.id.table_audit);

        mNextInspectionLine = v.findViewById(R.id.line_next_inspection);

        mTableRowSelectUnit = v.findViewById(R.id.table_row_unit_selection);
        mTxtSelectUnitValue = (TextView) v.findViewById(R.id.inspection_unit_value);

        // The remove button is only read in read-only mode, and setOnClickListeners uses the same
        // flag before touching it.
        if(isReadOnly) {
            mBtnRemove = (Button) v.findViewById(R.id.btn_remove_inspections);
        }

        // Listeners are attached before any data arrives; onClick reads mInspectionsTable, so taps
        // before the first load reach a null row.
        setOnClickListeners();
        hideKeyboard();

        return v;
    }

    @Override
    public void onPause() {
        // Completed rows are not saved again; makeComplete saves once itself right after setting
        // COMPLETED.
        if(mInspectionsTable != null && mInspectionsTable.getType() != InspectionsTable.InspectionType.COMPLETED)
            saveInspection();

        mActionButtonWasPressed = false;
        super.onPause();
    }

    @Override
    public void onDetach() {
        mOnInspectionIteraction = null;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if(!this.isHidden()) {
            inflater.inflate(R.menu.global, menu);
            FragmentActivity activity = getActivity();
            VelviVoApp.setupActionBar(activity, getString(R.string.back)
                    , getString(R.string.log_new_inspection));
            if(mInspectionsTable != null) {
                InspectionsTable.InspectionType type = mInspectionsTable.getType();
                // A type from the arguments overrides the stored type for the title only.
                if(mTypeFromArgs != null)
                    type = mTypeFromArgs;

                switch (type) {
                    case SCHEDULED:
                        VelviVoApp.setupActionBar(activity, getString(R.string.back)
                                , getString(R.string.label_log_inspection_review));
                        break;
                    case COMPLETED:
                        VelviVoApp.setupActionBar(activity, getString(R.string.back)
                                , getString(R.string.label_completed_inspection));
                        break;
                    case NONE:
                        VelviVoApp.setupActionBar(activity, getString(R.string.back)
                                , getString(R.string.log_new_inspection));
                        break;
                    case INPROGRESS:
                        VelviVoApp.setupActionBar(activity, getString(R.string.back)
                                , getString(R.string.log_new_inspection));
                        break;
                    default:
                        Log.e(TAG, "Error: Invalid Inspection type!");
                        break;
                }
            }
        }
    }

    private void initListOfUnassignedSubtypes() {
        //Loads the inspection types and sub types of the property

            Cursor c = getActivity().getContentResolver().query(InspectionTypesTable.CONTENT_URI, null
                    , "property_id=?", new String[]{String.valueOf(mPropertyId)}, null);

            List<InspectionTypesTable> list = new ArrayList<>();
            if(c != null) {
                if(c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        InspectionTypesTable itTable = new InspectionTypesTable(c);
                        list.add(itTable);
                    } while(c.moveToNext() && !c.isAfterLast());
                    Log.i(TAG, "Testing");
                }
            }
            mInspectionTypeList = list;
            c.close();

            c = getActivity().getContentResolver().query(InspectionSubTypesTable.CONTENT_URI, null
                    , "property_id=?", new String[]{String.valueOf(mPropertyId)}, null);

            List<InspectionSubTypesTable> subTypes = new ArrayList<>();
            if(c != null) {
                if(c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        InspectionSubTypesTable itTable = new InspectionSubTypesTable(c);
                        subTypes.add(itTable);
                    } while(c.moveToNext() && !c.isAfterLast());
                }
            }
            mInspectionSubTypeList = subTypes;
            Log.i(TAG, "Testing");
            c.close();
    }
    /**
     * Only acts when the user may not choose (permission off) and the screen is editable: it
     * applies the given option as if picked in the dialog and disables the value text.
     */
    private void setInspectionWillBeCell(final int willBe) {
        if(mInspectionDueForReviewACL || isReadOnly)
            return;

        onInspectionDateTypeSelected(willBe);
        mTxtInspectionWillBe.setEnabled(false);

    }

    /**
     * Reads the two title colours and builds the query handler. On insert completion it takes the
     * new _id from the returned Uri, resets the audit id and restarts the raw loader, using the
     * cookie as the loader callbacks. The isAdded check drops the result when the fragment is no
     * longer attached.
     */
    private void init() {
        mRestrictColor = getResources().getColor(R.color.restrict_color);
        mNotRestrictColor = getResources().getColor(R.color.not_restricted_color);
        mHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
            @Override
            protected void onInsertComplete(int token, Object cookie, Uri uri) {

                if(!isAdded())
                    return;

                mAuditId = -1;
                mInspectionRawId = ContentUris.parseId(uri);
                Bundle args = new Bundle();
                args.putLong(ARG_INSPECTION_RAW_ID, mInspectionRawId);
                if(cookie != null) {
                    getLoaderManager().restartLoader(LOADER_INSPECTION_RAW_ID, args
                            , (LoaderManager.LoaderCallbacks<Cursor>) cookie);
                }
            }
        };
    }

    /**
     * Passes this fragment as the insert cookie, which onInsertComplete needs to restart the
     * loader on it.
     */
    private void insertNewInspection(long propertyId) {
        InspectionsTable inspection = new InspectionsTable(propertyId);
        mHandler.startInsert(-1, InspectionFragment.this
                , InspectionsTable.CONTENT_URI, inspection.toContentValues());
    }

    /**
     * Runs only when a row is loaded and the fragment is resumed. It puts an UploadFragment in the
     * uploads slot unless one is already there, and in editable mode a NewActionFragment in an
     * empty newAction slot; both get the row's raw id and whether it is completed.
     */
    private void setInspectionHelpers(){

        if(mInspectionsTable != null && isResumed()) {
            final boolean isCompleted = (mInspectionsTable.getType() == InspectionsTable.InspectionType.COMPLETED);
            if (getFragmentManager().findFragmentById(R.id.uploads) == null
                    || !(getFragmentManager().findFragmentById(R.id.uploads) instanceof UploadFragment)) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.uploads
                                , UploadFragment.newInstance(-1, false, UploadFragment.UploadsType.INSPECTION
                                        , mInspectionsTable.getRawId(), isCompleted, false))
                        .commit();
            }

            if(!isReadOnly) {
                if (getFragmentManager().findFragmentById(R.id.newAction) == null) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.newAction, NewActionFragment.newInstance(isCompleted, mInspectionsTable.getRawId()))
                            .commit();
                }
            }
        }
    }

    @Override
    public void onDialogPressed(int tag, NotificationDialogFragment.DialogChoose res, Bundle data
            , UploadFragment uploadFragment) {
        // DIALOG_CONFORMATION needs no follow-up; the other tags act only on the listed button
        // results.
        switch (tag) {
            case DIALOG_CONFORMATION:
                break;
            case DIALOG_REMOVE_INSPECTION:
                if(res == NotificationDialogFragment.DialogChoose.POSITIVE) {
                    // The static helper works on the loaded row, then the host is closed.
                    removeInspection(getActivity(), mInspectionsTable) ;
                    getActivity().finish();
                }
                break;
            case DIALOG_AUDIT_WILL_BE_LOST:
                if(res == NotificationDialogFragment.DialogChoose.POSITIVE){
                    // Must run before mAuditId is reset, because deletePreviousAudit returns at
                    // once when it is -1. Afterwards both pending choices are applied; each method
                    // returns or does nothing special when its pending value is unset.
                    deletePreviousAudit();
                    mAuditId = -1;
                    mAuditAnswersCount = 0;
                    inspectionTypeSelected();
                    inspectionSubTypeSelected();
                } else if (res == NotificationDialogFragment.DialogChoose.NEGATIVE) {
                    // Declining drops both pending choices and puts the old subtype text back.
                    mModulesInspectionTopLevelEntiresTable = null;
                    mInspectionSubType = -1;

                    //Set Subtype to previous
                    mTxtInspectionSubtype.setText(mPrevSubTypeText);
                    mInspectionSubTypeIsEmpty = true;
                }
                break;
            default:
                Log.e(TAG, "Unknown dialog ID");
                break;
        }
    }

    /**
     * Deletes only the answers and answer uploads of the current audit for this inspection; unlike
     * removeAuditAnswers it leaves validation rows and other audits alone.
     */
    private void deletePreviousAudit(){
        if(mAuditId == -1)
            return;

        long inspectionRawId = mInspectionsTable.getRawId();
        getActivity().getContentResolver().delete(UserAnswerTable.CONTENT_URI
                , "auditId=? AND inspectionRawId=?"
                , new String[] {String.valueOf(mAuditId), String.valueOf(inspectionRawId)});

        getActivity().getContentResolver().delete(UserAuditAnswerUploadsTable.CONTENT_URI
                , "audit_id=? AND inspection_raw_id=?"
                , new String[] {String.valueOf(mAuditId), String.valueOf(inspectionRawId)});
    }

    @Override
    public void onInspectionSubTypeSelected(long inspectionSubTypeId) {
        //Same sub type as before
        mInspectionSubType = inspectionSubTypeId;
        if(mInspectionsTable.getSubcategoryId() == inspectionSubTypeId) {
            mTxtInspectionSubtype.setText(mPrevSubTypeText);
            return;
        }

        //Check if audit answers will be lost by Inspection Subtype change
        if(checkIfAuditWillBeLost()) {
            // Answers would be deleted, so the user is asked first; onDialogPressed finishes the
            // change.
            NotificationDialogFragment.newInstance(DIALOG_AUDIT_WILL_BE_LOST
                    , getString(R.string.warning)
                    , getString(R.string.warning_audit_will_be_deleted)
                    , NotificationDialogFragment.DialogType.POSITIVE_NEGATIVE
                    , NotificationDialogFragment.DialogButtonsStyle.CANCELCONFIRM
                    , null)
                    .show(getFragmentManager(), DIALOG_TAG);
        } else {
            mInspectionSubType = inspectionSubTypeId;
            inspectionSubTypeSelected();
        }
    }

    @Override
    public void onDismiss() {
        onInspectionSubTypeSelected(-1);
        mSubtypeIsApplicableToUnits = false;
        checkUnitsIsApplicable();
    }

    @Override
    public void onCancel() {
        onInspectionSubTypeSelected(mInspectionsTable.getSubcategoryId());
    }

    @Override
    public void onInspectionUnitSelected(long id, String unitName) {
        mInspectionsTable.setUnitId(String.valueOf(id));
        mInspectionsTable.setUnitName(unitName);
        mTxtSelectUnitValue.setText(unitName);
        mInspectionsTable.setUnitId(Long.toString(id));
        mInspectionsTable.setUnitName(unitName);
    }

    @Override
    public void onUnitSelectCancel() {

    }

    @Override
    public void onUnitSelectDismiss() {
        resetUnits();
        mTxtSelectUnitValue.setText("");
        mInspectionsTable.setUnitId("0");
        mInspectionsTable.setUnitName("0");

    }

    /**
     * Subtype text saved when the subtype dialog opens or the subtype is cleared, and put back on
     * cancel, on reselecting the same subtype or when the audit-loss dialog is declined.
     */
    private String mPrevSubTypeText = "";

    /**
     * Copies the pending subtype into the row and restarts the subtype loader with it. For -1 it
     * also saves and clears the text and hides the audit panel. Example: picking subtype 42 stores
     * 42, loads entry 42, and setInspectionSubType shows its name and audit. The pending value is
     * reset to -1 at the end.
     */
    private void inspectionSubTypeSelected() {
        mInspectionsTable.setSubcategoryId(mInspectionSubType);
        if(mInspectionSubType == -1){
            mPrevSubTypeText = mTxtInspectionSubtype.getText().toString();
            mTxtInspectionSubtype.setText("");
            mInspectionSubTypeIsEmpty = true;
            hideAuditLayout();
        }
        refreshLoader(LOADER_INSPECTION_SUB_TYPE_ID);
        mInspectionSubType = -1;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle bundle) {
        if(bundle == null)
            return null;

        Loader<Cursor> loader = null;
        switch(id) {
            case LOADER_INSPECTION_ID:
                // Loads by the "id" column, not the local "_id".
                long iId = bundle.getLong(ARG_INSPECTION_ID);
                loader = new CursorLoader(getActivity(), InspectionsTable.CONTENT_URI
                        , null, "id=?", new String[]{String.valueOf(iId)}
                        , null);
                break;
            case LOADER_INSPECTION_RAW_ID:
                long iRawId = bundle.getLong(ARG_INSPECTION_RAW_ID);
                loader = new CursorLoader(getActivity(), InspectionsTable.CONTENT_URI
                        , null, "_id=?", new String[]{String.valueOf(iRawId)}
                        , null);
                break;
            case LOADER_INSPECTION_TYPE_ID:
                if(!bundle.containsKey(ARG_INSPECTION_TYPE_ID)) {
                    return null;
                }
                long typeId = bundle.getLong(ARG_INSPECTION_TYPE_ID);
                String[] columns = {BaseColumns._ID, "id"
                        , "name"
                        , "applicable_to_units"
                        , "audit_id"
                        , "modules_inspections"};
                Uri uri = ContentUris.withAppendedId(ModulesInspectionTopLevelEntiresTable.CONTENT_URI, typeId);
                loader = new CursorLoader(getActivity(), uri
                        , columns, null, null, null);
                break;
            case LOADER_INSPECTION_SUB_TYPE_ID:
                if(!bundle.containsKey(ARG_INSPECTION_SUB_TYPE_ID)) {
                    return null;
                }
                long subTypeId = bundle.getLong(ARG_INSPECTION_SUB_TYPE_ID);
                Uri modulesUri = ContentUris.withAppendedId(ModulesInspectionSubLevelEntriesTable.CONTENT_URI, subTypeId);
                loader = new CursorLoader(getActivity(), modulesUri
                        , new String[] {BaseColumns._ID, "id"
                        , "name"
                        , "applicable_to_units"
                        , "audit_id"}
                        , null, null, null);
                break;
            case LOADER_INSPECTION_SUB_TYPE_COUNT:
                if(!bundle.containsKey(ARG_PROPERTY_ID) || !bundle.containsKey(ARG_INSPECTION_TYPE_ID)) {
                    return null;
                }

                long propId = bundle.getLong(ARG_PROPERTY_ID);
                long typId = bundle.getLong(ARG_INSPECTION_TYPE_ID);
                Uri subTypeUri = ContentUris.withAppendedId(ContentUris.withAppendedId(
                        InspectionSubTypesTable.CONTENT_URI, propId), typId);
                
                loader = new CursorLoader(getActivity(), subTypeUri
                        , new String[] {BaseColumns._ID, "id"}
                        , null, null, null);
                
                break;
            case LOADER_AUDIT_ANSWERS_COUNT:
                // The audit id only gates this loader; the count covers every answered row
                // (selectedAnswerId not -1) of the inspection, whatever audit it belongs to.
                if(!bundle.containsKey(ARG_AUDIT_ID))
                    return null;
                
                long inspectionRawId = bundle.getLong(ARG_INSPECTION_RAW_ID);
                loader = new CursorLoader(getActivity(), UserAnswerTable.CONTENT_URI, null
                        , "inspectionRawId=? AND selectedAnswerId<>-1"
                        , new String[] {String.valueOf(inspectionRawId)}, null);
                break;
            case LOADER_UNIT_COUNT: 
                long propertyId = bundle.getLong(ARG_PROPERTY_ID);
                loader = new CursorLoader(getActivity(), UnitsTable.CONTENT_URI
                        , null, "property_id=?", new String[] { String.valueOf(propertyId)}, null);
                break;
            case LOADER_DATE_ID:
                if(!bundle.containsKey(ARG_DATE_ID))
                    return null;

                long dateId = bundle.getLong(ARG_DATE_ID);
                loader = new CursorLoader(getActivity(), InspectionDatesTable.CONTENT_URI
                        , null, "id=?", new String[] { String.valueOf(dateId)}
                        , null);
                break;
            default:
                Log.e(TAG, "Unknown cursor loader tag");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();

        switch(id) {
            case LOADER_INSPECTION_ID:
                setInspection(data);
                // Destroyed after the first result, so a row loaded by id is filled only once.
                getLoaderManager().destroyLoader(id);
                break;
            case LOADER_UNIT_COUNT:
                setInspectionUnitCount(data);
            case LOADER_INSPECTION_RAW_ID:
                setInspectionRaw(data);
                break;
            case LOADER_INSPECTION_TYPE_ID:
                setInspectionType(data);
                break;
            case LOADER_INSPECTION_SUB_TYPE_ID:
                setInspectionSubType(data);
                break;
            case LOADER_AUDIT_ANSWERS_COUNT:
                setAuditAnswersCount(data);
                break;
            case LOADER_INSPECTION_SUB_TYPE_COUNT:
                setInspectionSubTypeCount(data);
                break;
            case LOADER_DATE_ID:
                setDateId(data);
                break;
            default:
                Log.e(TAG, "Unknown cursor loader finished tag");
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        switch(id) {
            case LOADER_INSPECTION_TYPE_ID:
                mTxtInspectionType.setText(null);
                break;
            case LOADER_INSPECTION_SUB_TYPE_ID:
                mTxtInspectionType.setText(null);
                mTxtInspectionSubtype.setText(null);
                mInspectionSubTypeIsEmpty = true;
                break;
            case LOADER_AUDIT_ANSWERS_COUNT:
                mAuditLayout.setVisibility(View.GONE);
                break;
            case LOADER_INSPECTION_SUB_TYPE_COUNT:
                mTblRowInspectionSubType.setVisibility(View.GONE);
                mInspectionSubtypeIsVisible = false;
                break;
            default:
                Log.e(TAG, "Unknown cursor loader reset tag");
                break;
        }
    }

    /**
     * True only when an audit is attached and at least one answer exists; for example audit 7 with
     * 0 answers returns false and the change goes ahead without asking.
     */
    private boolean checkIfAuditWillBeLost() {
        if(mAuditId == -1)
            return false;

        boolean auditWillBeLost = false;

        if(mAuditAnswersCount > 0)
            auditWillBeLost = true;

        return auditWillBeLost;
    }

    @Override
    public void onInspectionTypeSelected(final ModulesInspectionTopLevelEntiresTable
                                                 inspectionTypeTable) {
        //Set Inspection Type temporarily
        mModulesInspectionTopLevelEntiresTable = inspectionTypeTable;
        //Check if it is applicable to units
        if(inspectionTypeTable.getApplicableToUnits() == 1)
            mTypeIsApplicableToUnits = true;
        else
            mTypeIsApplicableToUnits = false;

        //Check if units need to be displayed
        checkUnitsIsApplicable();

        //Check if audit answers will be lost by Inspection Type change
        if(checkIfAuditWillBeLost()) {
            NotificationDialogFragment.newInstance(DIALOG_AUDIT_WILL_BE_LOST
                    , getString(R.string.warning)
                    , getString(R.string.warning_audit_will_be_deleted)
                    , NotificationDialogFragment.DialogType.POSITIVE_NEGATIVE
                    , NotificationDialogFragment.DialogButtonsStyle.CANCELCONFIRM
                    , null)
                    .show(getFragmentManager(), DIALOG_TAG);
        } else {
            inspectionTypeSelected();
        }
    }

    /**
     * With a visible, chosen subtype the final visibility follows the subtype's unit flag and
     * whether the property has units; without one the type's flag decides. Every path that hides
     * the row also resets the unit to "0". Reads mInspectionsTable, so it needs a loaded row.
     */
    private void checkUnitsIsApplicable() {
        //Check if units need to be displayed
        if(mInspectionSubtypeIsVisible && !mInspectionSubTypeIsEmpty) {
            if (mTypeIsApplicableToUnits && mPropertyHasUnits) {
                mTableRowSelectUnit.setVisibility(View.VISIBLE);
            }
            if (mSubtypeIsApplicableToUnits && mPropertyHasUnits) {
                mTableRowSelectUnit.setVisibility(View.VISIBLE);
            } else {
                mTableRowSelectUnit.setVisibility(View.GONE);
                resetUnits();
            }
        } else if(mTypeIsApplicableToUnits && mPropertyHasUnits) {
            mTableRowSelectUnit.setVisibility(View.VISIBLE);
        } else {
            mTableRowSelectUnit.setVisibility(View.GONE);
            resetUnits();
        }

        // Read-only and outstanding inspections hide an empty unit row and show the subtype row
        // only when a subtype is set.
        if(isReadOnly || mInspectionsTable.isOutstanding()) {
            if(mTxtSelectUnitValue.getText().equals(""))
                mTableRowSelectUnit.setVisibility(View.GONE);

            if(mInspectionSubTypeIsEmpty)
                mTblRowInspectionSubType.setVisibility(View.GONE);
            else
                mTblRowInspectionSubType.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reselecting the current type resets the subtype and reloads the type locally; a different
     * type is handed to the host through onInspectionTypeSet. The pending type is cleared on the
     * host path, or stays set when the same type was reselected.
     */
    private void inspectionTypeSelected() {

        if(mModulesInspectionTopLevelEntiresTable == null)
            return;

        //New Type is the same as before
        if(mInspectionsTable.getCategoryId() == mModulesInspectionTopLevelEntiresTable.getId()) {
            setInspectionTypeWithoutChecksAction(mModulesInspectionTopLevelEntiresTable.getId());
            return;
        }

        if(mOnInspectionIteraction != null) {
            mOnInspectionIteraction.onInspectionTypeSet(mModulesInspectionTopLevelEntiresTable);
        }
        mModulesInspectionTopLevelEntiresTable = null;
    }

    @Override
    public void onInspectionDateTypeSelected(int id) {
        setInspectionDateType(id);
    }

    @Override
    public void onDateSet(int id, Date date) {
        switch (id) {
            case DIALOG_INSPECTION_CURRENT_DATE:
                setInspectionCurrentDate(date);
                break;
            case DIALOG_INSPECTION_NEXT_DATE:
                setInspectionNextDate(date);
                break;
            default:
                Log.e(TAG, "Unknown dialog ID");
                break;
        }
    }

    /**
     * Sets the date without going through the host, then rebuilds the action list so it uses the
     * new date and clears the missing-date mark.
     */
    public void setInspectionDateWithoutChecksAction(Date date) {
        mInspectionsTable.setInspectionDate(date);
        mTxtInspectionDate.setText(Utils.formatDate(date));
        replaceActions();
        markNormal(InspectionRestriction.INSPECTION_DATE);
    }

    /**
     * Sets the category, clears the subtype to -1 and restarts the type loader, whose result then
     * starts the subtype count and subtype loaders.
     */
    public void setInspectionTypeWithoutChecksAction(long typeId) {
        mInspectionsTable.setCategoryId(typeId);
        mInspectionsTable.setSubcategoryId(-1);
        mTxtInspectionSubtype.setText(null);
        mInspectionSubTypeIsEmpty = true;
        refreshLoader(LOADER_INSPECTION_TYPE_ID);
        replaceActions();
        markNormal(InspectionRestriction.INSPECTION_TYPE);
    }

    /**
     * A row without a category is discarded instead of saved: its open actions are deleted and the
     * delete targets rows with id -1, category -1, this property and marked_to_delete 1. Otherwise
     * the row is updated and its upload rows are rebuilt.
     */
    private void saveInspection() {
        if(mInspectionsTable.getCategoryId() < 0) {
            deleteEmptyAction();
            mHandler.startDelete(-1, null, InspectionsTable.CONTENT_URI
                    , "id=-1 AND category_id=-1 AND property_id=" + mPropertyId + " AND marked_to_delete=1"
                    , null);
            return;
        }

        // Saving clears the deletion flag and copies the notes field into the row.
        mInspectionsTable.setModificationDate(new Date());
        mInspectionsTable.setMarkedToDelete(false);
        mInspectionsTable.setNotes(mEdtTxtInspectionNotes.getText().toString());

        mHandler.startUpdate(-1, null
                , ContentUris.withAppendedId(InspectionsTable.CONTENT_URI, mInspectionsTable.getRawId())
                , mInspectionsTable.toContentValues()
                , "_id=?"
                , new String[]{String.valueOf(mInspectionsTable.getRawId())});

        // Existing upload rows are deleted before the current file paths are inserted again, so
        // the stored list matches the uploads fragment; both go through the same handler in this
        // order.
        mHandler.startDelete(-1, null, UserInspectionUploadsTable.CONTENT_URI
                , "inspection_raw_id=?"
                , new String[]{String.valueOf(mInspectionsTable.getRawId())});

        if(getFragmentManager().findFragmentById(R.id.uploads) != null
                && getFragmentManager().findFragmentById(R.id.uploads) instanceof UploadFragment) {
            UploadFragment uF = (UploadFragment) getFragmentManager().findFragmentById(R.id.uploads);

            Set<FilePath> filePList = uF.getFilePaths();

            // One upload row per file path held by the uploads fragment.
            for(FilePath p : filePList) {
                UserInspectionUploadsTable inspectionUpload = new UserInspectionUploadsTable(mInspectionsTable.getRawId()
                        , p, p.isWithExtension());
                mHandler.startInsert(-1, null, UserInspectionUploadsTable.CONTENT_URI, inspectionUpload.toContentValues());
            }
        }
    }

    /**
     * Deletes the inspection's own actions that are not completed, with their uploads. The id list
     * is built from a query before the delete, since the rows it reads are removed next.
     */
    private void deleteEmptyAction() {
        String selection = "outstandingActionId=-1 AND isCompleted=0 AND inspectionRawId="
                + mInspectionsTable.getRawId();
        String[] columns = new String[] {BaseColumns._ID};
        Cursor c = getContext().getContentResolver().query(UserActionTable.CONTENT_URI, columns, selection, null, null);
        String actionList = getActionList(c);
        c.close();

        mHandler.startDelete(-1, null, UserActionTable.CONTENT_URI, selection, null);

        mHandler.startDelete(-1, null, UserActionUploadsTable.CONTENT_URI
                , "action_id IN " + actionList, null);
    }

    /**
     * Joins the action raw ids of the cursor into an SQL IN list; ids 3 and 7 give "(3, 7)", an
     * empty or null cursor gives "()".
     */
    private String getActionList(Cursor c) {
        String list = "(";
        if(c != null) {
            if(c.getCount() > 0) {
                c.moveToFirst();
                do {
                    UserActionTable uat = new UserActionTable(c);
                    list += String.valueOf(uat.getRawId());
                    // The separator is added only when another row follows, so no trailing comma
                    // is left.
                    c.moveToNext();
                    if(!c.isAfterLast())
                        list += ", ";
                } while (!c.isAfterLast());
            }
        }
        list += ")";
        return list;
    }

    public long getActionRawId() {
        // Id stored by setActionRawId; -1 until the host sets it.
        return mNewActionRawId;
    }

    private void setOnClickListeners() {
        // Attaches this fragment as click handler and the shared touch listener; setInspectionMode
        // passes nulls to detach them on completed rows.
        setOnClickListeners(this, cursorAndKeyboardListener);
    }

    @SuppressWarnings("ConstantConditions")
    private void setOnClickListeners(View.OnClickListener cl, View.OnTouchListener tl) {
        mTblRowInspectionType.setOnClickListener(cl);
        mTblRowInspectionType.setOnTouchListener(tl);
        mTblRowInspectionSubType.setOnClickListener(cl);
        mTblRowInspectionSubType.setOnTouchListener(tl);
        mTableRowSelectUnit.setOnClickListener(cl);
        mTableRowSelectUnit.setOnTouchListener(tl);
        mRowInspectionDate.setOnClickListener(cl);
        mRowInspectionDate.setOnTouchListener(tl);

        // The will-be row gets handlers only when the user may choose its value.
        if(mInspectionDueForReviewACL) {
            mRowInspectionWillBe.setOnClickListener(cl);
            mRowInspectionWillBe.setOnTouchListener(tl);
        }

        mTblRowNextInspectionDate.setOnClickListener(cl);
        mTblRowNextInspectionDate.setOnTouchListener(tl);

        mBtnComplete.setOnClickListener(cl);
        mBtnComplete.setOnTouchListener(tl);
        mEdtTxtInspectionNotes.setOnTouchListener(tl);
        mLinearLayout.setOnTouchListener(tl);

        // The new-action button may be missing from the inflated layout.
        if(mBtnNewAction != null) {
            mBtnNewAction.setOnClickListener(cl);
            mBtnNewAction.setOnTouchListener(tl);
        }

        // The remove button always gets its own listener, even when cl is null, so it stays usable
        // on completed inspections.
        if(isReadOnly) {
            mBtnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationDialogFragment.newInstance(DIALOG_REMOVE_INSPECTION
                                , getString(R.string.dialog_completed_inspection_removing)
                                , getString(R.string.dialog_completed_inspection_deletion_confirm)
                                , NotificationDialogFragment.DialogType.POSITIVE_NEGATIVE
                                , NotificationDialogFragment.DialogButtonsStyle.YESNO)
                            .show(getFragmentManager(), DIALOG_TAG);
                }
            });
            mBtnRemove.setOnTouchListener(tl);
        }
    }

    /**
     * Hides the soft keyboard for the notes field and hides its cursor; any NullPointerException
     * from the call is printed and ignored.
     */
    private void hideKeyboard() {
        // hide virtual keyboard
        InputMethodManager inputMgr
                = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        try {
            inputMgr.hideSoftInputFromWindow(mEdtTxtInspectionNotes.getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        mEdtTxtInspectionNotes.setCursorVisible(false);
    }

    private final View.OnTouchListener cursorAndKeyboardListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The event is forwarded to the view first so its normal click handling still runs,
            // because this listener returns true and consumes the event. Touching the notes field
            // shows its cursor; touching anything else hides the cursor and the keyboard.
            v.onTouchEvent(event);
            final boolean isEditText = v.equals(mEdtTxtInspectionNotes);
            mEdtTxtInspectionNotes.setCursorVisible(isEditText);

            if (!isEditText) {
                hideKeyboard();
            }
            else
            {
                mEdtTxtInspectionNotes.setCursorVisible(true);
            }

            return true;
        }
    };

    @Override
    public void onClick(final View v) {

        // While any dialog with DIALOG_TAG is showing, taps are ignored so dialogs do not stack.
        if(getFragmentManager().findFragmentByTag(DIALOG_TAG) != null)
            return;

        switch (v.getId()) {
            case R.id.table_row_inspection_type:

                // Type, subtype and unit come from the schedule for scheduled inspections and
                // cannot be changed here.
                if(mInspectionsTable.getType() == InspectionsTable.InspectionType.SCHEDULED) {
                    return;
                }

                InspectionTypeDialogFragment.newInstance(mInspectionsTable.getPropertyId()
                        , mInspectionsTable.getCategoryId()).show(getFragmentManager(), DIALOG_TAG);

                break;
            case R.id.table_row_inspection_subtype:

                if(mInspectionsTable.getType() == InspectionsTable.InspectionType.SCHEDULED) {
                    return;
                }

                InspectionSubTypeDialogFragment dialog = InspectionSubTypeDialogFragment.newInstance(mInspectionsTable.getPropertyId()
                        ,mInspectionsTable.getCategoryId(), mInspectionsTable.getSubcategoryId());
                // The current subtype is stored as pending and its text saved, so cancel and
                // same-subtype choices can restore it.
                mInspectionSubType = mInspectionsTable.getSubcategoryId();
                dialog.show(getFragmentManager(), DIALOG_TAG);
                mPrevSubTypeText = mTxtInspectionSubtype.getText().toString();
                break;
            case R.id.table_row_unit_selection:

                if(mInspectionsTable.getType() == InspectionsTable.InspectionType.SCHEDULED) {
                    return;
                }

                InspectionSelectUnitDialog selectUnitDialog = InspectionSelectUnitDialog.newInstance(
                        mInspectionsTable.getPropertyId()
                        , mInspectionsTable.getUnitId());
                selectUnitDialog.show(getFragmentManager(), DIALOG_TAG);
                break;

            case R.id.table_row_inspection_date:

                Calendar calendar1 = Calendar.getInstance();

                //The inspection date can't be before the day after the completion date
                Date currentInspMinDate = mInspectionsTable.getDateCompleted();
                Date currentInspMaxDate = null;
                // Example: completed on 10 March gives an earliest pickable date of 11 March; with
                // no completion date there is no lower bound.
                if(currentInspMinDate != null) {
                    calendar1.setTime(mInspectionsTable.getDateCompleted());
                    calendar1.add(Calendar.DAY_OF_MONTH, 1);
                    currentInspMinDate = calendar1.getTime();
                }

                // The next date caps the pick unless the schedule ends after this review, in which
                // case there is no upper bound.
                if(mInspectionsTable.getReviewScheduleType() != SCHEDULED_WILL_BE_END_AFTER_THIS_REVIEW) {
                    currentInspMaxDate = mInspectionsTable.getNextDate();
                }

                DatePickerDialogFragment.newInstance(DIALOG_INSPECTION_CURRENT_DATE
                        , 0
                        , mInspectionsTable.getInspectionDate()
                        , currentInspMinDate, currentInspMaxDate)
                        .show(getFragmentManager(), DIALOG_TAG);
                break;

            case R.id.table_row_inspection_will_be:

                int willBe = mInspectionsTable.getReviewScheduleType();

                if(mInspectionsTable.getType() == InspectionsTable.InspectionType.SCHEDULED) {
                    InspectionDateTypeDialogFragment.newInstance(2, willBe)
                            .show(getFragmentManager(), DIALOG_TAG);
                } else {
                    InspectionDateTypeDialogFragment.newInstance(1, willBe)
                            .show(getActivity().getSupportFragmentManager(), DIALOG_TAG);
                }

                break;

            case R.id.table_row_next_inspection_date:
                Date nextDate = mInspectionsTable.getNextDate();
                Date prevDate = mInspectionsTable.getInspectionDate();
                DatePickerDialogFragment dialog2;

                // The picker opens at the existing next date, or at the inspection date when none
                // is set; the inspection date is the lower bound in both cases.
                if(nextDate != null) {
                    dialog2 = DatePickerDialogFragment.newInstance(DIALOG_INSPECTION_NEXT_DATE
                            , 0, nextDate, prevDate);
                } else {
                    dialog2 = DatePickerDialogFragment.newInstance(DIALOG_INSPECTION_NEXT_DATE
                            , 1, prevDate, prevDate);
                }

                dialog2.show(getFragmentManager(), DIALOG_TAG);
                break;

            case R.id.btn_log_inspection:
                makeComplete(true);
                break;

            case R.id.btn_new_action:
                mActionButtonWasPressed = true;
                openNewAction();
                break;
            default:
                Log.e(TAG, "Unknown table element");
                break;
        }
    }

    /**
     * With checks on, it stops at the first failure and shows its error: missing fields, then an
     * incomplete audit, then unfinished actions in the action list. Otherwise the row becomes
     * COMPLETED before saving, so the saved row carries that type and onPause later skips saving.
     * The schedule date row is marked completed and the property screen is brought back with
     * CLEAR_TOP and SINGLE_TOP.
     */
    private void makeComplete(boolean checkRequiredFields) {
        boolean canLog = true;
        if(checkRequiredFields) {
            canLog = checkAndMarkRestrictions();
            if(!canLog) {
                NotificationDialogFragment.newInstance(0
                        , getString(R.string.dialog_error_title)
                        , getString(R.string.dialog_enter_all_required)
                        , NotificationDialogFragment.DialogType.ONLY_POSITIVE)
                        .show(getFragmentManager(), DIALOG_TAG);
                return;
            } else if (mAuditId != -1  && !checkAuditCompleted()) {
                NotificationDialogFragment.newInstance(0
                        , getString(R.string.dialog_error_title)
                        , getString(R.string.dialog_complete_audit_before_inspection)
                        , NotificationDialogFragment.DialogType.ONLY_POSITIVE)
                        .show(getFragmentManager(), DIALOG_TAG);
                return;
            }

            Fragment f = getFragmentManager().findFragmentById(R.id.actions);
            if(f != null) {
                if(f instanceof ActionListFragment) {
                    boolean isReady = ((ActionListFragment) f).isReadyToSave();
                    if(!isReady) {
                        NotificationDialogFragment.newInstance(0
                                , getString(R.string.dialog_error_title)
                                , getString(R.string.dialog_complete_action_before_inspection)
                                , NotificationDialogFragment.DialogType.ONLY_POSITIVE)
                                .show(getFragmentManager(), DIALOG_TAG);
                        return;
                    }
                }
            }
        }

        if(canLog) {
            mInspectionsTable.setType(InspectionsTable.InspectionType.COMPLETED);
            if(mInspectionDatesTable != null) {
                mInspectionDatesTable.setCompleated(true);

                ContentValues values = new ContentValues();
                values.put("is_compleated", true);

                mHandler.startUpdate(-1, null, InspectionDatesTable.CONTENT_URI
                        , values, "id=?"
                        , new String[] { String.valueOf(mInspectionDatesTable.getDateId()) });
            }
            saveInspection();

            Intent intent = new Intent(getActivity(), PropertyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getActivity().startActivity(intent);
        }

    }

    /**
     * Marks each required field as missing or filled and returns whether all are filled. Scheduled
     * rows need a review schedule type of 0 or more, others a periodical of 0 or more. A next date
     * is required for scheduled rows with type 2 and for periodical rows (1); for example
     * scheduled, type 2, no next date marks the next-date title and returns false at once.
     */
    private boolean checkAndMarkRestrictions() {
        boolean canLog = true;

        if(mInspectionsTable.getCategoryId() < 0) {
            markRestrict(InspectionRestriction.INSPECTION_TYPE);
            canLog = false;
        } else {
            markNormal(InspectionRestriction.INSPECTION_TYPE);
        }

        if(mInspectionsTable.getInspectionDate() == null) {
            markRestrict(InspectionRestriction.INSPECTION_DATE);
            canLog = false;
        } else {
            markNormal(InspectionRestriction.INSPECTION_DATE);
        }

        if(mInspectionsTable.getType() == InspectionsTable.InspectionType.SCHEDULED) {
            if(mInspectionsTable.getReviewScheduleType() >= 0){
                markNormal(InspectionRestriction.INSPECTION_WILL_BE);
            } else {
                markRestrict(InspectionRestriction.INSPECTION_WILL_BE);
                canLog = false;
            }
        } else {
            if(mInspectionsTable.getPeriodical() >= 0) {
                markNormal(InspectionRestriction.INSPECTION_WILL_BE);
            } else {
                markRestrict(InspectionRestriction.INSPECTION_WILL_BE);
                canLog = false;
            }
        }

        if (mInspectionsTable.getType() == InspectionsTable.InspectionType.SCHEDULED) {
            if(mInspectionsTable.getReviewScheduleType() == SCHEDULED_WILL_BE_BE_RESCHEDULED_AFTER_THIS_REVIEW) {
                if (mInspectionsTable.getNextDate() == null) {
                    markRestrict(InspectionRestriction.INSPECTION_NEXT_DATE);
                    return false;
                }
            }
        } else if(mInspectionsTable.getPeriodical() == 1) {
                if (mInspectionsTable.getNextDate() == null) {
                    markRestrict(InspectionRestriction.INSPECTION_NEXT_DATE);
                    return false;
                }
        }
        return canLog;
    }

    /**
     * The first validation row for this audit and inspection decides; with no row the audit counts
     * as not completed.
     */
    private boolean checkAuditCompleted() {
        boolean auditValid = false;
        
        //Check User Audit validate completed 
        Cursor c;
        long inspectionRawId = mInspectionsTable.getRawId();
        c = getActivity().getContentResolver().query(UserAuditValidationTable.CONTENT_URI, null
                , "audit_id=? AND inspection_raw_id=?"
                , new String[] { String.valueOf(mAuditId), String.valueOf(inspectionRawId)}, null);
        
        if(c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                UserAuditValidationTable validTable = new UserAuditValidationTable(c);
                auditValid = validTable.isCompleted();
            }
            c.close();
        }
        
        return auditValid;
    }

    private enum InspectionRestriction {
        INSPECTION_TYPE, INSPECTION_DATE, INSPECTION_WILL_BE, INSPECTION_NEXT_DATE
    }

    /**
     * Marking the will-be field also marks the next-date title; markNormal only resets the title
     * of the field it is given.
     */
    private void markRestrict(final InspectionRestriction mode) {
        TextView restrictText = null;
        TextView restrictText2 = null;
        switch (mode) {
            case INSPECTION_TYPE:
                restrictText = mTxtInspectionTypeTitle;
                break;
            case INSPECTION_DATE:
                restrictText = mTxtInspectionDateTitle;
                break;
            case INSPECTION_WILL_BE:
                restrictText = mTxtInspectionWillBeTitle;
                restrictText2 = mTxtInspectionNextDateTitle;
                break;
            case INSPECTION_NEXT_DATE:
                restrictText = mTxtInspectionNextDateTitle;
                break;
            default:
                Log.e(TAG, "Unknown Inspection element to be restricted");
                break;
        }

        if(restrictText != null) {
            restrictText.setTextColor(mRestrictColor);
        }

        if(restrictText2 != null) {
            restrictText2.setTextColor(mRestrictColor);
        }
    }

    private void markNormal(final InspectionRestriction mode) {
        TextView restrictText = null;
        switch (mode) {
            case INSPECTION_TYPE:
                restrictText = mTxtInspectionTypeTitle;
                break;
            case INSPECTION_DATE:
                restrictText = mTxtInspectionDateTitle;
                break;
            case INSPECTION_WILL_BE:
                restrictText = mTxtInspectionWillBeTitle;
                break;
            case INSPECTION_NEXT_DATE:
                restrictText = mTxtInspectionNextDateTitle;
                break;
            default:
                Log.e(TAG, "Unknown Inspection row to mark as normal");
                break;
        }

        if(restrictText != null) {
            if (restrictText.getCurrentTextColor() != mNotRestrictColor)
                restrictText.setTextColor(mNotRestrictColor);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void refreshLoader(int tag) {
        Bundle args = new Bundle();
        switch(tag) {
            case LOADER_AUDIT_ANSWERS_COUNT:
                //No audit for this inspection
                if(mAuditId == -1)
                    break;
                
                args.putLong(ARG_AUDIT_ID, mAuditId);
                args.putLong(ARG_INSPECTION_RAW_ID, mInspectionsTable.getRawId());
                getLoaderManager().restartLoader(LOADER_AUDIT_ANSWERS_COUNT, args, this);
                break;
            
            case LOADER_INSPECTION_TYPE_ID:
                args.putLong(ARG_INSPECTION_TYPE_ID, mInspectionsTable.getCategoryId());
                getLoaderManager().restartLoader(LOADER_INSPECTION_TYPE_ID, args, this);
                break;
            case LOADER_INSPECTION_SUB_TYPE_ID:
                args.putLong(ARG_INSPECTION_SUB_TYPE_ID, mInspectionsTable.getSubcategoryId());
                getLoaderManager().restartLoader(tag, args, this);
                break;
            case LOADER_INSPECTION_SUB_TYPE_COUNT:
                args.putLong(ARG_PROPERTY_ID, mInspectionsTable.getPropertyId());
                args.putLong(ARG_INSPECTION_TYPE_ID, mInspectionsTable.getCategoryId());
                getLoaderManager().restartLoader(tag, args, this);
                break;
            case LOADER_UNIT_COUNT:
                args.putLong(ARG_PROPERTY_ID, mPropertyId);
                getLoaderManager().restartLoader(tag, args, this);
                break;
            default:
                Log.e(TAG, "Unknown refresh loader ID");
                break;
        }
    }

    private void openNewAction() {
        // The row is saved first, then the host gets its property, module, date and raw id for the
        // new action.
        saveInspection();

        if(mOnInspectionIteraction != null) {
            mOnInspectionIteraction.onNewAction(mInspectionsTable.getPropertyId()
                    , mModuleInspectionId, mInspectionsTable.getInspectionDate()
                    , mInspectionsTable.getRawId(), -1);
        }
    }

    /**
     * Only when resumed; the swap is posted to the view's queue and rebuilds the action list with
     * the current date and completion state. It does nothing if the fragment has no manager any
     * more by then.
     */
    private void replaceActions() {
        if(isResumed()) {
            mTxtInspectionType.post(new Runnable() {

                @Override
                public void run() {
                    if(mInspectionsTable != null) {
                        final Date date = mInspectionsTable.getInspectionDate();
                        FragmentManager fragmentManager = getFragmentManager();
                        if(fragmentManager == null)
                            return;

                        boolean isCompleted = (mInspectionsTable.getType() == InspectionsTable.InspectionType.COMPLETED);
                        fragmentManager.beginTransaction().replace(R.id.actions
                                , ActionListFragment
                                        .newInstance(mInspectionsTable.getPropertyId(), mModuleInspectionId, date
                                                , mInspectionsTable.getRawId()
                                                , isCompleted))
                                .commit();
                    }
                }
            });
        }
    }

    private void setInspectionDateType(int dateType) {
        // The option is stored as the review schedule type in both cases; the row's own type picks
        // which meaning it gets.
        mInspectionsTable.setReviewScheduleType(dateType);
        if(mInspectionsTable.getType() == InspectionsTable.InspectionType.SCHEDULED)
            setInspectionTypeSched(dateType); //Inspection Type is from Schedule
        else
            setInspectionTypeNorm(dateType);
    }

    /**
     * Shows the chosen option and updates the row: a one-off clears the next date and hides its
     * row, due for review sets periodical 1 and shows an empty next-date row.
     */
    private void setInspectionTypeNorm(int willBe) {
        String[] subTitles = this.getResources().getStringArray(R.array.dialog_item_inspection_date);
        mTxtInspectionWillBe.setText(subTitles[willBe]);

        switch (willBe) {
            case NORMAL_WILL_BE_A_ONE_OFF_INSPECTION:
                mInspectionsTable.setPeriodical(0);
                mInspectionsTable.setNextDate(null);
                excludeNextDate();
                break;
            case NORMAL_WILL_BE_DUE_FOR_REVIEW:
                mInspectionsTable.setPeriodical(1);
                includeNextDate();
                break;
            default:
                Log.e(TAG, "Unknown Inspection date type");
                break;
        }

        markNormal(InspectionRestriction.INSPECTION_WILL_BE);
    }

    /**
     * Options 0 and 1 take the next date from the schedule's date row when it is loaded and hide
     * the next-date row; option 2 sets periodical 1 and shows the row for a new next date.
     */
    @SuppressWarnings("ConstantConditions")
    private void setInspectionTypeSched(int willBe) {
        mInspectionsTable.setReviewScheduleType(willBe);

        String[] subTitles = this.getResources().getStringArray(R.array.dialog_item_inspection_date_shed);
        mTxtInspectionWillBe.setText(subTitles[willBe]);

        switch (willBe) {
            case SCHEDULED_WILL_BE_CONTINUE_ON_THIS_SCHEDULE: // will be continue on this schedule
                mInspectionsTable.setReviewScheduleType(0);
                mInspectionsTable.setPeriodical(0);
                if(mInspectionDatesTable != null)
                    mInspectionsTable.setNextDate(mInspectionDatesTable.getNextDateValue());
                excludeNextDate();
                break;
            case SCHEDULED_WILL_BE_END_AFTER_THIS_REVIEW: // will be end after this review schedule
                mInspectionsTable.setReviewScheduleType(1);
                mInspectionsTable.setPeriodical(0);
                if(mInspectionDatesTable != null)
                    mInspectionsTable.setNextDate(mInspectionDatesTable.getNextDateValue());
                excludeNextDate();

                break;
            case SCHEDULED_WILL_BE_BE_RESCHEDULED_AFTER_THIS_REVIEW: //will be re-scheduled for
                mInspectionsTable.setReviewScheduleType(SCHEDULED_WILL_BE_BE_RESCHEDULED_AFTER_THIS_REVIEW);
                mInspectionsTable.setPeriodical(1);
                if(mInspectionsTable.getNextDate() == null)
                    mInspectionsTable.setNextDate(null);
                includeNextDate();
                break;
            default:
                Log.e(TAG, "Unknown Inspection schedule type");
                break;
        }

        markNormal(InspectionRestriction.INSPECTION_WILL_BE);
    }

    /**
     * Shows the next-date row but blanks its text; the stored next date is left as it is.
     */
    private void includeNextDate() {
        mTblRowNextInspectionDate.setVisibility(View.VISIBLE);
        mNextInspectionLine.setVisibility(View.VISIBLE);
        mTxtInspectionNextDate.setText(null);

        if(mTxtInspectionTypeTitle.getCurrentTextColor() != mNotRestrictColor)
            markRestrict(InspectionRestriction.INSPECTION_WILL_BE);
    }

    private void excludeNextDate() {
        mTblRowNextInspectionDate.setVisibility(View.GONE);
        mNextInspectionLine.setVisibility(View.GONE);
    }

    /**
     * The first date is applied directly; a change to an existing date goes to the host through
     * onInspectionDateSet.
     */
    private void setInspectionCurrentDate(final Date date) {

        if(mInspectionsTable.getInspectionDate() == null) {
            setInspectionDateWithoutChecksAction(date);
            return;
        }

        if(mOnInspectionIteraction != null)
            mOnInspectionIteraction.onInspectionDateSet(date);
    }

    private void setInspectionNextDate(final Date nextDate) {
        mInspectionsTable.setNextDate(nextDate);
        mTxtInspectionNextDate.setText(Utils.formatDate(nextDate));
        markNormal(InspectionRestriction.INSPECTION_NEXT_DATE);
    }

    
    /**
     * Shows the audit panel when an audit id is set, hides it for -1. A tap on the audit table
     * opens the audit through the host, which must be an InspectionActivity for that cast, and the
     * answer count is reloaded.
     */
    private void updateAuditLayout(final long auditId) {
        mAuditId = auditId;
        boolean hasAudit = mAuditId != -1;
        mAuditLayout.setVisibility((hasAudit) ? View.VISIBLE : View.GONE);

        if(hasAudit) {
            mAuditTable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((InspectionActivity) getActivity()).startLogAuditActivity(mInspectionsTable.getRawId()
                            , mAuditId, mInspectionsTable.getType(), mInspectionsTable.getPropertyId());
                }
            });
            updateAuditsCounter();
        }
    }

    private void hideAuditLayout() {
        mAuditLayout.setVisibility(View.GONE);
        mAuditId = -1;
    }

    /**
     * On a found row it copies name, category, module and unit flag, shows the type's audit, then
     * starts the subtype count loader and rebuilds the action list. Without a row the category
     * becomes -1, which blocks completion and makes saveInspection discard the row.
     */
    @SuppressWarnings("ConstantConditions")
    private void setInspectionType(Cursor data) {
        markNormal(InspectionRestriction.INSPECTION_TYPE);
        if(data != null) {
            if (data.getCount() > 0 && data.moveToFirst()) {
                ModulesInspectionTopLevelEntiresTable table = new ModulesInspectionTopLevelEntiresTable(data);
                mTxtInspectionType.setText(table.getName());
                updateAuditLayout(table.getAuditId());
                mInspectionsTable.setCategoryId(table.getId());
                mInspectionsTable.setModuleId(table.getModuleId());
                mInspectionsTable.setCategory(table.getName());
                mModuleInspectionId = table.getModuleId();

                if(table.getApplicableToUnits() == 1)
                    mTypeIsApplicableToUnits = true;
                else
                    mTypeIsApplicableToUnits = false;

                //Setting new Sub Type Loader
                refreshLoader(LOADER_INSPECTION_SUB_TYPE_COUNT);
                replaceActions();
                return;
            }
        }
        mTxtInspectionType.setText(null);
        mInspectionsTable.setCategoryId(-1);
        mInspectionsTable.setCategory(null);
        hideAuditLayout();
    }


    
    /**
     * A found subtype sets its name, its audit and its unit flag; its audit replaces the type's,
     * and an audit id of -1 hides the panel. Without a row the subtype is blank, and in read-only
     * mode its row counts as hidden. The unit row is rechecked at the end.
     */
    private void setInspectionSubType(Cursor data) {
        //Update Audit
        
        if(data != null) {
            if (data.getCount() > 0 && data.moveToFirst()) {
                ModulesInspectionSubLevelEntriesTable
                        table = new ModulesInspectionSubLevelEntriesTable(data);
                mTxtInspectionSubtype.setText(table.getName());
                mInspectionSubTypeIsEmpty = false;
                updateAuditLayout(table.getAuditId());

                if(table.getApplicableToUnits() == 1)
                    mSubtypeIsApplicableToUnits = true;
                else
                    mSubtypeIsApplicableToUnits = false;
            } else {
                mTxtInspectionSubtype.setText(null);
                mSubtypeIsApplicableToUnits = false;
                if(isReadOnly) {
                    mInspectionSubtypeIsVisible = false;
                }
            }
        } else {
            mTxtInspectionSubtype.setText(null);
            mSubtypeIsApplicableToUnits = false;

            if(isReadOnly) {
                mInspectionSubtypeIsVisible = false;
            }
        }

        checkUnitsIsApplicable();
    }
    
    /**
     * "0" is the stored value for no unit, both for the id and the name.
     */
    private void resetUnits() {
        mInspectionsTable.setUnitId("0");
        mInspectionsTable.setUnitName("0");
        mTxtSelectUnitValue.setText("");
    }
    
    /**
     * Any subtype row for this property and type shows the subtype row. The unit check is skipped
     * once while a raw-loaded row is being filled, and the subtype loader runs next in either
     * case.
     */
    private void setInspectionSubTypeCount(Cursor data) {
        if(data != null) {
            if(data.getCount() > 0) {
                mTblRowInspectionSubType.setVisibility(View.VISIBLE);
                mInspectionSubtypeIsVisible = true;
            } else {
                mTblRowInspectionSubType.setVisibility(View.GONE);
                mInspectionSubtypeIsVisible = false;
            }
        } else {

            mTblRowInspectionSubType.setVisibility(View.GONE);
            mInspectionSubtypeIsVisible = false;
        }

        if(!mFillingInspection)
            checkUnitsIsApplicable();

        mFillingInspection = false;
        refreshLoader(LOADER_INSPECTION_SUB_TYPE_ID);
    }

    /**
     * Replaces the argument flag with whether the property has any unit rows.
     */
    private void setInspectionUnitCount(Cursor data) {
        if(data != null) {
            if(data.getCount() > 0) {
                mPropertyHasUnits = true;
            } else {
                mPropertyHasUnits = false;
            }
        } else {
            //Do not show Units for this Property
            mPropertyHasUnits = false;
        }
    }
    
    /**
     * Scheduled rows get their type, subtype and unit text disabled; completed rows lose their row
     * handlers and get a locked, grey notes field.
     */
    private void setInspectionMode(InspectionsTable.InspectionType type) {
        switch (type) {
            case SCHEDULED:
                mTxtInspectionType.setEnabled(false);
                mTxtInspectionSubtype.setEnabled(false);
                mTxtSelectUnitValue.setEnabled(false);
                mInspectionIsScheduled = true;
                break;
            case COMPLETED:
                setOnClickListeners(null, null);
                mEdtTxtInspectionNotes.setFocusableInTouchMode(false);
                mEdtTxtInspectionNotes.clearFocus();
                mEdtTxtInspectionNotes.setTextColor(getResources().getColor(R.color.disabled_text));
                break;
            default:
                Log.e(TAG, "Unknown Inspection mode");
                break;
        }
    }

    /**
     * Flags the fill so the first subtype count result skips the unit check.
     */
    private void setInspectionRaw(Cursor data) {
        if(data != null) {
            if (data.getCount() > 0) {
                mFillingInspection = true;
                fillInspection(data);
            }
        }
    }

    private void setInspection(Cursor data) {
        if(data != null) {
            if (data.getCount() > 0) {
                fillInspection(data);
            }
        }
    }
    
    /**
     * The count is the number of answered rows; for example 3 rows show "3 " followed by the
     * answers label.
     */
    public void setAuditAnswersCount(Cursor data) {
        mAuditAnswersCount = 0;

        if(data != null) {
            if (data.getCount() > 0 && data.moveToFirst()) {
                mAuditAnswersCount = data.getCount();
            }
        }
        mTxtAuditCount.setText(String.format("%1$s %2$s"
                , mAuditAnswersCount, getString(R.string.label_answers)));
    }

    /**
     * Builds the row copy, refreshes the menu title and posts setInspectionHelpers so it runs
     * after this pass. It then starts the type loader chain, fills unit, notes and will-be fields,
     * sets the date and loads the schedule date row when the row has a date id.
     */
    private void fillInspection(Cursor data) {
        if(data != null) {
            if (data.getCount() > 0 && data.moveToFirst()) {
                mInspectionsTable = new InspectionsTable(data);
                getActivity().invalidateOptionsMenu();

                mTxtInspectionTypeTitle.post(new Runnable() {
                    @Override
                    public void run() {
                        setInspectionHelpers();
                    }
                });
                refreshLoader(LOADER_INSPECTION_TYPE_ID);
                
                //Set Unit Name
                mTxtSelectUnitValue.setText((mInspectionsTable.getUnitName().equals("0")
                        ? ""
                        : mInspectionsTable.getUnitName()));
                
                
                mEdtTxtInspectionNotes.setText(mInspectionsTable.getNotes());

                initInspectionType();
                Date date;
                // Without an inspection date the row's own date is shown and applied as the first
                // date.
                if(mInspectionsTable.getInspectionDate() != null) {
                    date = mInspectionsTable.getInspectionDate();
                } else {
                    date = mInspectionsTable.getDate();
                }
                mTxtInspectionDate.setText(Utils.formatDate(date));
                setInspectionCurrentDate(date);
                if(mInspectionsTable.getDateId() > -1) {
                    Bundle b = new Bundle();
                    b.putLong(ARG_DATE_ID, mInspectionsTable.getDateId());
                    getLoaderManager().restartLoader(LOADER_DATE_ID, b, this);
                }
                setInspectionMode(mInspectionsTable.getType());

                //Checked if this is a Scheduled Inspection
                if(mInspectionIsScheduled) {
                    //Set Inspection type to continue on this schedule
                    setInspectionWillBeCell(INSPECTION_WILL_BE_FIRST_OPTION);
                } else {
                    setInspectionWillBeCell(INSPECTION_WILL_BE_FIRST_OPTION);
                }
            }
        }
    }

    @Override
    public void setActionButtonPressed(boolean pressed) {
        mActionButtonWasPressed = pressed;
    }

    @Override
    public void setActionRawId(long idFromAction) {
        mNewActionRawId = idFromAction;
    }

    /**
     * Outstanding rows show their review schedule type from the schedule options, others their
     * periodical value from R.array.inspection_will_be_values; a negative value leaves the field
     * blank. The next-date row is shown for type 2 and for periodical 1.
     */
    private void initInspectionType() {
        Date nextInspDate = mInspectionsTable.getNextDate();

        if(mInspectionsTable.isOutstanding()) {
            String[] subTitles = this.getResources().getStringArray(R.array.dialog_item_inspection_date_shed);
            int schedType = mInspectionsTable.getReviewScheduleType();

            if(schedType < 0) {
                mTxtInspectionWillBe.setText(null);
                return;
            }

            // setInspectionTypeSched blanks the next-date text through includeNextDate for type 2,
            // so the date is written again below.
            setInspectionTypeSched(schedType);
            String subTitle = subTitles[schedType];
            mTxtInspectionWillBe.setText(subTitle);

            switch(schedType) {
                case 0:
                    //continue on this scheule
                    break;
                case 1:
                    //end after this scheule
                    break;
                case 2:
                    //re-schedule
                    if(nextInspDate != null)
                        mTxtInspectionNextDate.setText(Utils.formatDate(nextInspDate));
                    mNextInspectionLine.setVisibility(View.VISIBLE);
                    mTblRowNextInspectionDate.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            String[] subTitles = this.getResources().getStringArray(R.array.inspection_will_be_values);
            if(mInspectionsTable.getPeriodical() < 0) {
                mTxtInspectionWillBe.setText(null);
                return;
            }

            String subTitle = subTitles[mInspectionsTable.getPeriodical()];
            mTxtInspectionWillBe.setText(subTitle);

            if(mInspectionsTable.getPeriodical() == 1) {
                if(mInspectionsTable.getNextDate() != null)
                    mTxtInspectionNextDate.setText(Utils.formatDate(nextInspDate));
                mNextInspectionLine.setVisibility(View.VISIBLE);
                mTblRowNextInspectionDate.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only an uploads fragment implementing OnUploadsUpdater is told; otherwise nothing happens.
     */
    private void updateUploadsForInspectionRawId(Long id) {
        Fragment uFragment = getFragmentManager().findFragmentById(R.id.uploads);
        if(uFragment != null && uFragment instanceof OnUploadsUpdater) {
            ((OnUploadsUpdater) uFragment).onUpdateUploadsForInspectionRawId(id);
        }
    }

    public void setDateId(Cursor data) {
        // Reset first so a missing date row does not leave a stale one in place.
        mInspectionDatesTable = null;

        if(data != null) {
            if (data.getCount() > 0 && data.moveToFirst()) {
                mInspectionDatesTable = new InspectionDatesTable(data);
            }
        }
    }

}
