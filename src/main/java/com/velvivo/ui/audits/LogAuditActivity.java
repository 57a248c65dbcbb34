/*
 * Hosts the audit logging screen. onCreate reads the inspection raw id, audit id, inspection type
 * and property id that getStartIntent packs into the start intent, and puts a LogAuditFragment in
 * the audit container. The activity then relays between that fragment and its dialogs: answer
 * picks from AnswersDialogFragment, file picks routed through a headless UploadFragment kept under
 * UPLOAD_TAG, and confirmed deletions from NotificationDialogFragment are handed back to the
 * fragment found in the container. On each pause the container fragment saves its data without
 * highlighting and resets focus. The static activity field holds the most recently created
 * instance.
 */
package com.velvivo.ui.audits;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.db.model.audits.audit_topics.topic_questions.answers.AnswersTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.ui.AbstractBaseActivity;
import com.velvivo.ui.audits.dialogs.AnswersDialogFragment;
import com.velvivo.ui.audits.fragments.LogAuditFragment;
import com.velvivo.ui.audits.interfaces.LogAuditInterface;
import com.velvivo.ui.dialogs.NotificationDialogFragment;
import com.velvivo.ui.dialogs.UploadDialogFragment;
import com.velvivo.ui.fragments.UploadFragment;
import com.velvivo.util.FilePath;

public class LogAuditActivity
        extends AbstractBaseActivity
        implements AnswersDialogFragment.OnAnswerSelected,
                   LogAuditFragment.OnAuditInteraction,
                   UploadDialogFragment.OnUploadDialogListener,
                   UploadFragment.OnUploadListener,
                   UploadFragment.OnFileUploadRestrictionsListener,
                   NotificationDialogFragment.OnDialogChoosen {

    /**
     * Keys for the question id and file placed in the delete-confirmation bundle and read back in
     * onDialogPressed.
     */
    private static final String ARG_QUESTION_ID = "ARG_QUESTION_ID";
    private static final String ARG_FILE = "FILE";

    /**
     * Set in onCreate and cleared in onDestroy, so it points at the latest created instance or is
     * null.
     */
    public static Activity activity = null;

    /**
     * One tag shared by the answer, upload and delete-confirmation dialogs.
     */
    private static final String DIALOG_TAG = "DIALOG_TAG";
    /**
     * Tag of the headless UploadFragment; the take-picture, gallery and file-system callbacks find
     * it only by this tag.
     */
    private static final String UPLOAD_TAG = "UPLOAD_TAG";

    private static final String RESTRICTED_FILE_EXT_DIALOG_TAG = "RESTRICTED_FILE_EXT_DIALOG_TAG";

    private static final String TAG = "LogAuditActivity";
    /**
     * Passed to NotificationDialogFragment and returned as whichButton in onDialogPressed, where
     * it selects the delete branch.
     */
    private static final int DIALOG_DELETE_FILE_CONFORMATION = 1; // must be unique id in the activity

    /**
     * Intent extra keys written by getStartIntent and read back in onCreate, getAuditFragment and
     * onOptionsItemSelected.
     */
    private static final String ARG_INSPECTION_RAW_ID = "ARG_INSPECTION_RAW_ID";
    private static final String ARG_AUDIT_ID = "ARG_AUDIT_ID";
    private static final String ARG_INSPECTION_TYPE = "ARG_INSPECTION_TYPE";
    private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";

    public static Intent getStartIntent(final Context context, final long rawId, final long auditId, final InspectionsTable.InspectionType inspection, final long propertyId) {
        Intent intent = new Intent(context, LogAuditActivity.class);
        Bundle extras = new Bundle();
        extras.putLong(ARG_INSPECTION_RAW_ID, rawId);
        extras.putLong(ARG_AUDIT_ID, auditId);
        // The enum is stored as its int code; readers turn it back with InspectionType.convert.
        extras.putInt(ARG_INSPECTION_TYPE, inspection.getType());
        extras.putLong(ARG_PROPERTY_ID, propertyId);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    protected void hideContent() {
        // Does nothing when the container holds no fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerAudit);
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(fragment)
                    .commit();
        }
    }

    @Override
    protected void showContent() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerAudit);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        if (fragment != null) {
            fragmentTransaction.show(fragment);
        }
        // Committed even with no fragment, in which case the transaction is empty.
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            // Consumed with no action, so the superclass never sees the settings item.
            case R.id.action_settings: {
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.action_help: {
                // A visible smart-sync fragment takes priority and gets its own help image.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("SMART_SYNC_PROP_FRAGMENT_TAG");
                if (fragment != null && fragment.isVisible()) {
                    showHelp(R.drawable.help_smart_sync);
                    return true;
                }

                Bundle extras = getIntent().getExtras();
                // COMPLETED inspections get the historical-audit help image; every other type gets
                // the log-audit image.
                InspectionsTable.InspectionType type = InspectionsTable.InspectionType.convert(extras.getInt(ARG_INSPECTION_TYPE));
                showHelp(type.equals(InspectionsTable.InspectionType.COMPLETED) ? R.drawable.help_historical_audit : R.drawable.help_log_audit);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the audit fragment's data on every pause, before the superclass pause runs.
        backFromActivity();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points to this instance, so a newer instance created before
        // this one is destroyed keeps its reference.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    private void backFromActivity() {
        // Requires the container to hold a fragment implementing LogAuditInterface.
        final LogAuditInterface logAuditInterface = (LogAuditInterface) getSupportFragmentManager().findFragmentById(R.id.containerAudit);
        logAuditInterface.saveToDatabaseWithoutHighlighting();
        logAuditInterface.resetFocus();
    }

    /**
     * Called when option in dialog choose
     *
     * @param questionId
     * @param answer
     * @param totalCount calculated count of answers
     */
    @Override
    public void onAnswerSelected(final long questionId, final AnswersTable answer, final int totalCount) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerAudit);
        // The pick reaches the container fragment only if it implements the same callback;
        // otherwise it is dropped.
        if (fragment instanceof AnswersDialogFragment.OnAnswerSelected) {
            ((AnswersDialogFragment.OnAnswerSelected) fragment).onAnswerSelected(questionId, answer, totalCount);
        }
    }

    @Override
    public void onDismiss(long questionId) {
        // fragment is added to activity to show dialog, so we should notify it.
        // send event to current fragment
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerAudit);
        if (fragment instanceof AnswersDialogFragment.OnAnswerSelected) {
            ((AnswersDialogFragment.OnAnswerSelected) fragment).onDismiss(questionId);
        }
    }

    @Override
    public void chooseAudit(long questionId, final long answerId) {
        // Passes the current answer id so the dialog can pre-check that row; -1 means nothing is
        // pre-checked.
        AnswersDialogFragment
        .newInstance(questionId, answerId)
        .show(getSupportFragmentManager(), DIALOG_TAG);
    }

    @Override
    public void uploadFile(final long questionId) {
        UploadDialogFragment.newInstance(false, false, questionId, null).show(getSupportFragmentManager(), DIALOG_TAG);
        // Replaces any earlier headless UploadFragment with one bound to this question, so later
        // picks from the dialog are attributed to it.
        removeAndAddUploadDialog(questionId);
    }

    @Override
    public void onDeleteChoose(long questionId, FilePath file) {
        // This bundle travels with the dialog and comes back as extra in onDialogPressed, where
        // the question id and file are read out.
        Bundle extras = new Bundle();
        extras.putLong(ARG_QUESTION_ID, questionId);
        extras.putSerializable(ARG_FILE, file);

        NotificationDialogFragment
        .newInstance(DIALOG_DELETE_FILE_CONFORMATION
                , getString(R.string.dialog_title_file_deletion)
                , getString(R.string.dialog_message_file_deletion)
                , NotificationDialogFragment.DialogType.POSITIVE_NEGATIVE
                , NotificationDialogFragment.DialogButtonsStyle.CANCELCONFIRM
                , extras)
        .show(getSupportFragmentManager(), DIALOG_TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate so the static reference points at this instance from here on.
        activity = this;

        setContentView(R.layout.activity_log_audit);

        Bundle extras = getIntent().getExtras();
        InspectionsTable.InspectionType type = InspectionsTable.InspectionType.convert(extras.getInt(ARG_INSPECTION_TYPE));
        // Same COMPLETED test as the help image picks between the historical and log audit titles.
        final int titleId = type.equals(InspectionsTable.InspectionType.COMPLETED) ? R.string.title_activity_historical_audit : R.string.title_activity_log_audit;
        VelviVoApp.setupActionBar(this, getString(R.string.back), getString(titleId));

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                if (getIntent().hasExtra(ARG_AUDIT_ID)) {
                    long auditId = getIntent().getLongExtra(ARG_AUDIT_ID, -1);
                    // An audit id of -1 closes the screen with a toast and adds no fragment.
                    if (auditId == -1) {
                        this.finish();
                        Toast.makeText(this, "No audit ID", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    getSupportFragmentManager().beginTransaction().add(R.id.containerAudit, getAuditFragment()).commit();
                }
            }
        }

    }

    /**
     * Left empty, so the superclass implementation is not invoked for this screen.
     */
    @Override
    protected void setLogin() {
        //prevent override this method
    }

    private Fragment getAuditFragment() {
        // Falls back to type code 0 and ids of -1 when the extras are absent.
        InspectionsTable.InspectionType type = InspectionsTable.InspectionType.convert(getIntent().getIntExtra(ARG_INSPECTION_TYPE, 0));
        long auditId = getIntent().getLongExtra(ARG_AUDIT_ID, -1);
        return LogAuditFragment.newInstance(getIntent().getLongExtra(ARG_INSPECTION_RAW_ID, -1), auditId, type, getIntent().getLongExtra(ARG_PROPERTY_ID, -1));
    }

    private UploadFragment removeAndAddUploadDialog(long questionId) {
        // Removing first keeps at most one UploadFragment under UPLOAD_TAG; the remove and add
        // commits run in this order.
        removeUploadDialog();

        UploadFragment fragment = getUploadFragment(questionId);
        // Added without a container view, so it has no UI and can only be found by its tag.
        getSupportFragmentManager().beginTransaction().add(fragment, UPLOAD_TAG).commit();
        return fragment;
    }

    private void removeUploadDialog() {
        // remove upload dialog
        Fragment upload = getSupportFragmentManager().findFragmentByTag(UPLOAD_TAG);
        if (upload != null) {
            getSupportFragmentManager().beginTransaction().remove(upload).commit();
        }
    }

    private UploadFragment getUploadFragment(final long questionId) {
        // Binds the upload to the given question through UploadsType.QUESTION.
        return UploadFragment.newInstance(
                -1,
                false,
                UploadFragment.UploadsType.QUESTION,
                questionId,
                false, false);
    }

    /**
     * Ignores its arguments and delegates to the fragment under UPLOAD_TAG, so uploadFile must
     * have run first; the gallery and file-system callbacks below rely on the same rule.
     */
    @Override
    public void onTakePicture(long questionId, boolean includeLocation, UploadFragment uploadFragment) {
        ((UploadFragment) getSupportFragmentManager()
                .findFragmentByTag(UPLOAD_TAG))
                .takePicture();
    }

    @Override
    public void onTakeFromGallery(long questionId, boolean includeLocation, UploadFragment uploadFragment) {
        ((UploadFragment) getSupportFragmentManager()
                .findFragmentByTag(UPLOAD_TAG))
                .takeFromGallery();
    }

    @Override
    public void onTakeFileFromFS(long questionId) {
        ((UploadFragment) getSupportFragmentManager()
                .findFragmentByTag(UPLOAD_TAG))
                .takeFromFS();
    }

    @Override
    public void onUpload(String string, String fileName, long questionId, boolean isServerFile) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerAudit);
        if (fragment != null) {
            if (fragment instanceof LogAuditFragment) {
                FilePath file = new FilePath(string, fileName, isServerFile);
                ((LogAuditFragment) fragment)
                        .uploadedFile((int) questionId, file);
            }
        }
    }

    @Override
    public void onDialogPressed(int whichButton, NotificationDialogFragment.DialogChoose dialogChoose, Bundle extra, UploadFragment fragment) {
        // whichButton carries the dialog id given in onDeleteChoose; any other id falls through
        // and is ignored.
        switch (whichButton) {
            case DIALOG_DELETE_FILE_CONFORMATION: {
                // Only a positive choice deletes; negative or cancel leave the file in place.
                if (dialogChoose == NotificationDialogFragment.DialogChoose.POSITIVE) {
                    Fragment frg = getSupportFragmentManager().findFragmentById(R.id.containerAudit);
                    if (frg != null) {
                        // the question id is stored as a long in onDeleteChoose
                        int questionId = (int) extra.getLong(ARG_QUESTION_ID);
                        FilePath file = (FilePath) extra.getSerializable(ARG_FILE);
                        ((LogAuditFragment) frg).deleteFile(questionId, file);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onRestrictedFileExt(final String extensions) {
        // Both restriction callbacks delegate to UploadFragment.FileRestrictionsDialog with this
        // activity as context.
        UploadFragment.FileRestrictionsDialog.onRestrictedFileExt(this, extensions);
    }

    @Override
    public void onFileSizeLimitExceeded(final double value, final double max) {
        UploadFragment.FileRestrictionsDialog.onFileSizeLimitExceeded(this, value, max);
    }

    @Override
    public void hideProgressFragment() {
        // Sends a local broadcast with this action instead of touching a fragment; only receivers
        // registered through LocalBroadcastManager for that action see it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.velvivo.service.broadcast.ACTION_HIDE_SMARTSYNC"));
    }

}
