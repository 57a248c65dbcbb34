/*
 * Hosts the ActionFragment that shows or edits one user action, building it from the intent extras
 * that getStartIntent writes. It relays the selections made in category, sub-category, priority,
 * date and assign-to dialogs to that container fragment, and it relays upload requests to an
 * UploadFragment. It persists what the screens produce through the ContentResolver: progress
 * updates, email actions and their recipient lists, action uploads, and user actions, which may be
 * inserted, updated, or completed together with their linked outstanding action. When
 * setActionDateValues has been called, Up navigation returns the target date and priority days to
 * the caller as the activity result.
 */
package com.velvivo.ui.action;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.adapters.EmailListAdapter;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.db.model.properties.properties.actions.EmailActionsTable;
import com.velvivo.db.model.properties.properties.actions.EmailsListTable;
import com.velvivo.db.model.properties.properties.actions.ProgressUpdatesTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.db.model.user.uploads.UserActionUploadsTable;
import com.velvivo.ui.AbstractBaseActivity;
import com.velvivo.ui.action.dialogs.ActionAssignToDialogFragment;
import com.velvivo.ui.action.dialogs.ActionCategoryDialogFragment;
import com.velvivo.ui.action.dialogs.ActionPriorityDialogFragment;
import com.velvivo.ui.action.dialogs.ActionSubCategoryDialogFragment;
import com.velvivo.ui.action.dialogs.AddProgressUpdateDialogFragment;
import com.velvivo.ui.action.dialogs.CompleteActionDialogFragment;
import com.velvivo.ui.action.dialogs.EmailActionDetailsDialogFragment;
import com.velvivo.ui.action.fragment.ActionFragment;
import com.velvivo.ui.dialogs.DatePickerDialogFragment;
import com.velvivo.ui.dialogs.NotificationDialogFragment;
import com.velvivo.ui.dialogs.UploadDialogFragment;
import com.velvivo.ui.fragments.UploadFragment;
import com.velvivo.util.FilePath;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Implements the listener interfaces of its hosted fragments and dialogs, so their callbacks land
 * here and are either persisted or forwarded to the fragment in R.id.container or R.id.uploads.
 */
public class ActionActivity extends AbstractBaseActivity implements UploadFragment.OnUploadListener,
    UploadFragment.OnFileUploadRestrictionsListener, UploadDialogFragment.OnUploadDialogListener,
    NotificationDialogFragment.OnDialogChoosen, ActionCategoryDialogFragment.OnActionCategorySelected,
    ActionSubCategoryDialogFragment.OnActionSubCategorySelected,
    ActionPriorityDialogFragment.OnActionPrioritySelected, DatePickerDialogFragment.OnDateListener,
    ActionAssignToDialogFragment.OnAssignToSelected, ActionFragment.OnActionInteraction,
    CompleteActionDialogFragment.OnCompleteAction, AddProgressUpdateDialogFragment.OnUpdateComplete,
    EmailActionDetailsDialogFragment.OnEmailActionComplete {

	private static final String TAG = "ActionActivity";

	/**
	 * Intent extra keys are written in getStartIntent and read back in getActionFragment and in
	 * the help branch of onOptionsItemSelected.
	 */
	private static final String EXTRA_PROPERTY_ID = "EXTRA_PROPERTY_ID";

	private static final String EXTRA_MODULE_INSPECTION_ID = "EXTRA_MODULE_INSPECTION_ID";

	private static final String EXTRA_OUTSTANDING_ACTION = "EXTRA_OUTSTANDING_ACTION";

	private static final String EXTRA_IMMEDIATELY_COMPLETED = "EXTRA_IMMEDIATELY_COMPLETED";

	private static final String EXTRA_INSPECTION_DATE = "EXTRA_INSPECTION_DATE";

	private static final String EXTRA_INSPECTION_RAW_ID = "EXTRA_INSPECTION_RAW_ID";

	private static final String EXTRA_USER_ACTION_RAW_ID = "EXTRA_USER_ACTION_RAW_ID";

	private static final String EXTRA_FROM_COMPLETED_LIST = "EXTRA_FROM_COMPLETED_LIST";

	/**
	 * Fragment tag that getProgressDialogFragment looks up for the progress update dialog.
	 */
	private static final String NEW_UPDATE_DIALOG = "new_update_dialog";

	private static final String EXTRA_READONLY = "EXTRA_READONLY";

	/**
	 * Stays false until setActionDateValues runs. While it is false, Up navigation finishes the
	 * activity without setting a result.
	 */
	private boolean mIsActionDateSet = false;

	/**
	 * Stored with mActionTargetDate and sent back under "ARG_ACTION_PRIORITY_MAX_DAYS" on Up
	 * navigation.
	 */
	private int mActionPriorityNumDays;

	private Date mActionTargetDate;

	/**
	 *
	 * @param context context
	 * @param propertyId property row id
	 * @param moduleInspectionId module inspection row id
	 * @param inspectionDate inspection submissions date
	 * @param inspectionRawId inspection submission row id
	 * @param userActionRawId selected action row id
	 * @param readOnly readonly value
	 * @param outstandingAction outstanding action
	 * @param immediatelyCompleted action created as completed
	 * @param fromCompletedList action select from completed actions
	 * @return intent for ActionActivity
	 */
	public static Intent getStartIntent(final Context context, final long propertyId,
	                                    final long moduleInspectionId, final Date inspectionDate, final long inspectionRawId,
	                                    final long userActionRawId, final boolean readOnly, final boolean outstandingAction,
	                                    final boolean immediatelyCompleted, final boolean fromCompletedList) {

		Intent intent = new Intent(context, ActionActivity.class);
		Bundle args = new Bundle();

		args.putLong(EXTRA_PROPERTY_ID, propertyId);
		args.putLong(EXTRA_MODULE_INSPECTION_ID, moduleInspectionId);
		args.putLong(EXTRA_USER_ACTION_RAW_ID, userActionRawId);
		// The date travels as a Serializable and is cast back to Date in getActionFragment. A null
		// date is stored and read back as null.
		args.putSerializable(EXTRA_INSPECTION_DATE, inspectionDate);
		args.putLong(EXTRA_INSPECTION_RAW_ID, inspectionRawId);
		args.putBoolean(EXTRA_READONLY, readOnly);
		args.putBoolean(EXTRA_IMMEDIATELY_COMPLETED, immediatelyCompleted);
		args.putBoolean(EXTRA_FROM_COMPLETED_LIST, fromCompletedList);

		// The outstanding flag is stored only for an existing action (row id above -1). With
		// userActionRawId -1 and outstandingAction true, the extra is absent, so getActionFragment
		// and the help menu read it as false.
		if (userActionRawId > -1) {
			args.putBoolean(EXTRA_OUTSTANDING_ACTION, outstandingAction);
		}

		intent.putExtras(args);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_action);

		// The fragment is added only on first creation. After recreation the fragment manager
		// restores the existing ActionFragment, and adding another would put a second one into
		// R.id.container.
		if (savedInstanceState == null) {
			// Without an intent there are no extras to build the fragment from, so the activity
			// closes before adding anything.
			if (getIntent() == null) {
				finish();
				return;
			}
			getSupportFragmentManager().beginTransaction().add(R.id.container, getActionFragment()).commit();
		}
	}

	/**
	 * Set target date and priority number of days to remedy
	 * @param actionTarget target date
	 * @param priorityNumDays number of days to remedy
	 */
	public void setActionDateValues(final Date actionTarget, final int priorityNumDays) {
		// Later calls overwrite earlier values. Only the last pair is returned when the user
		// navigates Up.
		mIsActionDateSet = true;
		mActionPriorityNumDays = priorityNumDays;
		mActionTargetDate = actionTarget;
	}

	@Override
	protected void onPause() {
		isFinishing();
		super.onPause();
	}

	@Override
	protected void setLogin() {

	}

	@Override
	protected void hideContent() {
		// Hides whatever fragment sits in the container. Before the first fragment is added,
		// findFragmentById returns null and nothing happens; showContent mirrors this.
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().hide(fragment).commit();
		}
	}

	@Override
	protected void showContent() {
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().show(fragment).commit();
		}
	}

	private ActionFragment getActionFragment() {
		// Missing id extras default to -1, the same marker getStartIntent tests with
		// userActionRawId > -1.
		final long propId = getIntent().getLongExtra(EXTRA_PROPERTY_ID, -1);
		final long moduleInspectionId = getIntent().getLongExtra(EXTRA_MODULE_INSPECTION_ID, -1);
		final long userActionId = getIntent().getLongExtra(EXTRA_USER_ACTION_RAW_ID, -1);
		final Date inspectionDate = (Date) getIntent().getSerializableExtra(EXTRA_INSPECTION_DATE);
		final long inspectionRawId = getIntent().getLongExtra(EXTRA_INSPECTION_RAW_ID, -1);
		final boolean readOnly = getIntent().getBooleanExtra(EXTRA_READONLY, false);

		boolean immediatelyCompleted = getIntent().getBooleanExtra(EXTRA_IMMEDIATELY_COMPLETED, false);

		// Argument order differs from getStartIntent: the user action id comes after the
		// inspection date here, so a reordering on either side must be matched.
		return ActionFragment.newInstance(propId, moduleInspectionId, inspectionDate, userActionId,
				inspectionRawId, readOnly,
				getIntent().getBooleanExtra(EXTRA_OUTSTANDING_ACTION, false), immediatelyCompleted,
				getIntent().getBooleanExtra(EXTRA_FROM_COMPLETED_LIST, false));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_help:
			// When the fragment tagged for smart sync is visible, its help image takes priority
			// over the action-specific images below.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("SMART_SYNC_PROP_FRAGMENT_TAG");
			if (fragment != null && fragment.isVisible()) {
				showHelp(R.drawable.help_smart_sync);
				return true;
			}
			boolean isReadOnly = getIntent().getBooleanExtra(EXTRA_READONLY, false);
			boolean isOutstanding = getIntent().getBooleanExtra(EXTRA_OUTSTANDING_ACTION, false);
      boolean isFromCompletedList = getIntent().getBooleanExtra(EXTRA_FROM_COMPLETED_LIST, false);

			boolean immediatelyCompleted = getIntent().getBooleanExtra(EXTRA_IMMEDIATELY_COMPLETED, false);

			// The flags select the help image as follows. If the action is outstanding and not
			// opened from the completed list, the outstanding details image is shown. If it is
			// opened from the completed list, the completed details image is shown. Otherwise, for
			// example with readOnly false and immediatelyCompleted false, the log action image is
			// shown; if either flag is true, the historical image is shown.
			if (isOutstanding && !isFromCompletedList) {
				showHelp(R.drawable.help_outstanding_action_details);
			} else if (isFromCompletedList) {
        showHelp(R.drawable.help_completed_action_details);
      } else {
				showHelp(immediatelyCompleted ? R.drawable.help_historical_action : !isReadOnly ? R.drawable.help_log_action : R.drawable.help_historical_action);
			}

			return true;
		case android.R.id.home:
			// The result is set only when setActionDateValues was called. Otherwise finish()
			// leaves the default cancelled result, and the caller receives no date.
			if (mIsActionDateSet) {
				Intent newIntent = new Intent();
				newIntent.putExtra("ARG_ACTION_TARGET_DATE", mActionTargetDate);
				newIntent.putExtra("ARG_ACTION_PRIORITY_MAX_DAYS", mActionPriorityNumDays);

				setResult(RESULT_OK, newIntent);
			}
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onUpload(final String uploadType, final String path, final long raId,
	                     final boolean newEntry) {
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment != null && fragment instanceof ActionFragment) {
			ActionFragment actionFragment = (ActionFragment) fragment;
		}
	}

	@Override
	public void onTakePicture(long id, boolean fragmentOfFragment, UploadFragment uploadFragment) {
		// Uses the nested UploadFragment that raised the request when fragmentOfFragment is true.
		// Otherwise it uses the one in R.id.uploads, and if none is there the request does
		// nothing.
		final UploadFragment fragment = fragmentOfFragment ? uploadFragment
		                                                   : getUploadFragment();
		if (fragment != null) {
			fragment.takePicture();
		}
	}

	@Override
	public void onCompleteActionPressed(final String image, final String dateTime) {
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment != null && fragment instanceof ActionFragment) {
			((ActionFragment) fragment).onCompleteActionPressed(image, dateTime);
		}
	}

	@Override
	public void onUpdateDonePressed(final ProgressUpdatesTable newUpdate) {
		// The update is written before the fragment is notified, so the database already holds it
		// when ActionFragment handles the callback. Updates that came from the web are skipped by
		// saveProgressUpdate.
		saveProgressUpdate(newUpdate);

		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment instanceof ActionFragment) {
			ActionFragment actionFragment = (ActionFragment) fragment;
			actionFragment.onUpdateDonePressed(newUpdate);
		}
	}

	@Override
	public void onEmailDonePressed(EmailActionsTable table, List<EmailListAdapter.UserEmailWrapper> emailList) {
		// Here the order is reversed: the fragment is notified first, then the email action row
		// and its recipient list are written.
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment instanceof ActionFragment) {
			((ActionFragment) fragment).onEmailDonePressed(table, emailList);
		}

		saveEmailAction(table);
    // Recipients are keyed by the email action's raw id, the same id saveEmailAction uses for its
    // _id match.
    cleanAndSaveEmails(emailList, table.getRawId());

    Log.i(TAG, "Email Action was completed");

	}

	private void saveEmailAction(EmailActionsTable table) {
		// Updates the email action row by its raw id. A count other than 1 is only logged, and the
		// pending flag below is still set.
		final int nrUpdatedRows = getContentResolver().update(EmailActionsTable.CONTENT_URI, table.toContentValues(),
				"_id=?", new String[] {String.valueOf(table.getRawId())});

		if (nrUpdatedRows != 1) {
			Log.e(TAG, "Email Action was not updated");
    }
		  //To indicate pending upload of action
      ContentValues cvs = new ContentValues();
      cvs.put("pendingUploadEmail", 1);

      // Flags the user action linked through outstandingActionId, using the email action's action
      // id, as having an email waiting to upload.
      int i = getContentResolver().update(UserActionTable.CONTENT_URI, cvs, "outstandingActionId=?",
          new String[] {String.valueOf(table.getActionId())});

      if(i != 1){
        Log.e(TAG, "User Action Table pendingUpload field was not updated");
      }
	}

	/**
	 * Replaces the whole stored recipient list for one email action: first every row with that
	 * rawEmailActionId is deleted, then the new list is bulk-inserted.
	 */
	private void cleanAndSaveEmails(final List<EmailListAdapter.UserEmailWrapper> emailList, long actionTableId) {
		final List<ContentValues> contentList = new ArrayList<>();
		EmailsListTable table;
		for (EmailListAdapter.UserEmailWrapper userEmail : emailList) {
		 	table = new EmailsListTable(actionTableId, userEmail.getId(), userEmail.getEmail(), userEmail.getName());
			contentList.add(table.toContentValues());
		}

		final ContentValues[] contentArray = contentList.toArray(new ContentValues[contentList.size()]);

		final Context appContext = getApplicationContext();

		// The delete runs even for an empty list, so an empty emailList clears every stored
		// recipient of the action.
		appContext.getContentResolver().delete(EmailsListTable.CONTENT_URI, "rawEmailActionId=?",
				new String[] { String.valueOf(actionTableId) });

		if (!contentList.isEmpty()) {
			final int nrInsertedLogs = appContext.getContentResolver()
                                     .bulkInsert(EmailsListTable.CONTENT_URI, contentArray);
			// With three recipients the array has length 3. If bulkInsert reports fewer rows, for
			// example 2, the shortfall is only logged.
			if (nrInsertedLogs < contentArray.length) {
				Log.i(TAG, "Not all Emails List Tables could be added to the Database!");
			}
		}
	}

	@Override
	public void onTakeFromGallery(long id, boolean fragmentOfFragment, UploadFragment uploadFragment) {
		final UploadFragment fragment = fragmentOfFragment ? uploadFragment
		                                                   : getUploadFragment();
		if (fragment != null) {
			fragment.takeFromGallery();
		}
	}

	@Override
	public void onTakeFileFromFS(long id) {
		final UploadFragment uFragment = getUploadFragment();
		if (uFragment != null) {
			uFragment.takeFromFS();
		}
	}

	private AddProgressUpdateDialogFragment getProgressDialogFragment() {
		// Returns null when no fragment carries the tag or the tagged fragment is not the progress
		// update dialog.
		final Fragment fragment = getSupportFragmentManager().findFragmentByTag(NEW_UPDATE_DIALOG);
		return fragment instanceof AddProgressUpdateDialogFragment
				? (AddProgressUpdateDialogFragment) fragment : null;
	}

	private UploadFragment getUploadFragment() {
		// Looks only in R.id.uploads. A missing fragment or one of another type yields null, which
		// callers treat as "do nothing".
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.uploads);
		return fragment != null && fragment instanceof UploadFragment ? (UploadFragment) fragment
				: null;
	}

	private void saveProgressUpdate(final ProgressUpdatesTable update) {
		// Updates flagged as coming from the web are not written locally.
		if (update.isFromWeb()) {
			return;
		}
		// Matches the row by _id. A missing row gives a count of 0, which is logged rather than
		// inserted.
		final int nrUpdatedRows = getContentResolver()
				.update(ProgressUpdatesTable.CONTENT_URI, update.toContentValues(),
						"_id=?",
						new String[] { String.valueOf(update.getRawId()) });

		if (nrUpdatedRows != 1) {
			Log.i(TAG, "Could not update the Progress Update entry in the Database.");
		}
	}

	@Override
	public void onDialogPressed(int dialogId, NotificationDialogFragment.DialogChoose action, Bundle bundle,
	                            UploadFragment uploadFragment) {
		// Prefers the UploadFragment passed with the callback and falls back to the one in
		// R.id.uploads. When neither exists, the choice is dropped.
		final UploadFragment fragment = uploadFragment == null ? getUploadFragment()
		                                                       : uploadFragment;
		if (fragment != null) {
			fragment.onDialogPressed(dialogId, action, bundle, null);
		}
	}

	@Override
	public void onActionCategorySelected(long actionCategoryId) {
		// The selection is forwarded only if the container fragment implements the same listener.
		// Otherwise it is dropped silently; the sub-category, priority, date and assign-to
		// callbacks below follow the same rule.
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment != null
				&& fragment instanceof ActionCategoryDialogFragment.OnActionCategorySelected) {
			((ActionCategoryDialogFragment.OnActionCategorySelected) fragment)
					.onActionCategorySelected(actionCategoryId);
		}
	}

	@Override
	public void onActionSubCategorySelected(long actionSubCategoryId) {
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment != null && fragment instanceof ActionSubCategoryDialogFragment.OnActionSubCategorySelected) {
			((ActionSubCategoryDialogFragment.OnActionSubCategorySelected) fragment)
					.onActionSubCategorySelected(actionSubCategoryId);
		}
	}

	@Override
	public void onActionPrioritySelected(long propertyPriorityId) {
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment != null
				&& fragment instanceof ActionPriorityDialogFragment.OnActionPrioritySelected) {
			((ActionPriorityDialogFragment.OnActionPrioritySelected) fragment)
					.onActionPrioritySelected(propertyPriorityId);
		}
	}

	@Override
	public void onDateSet(int requestId, Date date) {
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment != null && fragment instanceof DatePickerDialogFragment.OnDateListener) {
			((DatePickerDialogFragment.OnDateListener) fragment).onDateSet(requestId, date);
		}
	}

	@Override
	public void onAssignToSelected(long userId) {
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment != null
				&& fragment instanceof ActionAssignToDialogFragment.OnAssignToSelected) {
			((ActionAssignToDialogFragment.OnAssignToSelected) fragment)
					.onAssignToSelected(userId);
		}
	}

	@Override
	public void updateUploads(final List<FilePath> files) {
	}

	/**
	 * Replaces the stored uploads of one action: every row with that action_id is deleted, then
	 * one row is bulk-inserted per file. An empty set therefore leaves the action with no uploads.
	 */
	private void updateFiles(final long actionRawId, final Set<FilePath> files) {

		getContentResolver()
				.delete(UserActionUploadsTable.CONTENT_URI, "action_id=?",
						new String[] { String.valueOf(actionRawId) });
		final List<ContentValues> actionUploads = new ArrayList<>();
		UserActionUploadsTable actionUpload;
		for (FilePath filepath : files) {
			// Each row records the action id, the file path and whether the path carries an
			// extension.
			actionUpload = new UserActionUploadsTable(actionRawId, filepath, filepath.isWithExtension());
			actionUploads.add(actionUpload.toContentValues());
		}

		getContentResolver().bulkInsert(UserActionUploadsTable.CONTENT_URI,
						actionUploads.toArray(new ContentValues[actionUploads.size()]));
	}

	@Override
	public void saveAction(final UserActionTable action, final boolean completeAction) {
		// Upload rows are rewritten only for actions not linked to an outstanding action (id -1).
		// They are keyed by the action's raw id as it stands before the save below runs.
		if (action.getOutstandingActionId() == -1) {
			//replace the stored uploads of the action with the files in the upload fragment
			final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.uploads);
			// Without an UploadFragment in R.id.uploads, the stored uploads are left untouched.
			if (fragment != null && fragment instanceof UploadFragment) {

				UploadFragment uploadFragment = (UploadFragment) fragment;
				Set<FilePath> files = uploadFragment.getFilePaths();

				updateFiles(action.getRawId(), files);
			}
		}
		// The row itself is written by the inner listener, which chooses between completing an
		// outstanding action, updating a row and inserting one.
		mOnActionIteraction.saveAction(action, completeAction);
	}

	@Override
	public void onRestrictedFileExt(final String dialogMsg) {
		// Both restriction callbacks hand the message or sizes to the shared dialog helper, with
		// this activity as its host.
		UploadFragment.FileRestrictionsDialog.onRestrictedFileExt(this, dialogMsg);
	}

	@Override
	public void onFileSizeLimitExceeded(double filesize, double maxUploadFileSize) {
		UploadFragment.FileRestrictionsDialog.onFileSizeLimitExceeded(this, filesize, maxUploadFileSize);
	}

	/**
	 * Hide progress fragment
	 */
	@Override
	public void hideProgressFragment() {
		// Sent through LocalBroadcastManager, so only receivers registered with it in this process
		// get the hide request.
		final Intent intent = new Intent("com.velvivo.service.broadcast.ACTION_HIDE_SMARTSYNC");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Listener that performs the database writes for saveAction. It has two paths: completing a
	 * linked outstanding action, or saving a plain user action.
	 */
	private final ActionFragment.OnActionInteraction mOnActionIteraction = new ActionFragment.OnActionInteraction() {
		@Override
		public void updateUploads(final List<FilePath> paths) {
		}

		@Override
		public void saveAction(final UserActionTable userAction, boolean completeUserAction) {
			// A completion type together with a linked outstanding id marks a completion request.
			// In that path, completion comes from the outstanding row's flag, not from
			// completeUserAction.
			if (userAction.getCompletionType() != null && userAction.getOutstandingActionId() != -1) {
				//this is a completion request for an outstanding action
				final Cursor cursor = getContentResolver().query(OutstandingActionsTable.CONTENT_URI, null,
						"action_id=?", new String[] {String.valueOf(userAction.getOutstandingActionId())},
						null);
				// The OutstandingActionsTable constructor reads the first row matching the
				// outstanding action id.
				cursor.moveToFirst();
				final OutstandingActionsTable oAction = new OutstandingActionsTable(cursor);
				cursor.close();
				//set the outstanding action as completed
				oAction.setIsCompleted(true);
				// Writes the outstanding row back with its completed flag set, then updates the
				// user action row or rows that point at the same outstanding id.
				final int nrUpdOutstandingActions = getContentResolver().update(OutstandingActionsTable.CONTENT_URI, oAction.toContentValues(),
						"action_id=?", new String[] { String.valueOf(userAction.getOutstandingActionId()) });
				//save the user action linked to the outstanding action
				final int nrUpdUserActions = getContentResolver().update(UserActionTable.CONTENT_URI, userAction.toContentValues(),
						"outstandingActionId=?", new String[] { String.valueOf(userAction.getOutstandingActionId()) });

				// Logs when either update count is not exactly 1, which covers zero matches as
				// well as several.
				if (nrUpdOutstandingActions != 1 || nrUpdUserActions != 1) {
					Log.e(TAG, "More than 1 record updated when it should be 1");
				}
			} else {
				if (completeUserAction) {
					userAction.setIsCompleted(true);
				}
				// A raw id above -1 means the row already exists and is updated by _id. For such
				// updates, only counts above 1 are logged.
				if (userAction.getRawId() > -1) {
					final int nrUpdated = getContentResolver()
							.update(UserActionTable.CONTENT_URI, userAction.toContentValues(),
									"_id=?",
									new String[] { String.valueOf(userAction.getRawId()) });
					if (nrUpdated > 1) {
						Log.e(TAG, "More than record 1 updated when it should be 1");
					}
				} else {
					// A new action is inserted, and the id at the end of the returned URI is
					// written back into the same object. For example, a first save with raw id -1
					// returning …/42 sets raw id 42, so the next save updates _id 42 instead of
					// inserting again.
					final Uri uri = getContentResolver().insert(UserActionTable.CONTENT_URI, userAction.toContentValues());

					userAction.setRawId(ContentUris.parseId(uri));

				}
			}
		}
	};
}
