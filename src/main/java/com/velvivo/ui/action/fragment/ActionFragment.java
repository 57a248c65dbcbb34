/*
 * Shows one user action, either one logged during an inspection (editable or historical) or an
 * outstanding action (read-only, with progress notes, email and completion), and keeps a
 * UserActionTable in step with the form. onCreate starts the user-action loader when a raw id is
 * supplied. Its result fills the form and starts the other loaders in a chain: module inspection
 * leads to ACLs, priority to the latest allowed target date, assign-to to the owner lookup, web
 * progress note to app progress notes, and uploads to an UploadFragment. Dialog callbacks write
 * each choice into mUserActionTable and restart a loader to fetch its display name. Saving goes
 * through the host activity's OnActionInteraction.
 */
package com.velvivo.ui.action.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.adapters.EmailListAdapter;
import com.velvivo.db.model.dictionaries.ModulesActionTable;
import com.velvivo.db.model.dictionaries.modules_actions.ModulesActionTopLevelEntriesTable;
import com.velvivo.db.model.dictionaries.modules_actions.actionTopLevelEntries.ModulesActionSubLevelEntriesTable;
import com.velvivo.db.model.properties.SeverityTable;
import com.velvivo.db.model.properties.properties.AssignedToTable;
import com.velvivo.db.model.properties.properties.OwnerUsersTable;
import com.velvivo.db.model.properties.properties.actions.EmailActionsTable;
import com.velvivo.db.model.properties.properties.actions.ProgressUpdatesTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.db.model.user.uploads.UserActionUploadsTable;
import com.velvivo.io.model.plist.users.ACLPList;
import com.velvivo.ui.action.ActionActivity;
import com.velvivo.ui.action.ActionHelper;
import com.velvivo.ui.action.dialogs.ActionAssignToDialogFragment;
import com.velvivo.ui.action.dialogs.ActionCategoryDialogFragment;
import com.velvivo.ui.action.dialogs.ActionPriorityDialogFragment;
import com.velvivo.ui.action.dialogs.ActionSubCategoryDialogFragment;
import com.velvivo.ui.action.dialogs.AddProgressUpdateDialogFragment;
import com.velvivo.ui.action.dialogs.CompleteActionDialogFragment;
import com.velvivo.ui.action.dialogs.EmailActionDetailsDialogFragment;
import com.velvivo.ui.dialogs.DatePickerDialogFragment;
import com.velvivo.ui.dialogs.NotificationDialogFragment;
import com.velvivo.ui.fragments.UploadFragment;
import com.velvivo.util.FilePath;
import com.velvivo.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements every dialog's callback interface so each picker dialog can report its choice
 * straight back to this fragment. The host activity must implement OnActionInteraction, and
 * setTargetDate also casts it to ActionActivity.
 */
public class ActionFragment extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, ActionCategoryDialogFragment.OnActionCategorySelected,
        ActionSubCategoryDialogFragment.OnActionSubCategorySelected,
        ActionPriorityDialogFragment.OnActionPrioritySelected,
        DatePickerDialogFragment.OnDateListener,
        ActionAssignToDialogFragment.OnAssignToSelected,
        CompleteActionDialogFragment.OnCompleteAction,
        AddProgressUpdateDialogFragment.OnUpdateComplete,
        EmailActionDetailsDialogFragment.OnEmailActionComplete{
    private static final String TAG = ActionFragment.class.getSimpleName();

    /**
     * setActionHazard clears the hazard title's error colour only once the text has at least this
     * many characters. "ab" leaves the colour as it was, while "abc" resets it.
     */
    private static final int MIN_HAZARD_LENGTH = 3;

    /**
     * These keys are used both for the fragment's own argument bundle and for the argument bundles
     * handed to loaders. ARG_USER_ACTION_RAWID serves both roles.
     */
    private static final String ARG_INSPECTION_DATE = "ARG_INSPECTION_DATE";
    private static final String ARG_INSPECTION_RAW_ID = "ARG_INSPECTION_RAW_ID";
    private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
    private static final String ARG_MODULE_INSPECTION_ID = "ARG_MODULE_INSPECTION_ID";
    private static final String ARG_MODULE_ACTION_ID = "ARG_MODULE_ACTION_ID";
    private static final String ARG_USER_ACTION_RAWID = "ARG_USER_ACTION_RAWID";
    private static final String ARG_USER_ACTION_OUTSTANDING_ID = "ARG_USER_ACTION_OUTSTANDING_ID";
    private static final String ARG_ACTION_CATEGORY_ID = "ARG_ACTION_CATEGORY_ID";
    private static final String ARG_ACTION_SUB_CATEGORY_ID = "ARG_ACTION_SUB_CATEGORY_ID";
    private static final String ARG_ACTION_PRIORITY_ID = "ARG_ACTION_PRIORITY_ID";
    private static final String ARG_ACTION_ASSIGN_TO_ID = "ARG_ACTION_ASSIGN_TO_ID";
    private static final String ARG_IS_READ_ONLY = "ARG_IS_READ_ONLY";
    private static final String ARG_IS_OUTSTANDING = "ARG_IS_OUTSTANDING";
    private static final String ARG_IS_IMMEDIATELY_COMPLETED = "ARG_IS_IMMEDIATELY_COMPLETED";
    private static final String ARG_IS_FROM_COMPLETED_LIST= "ARG_IS_FROM_COMPLETED_LIST";

    /**
     * onClick refuses to open anything while a fragment with this tag is showing, so picker
     * dialogs cannot stack. The other tags below are not checked by that guard.
     */
    private static final String DIALOG_TAG = "dialog_tag";
    private static final String NEW_UPDATE_DIALOG = "new_update_dialog";
    private static final String COMPLETE_ACTION_DIALOG = "complete_action_dialog_tag";
    private static final String EMAIL_ACTION_DIALOG = "email_action_dialog";

    /**
     * Request code handed to the date picker and echoed back to onDateSet, which only acts on this
     * value.
     */
    private static final int DIALOG_ACTION_TARGET_DATE = 1;

    /**
     * Loader ids shared by onCreateLoader and onLoadFinished. Both switch on the same values and
     * throw for any id they do not list.
     */
    private static final int LOADER_MODULE_INSPECTION = 1;
    private static final int LOADER_ACTION_CATEGORY = 2;
    private static final int LOADER_ACTION_SUB_CATEGORY = 3;
    private static final int LOADER_ACTION_SUB_CATEGORY_COUNT = 4;
    private static final int LOADER_ACTION_PRIORITY = 5;
    private static final int LOADER_ACTION_ASSIGN_TO = 6;
    private static final int LOADER_USER_ACTION_RAW_ID = 7;
    private static final int LOADER_USER_ACTION_UPLOADS = 8;
    private static final int LOADER_USER_ACTION_WEB_UPDATE = 9;
    private static final int LOADER_USER_ACTION_APP_UPDATE = 10;
    private static final int LOADER_USER_OWNER = 11;

    /**
     * Set once the upload fragment has been added. From then on onLoadFinished ignores further
     * results from the user-action and uploads loaders.
     */
    private UploadFragment mUploadFragment;
    /**
     * Static, so it is shared by every instance of this fragment. It is refreshed from
     * getFragmentManager only when that call returns non-null.
     */
    private static FragmentManager mFragmentManager;
    /**
     * Used to post the upload fragment transaction out of onLoadFinished, because fragment
     * transactions may not be committed inside a loader callback.
     */
    private final Handler mHandler = new Handler();

    /**
     * this fragment is used in two locations
     * one is from an outstanding action, the other is from
     * a user action in the inspection. there are different
     * things to do in each so we need to use mIsOutstanding
     * to keep track which one it is.
     */

    private UserActionTable mUserActionTable;
    /**
     * -1 means the argument was not supplied. With mUserActionRawId left at -1, onCreate starts no
     * loader and mUserActionTable stays null.
     */
    private long mPropertyId = -1;
    private long mModuleInspectionId = -1;
    private long mUserActionRawId = -1;
    private long mInspectionRawId = -1;
    /**
     * Sets the earliest date the target-date picker allows and the base from which
     * initActionPriority adds the priority's day count. It must be non-null by the time a priority
     * loads.
     */
    private Date mInspectionDate;
    /**
     * Selects the read-only or the editable layout, and so decides which of the view fields below
     * are ever looked up.
     */
    private boolean mIsReadOnly = false;

    // this fragment shows the outstanding too, no only the actions
    // for the current inspection. False = from inspection, True = outstanding action
    private boolean mIsOutstanding = false;

    // This value indicates whether we are in this mode for an immediately complete
    // action or not
    private boolean mIsImmediatelyCompleted = false;

    // This indicates if we come from the completed actions list so we can lock the editing for complete action view
    private boolean mIsFromCompletedList = false;

    // Activity used to save UserActionTable
    private OnActionInteraction mOnActionInteraction;

    /**
     * Both colours are read in onCreate only when arguments exist. markRestrict switches a field
     * title between them.
     */
    private int mNotRestrictColor;
    private int mRestrictColor;

    private EditText mHazardEditText;
    private EditText mRequiredEditText;
    private EditText mAdditionalNotesEditText;

    /**
     * mWebUpdatedAdded becomes true once a web progress note is shown. initAppProgressUpdate reads
     * it to decide whether to hide the vertical line on its first row.
     */
    private TextView mWebUpdateTextView;
    private boolean mWebUpdatedAdded = false;
    private TextView mFileAttachedTextView;

    /**
     * Holds the view ids given to inflated app progress rows so the next load can remove exactly
     * those rows before adding fresh ones.
     */
    private final List<Integer> progressViewIds = new ArrayList<>();

    // Flag to indicate user permissions for completing an action
    private boolean mActionCompletePrescribedACL;
    /**
     * Both completion flags start false and are set only by saveACLs. Their values are passed to
     * CompleteActionDialogFragment when a complete button is pressed.
     */
    private boolean mActionCompleteOtherACL;

    // Flag to indicate user permissions for emailing action details
    private boolean mActionEmailACL;

    // Flag to indicate whether to show "Progress Note" options
    private boolean mUpdateProgressACL;

    private TextView mActionHazardTitle;
    private View mCategory;
    private TextView mCategoryValue;
    private TextView mActionCategoryTitle;
    private View mSubCategory;
    private TextView mSubCategoryValue;
    private TextView mActionPriorityTitle;
    private View mPriority;
    private TextView mPriorityValue;
    private TextView mActionTargetDateTitle;
    private View mTargetDate;
    private TextView mTargetDateValue;
    private TextView mActionRequiredTitle;
    private TextView mActionAssignToTitle;
    private View mAssignedTo;
    private TextView mAssignedToValue;
    /**
     * mLogActionButton exists in both layouts. mCompleteActionButton and mEmailDetailsButton are
     * looked up only in read-only mode and mImmediatelyCompleteButton only in editable mode, so
     * the others stay null.
     */
    private Button mLogActionButton;
    private Button mCompleteActionButton;
    private Button mImmediatelyCompleteButton;
    private Button mEmailDetailsButton;

    // The date used to restrict the target date
    private Date mMaxDate;

    // Reference number holders for Onsite actions
    private View mReferenceNumber;
    /**
     * The reference number, action options and progress-note views are found only in read-only
     * mode and stay null in editable mode.
     */
    private TextView mReferenceNumberValue;
    private View mActionOptions;
    private TextView mActionOptionsLabel;
    // Progress notes entry section
    private View mProgressNotesSection;
    private TextView mAddNewUpdateTextView;

    // Used to hide keyboard
    private View mFocusedView;
    /**
     * Remembers the last EditText that gained focus so hideKeyboard can use its window token.
     * Losing focus does not clear it.
     */
    private final View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (v instanceof EditText) {
                    // Save view that has focus
                    mFocusedView = v;
                }
            }
        }
    };

    /**
     * Packs every argument into the bundle that onCreate reads back. userActionRawId is matched
     * against outstandingActionId when isOutstanding is true, and against the row _id otherwise.
     */
    public static ActionFragment newInstance(long propertyId,
                                             long moduleInspectionId,
                                             Date inspectionDate,
                                             long userActionRawId,
                                             long inspectionId,
                                             boolean isReadOnly,
                                             boolean isOutstanding,
                                             boolean isImmediatelyCompleted,
                                             boolean isFromCompletedList) {
        ActionFragment fragment = new ActionFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PROPERTY_ID, propertyId);
        args.putLong(ARG_MODULE_INSPECTION_ID, moduleInspectionId);
        args.putLong(ARG_USER_ACTION_RAWID, userActionRawId);
        args.putSerializable(ARG_INSPECTION_DATE, inspectionDate);
        args.putLong(ARG_INSPECTION_RAW_ID, inspectionId);
        args.putBoolean(ARG_IS_READ_ONLY, isReadOnly);
        args.putBoolean(ARG_IS_OUTSTANDING, isOutstanding);
        args.putBoolean(ARG_IS_IMMEDIATELY_COMPLETED, isImmediatelyCompleted);
        args.putBoolean(ARG_IS_FROM_COMPLETED_LIST, isFromCompletedList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment. All state
     * arrives through newInstance's arguments.
     */
    public ActionFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context throws. An Activity that does not implement OnActionInteraction
        // only prints the stack trace, leaving mOnActionInteraction null.
        if (context instanceof Activity) {
            try {
                mOnActionInteraction = (OnActionInteraction) context;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        } else {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without arguments every field keeps its default, including -1 ids and the unset
        // restriction colours, and nothing is loaded.
        if (getArguments() != null) {
            mRestrictColor = getResources().getColor(R.color.restrict_color);

            mNotRestrictColor = getResources().getColor(R.color.not_restricted_color);
            mPropertyId = getArguments().getLong(ARG_PROPERTY_ID, -1L);
            mModuleInspectionId = getArguments().getLong(ARG_MODULE_INSPECTION_ID, -1L);
            mUserActionRawId = getArguments().getLong(ARG_USER_ACTION_RAWID, -1L);
            mInspectionDate = (Date) getArguments().getSerializable(ARG_INSPECTION_DATE);
            mInspectionRawId = getArguments().getLong(ARG_INSPECTION_RAW_ID, -1L);
            mIsReadOnly = getArguments().getBoolean(ARG_IS_READ_ONLY);
            mIsOutstanding = getArguments().getBoolean(ARG_IS_OUTSTANDING, false);
            mIsImmediatelyCompleted = getArguments().getBoolean(ARG_IS_IMMEDIATELY_COMPLETED, false);
            mIsFromCompletedList = getArguments().getBoolean(ARG_IS_FROM_COMPLETED_LIST, false);

            // Everything else on the screen is driven by this first load. initUserAction starts
            // the module, priority, assign-to, progress and upload loaders only once the row
            // arrives.
            if (mUserActionRawId != -1L) {
                Bundle rawIdArgs = new Bundle();
                rawIdArgs.putLong(ARG_USER_ACTION_RAWID, mUserActionRawId);
                getLoaderManager().initLoader(LOADER_USER_ACTION_RAW_ID, rawIdArgs, this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The two layouts hold different views, so every later lookup of a mode-specific view
        // depends on this choice.
        View actionLayout = inflater.inflate(mIsReadOnly ? R.layout.fragment_action_read_only :
                R.layout.fragment_action, container, false);

        mActionHazardTitle = (TextView) actionLayout.findViewById(R.id.actionHazardTitle);
        mHazardEditText = (EditText) actionLayout.findViewById(R.id.actionHazard);
        mActionCategoryTitle = (TextView) actionLayout.findViewById(R.id.actionCategoryTitle);
        mCategory = actionLayout.findViewById(R.id.actionCategory);
        mCategoryValue = (TextView) actionLayout.findViewById(R.id.categoryValue);
        mSubCategory = actionLayout.findViewById(R.id.actionSubCategory);
        mSubCategoryValue = (TextView) actionLayout.findViewById(R.id.subCategoryValue);
        mActionPriorityTitle = (TextView) actionLayout.findViewById(R.id.actionPriorityTitle);
        mPriority = actionLayout.findViewById(R.id.actionPriority);
        mPriorityValue = (TextView) actionLayout.findViewById(R.id.priorityValue);
        mActionTargetDateTitle = (TextView) actionLayout.findViewById(R.id.actionTargetDateTitle);
        mTargetDate = actionLayout.findViewById(R.id.actionTargetDate);
        mTargetDateValue = (TextView) actionLayout.findViewById(R.id.targetDateValue);
        mActionRequiredTitle = (TextView) actionLayout.findViewById(R.id.actionRequiredTitle);
        mRequiredEditText = (EditText) actionLayout.findViewById(R.id.actionRequired);

        mAdditionalNotesEditText = (EditText) actionLayout.findViewById(R.id.actionAddtionalNotes);

        mActionAssignToTitle = (TextView) actionLayout.findViewById(R.id.assignedToTitle);
        mAssignedTo = actionLayout.findViewById(R.id.assignedTo);
        mAssignedToValue = (TextView) actionLayout.findViewById(R.id.actionAssignedToValue);
        mLogActionButton = (Button) actionLayout.findViewById(R.id.btn_log_action);

        // Read-only mode wires only the progress-note, complete and email controls, and disables
        // typing in the three text fields instead of watching them.
        if (mIsReadOnly) {
            mReferenceNumber = actionLayout.findViewById(R.id.actionReferenceNumber);
            mReferenceNumberValue = (TextView) actionLayout.findViewById(R.id.referenceNumberValue);
            mActionOptions = actionLayout.findViewById(R.id.action_options);
            mEmailDetailsButton = (Button)actionLayout.findViewById(R.id.btn_email_details);
            mCompleteActionButton = (Button) actionLayout.findViewById(R.id.btn_complete_action);
            mWebUpdateTextView = (TextView) actionLayout.findViewById(R.id.web_progress_update_label);
            mFileAttachedTextView = (TextView) actionLayout.findViewById(R.id.file_attached_text);
            mAddNewUpdateTextView = (TextView) actionLayout.findViewById(R.id.new_progress_update);

            mAddNewUpdateTextView.setOnClickListener(this);
            mCompleteActionButton.setOnClickListener(this);
            mEmailDetailsButton.setOnClickListener(this);

            // Lock the text fields for read-only mode
            mHazardEditText.setFocusableInTouchMode(false);
            mHazardEditText.clearFocus();
            mHazardEditText.setTextColor(getResources().getColor(R.color.disabled_text));

            mRequiredEditText.setFocusableInTouchMode(false);
            mRequiredEditText.clearFocus();
            mRequiredEditText.setTextColor(getResources().getColor(R.color.disabled_text));

            mAdditionalNotesEditText.setFocusableInTouchMode(false);
            mAdditionalNotesEditText.clearFocus();
            mAdditionalNotesEditText.setTextColor(getResources().getColor(R.color.disabled_text));


            mLogActionButton.setVisibility(View.GONE);

            mProgressNotesSection = actionLayout.findViewById(R.id.progress_note_section);
            mActionOptionsLabel = (TextView) actionLayout.findViewById(R.id.action_options_label);

            // Only an ACL value of exactly 1 keeps the progress-note section and its label
            // visible. Any other value hides both.
            mUpdateProgressACL = (ACLPList.getUpdateProgressAllActions() == 1);
            if(!mUpdateProgressACL){
                mProgressNotesSection.setVisibility(View.GONE);
                mActionOptionsLabel.setVisibility(View.GONE);
            }

            // Hide if Onsite action
            if (!mIsOutstanding) {
                // An action opened from an inspection rather than the outstanding list has no
                // reference number or action options to show.
                mReferenceNumber.setVisibility(View.GONE);
                mActionOptions.setVisibility(View.GONE);
            }

            // Hide edit capabilities if showing completed Action
            if (mIsFromCompletedList) {
                // A completed action can be viewed but not completed again, and new progress notes
                // cannot be added.
                mCompleteActionButton.setVisibility(View.GONE);
                mAddNewUpdateTextView.setEnabled(false);
            }
        } else {
            // Editable mode has the immediately-complete button. When the screen is already
            // showing an immediately completed action, both it and the log button are hidden.
            mImmediatelyCompleteButton = (Button) actionLayout.findViewById(R.id.btn_immediately_complete);

            // Hide complete button if that is what we are showing
            if (mIsImmediatelyCompleted) {
                mImmediatelyCompleteButton.setVisibility(View.GONE);

                // Also Hide the log action button
                mLogActionButton.setVisibility(View.GONE);
            }
            // Text watchers and picker click listeners exist only in editable mode, so read-only
            // views never change mUserActionTable from the form.
            initListeners();
        }
        FrameLayout uploadView = (FrameLayout) actionLayout.findViewById(R.id.uploads);

        return actionLayout;
    }

    @Override
    public void onPause() {
        // Runs before any save so the soft keyboard does not outlive the screen, whichever branch
        // follows.
        hideKeyboard();
        // Actions from an inspection are saved only when the activity is finishing, not on every
        // pause. Nothing is written while the user action has not loaded.
        if (mUserActionTable != null && getActivity().isFinishing() && !mIsOutstanding) {
            saveAction();
        } else if (mUserActionTable != null && mIsOutstanding) {
            // Outstanding actions persist only the two pending flags here, matched by
            // outstandingActionId; other edits are not written. Exactly one row is expected.
            ContentValues cv = new ContentValues();
            cv.put("pendingUploadEmail", mUserActionTable.getPendingUploadEmail());
            cv.put("pendingUploadUpdate", mUserActionTable.getPendingUploadUpdate());
            // The two flags written here come from initAppProgressUpdate, which sets
            // pendingUploadUpdate, and onEmailDonePressed, which sets pendingUploadEmail.
            int rowsAffected = getContext().getContentResolver().update(UserActionTable.CONTENT_URI, cv, "outstandingActionId=?",
                    new String[]{String.valueOf(mUserActionTable.getOutstandingActionId())});
            if (rowsAffected != 1) {
                Log.e(TAG, "Action not updated correctly");
            }
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Dropping the host reference here means any later callback that reaches
        // mOnActionInteraction finds it null.
        mOnActionInteraction = null;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Title choice: an outstanding action reads "view action". Otherwise a read-only screen
        // gets the historical title and an editable one gets "log action". An immediately
        // completed action or one opened from the completed list overrides either with "completed
        // action".
        if (!isHidden()) {
            inflater.inflate(R.menu.global, menu);
            String actionBarTitle;
            String actionTitle;
            if (mIsOutstanding) {
                actionTitle = getString(R.string.title_activity_view_action);
            } else {
                actionTitle = getString(mIsReadOnly ? R.string.title_activity_historical_action : R.string.log_action);
                if (mIsImmediatelyCompleted || mIsFromCompletedList) {
                    actionTitle = getString(R.string.completed_action);
                }
            }
            actionBarTitle = actionTitle;
            VelviVoApp.setupActionBar(getActivity(), getString(R.string.back), actionBarTitle);
        }
    }

    @Override
    public void onClick(View view) {
        // Any dialog already shown under DIALOG_TAG blocks every click here, including the buttons
        // that open dialogs under other tags.
        if (getFragmentManager().findFragmentByTag(DIALOG_TAG) != null) {
            return;
        }
        switch (view.getId()) {
            case R.id.actionCategory:
                // The module action id passed here is set only after the module inspection loader
                // finishes, so an early click sends whatever the loaded row held.
                ActionCategoryDialogFragment.newInstance(mUserActionTable.getModuleActionId(),
                        mUserActionTable.getActionCategoryId())
                        .show(getFragmentManager(), DIALOG_TAG);
                break;
            case R.id.actionSubCategory:
                ActionSubCategoryDialogFragment.newInstance(mUserActionTable.getModuleActionId(),
                        mUserActionTable.getActionCategoryId(), mUserActionTable.getActionSubCategoryId())
                        .show(getFragmentManager(), DIALOG_TAG);
                break;
            case R.id.actionPriority:
                // A category id of -1 means none has been chosen. Priority needs a category first,
                // otherwise an error notice is shown instead.
                if (mUserActionTable.getActionCategoryId() > -1) {
                    ActionPriorityDialogFragment.newInstance(mModuleInspectionId, mUserActionTable.getModuleActionId(),
                            mUserActionTable.getPriorityId())
                            .show(getFragmentManager(), DIALOG_TAG);
                } else {
                    NotificationDialogFragment.newInstance(0, "Error", "Please fill Action Category field.",
                            NotificationDialogFragment.DialogType.ONLY_POSITIVE).show(getFragmentManager(), DIALOG_TAG);
                }
                break;
            case R.id.actionTargetDate:
                // The picker opens on the stored target date, or on mMaxDate when none is set. It
                // is bounded between the inspection date and mMaxDate, which only exists once a
                // priority has loaded.
                if (mUserActionTable.getPriorityId() > -1) {
                    Date targetDate = mUserActionTable.getTargetDate();
                    if (targetDate == null) {
                        targetDate = mMaxDate;
                    }
                    DatePickerDialogFragment.newInstance(DIALOG_ACTION_TARGET_DATE,
                            0, targetDate, mInspectionDate, mMaxDate).show(getFragmentManager(), DIALOG_TAG);
                } else {
                    NotificationDialogFragment.newInstance(0, "Error", "Please fill Action Priority field.",
                            NotificationDialogFragment.DialogType.ONLY_POSITIVE).show(getFragmentManager(), DIALOG_TAG);
                }
                break;
            case R.id.assignedTo:
                // The assign-to dialog receives the property id and the current assignee so it can
                // list candidates and mark the present choice.
                ActionAssignToDialogFragment.newInstance(mPropertyId, mUserActionTable.getInspectorId())
                        .show(getFragmentManager(), DIALOG_TAG);
                break;
            case R.id.btn_log_action:
                makeComplete();
                break;
            case R.id.btn_immediately_complete:
                // Validation here reads mUserActionTable, which the text watchers keep current.
                // Only when it passes does the completion dialog open, and its answer arrives in
                // onCompleteActionPressed.
                if (checkAndMarkRestrictions(true)) {
                    CompleteActionDialogFragment.newInstance(mUserActionTable.getRawId(),
                            mActionCompletePrescribedACL, mActionCompleteOtherACL)
                            .show(getFragmentManager(), COMPLETE_ACTION_DIALOG);
                } else {
                    NotificationDialogFragment.newInstance(0, getString(R.string.dialog_error_title),
                            getString(R.string.dialog_enter_all_required),
                            NotificationDialogFragment.DialogType.ONLY_POSITIVE)
                            .show(getFragmentManager(), DIALOG_TAG);
                }
                break;
            case R.id.btn_complete_action:
                // Read-only completion identifies the action by its outstanding id rather than its
                // raw id. It has no validation step, since nothing on this screen can be edited.
                CompleteActionDialogFragment.newInstance(mUserActionTable.getOutstandingActionId(),
                        mActionCompletePrescribedACL, mActionCompleteOtherACL)
                        .show(getFragmentManager(), COMPLETE_ACTION_DIALOG);
                break;
            case R.id.btn_email_details:
                // Reuses the single email row for this action when one exists. Otherwise it
                // inserts an empty row to obtain a raw id and tells the dialog, through the last
                // argument, that the row is new.
                EmailActionsTable eat = queryEmailActionsTable();

                if (eat != null) {
                    EmailActionDetailsDialogFragment.newInstance(mUserActionTable.getOutstandingActionId(), eat.getRawId(), false)
                            .show(getFragmentManager(), EMAIL_ACTION_DIALOG);
                } else {
                    EmailActionsTable emailActionsTable = new EmailActionsTable();
                    emailActionsTable.setActionId(mUserActionTable.getOutstandingActionId());
                    ContentValues contentValues = emailActionsTable.toContentValues();
                    Uri uri = getActivity().getContentResolver().insert(EmailActionsTable.CONTENT_URI, contentValues);
                    long rawId = ContentUris.parseId(uri);
                    EmailActionDetailsDialogFragment.newInstance(mUserActionTable.getOutstandingActionId(), rawId, true)
                            .show(getFragmentManager(), EMAIL_ACTION_DIALOG);
                }
                break;
            case R.id.new_progress_update:
                //add an empty ProgressUpdateRow, to get the rawID
                ProgressUpdatesTable emptyRow = new ProgressUpdatesTable();
                // An empty progress-note row is inserted first so the dialog receives a real raw
                // id to edit. Any later save from the dialog then works on that row.
                emptyRow.setActionId(mUserActionTable.getOutstandingActionId());

                ContentValues cv2 = emptyRow.toContentValues();
                Uri uri = getActivity().getContentResolver().insert(ProgressUpdatesTable.CONTENT_URI, cv2);
                long id = ContentUris.parseId(uri); //this is the raw id!

                AddProgressUpdateDialogFragment.
                        newInstance(mUserActionTable.getOutstandingActionId(), id, false, true)
                        .show(getFragmentManager(), NEW_UPDATE_DIALOG);
                break;
            default:
                // Every view given this listener must have a case above, otherwise the click
                // throws.
                throw new RuntimeException("Button press from a View that is not covered by onClick method");
        }
    }
    /**
     * Does nothing until some EditText has gained focus, because only then is mFocusedView set.
     */
    private void hideKeyboard(){
        if (mFocusedView != null){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mFocusedView.getWindowToken(), 0);
        }
    }
    private EmailActionsTable queryEmailActionsTable(){
        Cursor c = getContext().getContentResolver().query(EmailActionsTable.CONTENT_URI, null, null, null, null);
        List<EmailActionsTable> emailActionsData = new ArrayList<>();
        if (c != null && c.getCount() > 0){
            c.moveToFirst();
            do {
                emailActionsData.add(new EmailActionsTable(c));
                c.moveToNext();
            } while (!c.isAfterLast());
            Log.i(TAG,"Testing");
        }
        if (c != null) {
            c.close();
        }

        // Only this second query decides the return value. It finds the email rows for this
        // outstanding action and returns null when there are none.
        c = getContext().getContentResolver().query(EmailActionsTable.CONTENT_URI, null, "actionId=?",
        new String[]{String.valueOf(mUserActionTable.getOutstandingActionId())}, null);
        EmailActionsTable emailAction = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            emailAction = new EmailActionsTable(c);
            // When several rows exist, every row except the first one the cursor returns is
            // deleted. For example, rows with ids 5, 8 and 9 where 5 comes first leave only row 5,
            // so later presses converge on one row.
            if (c.getCount() > 1){
                // Cleans up any duplicate entries of this action
                Log.i(TAG,"Removing the rest of the Email Actions on this Action");
                String rawid = String.valueOf(emailAction.getRawId());

                getContext().getContentResolver().delete(EmailActionsTable.CONTENT_URI, "actionId=? AND _id!=?",
                        new String[]{String.valueOf(mUserActionTable.getOutstandingActionId()), rawid});
            }
        }
        if (c != null) {
            c.close();
        }
        return emailAction;
    }
    private void clearAllEmailActions(){
        // No selection is given, so every row of the email actions table is removed, for all
        // actions.
        int rowsRemoved = getContext().getContentResolver().delete(EmailActionsTable.CONTENT_URI,null,null );
        Log.i(TAG, String.valueOf(rowsRemoved) + " rows deleted in Email Actions Table");
    }

    // ------------------------------------------------------------------------------------------
    //
    //                               Action button handlers
    //
    // ------------------------------------------------------------------------------------------
    private void saveEditTexts() {
        // Copies the three text fields and the inspection date and raw id into mUserActionTable,
        // and stamps the current time as the modification date.
        mUserActionTable.setHazardDescription(mHazardEditText.getText().toString());
        mUserActionTable.setActionRequiredDescription(mRequiredEditText.getText().toString());
        mUserActionTable.setNotes(mAdditionalNotesEditText.getText().toString());
        mUserActionTable.setInspectionDate(mInspectionDate);
        mUserActionTable.setInspectionRawId(mInspectionRawId);
        mUserActionTable.setModificationDate(new Date());

    }

    /**
     * Logging requires a valid action. On success the action is marked completed, saved through
     * the host and the activity finishes. On failure the missing fields turn red and an error
     * notice explains why.
     */
    private void makeComplete() {
        saveEditTexts();
        if (checkAndMarkRestrictions(true)) {
            mUserActionTable.setIsCompleted(true);
            saveAction();
            getActivity().finish();
        } else {
            NotificationDialogFragment.newInstance(0, getString(R.string.dialog_error_title),
                    getString(R.string.dialog_enter_all_required), NotificationDialogFragment.DialogType.ONLY_POSITIVE)
                    .show(getFragmentManager(), "dialog_tag");
        }
    }

    /**
     * Refreshes the text fields before handing the table to the host with checkReady false. The
     * host receives the table whether or not it is complete.
     */
    private void saveAction() {
        saveEditTexts();
        mOnActionInteraction.saveAction(mUserActionTable, false);
    }

    /**
     * Function to check user input and mark the UI with errors
     *
     * @param markRestrictions If false just checks for errors, if true also calls markRestrict
     *                         for each field
     * @return If input is ready to be saved
     */
    private boolean checkAndMarkRestrictions(boolean markRestrictions) {
        // When the whole action is ready no field is recoloured. Any field still showing red from
        // an earlier attempt keeps that colour until its own setter clears it.
        boolean isUserActionReady = ActionHelper.isUserActionReady(mUserActionTable, false);

        if (isUserActionReady) {
            return true;
        } else if (!markRestrictions) {
            return false;
        } else {
            // Each field is recoloured independently: fields that fail turn red, and fields that
            // pass are reset to the normal colour in the same pass.
            markRestrict(ActionRestriction.ACTION_HAZARD, !ActionHelper.isHazardReady(mUserActionTable));
            markRestrict(ActionRestriction.ACTION_CATEGORY, !ActionHelper.isCategoryReady(mUserActionTable));
            markRestrict(ActionRestriction.ACTION_PRIORITY, !ActionHelper.isPriorityReady(mUserActionTable));
            markRestrict(ActionRestriction.ACTION_TARGET_DATE, !ActionHelper.isTargetDateReady(mUserActionTable));
            markRestrict(ActionRestriction.ACTION_REQUIRED, !ActionHelper.isActionRequaredReady(mUserActionTable));
            markRestrict(ActionRestriction.ACTION_ASSIGN_TO, !ActionHelper.isInspectorReady(mUserActionTable));
        }
        return false;
    }

    /**
     * Does nothing when the title view is missing from the current layout, and sets the colour
     * only when it differs from the current one.
     */
    private void markRestrict(ActionRestriction actionRestriction, boolean isRestricted) {
        TextView restrictedTextView = getTextView(actionRestriction);
        if (restrictedTextView == null) {
            return;
        }

        int colorId = (isRestricted) ? mRestrictColor : mNotRestrictColor;
        if (restrictedTextView.getCurrentTextColor() != colorId) {
            // Apply restriction color
            restrictedTextView.setTextColor(colorId);
        }
    }

    // ------------------------------------------------------------------------------------------
    //
    //                               Cursor Loader
    //
    // ------------------------------------------------------------------------------------------

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_MODULE_INSPECTION: {
                // Module action rows are filtered by the module inspection id. initModuleAction
                // reads only the first row.
                Long moduleInspectionId = args.getLong(ARG_MODULE_INSPECTION_ID, -1L);
                if (moduleInspectionId == null) {
                    return null;
                }
                return new CursorLoader(getActivity(),
                        ModulesActionTable.CONTENT_URI,
                        null,
                        "inspection_module_id=?",
                        new String[]{String.valueOf(moduleInspectionId)},
                        null);
            }
            case LOADER_ACTION_CATEGORY: {
                Long actionCategoryId = args.getLong(ARG_ACTION_CATEGORY_ID, -1L);
                if (actionCategoryId == null) {
                    return null;
                }
                // Looks up a single category by appending its id to the content URI.
                return new CursorLoader(getActivity(),
                        ContentUris.withAppendedId(ModulesActionTopLevelEntriesTable.CONTENT_URI, actionCategoryId),
                        null,
                        null,
                        null,
                        null);
            }
            case LOADER_ACTION_SUB_CATEGORY: {
                Long actionSubCategory = args.getLong(ARG_ACTION_SUB_CATEGORY_ID, -1L);
                // Looks up a single sub-category by id. Its name is shown by
                // initActionSubCategory.
                return new CursorLoader(getActivity(),
                        ContentUris.withAppendedId(ModulesActionSubLevelEntriesTable.CONTENT_URI, actionSubCategory),
                        null,
                        null,
                        null,
                        null);
            }
            case LOADER_ACTION_SUB_CATEGORY_COUNT:
                Long moduleInspectionId = args.getLong(ARG_MODULE_ACTION_ID, -1L);
                Long actionCategoryId = args.getLong(ARG_ACTION_CATEGORY_ID, -1L);
                // Lists the sub-categories under the module action and category. Only the row
                // count matters, because initActionSubCategoryCount uses it to show or hide the
                // sub-category field.
                return new CursorLoader(getActivity(),
                        ModulesActionSubLevelEntriesTable.CONTENT_URI,
                        null,
                        "modules_inspections=? AND top_level_entries=?",
                        new String[]{String.valueOf(moduleInspectionId), String.valueOf(actionCategoryId)},
                        null);
            case LOADER_ACTION_PRIORITY: {
                long actionPriorityId = args.getLong(ARG_ACTION_PRIORITY_ID, -1L);
                // The priority row comes from the severity table. Its day count drives the
                // target-date limit in initActionPriority.
                return new CursorLoader(getActivity(),
                        ContentUris.withAppendedId(SeverityTable.CONTENT_URI, actionPriorityId),
                        null,
                        null,
                        null,
                        null);
            }
            case LOADER_ACTION_ASSIGN_TO: {
                long actionAssignToId = args.getLong(ARG_ACTION_ASSIGN_TO_ID, -1L);
                // Restricts assignees to this property. An empty result makes initActionAssignTo
                // fall back to the owner users lookup.
                return new CursorLoader(getActivity(),
                        AssignedToTable.CONTENT_URI,
                        null,
                        "property_id=? AND id=?",
                        new String[]{String.valueOf(mPropertyId), String.valueOf(actionAssignToId)},
                        null);
            }
            case LOADER_USER_ACTION_RAW_ID: {
                if (mIsOutstanding) {
                    // For outstanding actions the raw id argument holds the outstanding action id,
                    // so it is matched against that column rather than _id.
                    long rawId = args.getLong(ARG_USER_ACTION_RAWID, -1L);
                    return new CursorLoader(getActivity(),
                            UserActionTable.CONTENT_URI,
                            null,
                            "outstandingActionId=?",
                            new String[]{String.valueOf(rawId)},
                            null);
                } else {
                    long rawId = args.getLong(ARG_USER_ACTION_RAWID, -1L);
                    return new CursorLoader(getActivity(),
                            UserActionTable.CONTENT_URI,
                            null,
                            "_id=?",
                            new String[]{String.valueOf(rawId)},
                            null);
                }
            }
            case LOADER_USER_ACTION_UPLOADS: {
                // Fetches every upload whose action_id equals the user action's raw id.
                long rawId = args.getLong(ARG_USER_ACTION_RAWID, -1L);
                return new CursorLoader(getActivity(),
                        UserActionUploadsTable.CONTENT_URI,
                        null,
                        "action_id=?",
                        new String[]{String.valueOf(rawId)},
                        null);
            }
            case LOADER_USER_ACTION_WEB_UPDATE:
                // Web progress notes are the rows flagged isFromWeb=1. A missing outstanding id
                // throws rather than querying with -1.
                long outstandingId = args.getLong(ARG_USER_ACTION_OUTSTANDING_ID, -1L);
                //ensure that we get a valid outstanding id
                if (outstandingId == -1L) {
                    throw new IllegalArgumentException("The Outstanding Action ID should not be -1");
                }

                return new CursorLoader(getActivity(),
                        ProgressUpdatesTable.CONTENT_URI,
                        null,
                        "actionId=? AND isFromWeb=?",
                        new String[]{String.valueOf(outstandingId), "1"},
                        null);
            case LOADER_USER_ACTION_APP_UPDATE:
                // App progress notes use the same query with isFromWeb=0.
                long outstandingId2 = args.getLong(ARG_USER_ACTION_OUTSTANDING_ID, -1L);
                //ensure that we get a valid outstanding id
                if (outstandingId2 == -1L) {
                    throw new IllegalArgumentException("The Outstanding Action ID should not be -1");
                }

                return new CursorLoader(getActivity(),
                        ProgressUpdatesTable.CONTENT_URI,
                        null,
                        "actionId=? AND isFromWeb=?",
                        new String[]{String.valueOf(outstandingId2), "0"},
                        null);
            case LOADER_USER_OWNER:
                long ownerId = args.getLong(ARG_ACTION_ASSIGN_TO_ID, -1L);
                // The owner is looked up by id appended to the URI, and the query is also
                // restricted to this property.
                return new CursorLoader(getActivity(),
                        ContentUris.withAppendedId(OwnerUsersTable.CONTENT_URI, ownerId),
                        null,
                        "property_id=?",
                        new String[]{String.valueOf(mPropertyId)},
                        null);

        }
        // Reached only for an id not listed above, and throws instead of returning a loader.
        throw new RuntimeException("Invalid ID in Cursor Loader for ActionFragment");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        // Handlers build their table objects from the current row, so a fresh cursor is moved to
        // its first row. A cursor already positioned is left where it is.
        if (cursor != null && cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }
        Answers.getInstance().logCustom(new CustomEvent(String.format("onLoadFinished. cursor is %s",
                cursor != null ? "not null" : "null")));
        final int cursorLoaderId = loader.getId();
        Answers.getInstance().logCustom(new CustomEvent(
                String.format(Locale.getDefault(), "onLoadFinished. cursorLoaderId=%d", cursorLoaderId)));
        switch (cursorLoaderId) {
            case LOADER_MODULE_INSPECTION:
                initModuleAction(cursor);
                break;
            case LOADER_ACTION_CATEGORY:
                initActionCategory(cursor);
                break;
            case LOADER_ACTION_SUB_CATEGORY:
                initActionSubCategory(cursor);
                break;
            case LOADER_ACTION_SUB_CATEGORY_COUNT:
                initActionSubCategoryCount(cursor);
                break;
            case LOADER_ACTION_PRIORITY:
                initActionPriority(cursor);
                break;
            case LOADER_ACTION_ASSIGN_TO:
                initActionAssignTo(cursor);
                break;
            case LOADER_USER_ACTION_RAW_ID:
                // Once the upload fragment exists, later deliveries of these two loaders, such as
                // after the data changes, are ignored so the form and uploads are not rebuilt over
                // the user's edits.
                if (mUploadFragment == null) {
                    initUserAction(cursor);
                }
                break;
            case LOADER_USER_ACTION_UPLOADS:
                if (mUploadFragment == null) {
                    initUserActionUploads(cursor);
                }
                break;
            case LOADER_USER_ACTION_WEB_UPDATE:
                initWebProgressUpdate(cursor);
                break;
            case LOADER_USER_ACTION_APP_UPDATE:
                initAppProgressUpdate(cursor);
                break;
            case LOADER_USER_OWNER:
                initActionAssignToOwnerUser(cursor);
                break;
            default:
                throw new RuntimeException("Invalid ID in Cursor Loader for ActionFragment");
        }
    }


    /**
     * No fragment field keeps a cursor, so there is nothing to release when a loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void initUserActionUploads(Cursor cursor) {
        // Builds one FilePath per upload row. The list is captured by the posted runnable and
        // handed to the host after the transaction is set up.
        final ArrayList<FilePath> filePaths = new ArrayList<>();
        for (int i = 0, count = cursor.getCount(); i < count; ++i) {
            cursor.moveToPosition(i);
            UserActionUploadsTable userActionUploadsTable = new UserActionUploadsTable(cursor);
            filePaths.add(new FilePath(userActionUploadsTable));
        }

        //initialize upload fragment
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A fragment detached since the post has no screen to fill.
                if (!isAdded()) {
                    return;
                }
                // A detached fragment can return a null manager. In that case the static field
                // keeps the last non-null manager so beginTransaction still has one to use.
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    mFragmentManager = fragmentManager;
                }
                FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

                // Any upload fragment already in the container is removed so it holds exactly one
                // after this transaction.
                Fragment uploadFragment = getFragmentManager().findFragmentById(R.id.uploads);
                if (uploadFragment != null) {
                    fragmentTransaction.remove(uploadFragment);
                }

                UploadFragment localUploadFragment = UploadFragment.newInstance(1, true, UploadFragment.UploadsType.ACTION, mUserActionRawId, mIsReadOnly, mIsImmediatelyCompleted);
                // Setting this field makes onLoadFinished skip later user-action and uploads
                // results.
                mUploadFragment = localUploadFragment;
                fragmentTransaction.add(R.id.uploads, localUploadFragment);
                fragmentTransaction.commit();
                // The host receives the file paths right after commit, which schedules rather than
                // runs the transaction.
                mOnActionInteraction.updateUploads(filePaths);
            }
        });
    }

    private void initWebProgressUpdate(final Cursor cursor) {

        // Only the first web note is shown even when several exist. The count is just logged.
        if (cursor.getCount() > 1) {
            Log.i(TAG, "Cursor has found more than 1 web update for the action!");
        }
        if (cursor == null || cursor.getCount() == 0) {
            mWebUpdateTextView.setVisibility(View.GONE);
        } else {
            cursor.moveToFirst();
            final ProgressUpdatesTable progressUpdatesTable = new ProgressUpdatesTable(cursor);
            if (progressUpdatesTable.getLogDate() != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss", Locale.UK);

                // The formatter applies the default zone, including any daylight saving in
                // effect on the logged date.
                Date oldDate = progressUpdatesTable.getLogDate();


                formatter.setTimeZone(TimeZone.getDefault());
                // The label reads "Progress Note" followed by the formatted time in day/month/year
                // order, two spaces, then hours, minutes and seconds.
                String newTimeZone = formatter.format(oldDate);
                mWebUpdateTextView.setVisibility(View.VISIBLE);
                mWebUpdateTextView.setText("Progress Note  " + newTimeZone);
                mWebUpdateTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the dialog on this web note's raw id. The flags differ from those
                        // used when adding a new note.
                        AddProgressUpdateDialogFragment.
                                newInstance(mUserActionTable.getOutstandingActionId(), progressUpdatesTable.getRawId(), true, false)
                                .show(getFragmentManager(), NEW_UPDATE_DIALOG);
                    }
                });

                // Must be set before app notes load, which the chained loader below guarantees, so
                // initAppProgressUpdate knows a web note row sits above.
                mWebUpdatedAdded = true;

                if (progressUpdatesTable.isFileAttached()) {
                    mFileAttachedTextView.setVisibility(View.VISIBLE);
                }
            } else {
                mWebUpdateTextView.setVisibility(View.GONE);
            }

        }
        // The app-note loader is started after every web result, whether or not a web note was
        // shown, so app notes always follow web notes.
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_USER_ACTION_OUTSTANDING_ID, mUserActionTable.getOutstandingActionId());
        getLoaderManager().restartLoader(LOADER_USER_ACTION_APP_UPDATE, bundle, this);
    }

    private void initAppProgressUpdate(final Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            // View ids given to the inflated progress note rows
            int oldWidth = 50;
            // Removes the rows added by the previous load before rebuilding, so a reload does not
            // duplicate notes.
            for (int id : progressViewIds) {
                ((LinearLayout) mProgressNotesSection).removeView(mProgressNotesSection.findViewById(id));
            }
            progressViewIds.clear();

            boolean verticalLineCheckPending = true;
            do {
                final ProgressUpdatesTable progressUpdatesTable = new ProgressUpdatesTable(cursor);
                if (progressUpdatesTable.getLogDate() != null) {

                    // One row is inflated per note with a log date. Notes without a date are
                    // skipped and get no id.
                    View progressUpdatesRow = LayoutInflater.from(getActivity()).inflate(R.layout.progress_update_row_app, (ViewGroup) mProgressNotesSection, false);
                    TextView webProgressUpdateLabel = (TextView) progressUpdatesRow.findViewById(R.id.web_progress_update_label);
                    TextView fileAttachedText = (TextView) progressUpdatesRow.findViewById(R.id.file_attached_text);
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss", Locale.UK);
                    String dateString = formatter.format(progressUpdatesTable.getLogDate());
                    webProgressUpdateLabel.setText("Progress Note  " + dateString);
                    if (progressUpdatesTable.isFileAttached()) {
                        fileAttachedText.setVisibility(View.VISIBLE);
                    }
                    // Without a web note, the vertical line is hidden only on the first inflated
                    // row. That row ends up lowest, because every row is inserted at index 0.
                    if (!mWebUpdatedAdded && verticalLineCheckPending) {
                        progressUpdatesRow.findViewById(R.id.verticalLine).setVisibility(View.GONE);
                        verticalLineCheckPending = false;
                    }
                    // Row ids count up from 50. For three notes the ids are 50, 51 and 52, and
                    // they are recorded in progressViewIds for the next removal.
                    progressUpdatesRow.setId(oldWidth);
                    progressViewIds.add(oldWidth);
                    oldWidth++;
                    progressUpdatesRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            AddProgressUpdateDialogFragment.
                                    newInstance(mUserActionTable.getOutstandingActionId(), progressUpdatesTable.getId(), false, false)
                                    .show(getFragmentManager(), NEW_UPDATE_DIALOG);
                        }
                    });
                    ((LinearLayout) mProgressNotesSection).addView(progressUpdatesRow, 0);
                }
                cursor.moveToNext();
            } while (!cursor.isAfterLast());
        }
        // The pending-update flag is true when any app note row is on screen. onPause writes it
        // for outstanding actions.
        if (progressViewIds.size() > 0) {
            mUserActionTable.setPendingUploadUpdate(true);
        } else {
            mUserActionTable.setPendingUploadUpdate(false);
        }
    }


    private void initUserAction(Cursor cursor) {
        Answers.getInstance().logCustom(new CustomEvent(String.format(Locale.getDefault(),
                "initUserAction: initializing mUserActionTable from cursor %s",
                cursor == null ? "(null)" : "")));
        // From here on mUserActionTable is non-null, which the dialog callbacks and setters check
        // for before they act.
        mUserActionTable = new UserActionTable(cursor);
        Answers.getInstance().logCustom(new CustomEvent(String.format(Locale.getDefault(),
                "initUserAction: mUserActionTable is %s",
                mUserActionTable == null ? "null" : "not null")));

        Bundle bundle = new Bundle();
        bundle.putLong(ARG_MODULE_INSPECTION_ID, mModuleInspectionId);
        // Starts the module inspection loader, whose result sets the module action id and applies
        // the ACLs for the complete and email buttons.
        getLoaderManager().initLoader(LOADER_MODULE_INSPECTION, bundle, this);

        mHazardEditText.setText(mUserActionTable.getHazardDescription());
        mCategoryValue.setText(mUserActionTable.getActionCategoryName());
        if (mUserActionTable.getActionSubCategoryId() > -1) {
            // Reuses the dialog callback so a stored sub-category is shown the same way as a fresh
            // choice. For an outstanding action with a stored name, the name is shown without a
            // query.
            onActionSubCategorySelected(mUserActionTable.getActionSubCategoryId());
        }
        mPriorityValue.setText(mUserActionTable.getPriorityName());
        if (mUserActionTable.getPriorityId() != -1) {
            // Reloading the stored priority computes mMaxDate. On this first load mMaxDate is
            // still null, so the stored target date is kept.
            resetPriority();
        }

        mTargetDateValue.setText(Utils.formatDate(mUserActionTable.getTargetDate()));
        mRequiredEditText.setText(mUserActionTable.getActionRequiredDescription());
        mAdditionalNotesEditText.setText(mUserActionTable.getNotes());
        if (mUserActionTable.getInspectorId() > -1) {
            // Runs the same path as a dialog choice so the assignee's name is fetched, falling
            // back to the owner lookup when needed.
            onAssignToSelected(mUserActionTable.getInspectorId());
        }

        if (mIsOutstanding) {
            // The reference reads "#RI-" plus the inspection raw id, a dash, and the outstanding
            // id. For example 12 and 345 give "#RI-12-345".
            mReferenceNumberValue.setText("#RI-" + mUserActionTable.getInspectionRawId() + "-"
                    + mUserActionTable.getOutstandingActionId());

            // Pull progress note data from DB to check whether web updates exist and show them.
            if (mUpdateProgressACL) {
                Bundle bundle3 = new Bundle();
                bundle3.putLong(ARG_USER_ACTION_OUTSTANDING_ID, mUserActionTable.getOutstandingActionId());
                getLoaderManager().initLoader(LOADER_USER_ACTION_WEB_UPDATE, bundle3, this);
            }
        }
        // The uploads loader gets the same bundle with the raw id added, and its result triggers
        // the upload fragment set-up.
        bundle.putLong(ARG_USER_ACTION_RAWID, mUserActionRawId);
        getLoaderManager().initLoader(LOADER_USER_ACTION_UPLOADS, bundle, this);
    }

    /**
     * Only the module action ids 4, 9 and 23 have checks, each reading its own ACL getters. Any
     * other id leaves both completion flags false and every button untouched.
     */
    private void saveACLs(long moduleActionId) {
        //check for ACL permissions
        Button buttonToEvolve;
        // The read-only layout carries the complete-action button, while the editable one carries
        // the immediately-complete button. The ACL check applies to whichever of these the view uses.
        if (mIsReadOnly){
            buttonToEvolve = mCompleteActionButton;
        }else{
            buttonToEvolve = mImmediatelyCompleteButton;
        }
        if (moduleActionId == 4) {
            //Health ACL
            if (ACLPList.getCompleteOtherHealthActions() == 0 && ACLPList.getCompletePrescribedHealthActions()== 0) {
                // When both completion ACLs are 0 the complete button is hidden. Otherwise each
                // flag is true only for a value of 1, so other=1 and prescribed=0 show the button
                // and give the dialog true and false.
                buttonToEvolve.setVisibility(View.GONE);
            } else {
                mActionCompleteOtherACL = ACLPList.getCompleteOtherHealthActions() == 1;
                mActionCompletePrescribedACL = ACLPList.getCompletePrescribedHealthActions() == 1;
            }
            mActionEmailACL = ACLPList.getEmailHealthActionDetails() == 1;
            // The email button exists only in the read-only layout, hence the null check before
            // hiding it.
            if (!mActionEmailACL && mEmailDetailsButton != null) {
                    mEmailDetailsButton.setVisibility(View.GONE);
            }
        }else if(moduleActionId == 9){
            //Environmental ACL
            if (ACLPList.getCompleteOtherEnvironmentalActions() == 0 && ACLPList.getCompletePrescribedEnvironmentalActions() == 0 ) {
                buttonToEvolve.setVisibility(View.GONE);
            } else {
                mActionCompleteOtherACL = ACLPList.getCompleteOtherEnvironmentalActions() == 1;
                mActionCompletePrescribedACL = ACLPList.getCompletePrescribedEnvironmentalActions() == 1;
            }
            mActionEmailACL = ACLPList.getEmailEnvironmentalActionDetails() == 1;

            if (!mActionEmailACL && mEmailDetailsButton != null) {
                mEmailDetailsButton.setVisibility(View.GONE);
            }
        }else if(moduleActionId == 23){
            //Business ACL
            if (ACLPList.getCompleteOtherBusinessActions() == 0 && ACLPList.getCompletePrescribedBusinessActions()== 0) {
                buttonToEvolve.setVisibility(View.GONE);
            } else {
                mActionCompleteOtherACL = ACLPList.getCompleteOtherBusinessActions() == 1;
                mActionCompletePrescribedACL = ACLPList.getCompletePrescribedBusinessActions() == 1;
            }
            mActionEmailACL = ACLPList.getEmailBusinessActionDetails() == 1;
            if (!mActionEmailACL && mEmailDetailsButton != null) {
                    mEmailDetailsButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Restarts rather than inits so a priority that changed since the last load is fetched again.
     */
    private void resetPriority() {
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_ACTION_PRIORITY_ID, mUserActionTable.getPriorityId());
        getLoaderManager().restartLoader(LOADER_ACTION_PRIORITY, bundle, this);
    }


    private void initModuleAction(Cursor cursor) {
        // Reads the first module action row and stores its id in the user action. Category and
        // sub-category queries depend on that id.
        ModulesActionTable modulesActionTable = new ModulesActionTable(cursor);
        mUserActionTable.setModuleActionId(modulesActionTable.getId());
        saveACLs(modulesActionTable.getId());
    }

    private void initActionCategory(Cursor cursor) {
        // Runs after a new category is chosen. It shows and stores the name and id, and clears any
        // sub-category, since the old one belongs to the previous category.
        ModulesActionTopLevelEntriesTable modulesActionTopLevelEntriesTable = new ModulesActionTopLevelEntriesTable(cursor);
        String categoryValue = modulesActionTopLevelEntriesTable.getName();

        mCategoryValue.setText(categoryValue);

        mUserActionTable.setActionCategoryId(modulesActionTopLevelEntriesTable.getId());

        mUserActionTable.setActionCategoryName(modulesActionTopLevelEntriesTable.getName());
        mUserActionTable.setActionSubCategoryId(-1L);
        mUserActionTable.setActionSubCategoryName(null);
    }

    private void initActionSubCategory(Cursor cursor) {
        // Shows and stores the loaded sub-category's name and id.
        ModulesActionSubLevelEntriesTable modulesActionSubLevelEntriesTable = new ModulesActionSubLevelEntriesTable(cursor);
        mSubCategoryValue.setText(modulesActionSubLevelEntriesTable.getName());

        mUserActionTable.setActionSubCategoryId(modulesActionSubLevelEntriesTable.getId());

        mUserActionTable.setActionSubCategoryName(modulesActionSubLevelEntriesTable.getName());
    }

    private void initActionSubCategoryCount(Cursor cursor) {
        // A null cursor and an empty cursor both hide the sub-category field.
        if (cursor == null || cursor.getCount() <= 0) {
            mSubCategory.setVisibility(View.GONE);
        } else {
            mSubCategory.setVisibility(View.VISIBLE);
        }
    }

    private void initActionPriority(Cursor cursor) {
        SeverityTable severityTable = new SeverityTable(cursor);
        String priority = severityTable.getName();
        mPriorityValue.setText(priority);

        mUserActionTable.setPriorityId(severityTable.getId());

        mUserActionTable.setPriorityName(severityTable.getName());
        mUserActionTable.setPriorityNumDays(severityTable.getNumDays());

        // The latest allowed target date is the inspection date plus the priority's day count.
        // With 7 days it falls one week after the inspection.
        int numDays = severityTable.getNumDays();
        Calendar inspectionCal = Calendar.getInstance();
        inspectionCal.setTime(mInspectionDate);
        Calendar maxDateCal = Calendar.getInstance();
        maxDateCal.setTime(inspectionCal.getTime());
        maxDateCal.add(Calendar.DAY_OF_YEAR, numDays);

        // Skipped on the first load, when mMaxDate is null, and when the limit is unchanged. A
        // 0-day priority disables the picker and fixes the target to the inspection date. Any
        // other day count re-enables it and clears the target for inspection actions only.
        if (mMaxDate != null && !mMaxDate.equals(maxDateCal.getTime())) {

            if (numDays == 0) {
                mTargetDate.setEnabled(false);
                setTargetDate(mInspectionDate);
            } else {
                mTargetDate.setEnabled(true);
                if (!mIsOutstanding) {
                    setTargetDate(null);
                }
            }
        }
        // Updated last so the comparison above uses the previous limit.
        mMaxDate = maxDateCal.getTime();
    }

    private void initActionAssignTo(Cursor cursor) {
        // A matching assignee supplies both name and id. Otherwise the owner loader is started
        // with the current inspector id.
        if (cursor != null && cursor.getCount() != 0) {
            AssignedToTable assignedToTable = new AssignedToTable(cursor);
            mAssignedToValue.setText(assignedToTable.getName());
            mUserActionTable.setInspectorId(assignedToTable.getId());
        } else {
            //This could be that this is an onsite Action
            // We want to use the Owner "Assigned To" instead
            Bundle b = new Bundle();
            b.putLong(ARG_ACTION_ASSIGN_TO_ID, mUserActionTable.getInspectorId());
            getLoaderManager().restartLoader(LOADER_USER_OWNER, b, this);

        }
    }
    private void initActionAssignToOwnerUser(Cursor cursor){
        // Only the name is shown from the owner row. The stored inspector id is left unchanged.
        if (cursor != null &&  cursor.getCount() != 0){
            OwnerUsersTable ownerUsersTable = new OwnerUsersTable(cursor);
            mAssignedToValue.setText(ownerUsersTable.getName());
        }
    }

    // --------------------------------------------------------------------------------------
    //
    //                           Callbacks from Dialogs
    //
    // --------------------------------------------------------------------------------------
    @Override
    public void onActionCategorySelected(long actionCatergory) {

        // A dialog can answer before the user action has loaded. The choice is then logged and
        // dropped.
        if (mUserActionTable == null) {
            Answers.getInstance().logCustom(new CustomEvent("onActionCategorySelected: mUserActionTable is null"));
            return;
        }

        // A new category invalidates the sub-category, so both the stored one and its label are
        // cleared before the category name and sub-category count are loaded.
        mUserActionTable.setActionCategoryId(actionCatergory);

        mUserActionTable.setActionSubCategoryId(-1L);
        mUserActionTable.setActionSubCategoryName(null);
        mSubCategoryValue.setText(null);
        markRestrict(ActionRestriction.ACTION_CATEGORY, false);
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_ACTION_CATEGORY_ID, mUserActionTable.getActionCategoryId());
        getLoaderManager().restartLoader(LOADER_ACTION_CATEGORY, bundle, this);
        Bundle bundle1 = new Bundle();
        bundle1.putLong(ARG_MODULE_ACTION_ID, mUserActionTable.getModuleActionId());
        bundle1.putLong(ARG_ACTION_CATEGORY_ID, mUserActionTable.getActionCategoryId());
        getLoaderManager().restartLoader(LOADER_ACTION_SUB_CATEGORY_COUNT, bundle1, this);
    }

    @Override
    public void onActionSubCategorySelected(long actionSubCategory) {

        if (mUserActionTable == null) {
            Answers.getInstance().logCustom(new CustomEvent("onActionSubCategorySelected: mUserActionTable is null"));
            return;
        }
        String actionSubCategoryName = mUserActionTable.getActionSubCategoryName();

        // An outstanding action with a stored sub-category name shows it directly. Every other
        // case stores the id and loads the name and the count for visibility.
        if (mIsOutstanding && (actionSubCategoryName != null)) {
            mSubCategory.setVisibility(View.VISIBLE);
            mSubCategoryValue.setText(actionSubCategoryName);
        } else {
            mUserActionTable.setActionSubCategoryId(actionSubCategory);
            Bundle bundle = new Bundle();
            bundle.putLong(ARG_ACTION_SUB_CATEGORY_ID, mUserActionTable.getActionSubCategoryId());
            getLoaderManager().restartLoader(LOADER_ACTION_SUB_CATEGORY, bundle, this);
            Bundle bundle1 = new Bundle();
            bundle1.putLong(ARG_MODULE_ACTION_ID, mUserActionTable.getModuleActionId());
            bundle1.putLong(ARG_ACTION_CATEGORY_ID, mUserActionTable.getActionCategoryId());
            getLoaderManager().restartLoader(LOADER_ACTION_SUB_CATEGORY_COUNT, bundle1, this);
        }
    }

    @Override
    public void onActionPrioritySelected(long actionPriority) {

        if (mUserActionTable == null) {
            Answers.getInstance().logCustom(new CustomEvent("onActionPrioritySelected: mUserActionTable is null"));
            return;
        }

        // Reloading the priority recomputes mMaxDate, which can clear or fix the target date as
        // initActionPriority describes.
        mUserActionTable.setPriorityId(actionPriority);

        markRestrict(ActionRestriction.ACTION_PRIORITY, false);
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_ACTION_PRIORITY_ID, mUserActionTable.getPriorityId());
        getLoaderManager().restartLoader(LOADER_ACTION_PRIORITY, bundle, this);
    }

    @Override
    public void onDateSet(int requestCode, Date date) {
        switch (requestCode) {
            case DIALOG_ACTION_TARGET_DATE:
                // Dates from the picker are written straight into the action through
                // setTargetDate.
                setTargetDate(date);
                break;
            default:
                Log.i(TAG, "Error, should not reach the default case in this switch statement");
                break;
        }
    }

    /**
     * Stores and shows the date, passes it with the priority's day count to the host activity, and
     * clears the error colour. initActionPriority may pass null to clear the target.
     */
    private void setTargetDate(Date date) {
        if (mUserActionTable == null) {
            Answers.getInstance().logCustom(new CustomEvent("setTargetDate: mUserActionTable is null"));
            return;
        }
        mUserActionTable.setTargetDate(date);
        mTargetDateValue.setText(Utils.formatDate(mUserActionTable.getTargetDate()));
        ((ActionActivity) getActivity()).setActionDateValues(date, mUserActionTable.getPriorityNumDays());
        markRestrict(ActionRestriction.ACTION_TARGET_DATE, false);
    }

    @Override
    public void onAssignToSelected(long actionAssignToId) {
        if (mUserActionTable == null) {
            Answers.getInstance().logCustom(new CustomEvent("onAssignToSelected: mUserActionTable is null"));
            return;
        }
        // Stores the id and clears the error colour before loading the assignee name.
        mUserActionTable.setInspectorId(actionAssignToId);
        markRestrict(ActionRestriction.ACTION_ASSIGN_TO, false);
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_ACTION_ASSIGN_TO_ID, mUserActionTable.getInspectorId());
        getLoaderManager().restartLoader(LOADER_ACTION_ASSIGN_TO, bundle, this);
    }

    private void setActionHazard(String hazard) {
        if (mUserActionTable == null) {
            Answers.getInstance().logCustom(new CustomEvent("setActionHazard: mUserActionTable is null"));
            return;
        }
        mUserActionTable.setHazardDescription(hazard);
        // Text shorter than MIN_HAZARD_LENGTH is still stored. It simply does not clear an
        // existing error colour.
        if (hazard.length() >= MIN_HAZARD_LENGTH) {
            markRestrict(ActionRestriction.ACTION_HAZARD, false);
        }
    }

    private void setActionRequared(String requared) {
        if (mUserActionTable == null) {
            Answers.getInstance().logCustom(new CustomEvent("setActionRequared: mUserActionTable is null"));
            return;
        }
        // Any change clears the error colour, even one that leaves the field empty.
        mUserActionTable.setActionRequiredDescription(requared);
        markRestrict(ActionRestriction.ACTION_REQUIRED, false);
    }

    @Override
    public void onCompleteActionPressed(String resolutionDetails, String completionDetails) {
        // Records the completion answers, saves with checkReady true and closes the screen.
        mUserActionTable.setCompletionType(resolutionDetails);
        mUserActionTable.setCompletionDetails(completionDetails);
        Log.i(TAG, resolutionDetails + " - " + completionDetails);
        mOnActionInteraction.saveAction(mUserActionTable, true);
        getActivity().finish();
    }

    /**
     * Nothing is recorded here when a progress note is finished. The pending-update flag is set
     * from the app-note load instead.
     */
    @Override
    public void onUpdateDonePressed(ProgressUpdatesTable progressUpdateTable) {
    }

    @Override
    public void onEmailDonePressed(EmailActionsTable emailActionsTable, List<EmailListAdapter.UserEmailWrapper> listOfUsers) {
        //Set the PendingUploadEmail to true
        mUserActionTable.setPendingUploadEmail(true);
    }

    // --------------------------------------------------------------------------------------
    //
    //                           Text Watcher for action view
    //
    // --------------------------------------------------------------------------------------
    private class MyTextWatcher implements TextWatcher {

        /**
         * The id of the EditText this watcher serves, which selects the setter in
         * afterTextChanged. Ids other than hazard and required are ignored.
         */
        private final int mId;

        MyTextWatcher(int id) {
            mId = id;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (mId) {
                case R.id.actionHazard:
                    setActionHazard(s.toString());
                    break;
                case R.id.actionRequired:
                    setActionRequared(s.toString());
                    break;
            }
        }
    }

    private void initListeners() {
        // Only the hazard and required fields are watched. Additional notes reach mUserActionTable
        // only through saveEditTexts.
        mHazardEditText.addTextChangedListener(new MyTextWatcher(mHazardEditText.getId()));
        mRequiredEditText.addTextChangedListener(new MyTextWatcher(mRequiredEditText.getId()));
        mCategory.setOnClickListener(this);
        mSubCategory.setOnClickListener(this);
        mPriority.setOnClickListener(this);
        mTargetDate.setOnClickListener(this);
        mAssignedTo.setOnClickListener(this);
        mLogActionButton.setOnClickListener(this);
        mImmediatelyCompleteButton.setOnClickListener(this);

        // Hide Keyboard when necessary
        mHazardEditText.setOnFocusChangeListener(mFocusListener);
        mRequiredEditText.setOnFocusChangeListener(mFocusListener);
        mAdditionalNotesEditText.setOnFocusChangeListener(mFocusListener);
    }

    // ------------------------------------------------------------------------------------------
    //
    //                               Tools methods
    //
    // ------------------------------------------------------------------------------------------

    private enum ActionRestriction {
        /**
         * Each constant names a required field whose title getTextView returns for recolouring.
         */
        ACTION_HAZARD,
        ACTION_CATEGORY,
        ACTION_PRIORITY,
        ACTION_TARGET_DATE,
        ACTION_REQUIRED,
        ACTION_ASSIGN_TO
    }

    /**
     * Maps a required field to its title view. A layout without that title yields null, which
     * markRestrict ignores.
     */
    private TextView getTextView(ActionRestriction actionRestriction) {
        TextView textView;
        switch (actionRestriction) {
            case ACTION_HAZARD:
                textView = mActionHazardTitle;
                break;
            case ACTION_CATEGORY:
                textView = mActionCategoryTitle;
                break;
            case ACTION_PRIORITY:
                textView = mActionPriorityTitle;
                break;
            case ACTION_TARGET_DATE:
                textView = mActionTargetDateTitle;
                break;
            case ACTION_REQUIRED:
                textView = mActionRequiredTitle;
                break;
            case ACTION_ASSIGN_TO:
                textView = mActionAssignToTitle;
                break;
            default:
                throw new RuntimeException("Unknown Action textView ID");
        }

        return textView;
    }

    // --------------------------------------------------------------------------------------
    //
    //                            Communication with Inspection activity
    //
    // --------------------------------------------------------------------------------------
    public interface OnActionInteraction {
        /**
         * Receives the file paths of the action's uploads once the upload fragment has been set
         * up.
         */
        void updateUploads(List<FilePath> filePaths);

        /**
         * Called with checkReady false from saveAction and true from onCompleteActionPressed.
         */
        void saveAction(UserActionTable userActionTable, boolean checkReady);
    }
}
