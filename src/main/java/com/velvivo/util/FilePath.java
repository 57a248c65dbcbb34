/*
 * Describes a file to show or upload: its path, name, MIME type, an optional raw id, and flags for
 * hiding the extension and skipping preview. Instances are built either from one of the two upload
 * table rows or from a path, and in the path case the name is the path's last segment. Equality
 * and hashing use path, name, MIME and raw id only. The class is Serializable so it can be passed
 * as one value.
 */
package com.velvivo.util;

import com.velvivo.db.model.user.uploads.UserActionUploadsTable;
import com.velvivo.db.model.user.uploads.UserProgressUpdateUploadsTable;

import java.io.File;
import java.io.Serializable;

public class FilePath implements Serializable {

    private String mPath;
    private String mFileName;
    private String mMime;
    private boolean mWithExtension;
    /**
     * Stays -1 unless a constructor taking rawId sets it.
     */
    private long mRawId = -1;
    private boolean mNoPreview = false;

    /**
     * The upload-row constructors leave mWithExtension false, so getFileName strips the extension
     * for these instances.
     */
    public FilePath(UserActionUploadsTable userActionUploadsTable) {
        this.mPath = userActionUploadsTable.getPath();
        this.mFileName = userActionUploadsTable.getFileName();
        this.mMime = userActionUploadsTable.getMime();
    }

    public FilePath(UserProgressUpdateUploadsTable uploadsTable) {
        this.mPath = uploadsTable.getPath();
        this.mFileName = uploadsTable.getFileName();
        this.mMime = uploadsTable.getMime();
    }

    public FilePath(String path, String mime, boolean withExtension) {
        this(path, mime, withExtension, false);
    }

    public FilePath(String path, String mime, boolean withExtension, boolean noPreview) {
        this(path, mime, withExtension, -1l, noPreview);
    }

    public FilePath(String path, String mime, boolean withExtension, long rawId) {
        this(path, mime, withExtension, rawId, false);
    }

    public FilePath(String path, String mime, boolean withExtension, long rawId, boolean noPreview) {
        this.mPath = path;
        this.mMime = mime;

        // Only the last path segment is kept, so "/a/b/photo.jpeg" gives "photo.jpeg".
        this.mFileName = new File(this.mPath).getName();
        this.mWithExtension = withExtension;
        this.mRawId = rawId;
        this.mNoPreview = noPreview;
    }

    public String getFileName() {
        // The regex drops a final dot plus three to five characters. "photo.jpeg" becomes "photo",
        // but "notes.gz" stays whole.
        if (this.mWithExtension)
            return this.mFileName;
        else
            return this.mFileName.replaceAll("\\..{3,5}$", "");
    }

    public String getPath() {
        return mPath;
    }

    public boolean isWithExtension() {
        return mWithExtension;
    }

    @Override
    public String toString() {
        // Returns the stored name with its extension, whatever mWithExtension says.
        return mFileName;
    }

    public long getRawId() {
        return mRawId;
    }

    public String getMime() {
        return mMime;
    }

    public void setMime(String mime) {
        this.mMime = mime;
    }

    public boolean getNoPreview() {
        return mNoPreview;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        FilePath filePath = (FilePath) o;

        // mWithExtension and mNoPreview take no part in equality, which matches hashCode.
        if (mRawId != filePath.mRawId)
            return false;
        if (mFileName != null ? !mFileName.equals(filePath.mFileName) : filePath.mFileName != null)
            return false;
        if (mPath != null ? !mPath.equals(filePath.mPath) : filePath.mPath != null)
            return false;

        return mMime != null ? mMime.equals(filePath.mMime) : filePath.mMime == null;

    }

    @Override
    public int hashCode() {

        int result = mFileName != null ? mFileName.hashCode() : 0;

        result = 31 * result + (mPath != null ? mPath.hashCode() : 0);
        result = 31 * result + (mMime != null ? mMime.hashCode() : 0);
        // Folds the 64-bit id into an int by XORing its high and low halves.
        result = 31 * result + (int) (mRawId ^ (mRawId >>> 32));

        return result;
    }
}
