/*
 * Holds one entry of a question's comments_remembered array: a comment id, the comment text, and
 * the inspection type and property ids the comment belongs to. Ids are read as Long through
 * getLong, and the text is read through getObject with a String cast. A null or non-dictionary
 * input leaves every field null.
 */
package com.velvivo.io.model.plist.audits.audit_topics.topic_question.comments;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

public class RememberedCommentsPList extends BasePList {

    private final Long mCommentId;
    private final String mComment;
    private final Long mInspectionTypeId;
    private final Long mPropertyId;

    private static final String COMMENT_ID = "comment_id";
    /**
     * The text is read from "comments", the same key under which TopicQuestionPList reads an
     * Integer, so this key means different things at the two levels.
     */
    private static final String COMMENTS = "comments";
    private static final String INSPECTION_TYPE_ID = "inspection_type_id";
    private static final String PROPERTY_ID = "property_id";

    public RememberedCommentsPList(final PListObject object) {
        if (object != null && object.getType() == PListObjectType.DICT) {
            Dict dict = (Dict) object;
            mCommentId = getLong(dict.getConfigurationObject(COMMENT_ID));
            // The String cast throws ClassCastException if getObject yields a non-String value for
            // comments.
            mComment = (String) getObject(dict.getConfigurationObject(COMMENTS));
            mInspectionTypeId = getLong(dict.getConfigurationObject(INSPECTION_TYPE_ID));
            mPropertyId = getLong(dict.getConfigurationObject(PROPERTY_ID));
        } else {
            mCommentId = null;
            mComment = null;
            mInspectionTypeId = null;
            mPropertyId = null;
        }
    }

    /* getters */

    public Long getCommentId() {
        return mCommentId;
    }

    public String getComment() {
        return mComment;
    }

    public Long getInspectionTypeId() {
        return mInspectionTypeId;
    }

    public Long getPropertyId() {
        return mPropertyId;
    }
}
