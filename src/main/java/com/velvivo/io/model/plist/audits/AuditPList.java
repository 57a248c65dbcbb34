/*
 * Turns one audit dictionary from a parsed property list into fixed values: an id, a name, four
 * integer settings and a list of topics. The constructor reads each key through the getLong and
 * getObject helpers inherited from BasePList. It then passes the audit_topics array to getPLists
 * with AuditTopicPList, whose constructor builds its own questions, so one call builds the whole
 * audit tree.
 */
package com.velvivo.io.model.plist.audits;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;
import com.velvivo.io.model.plist.audits.audit_topics.AuditTopicPList;

import java.util.ArrayList;
import java.util.List;

public class AuditPList extends BasePList {

    private final Long mId;
    private final String mName;
    private final Integer mScoring;
    private final Integer mRightOfReply;
    private final Integer mTopicCount;
    private final Integer mQuestionCount;
    /**
     * Starts empty so it is never null, and only the dictionary branch of the constructor adds to
     * it.
     */
    private final List<AuditTopicPList> mAuditTopics = new ArrayList<>();

    /**
     * Keys into the audit dictionary; "id" is also the key the topic, question and answer classes
     * use for their own ids.
     */
    private static final String AUDIT_ID = "id";
    private static final String NAME = "name";
    private static final String SCORING = "scoring";
    private static final String RIGHT_OF_REPLY = "right_of_reply";
    private static final String TOPIC_COUNT = "topic_count";
    private static final String QUESTION_COUNT = "question_count";
    private static final String AUDIT_TOPICS = "audit_topics";

    /**
     * Null or non-dictionary input takes the else branch, which nulls each scalar because Java
     * requires every final field to be assigned on every path; the topic list stays empty.
     */
    public AuditPList(final PListObject object) {
        if (object != null && object.getType() == PListObjectType.DICT) {
            Dict dict = (Dict) object;
            mId = getLong(dict.getConfigurationObject(AUDIT_ID));
            mName = (String) getObject(dict.getConfigurationObject(NAME));
            // These casts hold only if getObject yields an Integer or null for each key; any other
            // type throws ClassCastException and no audit is built.
            mScoring = (Integer) getObject(dict.getConfigurationObject(SCORING));
            mRightOfReply = (Integer) getObject(dict.getConfigurationObject(RIGHT_OF_REPLY));
            mTopicCount = (Integer) getObject(dict.getConfigurationObject(TOPIC_COUNT));
            mQuestionCount = (Integer) getObject(dict.getConfigurationObject(QUESTION_COUNT));
            mAuditTopics.addAll(getPLists(dict.getConfigurationArray(AUDIT_TOPICS),
                                                AuditTopicPList.class));
        } else {
            mId = null;
            mName = null;
            mScoring = null;
            mRightOfReply = null;
            mTopicCount = null;
            mQuestionCount = null;
        }
    }

    /* getters */

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Integer getScoring() {
        return mScoring;
    }

    public Integer getRightOfReply() {
        return mRightOfReply;
    }

    public Integer getTopicCount() {
        return mTopicCount;
    }

    public Integer getQuestionCount() {
        return mQuestionCount;
    }

    /**
     * Returns the held list rather than a copy, so a caller that adds or removes topics changes
     * what later calls see.
     */
    public List<AuditTopicPList> getAuditTopics() {
        return mAuditTopics;
    }
}
