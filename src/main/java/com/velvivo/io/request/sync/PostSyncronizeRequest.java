/*
 * Uploads locally stored attachment files for inspections, actions, progress updates and audit
 * answers, and builds plist payloads that refer to the resulting server file ids. Each upload
 * method queries a content provider table for matching rows and sends each file that exists on
 * disk through VelviVoApiHelper.upload. It collects the ids of uploads that come back with
 * LOGIN_SUCCESS. toNsArray and toFileDict turn those ids into an array of fileId dictionaries, and
 * the toString overloads serialize a dictionary or an array to XML plist text. No threads are
 * started here, so uploads run one after another on the caller's thread.
 */
package com.velvivo.io.request.sync;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.velvivo.db.RWDatabase;
import com.velvivo.db.model.user.uploads.UserActionUploadsTable;
import com.velvivo.db.model.user.uploads.UserAuditAnswerUploadsTable;
import com.velvivo.db.model.user.uploads.UserInspectionUploadsTable;
import com.velvivo.db.model.user.uploads.UserProgressUpdateUploadsTable;
import com.velvivo.io.VelviVoApiHelper;
import com.velvivo.io.response.BaseResponse;
import com.velvivo.io.response.upload.UploadResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PostSyncronizeRequest {
    private static final String TAG = "PostSyncronizeRequest";

    public PostSyncronizeRequest() {

    }

    /**
     * Serializes to an XML property list through an in-memory byte buffer and decodes the bytes as
     * UTF-8. On an IOException the error is logged and null is returned, so callers must handle a
     * null result.
     */
    public static String toString(NSDictionary document) {
        // Create output stream
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        String request = null;
        // Write XML PLIST
        try {
            PropertyListParser.saveAsXML(document, output);
            request = new String(output.toByteArray(), "UTF-8");

        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Unlike the dictionary overload, NSArray serializes itself here and no IOException handling
     * is involved.
     */
    public static String toString(NSArray document) {
        return document.toXMLPropertyList();
    }

    /**
     * Keeps list order, so ids [12, 40] become [{fileId:12}, {fileId:40}]. A null or empty list
     * yields an empty array rather than null.
     */
    public static NSArray toNsArray(List<Integer> fileIds) {
        if (fileIds == null || fileIds.size() <= 0) {
            return new NSArray();
        }
        int size = fileIds.size();
        NSArray documents = new NSArray(size);
        for (int i = 0; i < size; i++) {
            documents.setValue(i, PostSyncronizeRequest.toFileDict(fileIds.get(i)));
        }
        return documents;
    }

    public static NSDictionary toFileDict(Integer uploadedFileId) {
        final NSDictionary dict = new NSDictionary();
        dict.put("fileId", uploadedFileId);
        return dict;
    }

    /**
     * Sends every row linked to the inspection raw id, since there is no pending flag in the
     * selection. Rows whose file is missing on disk, or whose upload fails, are skipped silently,
     * so the returned list can be shorter than the row count.
     */
    public static List<Integer> uploadInspectionFiles(Context context, long rawId) {
        List<Integer> fileIds = new ArrayList<Integer>();
        Cursor cursor = context.getContentResolver().query(UserInspectionUploadsTable.CONTENT_URI, null, "inspection_raw_id=?", new String[]{String.valueOf(rawId)}, null);
        // moveToFirst is false for an empty result, which returns an empty list without entering
        // the loop.
        if (cursor != null && cursor.getCount() >= 0 && cursor.moveToFirst()) {
            do {
                UserInspectionUploadsTable inspectionUploadsTable = new UserInspectionUploadsTable(cursor);
                String filePath = inspectionUploadsTable.getPath();
                File uploadFile = new File(filePath);
                if (uploadFile.exists()) {
                    String fileType = inspectionUploadsTable.getMime();
                    UploadResponse uploadResponse = VelviVoApiHelper.upload(fileType, uploadFile);
                    // Success means the response status maps to LOGIN_SUCCESS, which is server
                    // code 200.
                    if (uploadResponse != null && uploadResponse.getStatusCode() == BaseResponse.LoginStatus.LOGIN_SUCCESS) {
                        int uploadedFileId = uploadResponse.getUploadedFileId();
                        fileIds.add(uploadedFileId);
                    }
                }
            } while(cursor.moveToNext());
        }
        // Closed outside the row check so that a cursor with no rows is released too.
        if (cursor != null) {
            cursor.close();
        }
        return fileIds;
    }

    /**
     * Only rows still flagged pendingUpload=1 are sent. When every matched file existed and
     * uploaded successfully, the action's pending flag is cleared, and later calls find no rows. A
     * single missing file or failed upload leaves the flag set, so the rows, including those
     * already uploaded, match again on the next call.
     */
    public static List<Integer> uploadActionFiles(Context context, long actionId) {
        List<Integer> fileIds = new ArrayList<Integer>();
        Cursor cursor = context.getContentResolver().query(UserActionUploadsTable.CONTENT_URI, null, "action_id=? AND pendingUpload=?", new String[]{String.valueOf(actionId), String.valueOf(1)}, null);
        boolean allUploaded = true;
        if (cursor != null && cursor.getCount() >= 0 && cursor.moveToFirst()) {
            do {
                UserActionUploadsTable actionUploadsTable = new UserActionUploadsTable(cursor);
                String filePath = actionUploadsTable.getPath();
                File uploadFile = new File(filePath);
                if (uploadFile.exists()) {
                    String fileType = actionUploadsTable.getMime();
                    UploadResponse uploadResponse = VelviVoApiHelper.upload(fileType, uploadFile);
                    if (uploadResponse != null && uploadResponse.getStatusCode() == BaseResponse.LoginStatus.LOGIN_SUCCESS) {
                        int uploadedFileId = uploadResponse.getUploadedFileId();
                        fileIds.add(uploadedFileId);
                    } else {
                        allUploaded = false;
                    }
                } else {
                    allUploaded = false;
                }
            } while(cursor.moveToNext());
            // Only reached when the query returned at least one row, so an empty result never
            // opens the database.
            if (allUploaded) {
                // A writable helper is opened just for this update and closed right after it.
                RWDatabase rwDatabase = new RWDatabase(context);
                UserActionUploadsTable.updatePendingUploadFlag(rwDatabase.getWritableDatabase(), false, actionId);
                rwDatabase.close();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return fileIds;
    }

    /**
     * Follows the same flow as uploadActionFiles for rows with pendingUpload=1. However, this
     * method never clears the flag, so repeated calls match and upload the same rows again.
     */
    public static List<Integer> uploadProgressUpdateFiles(Context context, long progressId) {
        List<Integer> fileIds = new ArrayList<Integer>();
        Cursor cursor = context.getContentResolver().query(UserProgressUpdateUploadsTable.CONTENT_URI, null, "progress_id=? AND pendingUpload=?", new String[]{String.valueOf(progressId), String.valueOf(1)}, null);
        if (cursor != null && cursor.getCount() >= 0 && cursor.moveToFirst()) {
            do {
                UserProgressUpdateUploadsTable progressUploadsTable = new UserProgressUpdateUploadsTable(cursor);
                String filePath = progressUploadsTable.getPath();
                File uploadFile = new File(filePath);
                if (uploadFile.exists()) {
                    String fileType = progressUploadsTable.getMime();
                    UploadResponse uploadResponse = VelviVoApiHelper.upload(fileType, uploadFile);
                    if (uploadResponse != null && uploadResponse.getStatusCode() == BaseResponse.LoginStatus.LOGIN_SUCCESS) {
                        int uploadedFileId = uploadResponse.getUploadedFileId();
                        fileIds.add(uploadedFileId);
                    }
                }
            } while(cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return fileIds;
    }

    /**
     * Rows must match audit, inspection raw id and question together. The file location comes from
     * getUploadPath rather than getPath, and, as with inspections, there is no pending filter.
     */
    public static List<Integer> uploadAnswerFiles(Context context, long inspectionId, int auditId, int questionId) {
        List<Integer> fileIds = new ArrayList<Integer>();
        Cursor cursor = context.getContentResolver().query(UserAuditAnswerUploadsTable.CONTENT_URI, null, "audit_id=? AND inspection_raw_id=? AND audit_question_id=?", new String[]{String.valueOf(auditId), String.valueOf(inspectionId), String.valueOf(questionId)}, null);
        if (cursor != null && cursor.getCount() >= 0 && cursor.moveToFirst()) {
            do {
                UserAuditAnswerUploadsTable answerUploadsTable = new UserAuditAnswerUploadsTable(cursor);
                String filePath = answerUploadsTable.getUploadPath();
                File uploadFile = new File(filePath);
                if (uploadFile.exists()) {
                    String fileType = answerUploadsTable.getMime();
                    UploadResponse uploadResponse = VelviVoApiHelper.upload(fileType, uploadFile);
                    if (uploadResponse != null && uploadResponse.getStatusCode() == BaseResponse.LoginStatus.LOGIN_SUCCESS) {
                        int uploadedFileId = uploadResponse.getUploadedFileId();
                        fileIds.add(uploadedFileId);
                    }
                }
            } while(cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return fileIds;
    }
}
