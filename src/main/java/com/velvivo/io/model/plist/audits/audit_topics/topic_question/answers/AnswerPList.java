/*
 * Holds one possible answer to a question, read from a dictionary inside the question's answers
 * array: an id, a default value, the answer text, a score and a sort order. Only the constructor
 * sets these values, and a null or non-dictionary input leaves all five null.
 */
package com.velvivo.io.model.plist.audits.audit_topics.topic_question.answers;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

public class AnswerPList extends BasePList {

    private final Long mId;
    /**
     * Read through getLong like the id rather than cast to Integer, so callers get a Long here.
     */
    private final Long mDefault;
    private final String mAnswer;
    private final Integer mScore;
    private final Integer mSortOrder;

    private static final String ANSWER_ID = "id";
    private static final String DEFAULT = "default";
    private static final String ANSWER = "answer";
    private static final String SCORE = "score";
    private static final String SORT_ORDER = "sort_order";

    public AnswerPList(final PListObject object) {
        // Any object that is not a DICT, null included, takes the else branch.
        if (object != null && object.getType() == PListObjectType.DICT) {
            Dict dict = (Dict) object;
            mId = getLong(dict.getConfigurationObject(ANSWER_ID));
            mDefault = getLong(dict.getConfigurationObject(DEFAULT));
            mAnswer = (String) getObject(dict.getConfigurationObject(ANSWER));
            // Score and sort order are cast to Integer, so a value of another type under score or
            // sort_order makes construction throw ClassCastException.
            mScore = (Integer) getObject(dict.getConfigurationObject(SCORE));
            mSortOrder = (Integer) getObject(dict.getConfigurationObject(SORT_ORDER));
        } else {
            mId = null;
            mDefault = null;
            mAnswer = null;
            mScore = null;
            mSortOrder = null;
        }
    }

    /* getters */

    public Long getId() {
        return mId;
    }

    public Long getDefault() {
        return mDefault;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public Integer getScore() {
        return mScore;
    }

    public Integer getSortOrder() {
        return mSortOrder;
    }
}
