/*
 * Hosts one inspection screen. On first creation it checks the property id from the launching
 * intent, records whether that property has any unit rows, and adds one InspectionFragment to
 * R.id.containerInspection, picked from the intent's inspection type and ids. Most dialog
 * callbacks are passed on to whatever fragment sits in that container. The activity itself weighs
 * inspection date and type changes against the action list in R.id.actions and shows confirmation
 * dialogs, whose answers come back through onDialogPressed. The target date and priority days
 * returned by ActionActivity are kept in fields and checked on later date changes.
 */
package com.velvivo.ui.inspection;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.db.model.dictionaries.modules_inspection.ModulesInspectionTopLevelEntiresTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.UnitsTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.db.sync.Processor;
import com.velvivo.ui.AbstractBaseActivity;
import com.velvivo.ui.action.ActionActivity;
import com.velvivo.ui.action.fragment.ActionListFragment;
import com.velvivo.ui.action.fragment.NewActionFragment;
import com.velvivo.ui.action.interfaces.OnActionsListIteraction;
import com.velvivo.ui.audits.LogAuditActivity;
import com.velvivo.ui.dialogs.DatePickerDialogFragment;
import com.velvivo.ui.dialogs.NotificationDialogFragment;
import com.velvivo.ui.dialogs.NotificationDialogFragment.DialogButtonsStyle;
import com.velvivo.ui.dialogs.NotificationDialogFragment.DialogChoose;
import com.velvivo.ui.dialogs.NotificationDialogFragment.DialogType;
import com.velvivo.ui.dialogs.UploadDialogFragment;
import com.velvivo.ui.fragments.UploadFragment;
import com.velvivo.ui.inspection.dialogs.InspectionDateTypeDialogFragment;
import com.velvivo.ui.inspection.dialogs.InspectionSelectUnitDialog;
import com.velvivo.ui.inspection.dialogs.InspectionSubTypeDialogFragment;
import com.velvivo.ui.inspection.dialogs.InspectionTypeDialogFragment;
import com.velvivo.ui.inspection.fragments.InspectionFragment;
import com.velvivo.ui.inspection.interfaces.InspectionInterface;
import com.velvivo.ui.inspection.interfaces.OnInspectionIteraction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements many listener interfaces so that dialogs and child fragments can call back into the
 * host. Most of these callbacks only look up the fragment in R.id.containerInspection,
 * R.id.actions or R.id.uploads and forward the call to it when the type matches.
 */
public class InspectionActivity extends AbstractBaseActivity implements DatePickerDialogFragment.OnDateListener,
        InspectionTypeDialogFragment.OnTypeSelected, InspectionSubTypeDialogFragment.OnSubTypeSelected,
        InspectionSelectUnitDialog.OnUnitSelected, InspectionDateTypeDialogFragment.OnInspectionDateSelected,
        NotificationDialogFragment.OnDialogChoosen, UploadFragment.OnUploadListener,
        UploadFragment.OnFileUploadRestrictionsListener, UploadDialogFragment.OnUploadDialogListener, OnActionsListIteraction,
        OnInspectionIteraction, NewActionFragment.OnNewActionInteraction {
    private static final String TAG = InspectionActivity.class.getSimpleName();

    /**
     * Intent extra keys. The static builders below write them, and onCreate, getInspectionFragment
     * and onOptionsItemSelected read them. EXTRA_PARAM_INSPECTION_ID is read but not written by
     * any builder in this class.
     */
    private static final String EXTRA_PARAM_PROPERTY_ID = "EXTRA_PARAM_PROPERTY_ID";
    private static final String EXTRA_PARAM_UNIT_ID = "EXTRA_PARAM_UNIT_ID";

    private static final String EXTRA_PARAM_UNIT_NAME = "EXTRA_PARAM_UNIT_NAME";
    private static final String EXTRA_PARAM_INSPECTION_RAW_ID = "EXTRA_PARAM_INSPECTION_RAW_ID";
    private static final String EXTRA_PARAM_INSPECTION_ID = "EXTRA_PARAM_INSPECTION_ID";
    private static final String EXTRA_PARAM_INSPECTION_TYPE = "EXTRA_PARAM_INSPECTION_TYPE";

    /**
     * Dialog ids given to NotificationDialogFragment and switched on in onDialogPressed. Any id
     * without its own case, including DIALOG_DOES_NOT_MATTER, falls to the default branch, which
     * forwards it to the fragment in R.id.uploads.
     */
    private static final int DIALOG_ACTION_DELETE = 1;
    private static final int DIALOG_ACTIONS_NOT_VALID = 2;
    private static final int DIALOG_INSPECTION_TYPE_NOT_VALID = 3;
    private static final int DIALOG_CLEAR_TARGET_DATE = 4;
    private static final int DIALOG_DATE_CHANGE_DELETE = 5;
    private static final int DIALOG_REMOVE_INSPECTION = 14;
    private static final int DIALOG_AUDIT_WILL_BE_LOST = 15;
    private static final int DIALOG_DELETE_ACTIONS = 16;

    /**
     * Set only in onCreate on first creation and passed to every InspectionFragment factory. If
     * the units query returns a null cursor, it stays false.
     */
    private boolean mPropertyHasUnits = false;

    private static final String DIALOG_TAG = "DIALOG_TAG";
    private static final int DIALOG_DOES_NOT_MATTER = 0;

    /**
     * True only after ActionActivity returned both a target date and a priority day count under
     * ACTIVITY_ACTION. onInspectionDateSet reads it together with the two fields below. Confirming
     * DIALOG_CLEAR_TARGET_DATE resets it to false.
     */
    private boolean mIsActionDateSet = false;

    /**
     * Holds -1 when the ActionActivity result carried no priority days. In that case
     * mIsActionDateSet is false and this value is not used.
     */
    private int mActionPriorityNumDays;
    private Date mActionTargetDate;
    /**
     * Public keys under which the ActionActivity result intent returns the action target date and
     * the priority's maximum number of days, read in onActivityResult.
     */
    public static final String ARG_ACTION_TARGET_DATE = "ARG_ACTION_TARGET_DATE";
    public static final String ARG_ACTION_PRIORITY_MAX_DAYS = "ARG_ACTION_PRIORITY_MAX_DAYS";
    /**
     * Bundle keys for the args given to a NotificationDialogFragment. The dialog hands that bundle
     * back in onDialogPressed, which reads the same keys.
     */
    private static final String ARG_ACTION_ID_LIST = "ARG_ACTION_ID_LIST";
    private static final String ARG_INSPECTION_TYPE_ID = "ARG_INSPECTION_TYPE_ID";
    private static final String ARG_INSPECTION_DATE = "ARG_INSPECTION_DATE";
    private static final String ARG_ACTION_RAW_ID = "ARG_ACTION_RAW_ID";

    /**
     * The two request codes must stay different, because onActivityResult uses them to tell an
     * audit return apart from an action return.
     */
    private static final int AUDIT_REQUEST_CODE = 2;

    private static final int ACTIVITY_ACTION = 1;

    /**
     * Passes "0" for both unit id and unit name. getRawIntent therefore parses the id to 0L.
     */
    public static void startRawIntent(Context context, int propertyId, long inspectionRawId, InspectionsTable.InspectionType inspectionType) {
        Intent intent = getRawIntent(context, propertyId,inspectionRawId, inspectionType,"0","0");
        context.startActivity(intent);
    }

    /**
     * unitId goes through Long.parseLong, so it must be a decimal long string. A value such as
     * "abc" or null throws NumberFormatException before any intent is built. The unit id and unit
     * name extras are written here but not read by this class.
     */
    public static Intent getRawIntent(Context context, long propertyId, long uniqueLocalId,
                                      InspectionsTable.InspectionType inspectionType, String unitId, String unitName) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_PARAM_PROPERTY_ID, propertyId);
        args.putLong(EXTRA_PARAM_INSPECTION_RAW_ID, uniqueLocalId);
        args.putInt(EXTRA_PARAM_INSPECTION_TYPE, inspectionType.getType());
        args.putLong(EXTRA_PARAM_UNIT_ID,Long.parseLong(unitId));
        args.putString(EXTRA_PARAM_UNIT_NAME,unitName);


        Intent intent = new Intent(context, InspectionActivity.class);
        intent.putExtras(args);
        return intent;
    }

    /**
     * Sets no raw id. With type NONE, getInspectionFragment builds a new-inspection fragment. With
     * any other type it falls to the inspection-id branch or to newInstance with id -1.
     */
    public static void startIntent(Context context, long propertyId, InspectionsTable.InspectionType inspectionType) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_PARAM_PROPERTY_ID, propertyId);
        args.putInt(EXTRA_PARAM_INSPECTION_TYPE, inspectionType.getType());

        Intent intent = new Intent(context, InspectionActivity.class);
        intent.putExtras(args);
        context.startActivity(intent);
    }

    /**
     * The audit branch runs for any result code, so the counter refreshes even when the audit
     * screen was cancelled. The action branch runs only on RESULT_OK with non-null data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AUDIT_REQUEST_CODE) {

            // The fragment in the container must implement InspectionInterface, or this cast
            // throws ClassCastException.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
            if (fragment != null) {
                ((InspectionInterface) fragment).updateAuditsCounter();
            }
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ACTIVITY_ACTION && data != null) {
                mActionTargetDate = (Date) data.getSerializableExtra(ARG_ACTION_TARGET_DATE);
                // -1 is the default getIntExtra returns when the key is absent, and it doubles as
                // the "no priority" marker.
                mActionPriorityNumDays = data.getIntExtra(ARG_ACTION_PRIORITY_MAX_DAYS, -1);
                // Both values are needed. For example, a result carrying a date but no day count
                // gives -1, which leaves mIsActionDateSet false.
                if (mActionTargetDate == null || mActionPriorityNumDays == -1) {
                    mIsActionDateSet = false;
                } else {
                    mIsActionDateSet = true;
                }
            }
        }
    }

    /**
     * Empty override: on this screen the base class hook does nothing.
     */
    @Override
    protected void setLogin() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_new_inspection);

        // After a configuration change the fragment manager restores the existing fragment.
        // Running this block only on first creation keeps a second InspectionFragment from being
        // added on top.
        if (savedInstanceState == null) {
            long propertyId = getIntent().getLongExtra(EXTRA_PARAM_PROPERTY_ID, -1);
            // A missing extra also reads as -1, so an intent without a property id shows the toast
            // and finishes here.
            if (propertyId < 0) {
                Toast.makeText(this, "Property < 0", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Any row in UnitsTable with this property_id means the property has units. The count
            // is all that is used, and the cursor is closed right after.
            Cursor cursor = getContentResolver().query(UnitsTable.CONTENT_URI, null, "property_id=?",
                    new String[]{String.valueOf(propertyId)}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    mPropertyHasUnits = true;
                } else {
                    mPropertyHasUnits = false;
                }
                cursor.close();
            }

            getIntent().getLongExtra(EXTRA_PARAM_INSPECTION_RAW_ID, -1);
            int inspectionTypeInt = getIntent().getIntExtra(EXTRA_PARAM_INSPECTION_TYPE, -1);
            Log.i(TAG, "inspectionType:" + inspectionTypeInt);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Uses add rather than replace, so the savedInstanceState guard above is what keeps
            // the container to a single fragment.
            fragmentTransaction.add(R.id.containerInspection, getInspectionFragment());
            fragmentTransaction.commit();

        }
    }

    @Override
    protected void hideContent() {
        // Hides the inspection fragment without removing it, so its state survives until
        // showContent shows it again.
        Fragment containerInspection = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
        if (containerInspection != null) {
            getSupportFragmentManager().beginTransaction().hide(containerInspection).commit();
        }
    }

    @Override
    protected void showContent() {
        Fragment containerInspection = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
        // The transaction is committed even when no fragment is found, in which case it carries no
        // operations.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (containerInspection != null) {
            transaction.show(containerInspection);
        }

        transaction.commit();
    }

    /**
     * Picks the factory from the intent extras. Type NONE always creates a new inspection.
     * Otherwise a raw id wins over an inspection id, and with neither present the id passed is -1.
     * For example, startRawIntent with SCHEDULED reaches newRawInstanceWithType, while COMPLETED
     * reaches newRawInstance with isReadOnly true.
     */
    private InspectionFragment getInspectionFragment() {
        long propertyId = getIntent().getLongExtra(EXTRA_PARAM_PROPERTY_ID, -1);
        Bundle extras = getIntent().getExtras();
        InspectionsTable.InspectionType inspectionType = InspectionsTable.InspectionType.convert(extras.getInt(EXTRA_PARAM_INSPECTION_TYPE));
        InspectionFragment fragment;
        // Only COMPLETED inspections open read-only. SCHEDULED, INPROGRESS and the others stay
        // editable.
        boolean isReadOnly = inspectionType == InspectionsTable.InspectionType.COMPLETED ? true : false;
        // NONE ignores any raw id or inspection id in the extras and opens an empty new-inspection
        // form.
        if (extras.containsKey(EXTRA_PARAM_INSPECTION_TYPE) && InspectionsTable.InspectionType.convert(extras.getInt(EXTRA_PARAM_INSPECTION_TYPE)).equals(InspectionsTable.InspectionType.NONE)) {
            fragment = InspectionFragment.newInspectionInstance(propertyId, mPropertyHasUnits);

        } else {
            if (extras.containsKey(EXTRA_PARAM_INSPECTION_RAW_ID)) {

                long inspectionRawId = extras.getLong(EXTRA_PARAM_INSPECTION_RAW_ID);
                // Only SCHEDULED passes the type through to the raw-instance factory. Every other
                // raw type uses the variant without a type.
                if (inspectionType.equals(InspectionsTable.InspectionType.SCHEDULED))
                    fragment = InspectionFragment.newRawInstanceWithType(propertyId, inspectionRawId, isReadOnly, mPropertyHasUnits, inspectionType);
                else
                    fragment = InspectionFragment.newRawInstance(propertyId, inspectionRawId, isReadOnly, mPropertyHasUnits);
            } else {
                // Neither builder in this class writes this key, so this branch is reached only
                // through intents built elsewhere.
                if (extras.containsKey(EXTRA_PARAM_INSPECTION_ID)) {
                    long inspectionId = extras.getLong(EXTRA_PARAM_INSPECTION_ID);

                    fragment = InspectionFragment.newInstanceWithType(propertyId, inspectionId, isReadOnly, mPropertyHasUnits, inspectionType);

                } else {
                    fragment = InspectionFragment.newInstance(propertyId, -1, isReadOnly, mPropertyHasUnits);
                }
            }
                }
           return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_help:
                // When the smart-sync fragment is visible, its help image takes priority over the
                // inspection help.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("SMART_SYNC_PROP_FRAGMENT_TAG");

                if (fragment != null && fragment.isVisible()) {
                    showHelp(R.drawable.help_smart_sync);
                    return true;
                }
                // Starts from NONE, so a missing type extra shows the log-inspection help.
                InspectionsTable.InspectionType inspectionType = InspectionsTable.InspectionType.NONE;

                Bundle extras = getIntent().getExtras();
                if (extras.containsKey(EXTRA_PARAM_INSPECTION_TYPE)) {
                    inspectionType = InspectionsTable.InspectionType.convert(extras.getInt(EXTRA_PARAM_INSPECTION_TYPE));
                }
                // NONE and INPROGRESS share one help image. Any other type value shows no help,
                // yet the item is still reported as handled.
                switch (inspectionType){
                    case NONE:
                    case INPROGRESS:
                        showHelp(R.drawable.help_log_inspection);
                        break;
                    case SCHEDULED:
                        showHelp(R.drawable.help_log_inspection_review);
                        break;
                    case COMPLETED:
                        showHelp(R.drawable.help_historical_inspection_details);
                        break;
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDateSet(int what, Date date) {
        // instanceof is false for a null fragment, so if the container is empty the date is
        // dropped quietly. The same pattern holds in the forwarding methods below.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
        if (fragment instanceof DatePickerDialogFragment.OnDateListener) {
            ((DatePickerDialogFragment.OnDateListener) fragment).onDateSet(what, date);
        }
    }

    @Override
    public void onInspectionTypeSelected(ModulesInspectionTopLevelEntiresTable inspectionType) {
        // Forwards the top-level inspection type picked in the type dialog. The fragment then
        // decides what to do with it, which can include calling onInspectionTypeSet on this
        // activity.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
        if (fragment instanceof InspectionTypeDialogFragment.OnTypeSelected) {
            ((InspectionTypeDialogFragment.OnTypeSelected) fragment).onInspectionTypeSelected(inspectionType);
        }
    }

    @Override
    public void onInspectionSubTypeSelected(long entityId) {
        // The sub-type dialog's selection, dismiss and cancel callbacks all go to the container
        // fragment, but only when it implements OnSubTypeSelected.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
        if (fragment instanceof InspectionSubTypeDialogFragment.OnSubTypeSelected) {
            ((InspectionSubTypeDialogFragment.OnSubTypeSelected) fragment).onInspectionSubTypeSelected(entityId);
        }
    }

    @Override
    public void onDismiss() {
        // Dismiss is passed on separately from cancel, so the fragment can tell the two ways the
        // sub-type dialog closed apart.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
        if (fragment instanceof InspectionSubTypeDialogFragment.OnSubTypeSelected) {
            ((InspectionSubTypeDialogFragment.OnSubTypeSelected) fragment).onDismiss();
        }
    }

    @Override
    public void onCancel() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
        if (fragment instanceof InspectionSubTypeDialogFragment.OnSubTypeSelected) {
            ((InspectionSubTypeDialogFragment.OnSubTypeSelected) fragment).onCancel();
        }
    }

    @Override
    public void onInspectionUnitSelected(long id, String name) {
        // Passes on both the unit id and its display name, so the fragment does not need to look
        // the unit up again.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
        if (fragment instanceof InspectionSelectUnitDialog.OnUnitSelected) {
            ((InspectionSelectUnitDialog.OnUnitSelected) fragment).onInspectionUnitSelected(id, name);
        }
    }

    @Override
    public void onUnitSelectDismiss() {
        // Both unit-dialog close callbacks need the container fragment to implement
        // OnUnitSelected. Otherwise they do nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
        if (fragment instanceof InspectionSelectUnitDialog.OnUnitSelected) {
            ((InspectionSelectUnitDialog.OnUnitSelected) fragment).onUnitSelectDismiss();
        }
    }

    @Override
    public void onUnitSelectCancel() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
        if (fragment instanceof InspectionSelectUnitDialog.OnUnitSelected) {
            ((InspectionSelectUnitDialog.OnUnitSelected) fragment).onUnitSelectCancel();
        }
    }

    @Override
    public void onInspectionDateTypeSelected(int inspectionDateType) {
        // Passes on the integer date type unchanged. Its meaning is defined by the date-type
        // dialog and the fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
        if (fragment instanceof InspectionDateTypeDialogFragment.OnInspectionDateSelected) {
            ((InspectionDateTypeDialogFragment.OnInspectionDateSelected) fragment).onInspectionDateTypeSelected(inspectionDateType);
        }
    }

    /**
     * Routes a dialog answer by its id. For the ids raised in this class, args is the bundle built
     * when the dialog was created. A negative answer does nothing in any case here except those
     * forwarded to a fragment.
     */
    @Override
    public void onDialogPressed(int dialogId, DialogChoose choose, Bundle args, UploadFragment fragment) {
        switch (dialogId) {
            // These two dialogs are handled entirely by the inspection fragment. The
            // upload-fragment argument is passed on as null.
            case DIALOG_REMOVE_INSPECTION:
            case DIALOG_AUDIT_WILL_BE_LOST: {
                Fragment inspectionFragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
                if (inspectionFragment instanceof NotificationDialogFragment.OnDialogChoosen) {
                    ((NotificationDialogFragment.OnDialogChoosen) inspectionFragment).onDialogPressed(dialogId, choose, args, null);
                }
                break;
            }
            // On confirm, the actions invalid for the new date are removed first, and only then is
            // the date applied with setInspectionDateWithoutChecksAction. Nothing is applied if
            // the actions fragment is absent.
            case DIALOG_ACTIONS_NOT_VALID: {
                if (choose == DialogChoose.POSITIVE) {
                    Fragment actionsFragment = getSupportFragmentManager().findFragmentById(R.id.actions);
                    if (actionsFragment != null) {
                        Date inspectionDate = (Date) args.getSerializable(ARG_INSPECTION_DATE);
                        ((ActionListFragment) actionsFragment).removeNotValidActions(inspectionDate);
                        Fragment inspectionFragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
                        if (inspectionFragment != null) {
                            ((InspectionFragment) inspectionFragment).setInspectionDateWithoutChecksAction(inspectionDate);
                        }
                    }
                }
                break;
            }
            // Same order as the date case: invalid actions for the type id are removed, then the
            // type is applied without checks.
            case DIALOG_INSPECTION_TYPE_NOT_VALID: {
                if (choose == DialogChoose.POSITIVE) {
                    Fragment actionsFragment = getSupportFragmentManager().findFragmentById(R.id.actions);
                    if (actionsFragment != null) {
                        int id = args.getInt(ARG_INSPECTION_TYPE_ID);
                        ((ActionListFragment) actionsFragment).removeNotValidActions(id);
                        Fragment inspectionFragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
                        if (inspectionFragment != null) {
                            ((InspectionFragment) inspectionFragment).setInspectionTypeWithoutChecksAction(id);
                        }
                    }
                }
                break;
            }
            // On confirm, loads the action whose raw id the inspection fragment holds, nulls its
            // target date and writes the row back. It then clears mIsActionDateSet and applies the
            // inspection date.
            case DIALOG_CLEAR_TARGET_DATE: {
                if (choose == DialogChoose.POSITIVE) {

                    Date inspectionDate = (Date) args.getSerializable(ARG_INSPECTION_DATE);
                    Fragment inspectionFragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
                    if (inspectionFragment != null) {
                        long actionRawId = ((InspectionFragment) inspectionFragment).getActionRawId();
                        final List<UserActionTable> userActionTablesList = new ArrayList<UserActionTable>();

                        // Each processed row is added to the list, but the row edited and written
                        // back is always the list's first element. The update uses the same _id
                        // filter as the query.
                        Processor processor = new Processor() {
                            @Override
                            public void process(Cursor cursor) {
                                userActionTablesList.add(new UserActionTable(cursor));
                                UserActionTable userActionTable = userActionTablesList.get(0);
                                userActionTable.setTargetDate(null);
                                ContentValues contentValues = userActionTable.toContentValues();
                                // Updates through the application context's resolver, filtered by
                                // the raw id built into the selection string.
                                getApplicationContext().getContentResolver().update(UserActionTable.CONTENT_URI, contentValues, "_id = " + actionRawId, null);
                            }
                        };


                        Cursor cursor = getApplicationContext().getContentResolver().query(
                                UserActionTable.CONTENT_URI, null, "_id = " + actionRawId, null, null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                processor.process(cursor);
                            }
                            cursor.close();
                        }
                        // With the flag cleared, later date changes in onInspectionDateSet stop
                        // comparing against the old target date.
                        mIsActionDateSet = false;
                        ((InspectionFragment) inspectionFragment).setInspectionDateWithoutChecksAction(inspectionDate);
                    }
                }
                break;
            }
            // On confirm, deletes the actions listed in the bundle, then applies the date. Both
            // the COMPLETED_EXIST and NOT_COMPLETED_EXIST messages reach this same delete.
            case DIALOG_DATE_CHANGE_DELETE: {
                if (choose == DialogChoose.POSITIVE) {

                    Date inspectionDate = (Date) args.getSerializable(ARG_INSPECTION_DATE);
                    // The SQL is "_id IN " followed by this string, so it must be a parenthesised
                    // id list, for example "(3,7)", or the delete fails to parse.
                    String actionsIdNotValidList = args.getString(ARG_ACTION_ID_LIST);
                    getContentResolver().delete(UserActionTable.CONTENT_URI,
                            "_id IN " + actionsIdNotValidList, null);

                    Fragment inspectionFragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
                    if (inspectionFragment != null) {
                        ((InspectionFragment) inspectionFragment).setInspectionDateWithoutChecksAction(inspectionDate);
                    }
                }
                break;
            }
            // Confirmed type change: deletes the attached actions, then applies the type id. The
            // id was stored with putLong in onInspectionTypeSet and is read back with getLong.
            case DIALOG_DELETE_ACTIONS: {
                if (choose == DialogChoose.POSITIVE) {
                    String actionsIdNotValidList = args.getString(ARG_ACTION_ID_LIST);
                    long inspectionTypeId = args.getLong(ARG_INSPECTION_TYPE_ID);

                    int rowsDeleted = getContentResolver().delete(UserActionTable.CONTENT_URI,
                            "_id IN " + actionsIdNotValidList, null);

                    Log.i(TAG, "rowsDeleted: " + rowsDeleted);
                    Fragment inspectionFragment = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
                    if (inspectionFragment != null) {
                        ((InspectionFragment) inspectionFragment).setInspectionTypeWithoutChecksAction(inspectionTypeId);
                    }
                }
                break;
            }
            // Confirmation raised by delete(long). The raw id is bound as a selection argument
            // rather than built into the SQL.
            case DIALOG_ACTION_DELETE: {
                if (choose == DialogChoose.POSITIVE) {
                    long actionRawId = args.getLong(ARG_ACTION_RAW_ID);

                    getContentResolver().delete(UserActionTable.CONTENT_URI, "_id=?", new String[]{String.valueOf(actionRawId)});
                }
                break;
            }
            default: {
                // Dialogs raised by the upload fragment end up here and are handed back to it when
                // it implements the listener.
                Fragment uploads = getSupportFragmentManager().findFragmentById(R.id.uploads);
                if (uploads instanceof NotificationDialogFragment.OnDialogChoosen) {
                    ((NotificationDialogFragment.OnDialogChoosen) uploads).onDialogPressed(dialogId, choose, args, null);
                }
            }
        }
    }

    /**
     * The fileId, replace and fragment arguments are not used. The UploadFragment found in
     * R.id.uploads takes the picture. The two methods below follow the same pattern.
     */
    @Override
    public void onTakePicture(long fileId, boolean replace, UploadFragment fragment) {
        UploadFragment uploadFragment = getUploadFragment();
        if (uploadFragment != null) {
            uploadFragment.takePicture();
        }
    }

    @Override
    public void onTakeFromGallery(long fileId, boolean replace, UploadFragment fragment) {
        UploadFragment uploadFragment = getUploadFragment();
        if (uploadFragment != null) {
            uploadFragment.takeFromGallery();
        }
    }

    @Override
    public void onTakeFileFromFS(long fileId) {
        UploadFragment uploadFragment = getUploadFragment();
        if (uploadFragment != null) {
            uploadFragment.takeFromFS();
        }
    }

    /**
     * Returns null when R.id.uploads is empty or holds some other fragment type, so callers must
     * null-check.
     */
    private UploadFragment getUploadFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.uploads);
        if (fragment != null && fragment instanceof UploadFragment) {
            return (UploadFragment) fragment;
        }
        return null;
    }

    /**
     * Started for a result under AUDIT_REQUEST_CODE, so returning from the audit screen refreshes
     * the container fragment's audits counter.
     */
    public void startLogAuditActivity(long propertyId, Long unitId, InspectionsTable.InspectionType inspectionType, long inspectionRawId) {
        Intent intent = LogAuditActivity.getStartIntent(this, propertyId, unitId, inspectionType, inspectionRawId);
        startActivityForResult(intent, AUDIT_REQUEST_CODE);
    }

    /**
     * Only asks for confirmation. The row is deleted in onDialogPressed under
     * DIALOG_ACTION_DELETE, with the raw id carried in the bundle.
     */
    @Override
    public void delete(long actionRawId) {
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_ACTION_RAW_ID, actionRawId);

        NotificationDialogFragment dialog = NotificationDialogFragment.newInstance(DIALOG_ACTION_DELETE,
                "Action removing", "This Action will be deleted. Please confirm you wish to proceed.",
                DialogType.POSITIVE_NEGATIVE, DialogButtonsStyle.YESNO, bundle);
        dialog.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    /**
     * Started without a result, so opening an existing action never updates mActionTargetDate or
     * mIsActionDateSet.
     */
    @Override
    public void open(long propertyId, long moduleInspectionId, Date inspectionDate, long inspectionId,
                     long actionId, boolean isReadOnly, boolean isActiveInspection) {
        Intent intent = ActionActivity.getStartIntent(this, propertyId, moduleInspectionId,
                inspectionDate, inspectionId, actionId, isReadOnly, false, isActiveInspection, false);
        startActivity(intent);
    }

    /**
     * Checks that a property is chosen, then needs both an inspection type (id >= 0) and a date.
     * For example, type 12 with a null date shows "Please fill Inspection Date field.", while type
     * -1 with a null date asks for both fields.
     */
    @Override
    public void onNewAction(long propertyId, long moduleInspectionId, Date inspectionDate, long inspectionId,
                            long actionId) {
        if (propertyId < 0) {
            Toast.makeText(this, "Property id not selected", Toast.LENGTH_SHORT).show();
            return;
        }
        if (moduleInspectionId >= 0 && inspectionDate != null) {
            Intent intent;

            intent = ActionActivity.getStartIntent(this, propertyId, moduleInspectionId, inspectionDate, inspectionId, actionId,
                        false, false, false, false);


            // Started for a result so the target date and priority days set in ActionActivity come
            // back through onActivityResult.
            startActivityForResult(intent, ACTIVITY_ACTION);
        } else {
            String message;
            if (moduleInspectionId < 0 && inspectionDate != null) {
                message = "Please fill Inspection Type field.";
            } else if (moduleInspectionId >= 0 && inspectionDate == null) {
                message = "Please fill Inspection Date field.";
            } else {
                message = "Please fill Inspection Type and Inspection Date fields.";
            }
            NotificationDialogFragment.newInstance(DIALOG_DOES_NOT_MATTER, "Error", message, DialogType.ONLY_POSITIVE)
                    .show(getSupportFragmentManager(), DIALOG_TAG);
        }
    }

    /**
     * Applies a new inspection date, asking first when existing actions or the stored action
     * target date conflict. With no actions fragment, the date is applied at once. When the target
     * date is out of range and isReady is not READY, both the clear-target dialog and the
     * date-change dialog are shown.
     */
    @Override
    public void onInspectionDateSet(Date inspectionDate) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.actions);
        if (fragment != null) {
            ActionListFragment actionListFragment = (ActionListFragment) fragment;
            ActionListFragment.NewModuleReady isReady = actionListFragment.isReadyToNewInspectionDate(inspectionDate);
            if (mIsActionDateSet) {
                // Whole days between target and inspection date, truncated toward zero. A target
                // 10 days ahead gives 864,000,000 ms / 86,400,000 = 10. A target 36 hours ahead
                // gives 1, and one 12 hours behind gives 0, which still counts as in range.
                long remainingDate = (mActionTargetDate.getTime() - inspectionDate.getTime()) / (1000 * 60 * 60 * 24);
                // Anything outside 0..mActionPriorityNumDays asks to clear the target date. With a
                // 7-day priority and a target 10 days out, 10 > 7 shows the dialog. With 5 days
                // out, the date is applied directly when no existing action stands in the way.
                if (remainingDate > mActionPriorityNumDays || remainingDate < 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(ARG_INSPECTION_DATE, inspectionDate);

                    NotificationDialogFragment dialog = NotificationDialogFragment.newInstance(DIALOG_CLEAR_TARGET_DATE,
                            "Warning", "Target date of existing actions will be cleared.",
                            DialogType.POSITIVE_NEGATIVE, DialogButtonsStyle.CANCELCONFIRM, bundle);
                    dialog.show(getSupportFragmentManager(), DIALOG_TAG);
                } else if (isReady == ActionListFragment.NewModuleReady.READY) {
                    Fragment containerInspection = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
                    if (containerInspection != null) {
                        ((InspectionFragment) containerInspection).setInspectionDateWithoutChecksAction(inspectionDate);
                    }
                }

            }
            // Runs whether or not the target-date check above showed its dialog. The bundle
            // carries the ids of the actions invalid for the new date, for
            // DIALOG_DATE_CHANGE_DELETE.
            if (isReady != ActionListFragment.NewModuleReady.READY) {

                List<UserActionTable> userActionTables;
                userActionTables = actionListFragment.findInvalidActions(inspectionDate);
                Bundle bundle = new Bundle();
                bundle.putSerializable(ARG_INSPECTION_DATE, inspectionDate);
                bundle.putString(ARG_ACTION_ID_LIST, actionListFragment.convertToStringList(userActionTables));

                String message = "";
                // Inside this branch isReady is never READY, so that case only completes the
                // switch and leaves the message empty.
                switch (isReady) {
                    case COMPLETED_EXIST:
                        message = "Existing actions will be deleted after selecting this inspection date.";
                        break;
                    case NOT_COMPLETED_EXIST:
                        message = "Existing actions will be cleared after selecting this inspection date.";
                        break;
                    case READY:
                        break;
                }

                NotificationDialogFragment dialog = NotificationDialogFragment.newInstance(DIALOG_DATE_CHANGE_DELETE,
                        "Warning", message,
                        DialogType.POSITIVE_NEGATIVE, DialogButtonsStyle.CANCELCONFIRM, bundle);
                dialog.show(getSupportFragmentManager(), DIALOG_TAG);
            } else {
                // READY with a stored target date was already handled in the block above, so here
                // the date is applied only when no target date is set.
                Fragment containerInspection = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
                if (containerInspection != null) {
                    if (!mIsActionDateSet) {

                        ((InspectionFragment) containerInspection).setInspectionDateWithoutChecksAction(inspectionDate);
                    }
                }
            }
        } else {
            // Without an actions fragment there is nothing to check against, so the date goes
            // straight to the inspection fragment.
            Fragment containerInspection = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
            if (containerInspection != null) {
                ((InspectionFragment) containerInspection).setInspectionDateWithoutChecksAction(inspectionDate);
            }
        }
    }

    /**
     * A new inspection type is applied directly unless the action list reports conflicting
     * actions. In that case DIALOG_DELETE_ACTIONS asks first. Unlike the date path, the id list
     * comes from getAttachedActions rather than findInvalidActions.
     */
    @Override
    public void onInspectionTypeSet(ModulesInspectionTopLevelEntiresTable inspectionType) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.actions);
        if (fragment instanceof ActionListFragment) {
            ActionListFragment actionListFragment = (ActionListFragment) fragment;
            ActionListFragment.NewModuleReady isReady = actionListFragment.isReadyToNewModuleInspectionId(inspectionType);
            if (isReady != ActionListFragment.NewModuleReady.READY) {
                Bundle bundle = new Bundle();
                bundle.putString(ARG_ACTION_ID_LIST, actionListFragment.getAttachedActions());
                bundle.putLong(ARG_INSPECTION_TYPE_ID, inspectionType.getId());

                String message = "";
                switch (isReady) {
                    case COMPLETED_EXIST:
                        message = "Existing actions will be deleted after selecting this inspection type";
                        break;
                    case NOT_COMPLETED_EXIST:
                        message = "Existing actions will be cleared after selecting this inspection type";
                        break;
                    case READY:
                        break;
                }

                NotificationDialogFragment dialog = NotificationDialogFragment.newInstance(DIALOG_DELETE_ACTIONS,
                        "Warning", message,
                        DialogType.POSITIVE_NEGATIVE, DialogButtonsStyle.CANCELCONFIRM, bundle);
                dialog.show(getSupportFragmentManager(), DIALOG_TAG);
                // Returns so the type is not applied until the user confirms in onDialogPressed.
                return;
            }
        }

        Fragment containerInspection = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
        if (containerInspection instanceof InspectionFragment) {
            ((InspectionFragment) containerInspection).setInspectionTypeWithoutChecksAction(inspectionType.getId());
        }
    }

    /**
     * Reads property, module inspection, raw id and date from the inspection fragment, and records
     * on it that the action button was pressed and which action id is involved. It then runs the
     * same checks as the full onNewAction overload.
     */
    @Override
    public void onNewAction(long actionId) {
        Fragment containerInspection = getSupportFragmentManager().findFragmentById(R.id.containerInspection);
        if (containerInspection instanceof InspectionInterface) {
            InspectionInterface fragment = (InspectionInterface) containerInspection;
            long propertyId = fragment.getPropertyId();
            long moduleInspectionId = fragment.getModuleInspectionId();
            long rawInspectionId = fragment.getInspectionRawId();
            Date targetDate = fragment.getInspectionDate();
            fragment.setActionButtonPressed(true);
            fragment.setActionRawId(actionId);
            onNewAction(propertyId, moduleInspectionId, targetDate, rawInspectionId, actionId);
        }
    }

    @Override
    public void onRestrictedFileExt(String invalidExt) {
        // Both restriction callbacks hand this activity as the context to the static
        // FileRestrictionsDialog helpers, which show the message.
        UploadFragment.FileRestrictionsDialog.onRestrictedFileExt(this, invalidExt);
    }

    @Override
    public void onFileSizeLimitExceeded(double stMaxUploadFileSizeMB, double fileSizeMB) {
        UploadFragment.FileRestrictionsDialog.onFileSizeLimitExceeded(this, stMaxUploadFileSizeMB, fileSizeMB);
    }

    /**
     * Does nothing in this activity.
     */
    @Override
    public void onUpload(String filePath, String originalName, long size, boolean replace) {

    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process for
     * that action string receive it.
     */
    @Override
    public void hideProgressFragment() {
        LocalBroadcastManager.getInstance(InspectionActivity.this).sendBroadcast(
                new Intent("com.velvivo.service.broadcast.ACTION_HIDE_SMARTSYNC"));
    }
}
