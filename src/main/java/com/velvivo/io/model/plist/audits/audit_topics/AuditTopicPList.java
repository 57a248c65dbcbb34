/*
 * Holds one topic of an audit: its id, name and sort order, plus the questions under it. Its
 * scalar values are read through the BasePList helpers. The topic_questions array goes to
 * getPLists with TopicQuestionPList, so building a topic also builds every question, answer and
 * remembered item beneath it.
 */
package com.velvivo.io.model.plist.audits.audit_topics;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;
import com.velvivo.io.model.plist.audits.audit_topics.topic_question.TopicQuestionPList;

import java.util.ArrayList;
import java.util.List;

public class AuditTopicPList extends BasePList {

    private final Long mId;
    private final String mName;
    private final Integer mSortOrder;

    /**
     * Starts empty and is filled only from a dictionary input, so getTopicQuestions never returns
     * null.
     */
    private final List<TopicQuestionPList> mTopicQuestions = new ArrayList<>();

    private static final String TOPIC_ID = "id";
    private static final String NAME = "name";
    private static final String SORT_ORDER = "sort_order";
    private static final String TOPIC_QUESTIONS = "topic_questions";

    public AuditTopicPList(final PListObject object) {
        // A null or non-dictionary object skips all parsing: the three scalars become null and the
        // question list stays empty.
        if (object != null && object.getType() == PListObjectType.DICT) {
            Dict dict = (Dict) object;
            mId = getLong(dict.getConfigurationObject(TOPIC_ID));
            mName = (String) getObject(dict.getConfigurationObject(NAME));
            // A value under sort_order that getObject does not yield as an Integer or null makes
            // construction throw ClassCastException.
            mSortOrder = (Integer) getObject(dict.getConfigurationObject(SORT_ORDER));
            mTopicQuestions.addAll(getPLists(dict.getConfigurationArray(TOPIC_QUESTIONS),
                                                TopicQuestionPList.class));
        } else {
            mId = null;
            mName = null;
            mSortOrder = null;
        }
    }

    /* getters */

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Integer getSortOrder() {
        return mSortOrder;
    }

    public List<TopicQuestionPList> getTopicQuestions() {
        return mTopicQuestions;
    }
}
