/*
 * Shows and manages a list of file attachments, lets the user add one from the camera, the gallery
 * or any file picker, and reports each accepted file to the host activity. Picker results come
 * back through onActivityResult and go to addAttachment. There they are checked against an
 * allowed-extension list and a size limit, both read by loaders from the local database. Accepted
 * files go into mFilePaths, then updateTable redraws the rows and OnUploadListener.onUpload is
 * called. Existing uploads for an inspection, action or progress record are loaded by raw id and
 * pass through the same addAttachment path. The host must implement OnUploadListener,
 * OnFileUploadRestrictionsListener and ExternalIntent, which onAttach enforces.
 */
package com.velvivo.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.db.model.dictionaries.AllowedFileExtsTable;
import com.velvivo.db.model.dictionaries.ServerSettingsTable;
import com.velvivo.db.model.user.uploads.UserActionUploadsTable;
import com.velvivo.db.model.user.uploads.UserInspectionUploadsTable;
import com.velvivo.db.model.user.uploads.UserProgressUpdateUploadsTable;
import com.velvivo.ui.AbstractBaseActivity;
import com.velvivo.ui.dialogs.ErrorDialogFragment;
import com.velvivo.ui.dialogs.NotificationDialogFragment;
import com.velvivo.ui.dialogs.UploadDialogFragment;
import com.velvivo.ui.inspection.fragments.InspectionFragment;
import com.velvivo.ui.interfaces.ExternalIntent;
import com.velvivo.util.FilePath;
import com.velvivo.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class UploadFragment extends Fragment implements View.OnClickListener, NotificationDialogFragment.OnDialogChoosen, LoaderManager.LoaderCallbacks<Cursor>, InspectionFragment.OnUploadsUpdater {

    /**
     * Picks which uploads table is loaded for mRawId; NONE loads nothing, and ACTION_PROGRESS also
     * limits the upload dialog to its extended choices.
     */
    public enum UploadsType {
        NONE, INSPECTION, ACTION, QUESTION, ACTION_PROGRESS
    }

    private static final String TAG = "UploadFragment";

    private static final String ARG_FILE_PATHS = "ARG_FILE_PATHS";
    private static final String ARG_IS_ONLY_IMAGE = "ARG_IS_ONLY_IMAGE";
    private static final String ARG_MAX_FILES = "ARG_MAX_FILES";
    private static final String ARG_IS_READ_ONLY = "ARG_IS_READ_ONLY";
    private static final String ARG_IS_IMMEDIATELY_COMPLETED = "ARG_IS_IMMEDIATELY_COMPLETED";
    private static final String ARG_UPLOAD_TYPE = "ARG_UPLOAD_TYPE";
    private static final String ARG_RAW_ID = "ARG_RAW_ID";
    private static final String ARG_FILE = "ARG_FILE";
    private static final String DIALOG_TAG = "dialog_tag";

    private static final String DIALOG_EXCEPTION = "dialog_exception";
    private static final String STATE_ATTACHMENT_PATH = "STATE_ATTACHMENT_PATH";

    private static final int DIALOG_CONFIRMATION = 100;
    private static final int DIALOG_MAX_FILES = 101;

    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_GET_FROM_GALLERY = 3;
    private static final int REQUEST_GET_FILE = 4;

    private static final int LOADER_INSPECTION_UPLOADS = 1;
    private static final int LOADER_ACTION_UPLOADS = 2;
    private static final int LOADER_ALLOWED_FILE_EXTS = 3;
    private static final int LOADER_SERVER_SETTINGS = 4;
    private static final int LOADER_PROGRESS_UPLOADS = 5;

    /**
     * Bytes in one megabyte (1024 * 1024), used to turn File.length() into MB for the size-limit
     * check.
     */
    private static final double SIZE_IN_MB = 1048576;

    /**
     * Insertion-ordered, so rows are drawn in the order files were added, and the first one gets
     * the "first row" layout.
     */
    private final Set<FilePath> mFilePaths = new LinkedHashSet<>();

    private boolean mIsOnlyImage = false;
    /**
     * A negative value means no limit on the number of files; see newUpload.
     */
    private int mMaxFiles = -1;

    private boolean mIsReadOnly = false;
    private boolean mIsImmediatelyCompleted = false;
    private UploadsType mUploadType;

    private Button mBtnUpload;
    private TableLayout mTableAttachments;

    private OnUploadListener mOnUploadListener;
    private OnFileUploadRestrictionsListener mOnFileUploadRestrictionsListener;

    /**
     * Path of the file being picked or of the photo the camera is about to write. It is static, so
     * every instance of this fragment shares it, and it is also saved in the instance state so it
     * survives until the result arrives.
     */
    private static String mAttachmentPath;
    private long mRawId;
    private int mNumberOfFiles = 0;
    private ExternalIntent mExternalIntent;
    private final List<String> mAllowedFileExts = new ArrayList<>();
    /**
     * Upload size limit in MB from server settings; zero or less turns the size check off.
     */
    private double mFileSizeLimit = 0;

    public UploadFragment() {
    }

    /**
     * Editable picker with a file limit and no upload type or raw id, so no uploads are loaded
     * from the database.
     */
    public static UploadFragment newInstance(int maxFiles, boolean isOnlyImage) {
        return newInstance(maxFiles, isOnlyImage, UploadsType.NONE, -1, false, false);
    }

    /**
     * Read-only view of the uploads stored for one record, with no file limit.
     */
    public static UploadFragment newInstance(UploadsType uploadsType, long rawId) {
        return newInstance(-1, false, uploadsType, rawId, true, false);
    }

    /**
     * NONE and a raw id of -1 are left out of the arguments; onCreate reads them back as the same
     * defaults, so both sides must keep those defaults matched.
     */
    public static UploadFragment newInstance(int maxFiles, boolean isOnlyImage, UploadsType uploadsType, long rawId, boolean isReadOnly, boolean isImmediatelyCompleted) {
        UploadFragment fragment = new UploadFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MAX_FILES, maxFiles);
        args.putBoolean(ARG_IS_READ_ONLY, isReadOnly);
        args.putBoolean(ARG_IS_IMMEDIATELY_COMPLETED, isImmediatelyCompleted);
        if (uploadsType != UploadsType.NONE)
            args.putSerializable(ARG_UPLOAD_TYPE, uploadsType);

        if (rawId != -1) {
            args.putLong(ARG_RAW_ID, rawId);
        }

        args.putBoolean(ARG_IS_ONLY_IMAGE, isOnlyImage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lets a caller of createFileRow handle delete taps; code is passed back unchanged so one
     * handler can serve several lists.
     */
    public interface OnFileAction {
        void delete(int code, FilePath filePath);
    }

    /**
     * Static row builder for screens outside this fragment. In read-only mode the delete button is
     * hidden and the "more" icon shown; otherwise a delete tap goes to onFileAction, if one is
     * given. A tap on the row itself always tries to open the file.
     */
    public static View createFileRow(final Context context, final ExternalIntent externalIntent, boolean firstRow, final int code, final FilePath filePath,
                                     ViewGroup root, final OnFileAction onFileAction, boolean isReadOnly) {

        View row = LayoutInflater.from(context).inflate(firstRow ?
                R.layout.row_line_first_with_delete : R.layout.row_line_other_with_delete, root, false);

        TextView labelName = (TextView) row.findViewById(R.id.title);
        TextView btnDelete = (TextView) row.findViewById(R.id.delete);
        ImageView btnMore = (ImageView) row.findViewById(R.id.btn_more);

        Utils.setText(labelName, filePath.getFileName());

        if (isReadOnly) {
            btnDelete.setVisibility(View.GONE);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != onFileAction)
                        onFileAction.delete(code, filePath);
                }
            });
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(context, externalIntent, filePath);
            }
        });


        return row;
    }

    /**
     * Opens the file only while the shared preference flag is false, and sets it to true before
     * opening. Later calls therefore do nothing until onCreate resets the flag. Any throwable from
     * opening is logged and shown as a "no application found" alert.
     */
    private static void open(Context context, ExternalIntent externalIntent, FilePath filePath) {

        try {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean preview = preferences.getBoolean("PREFERENCES_KEY_PREVIEW", false);
            String path = filePath.getPath();

            if (!preview) {
                preferences.edit().putBoolean("PREFERENCES_KEY_PREVIEW", true).apply();
                Utils.openFile(context, externalIntent, path);
            }

        } catch (Throwable e) {
            final String message = e.getMessage();
            Log.e(TAG, null == message ? "No message" : message);
            e.printStackTrace();
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.dialog_cant_open));
            builder.setMessage(context.getString(R.string.dialog_no_application_found));
            builder.setPositiveButton(context.getString(R.string.dialog_ok), null);
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Returns the live set, not a copy, so changes made by a caller show up on the next
     * updateTable.
     */
    public Set<FilePath> getFilePaths() {
        return mFilePaths;
    }

    /**
     * Asks for any openable file through a chooser. If no activity can handle it, a dialog offers
     * a store search for a file manager. It tries the market scheme first and then the web store
     * page, and only logs if neither can be opened.
     */
    public void takeFromFS() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startExternalActivity(Intent.createChooser(intent, getString(R.string.upload_any_file)), REQUEST_GET_FILE);
        } catch (ActivityNotFoundException ex) {
            Utils.AlertDialogFragment.newInstance(R.string.dialog_error_title, R.string.install_file_manager, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    //get market://search
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=file%20manager&c=apps")));
                    } catch (android.content.ActivityNotFoundException notFound) {
                        //if no market app installed, use browser
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/search?q=file%20manager&c=apps")));
                        } catch (android.content.ActivityNotFoundException noBrowser) {
                            Log.w(TAG, "No activity found to open the store page", noBrowser);
                        }
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Dont install any file manager app. Cancel the operation
                }
            }).show(getFragmentManager(), DIALOG_TAG);
        }
    }

    /**
     * Camera capture needs both the camera feature and an activity that resolves
     * ACTION_IMAGE_CAPTURE; only a missing camera gets a toast.
     */
    public void takePicture() {
        PackageManager packageManager = getActivity().getPackageManager();

        // check if device has camera
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(packageManager) != null) {
                try {
                    // The target file is created, and mAttachmentPath set, before launch. The
                    // camera writes the full image to EXTRA_OUTPUT and returns no path, so
                    // onActivityResult has to use the stored one.
                    File photoFile = createImageFile();
                    // The authority string must match the FileProvider declared for the app, or
                    // getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(getContext(),
                            "com.velvivo.app.provider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startExternalActivity(takePictureIntent, REQUEST_TAKE_PHOTO);
                } catch (IOException ex) {
                    Log.e(TAG, ex.getMessage());
                    ex.printStackTrace();
                }
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_camera_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gallery pick limited to image MIME types; the result is handled under
     * REQUEST_GET_FROM_GALLERY.
     */
    public void takeFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startExternalActivity(Intent.createChooser(intent, getString(R.string.upload_from_gallery_title)), REQUEST_GET_FROM_GALLERY);
    }

    /**
     * All picker launches go through the host's ExternalIntent with the request code. When the
     * fragment is detached, mExternalIntent is null and the launch is skipped without notice.
     */
    private void startExternalActivity(Intent intent, int code){
        if(mExternalIntent != null){
            mExternalIntent.startExternalActivityFromFragment(this, intent, code);
        }
    }

    /**
     * Names the photo with day-month-year and time to the second, under the app's external
     * pictures directory. Side effect: stores the file's URI path in mAttachmentPath for the
     * camera result.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        String imageFileName = "Photo - " + timeStamp + ".jpg";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir.getPath() + File.separator + imageFileName);
        mAttachmentPath = image.toURI().getPath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks add nothing; data may be null in those cases, so no later step
        // runs.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Uri uri;

        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                // Only hosts that are AbstractBaseActivity get the delayLogin call; other hosts go
                // straight on to add the photo.
                if(getActivity() instanceof AbstractBaseActivity){
                    ((AbstractBaseActivity)getActivity()).delayLogin(5);
                }
                // The photo's MIME type is fixed as JPEG and its extension hidden in the list;
                // after adding, it is also sent to the media scanner.
                addAttachment(mAttachmentPath, "image/jpeg", false /*do not show extension*/);
                galleryAddPic(mAttachmentPath);
                break;
            case REQUEST_GET_FROM_GALLERY:
                uri = data.getData();
                // First tries the media store DATA column. If that yields null, API 19 and later
                // fall back to Utils.getPath for document URIs; on older versions a null path
                // reaches addAttachment, which shows the "not supported" toast.
                mAttachmentPath = getRealPathFromURI(uri);

                if (null == mAttachmentPath && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mAttachmentPath = Utils.getPath(getActivity(), uri);
                }

                addAttachment(mAttachmentPath, "image/jpeg", false /*do not show extension*/);
                break;
            case REQUEST_GET_FILE:
                // Any failure resolving the picked file's path ends the handling quietly, with no
                // toast and no attachment.
                try {
                    uri = data.getData();
                    mAttachmentPath = Utils.getPath(getActivity(), uri);
                    addAttachment(mAttachmentPath, "application/octet-stream", true);

                } catch (Exception e) {
                    return;
                }
                break;
            default:

                break;
        }
    }

    /**
     * Broadcasts a media-scan request for the new photo so it shows up in the device gallery.
     */
    private void galleryAddPic(String currentPhotoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(currentPhotoPath);
        Uri contentUri = Utils.getUriForFile(getContext(), f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Fails fast with ClassCastException unless the context is an Activity that implements all
     * three callback interfaces. The cause is kept on each thrown exception.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof Activity)) {
            throw new ClassCastException(context.toString()
                    + " context is not an Activity");
        }

        try {
            mOnUploadListener = (OnUploadListener) context;
        } catch (ClassCastException ex) {
            throw (ClassCastException) new ClassCastException(context.toString()
                    + " must implement OnUploadListener").initCause(ex);
        }

        try {
            mOnFileUploadRestrictionsListener = (OnFileUploadRestrictionsListener) context;
        } catch (ClassCastException ex) {
            throw (ClassCastException) new ClassCastException(context.toString()
                    + " must implement " + OnFileUploadRestrictionsListener.class.getSimpleName()).initCause(ex);
        }

        try {
            mExternalIntent = (ExternalIntent) context;
        } catch (ClassCastException ex) {
            throw (ClassCastException) new ClassCastException(context.toString()
                    + " must implement ExternalIntent").initCause(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prevents from dropping file path on rotation
        setRetainInstance(true);
        // The stored path is only restored when the static field is empty, so a value still held
        // in memory wins over the saved one.
        if (null != savedInstanceState && null == mAttachmentPath) {
            mAttachmentPath = savedInstanceState.getString(STATE_ATTACHMENT_PATH);
        }

        // resets the flag that prevents opening a file twice
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.edit().putBoolean("PREFERENCES_KEY_PREVIEW", false).apply();

        // Arguments are always set by newInstance, so in practice the two dictionary loaders
        // always start. The uploads loader starts only for a typed fragment with a raw id.
        if (getArguments() != null) {
            Bundle args = getArguments();

            mIsOnlyImage = args.getBoolean(ARG_IS_ONLY_IMAGE, false);
            mMaxFiles = args.getInt(ARG_MAX_FILES, -1);
            mIsReadOnly = args.getBoolean(ARG_IS_READ_ONLY, false);
            mIsImmediatelyCompleted = args.getBoolean(ARG_IS_IMMEDIATELY_COMPLETED, false);
            mUploadType = (UploadsType) args.getSerializable(ARG_UPLOAD_TYPE);
            if (null == mUploadType) {
                // NONE is not stored in the arguments
                mUploadType = UploadsType.NONE;
            }
            mRawId = args.getLong(ARG_RAW_ID, -1);

            // Nothing in newInstance writes ARG_FILE_PATHS, so this only adds files when some
            // other code has put a list under that key.
            List<FilePath> filePaths = (List<FilePath>) args.getSerializable(ARG_FILE_PATHS);
            if (null != filePaths) {
                mFilePaths.addAll(filePaths);
            }

            switch (mUploadType) {
                case INSPECTION:
                    if (mRawId != -1) {
                        Bundle bundle = new Bundle();
                        bundle.putLong(ARG_RAW_ID, mRawId);
                        getLoaderManager().initLoader(LOADER_INSPECTION_UPLOADS, bundle, this);
                    }
                    break;
                case ACTION:
                    if (mRawId != -1) {
                        Bundle bundle = new Bundle();
                        bundle.putLong(ARG_RAW_ID, mRawId);
                        getLoaderManager().initLoader(LOADER_ACTION_UPLOADS, bundle, this);
                    }
                    break;
                case ACTION_PROGRESS:
                    if (mRawId != -1) {
                        Bundle bundle = new Bundle();
                        bundle.putLong(ARG_RAW_ID, mRawId);
                        getLoaderManager().initLoader(LOADER_PROGRESS_UPLOADS, bundle, this);
                    }
                    break;
                default:
                    break;
            }
            getLoaderManager().initLoader(LOADER_ALLOWED_FILE_EXTS, null, this);
            getLoaderManager().initLoader(LOADER_SERVER_SETTINGS, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The upload button is hidden for read-only and immediately-completed fragments, so
        // newUpload can only run in editable mode.
        View view = inflater.inflate(R.layout.fragment_upload, container, false);

        mBtnUpload = (Button) view.findViewById(R.id.new_upload);
        mBtnUpload.setVisibility(mIsReadOnly || mIsImmediatelyCompleted ? View.GONE : View.VISIBLE);
        mTableAttachments = (TableLayout) view.findViewById(R.id.attachments);

        updateTable();
        initOnClickListeners();

        return view;
    }

    /**
     * Drops the host callbacks so nothing calls into a detached activity; addAttachment and
     * startExternalActivity check for null.
     */
    @Override
    public void onDetach() {
        mOnUploadListener = null;
        mOnFileUploadRestrictionsListener = null;
        mExternalIntent = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_ATTACHMENT_PATH, mAttachmentPath);
    }

    private void initOnClickListeners() {
        mBtnUpload.setOnClickListener(this);
    }

    /**
     * Order of checks: a null path gives a toast. Otherwise the lowercased extension must be in
     * mAllowedFileExts, unless that list is empty. Then the size must not exceed mFileSizeLimit,
     * unless the limit is zero or less. Each rejection tells the restrictions listener and returns
     * without adding. Example: a 3145728-byte file is 3.0 MB, so with a limit of 2 it is rejected.
     */
    public void addAttachment(String path, String mimeType, boolean withExtension) {
        if (null != path) {
            String extension = FilenameUtils.getExtension(path).toLowerCase();
            if (mAllowedFileExts.size() > 0 && !mAllowedFileExts.contains(extension)) {
                Log.e(TAG, "Restricted file extension: \"" + extension + "\". Aborting upload.");
                if(mOnFileUploadRestrictionsListener != null){
                    mOnFileUploadRestrictionsListener.onRestrictedFileExt(extension);
                }
                return;
            }

            File file = new File(path);
            double sizeInMB = file.length() / SIZE_IN_MB;
            if (mFileSizeLimit > 0 && sizeInMB > mFileSizeLimit) {
                Log.e(TAG, "File exceeds size limit in " + mFileSizeLimit + "MB. It's size is " + sizeInMB + "MB. Aborting upload.");
                if(mOnFileUploadRestrictionsListener != null){
                    mOnFileUploadRestrictionsListener.onFileSizeLimitExceeded(sizeInMB, mFileSizeLimit);
                }
                return;
            }
            // Only accepted files are added and reported; onUpload gets the raw id so the host can
            // tie the file to its record.
            FilePath filePath = new FilePath(path, mimeType, withExtension);
            mFilePaths.add(filePath);
            updateTable();
            if (null != mOnUploadListener) {
                mOnUploadListener.onUpload(path, mimeType, mRawId, withExtension);
            }
        } else {
            Toast.makeText(getActivity(), "File not supported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the media store DATA column for the URI. An empty cursor or a read error gives null.
     * When the resolver returns no cursor at all, the URI's own path is used instead.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String result = null;

        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    result = cursor.getString(column_index);
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot read data column", e);
            } finally {
                cursor.close();
            }
        } else {
            result = contentUri.getPath();
        }
        return result;
    }

    /**
     * Rebuilds every row from mFilePaths. For an empty list the placeholder row differs by type:
     * ACTION and ACTION_PROGRESS show the table unless read-only, while the other types show it
     * only when read-only.
     */
    private void updateTable() {
        int count = mFilePaths.size();
        mTableAttachments.removeAllViews();
        if (count == 0) {
            switch (mUploadType) {
                case ACTION:
                case ACTION_PROGRESS:
                    mTableAttachments.addView(createActionNoItemsRow());
                    mTableAttachments.setVisibility(mIsReadOnly ? View.GONE : View.VISIBLE);
                    break;
                default:
                    mTableAttachments.addView(createNoItemsRow());
                    mTableAttachments.setVisibility(!mIsReadOnly ? View.GONE : View.VISIBLE);
            }

        } else {
            mTableAttachments.setVisibility(View.VISIBLE);
            boolean firstRow = true;
            for (FilePath filePath : mFilePaths) {
                mTableAttachments.addView(createTableRow(firstRow, filePath));
                if (firstRow) {
                    firstRow = false;
                }
            }
            mTableAttachments.requestLayout();
            mTableAttachments.invalidate();
        }
    }

    private View createActionNoItemsRow() {
        View row = LayoutInflater.from(getActivity())
                .inflate(R.layout.row_line_no_values, mTableAttachments, false);

        TextView labelName = (TextView) row.findViewById(R.id.title);
        labelName.setText(getString(R.string.no_uploaded_file));
        return row;
    }

    private View createNoItemsRow() {
        View row = LayoutInflater.from(getActivity())
                .inflate(R.layout.row_line_no_values, mTableAttachments, false);

        TextView labelName = (TextView) row.findViewById(R.id.title);
        labelName.setText(getString(R.string.no_files));
        return row;
    }

    /**
     * Same layout as createFileRow, but a delete tap asks for confirmation first. The FilePath
     * travels in the dialog's bundle under ARG_FILE and comes back in onDialogPressed.
     */
    private View createTableRow(boolean firstRow, final FilePath filePath) {
        View row = LayoutInflater.from(getActivity()).inflate(firstRow ?
                R.layout.row_line_first_with_delete : R.layout.row_line_other_with_delete, mTableAttachments, false);

        TextView labelName = (TextView) row.findViewById(R.id.title);
        TextView btnDelete = (TextView) row.findViewById(R.id.delete);
        View verticalLine = row.findViewById(R.id.verticalLine);
        ImageView btnMore = (ImageView) row.findViewById(R.id.btn_more);

        Utils.setText(labelName, filePath.getFileName());

        mNumberOfFiles++;

        if (mIsReadOnly) {
            btnDelete.setVisibility(View.GONE);
            verticalLine.setVisibility(View.GONE);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            final UploadFragment uploadFragment = this;
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(ARG_FILE, filePath);

                    NotificationDialogFragment.newInstance(DIALOG_CONFIRMATION, getString(R.string.dialog_title_file_deletion),
                            getString(R.string.dialog_message_file_deletion), NotificationDialogFragment.DialogType.POSITIVE_NEGATIVE,
                            NotificationDialogFragment.DialogButtonsStyle.CANCELCONFIRM,
                            bundle, uploadFragment).show(getFragmentManager(), DIALOG_TAG);
                }
            });
            btnMore.setVisibility(View.GONE);
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(getActivity(), mExternalIntent, filePath);
            }
        });


        return row;
    }

    /**
     * Blocks a new upload when a limit is set and already reached. Example: with mMaxFiles 3 and
     * three files the error dialog shows; with mMaxFiles -1 the upload dialog always opens.
     */
    private void newUpload() {

        if (mMaxFiles >= 0 && mFilePaths.size() >= mMaxFiles) {
            NotificationDialogFragment.newInstance(DIALOG_MAX_FILES, "Error", "You cannot upload more files",
                    NotificationDialogFragment.DialogType.ONLY_POSITIVE)
                    .show(getFragmentManager(), DIALOG_TAG);
        } else {
            boolean extendedOnly = mUploadType == UploadsType.ACTION_PROGRESS;
            UploadDialogFragment
                    .newInstance(mIsOnlyImage, extendedOnly, mRawId, this)
                    .show(getFragmentManager(), DIALOG_TAG);
        }
    }

    /**
     * Only a positive answer to the delete confirmation changes anything; the max-files dialog's
     * answer is ignored.
     */
    @Override
    public void onDialogPressed(int requestCodeDialog, NotificationDialogFragment.DialogChoose dialogChoose, Bundle data, UploadFragment uploadFragment) {
        if (dialogChoose == NotificationDialogFragment.DialogChoose.POSITIVE) {
            switch (requestCodeDialog) {
                case DIALOG_CONFIRMATION:
                    if (null != data) {
                        FilePath filepath = (FilePath) data.getSerializable(ARG_FILE);
                        removeAttachment(filepath);
                        mNumberOfFiles--;
                    }

                    break;
            }
        }
    }

    /**
     * Removes the file from the local list and redraws; the host is not notified here.
     */
    private void removeAttachment(FilePath path) {
        mFilePaths.remove(path);
        updateTable();
    }

    /**
     * Each uploads loader filters its table by the raw id from the bundle, using a bound selection
     * argument. The dictionary loaders read their whole tables.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri;
        switch (id) {
            case LOADER_INSPECTION_UPLOADS:
                long rawId = args.getLong(ARG_RAW_ID);

                uri = UserInspectionUploadsTable.CONTENT_URI;
                return new CursorLoader(getActivity(), uri, null, "inspection_raw_id=?", new String[]{String.valueOf(rawId)}, null);
            case LOADER_ACTION_UPLOADS:
                long rawActionId = args.getLong(ARG_RAW_ID);

                uri = UserActionUploadsTable.CONTENT_URI;
                return new CursorLoader(getActivity(), uri, null, "action_id=?", new String[]{String.valueOf(rawActionId)}, null);
            case LOADER_ALLOWED_FILE_EXTS:
                uri = AllowedFileExtsTable.CONTENT_URI;
                return new CursorLoader(getActivity(), uri, null, null, null, null);
            case LOADER_SERVER_SETTINGS:
                uri = ServerSettingsTable.CONTENT_URI;
                return new CursorLoader(getActivity(), uri, null, null, null, null);
            case LOADER_PROGRESS_UPLOADS:
                long optionId = args.getLong(ARG_RAW_ID);
                uri = UserProgressUpdateUploadsTable.CONTENT_URI;
                return new CursorLoader(getActivity(), uri, null, "progress_id=?", new String[]{String.valueOf(optionId)}, null);
            default:
                return null;

        }
    }

    /**
     * Uploads loaders feed addAttachment row by row; the dictionary loaders only update the
     * restriction fields used by later checks.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ACTION_UPLOADS:
                addUploadsFromCursor(cursor);
                break;
            case LOADER_INSPECTION_UPLOADS:
                addUploadsFromCursor(cursor);
                break;
            case LOADER_ALLOWED_FILE_EXTS:
                getRestrictedFileExts(cursor);
                break;
            case LOADER_SERVER_SETTINGS:
                getServerSettings(cursor);
                break;
            case LOADER_PROGRESS_UPLOADS:
                addUploadsFromCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Counts from mFilePaths, the list actually shown.
     */
    public int getNumberOfFiles(){
        return mFilePaths.size();
    }

    /**
     * Reads only the first row; an empty table leaves the previous limit in place (0 at start,
     * meaning no limit).
     */
    private void getServerSettings(Cursor cursor) {
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            mFileSizeLimit = cursor.getDouble(cursor.getColumnIndexOrThrow("file_size_limit_mb"));
        }
    }

    /**
     * Replaces the list with every row's ext value. An empty table leaves the list empty, which
     * addAttachment treats as allowing every extension.
     */
    private void getRestrictedFileExts(Cursor cursor) {
        mAllowedFileExts.clear();
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.e(TAG, "no allowed file extensions in db");
            return;
        }
        String ext;
        do {
            ext = cursor.getString(cursor.getColumnIndexOrThrow("ext"));
            mAllowedFileExts.add(ext);
        } while(cursor.moveToNext());
    }

    /**
     * Every row goes through addAttachment, so stored uploads face the same checks and are
     * reported to onUpload like new ones. With no rows the table is still redrawn to show the
     * placeholder.
     */
    private void addUploadsFromCursor(Cursor cursor) {
        if (null != cursor && cursor.getCount() >= 0 && cursor.moveToFirst()) {
            do {
                UserInspectionUploadsTable userInspectionUploadsTable = new UserInspectionUploadsTable(cursor);
                addAttachment(userInspectionUploadsTable.getPath(), userInspectionUploadsTable.getMime(), userInspectionUploadsTable.getWithExtension());
            } while (cursor.moveToNext());
        } else {
            updateTable();
        }
    }


    /**
     * Runs only while the fragment is added, because the loader manager and this callback need a
     * host.
     */
    @Override
    public void onUpdateUploadsForInspectionRawId(Long rawId) {
        if (isAdded()) {
            Bundle bundle = new Bundle();
            bundle.putLong(ARG_RAW_ID, rawId);
            getLoaderManager().initLoader(LOADER_INSPECTION_UPLOADS, bundle, this);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_upload) {
            newUpload();
        }
    }

    public interface OnUploadListener {
        void onUpload(String path, String mimeType, long rawId, boolean withExtension);
    }

    /**
     * Static helpers a host can call from its OnFileUploadRestrictionsListener to show the
     * matching error dialog.
     */
    public static class FileRestrictionsDialog{
        private static final String DIALOG_TAG = "DIALOG_TAG";

        private FileRestrictionsDialog(){/*prevents instantiation*/}

        public static void onRestrictedFileExt(FragmentActivity activity, String ext) {
            ErrorDialogFragment.newInstance(activity.getString(R.string.dialog_restricted_file_ext_error_title),
                    activity.getString(R.string.dialog_restricted_file_ext_error))
                    .show(activity.getSupportFragmentManager(), DIALOG_TAG);

        }

        /**
         * The message is formatted with the limit only; fileSize is accepted but not shown.
         */
        public static void onFileSizeLimitExceeded(FragmentActivity activity, double fileSize, double limit) {
            ErrorDialogFragment.newInstance(activity.getString(R.string.dialog_file_size_limit_error_title),
                    String.format(activity.getString(R.string.dialog_file_size_limit_error), limit))
                    .show(activity.getSupportFragmentManager(), DIALOG_TAG);
        }

    }
    /**
     * Called by addAttachment when a file is rejected; the size is in MB, as computed with
     * SIZE_IN_MB.
     */
    public interface OnFileUploadRestrictionsListener{
        void onRestrictedFileExt(String ext);
        void onFileSizeLimitExceeded(double fileSize, double limit);
    }
}
