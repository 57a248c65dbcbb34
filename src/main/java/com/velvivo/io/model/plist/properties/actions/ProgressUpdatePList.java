/*
 * Builds a progress update record from a property-list dictionary by looking up each known key and
 * storing what the base class helpers return for it. The constructor is the only place the
 * attachment URL and name are set, while the other fields may later be replaced through the
 * setters. When the input is null or not a dictionary, the id and category id stay at -1, the
 * attachment fields become null, and status, note and log date stay null.
 */
package com.velvivo.io.model.plist.properties.actions;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Property list model for Progress Update
 */
public class ProgressUpdatePList extends BasePList {
    private static final String PROGRESS_UPDATE_ID = "id";
    private static final String STATUS = "status";
    private static final String LOG_ENTRY = "log_entry";
    private static final String LOG_DATE = "log_date";
    private static final String ATTACHED_FILES = "attached_files";
    private static final String ATTACHED_FILES_NAME = "attached_files_name";
    private static final String PROGRESS_CATEGORIES_ID = "progress_categories_id";
    /**
     * -1 marks an id that was never read, since a dictionary input always overwrites it with
     * whatever getLong returns.
     */
    private Long mId = (long) -1;
    private String mStatus;
    private Long mProgressCategoryId = (long) -1;
    private String mNote;
    private Date mLogDate;
    /**
     * Final, so both constructor branches must assign this and the attachment name exactly once,
     * which is why the else branch sets them to null.
     */
    private final String mAttachmentUrl;
    private final String mAttachmentName;


    public ProgressUpdatePList(PListObject pListObject) {
        // Any input that is not a dictionary skips every lookup, leaving the defaults described on
        // the fields.
        if (pListObject != null
                && pListObject.getType() == PListObjectType.DICT) {

            Dict d = (Dict) pListObject;

            PListObject idObject = d.getConfigurationObject(PROGRESS_UPDATE_ID);
            mId = getLong(idObject);

            PListObject statusObject = d.getConfigurationObject(STATUS);
            mStatus = (String) getObject(statusObject);

            PListObject progressCategoryIdObject = d.getConfigurationObject(PROGRESS_CATEGORIES_ID);
            mProgressCategoryId = getLong(progressCategoryIdObject);

            PListObject noteObject = d.getConfigurationObject(LOG_ENTRY);
            mNote = (String) getObject(noteObject);

            PListObject logDateObject = d.getConfigurationObject(LOG_DATE);
            // The trailing Z is matched as a literal character, not as a zone, so the formatter is
            // set to UTC explicitly. A fresh formatter per call keeps the
            // non-thread-safe SimpleDateFormat unshared.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // Only text matching the pattern above with a trailing Z is accepted and read as
                // UTC; a non-matching string prints the stack trace and leaves mLogDate null.
                mLogDate = df.parse((String) getObject(logDateObject));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            PListObject attachmentUrlObject = d.getConfigurationObject(ATTACHED_FILES);
            mAttachmentUrl = (String) getObject(attachmentUrlObject);

            PListObject attachmentNameObject = d.getConfigurationObject(ATTACHED_FILES_NAME);
            mAttachmentName = (String) getObject(attachmentNameObject);



        } else {
            // Both final fields need an assignment on this path too, or the class would not
            // compile.
            mAttachmentUrl = null;
            mAttachmentName = null;
        }
    }


    public Long getId() {
        return mId;
    }

    public String getStatus() {
        return mStatus;
    }

    public Long getProgressCategoryId() {
        return mProgressCategoryId;
    }

    public String getNote() {
        return mNote;
    }

    public Date getLogDate() {
        return mLogDate;
    }

    public String getAttachmentUrl() {
        return mAttachmentUrl;
    }

    public String getAttachmentName() {
        return mAttachmentName;
    }


    //--Setters
    public void setId(long mId) {
        // The setters take a primitive long that is boxed into the Long field; the two attachment
        // fields have no setters because they are final.
        this.mId = mId;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public void setProgressCategoryId(long mProgressCategoryId) {
        this.mProgressCategoryId = mProgressCategoryId;
    }

    public void setNote(String mNote) {
        this.mNote = mNote;
    }

    public void setLogDate(Date mLogDate) {
        this.mLogDate = mLogDate;
    }

}
