/*
 * Represents one audit question read from a property-list dictionary: question text, guidance,
 * sort order and several integer flags, plus three child lists. The constructor fills the scalars
 * through the BasePList helpers getLong and getObject. It builds the lists by passing the answers,
 * answers_remembered and comments_remembered arrays to getPLists, with AnswerPList,
 * StickyAnswersPList and RememberedCommentsPList as the target classes. Each child class reads its
 * own dictionary the same way, so the answers and remembered items exist as soon as the question
 * does. After construction the scalars are fixed, and the lists change only through the objects
 * their getters return.
 */
package com.velvivo.io.model.plist.audits.audit_topics.topic_question;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;
import com.velvivo.io.model.plist.audits.audit_topics.topic_question.answers.AnswerPList;
import com.velvivo.io.model.plist.audits.audit_topics.topic_question.answers.StickyAnswersPList;
import com.velvivo.io.model.plist.audits.audit_topics.topic_question.comments.RememberedCommentsPList;

import java.util.ArrayList;
import java.util.List;

public class TopicQuestionPList extends BasePList {

    // Answers: possible answers to this question
    private final List<AnswerPList> mAnswerPLists = new ArrayList<>();
    // Answers Remembered: answers remembered per property
    private final List<StickyAnswersPList> mStickyAnswersPLists = new ArrayList<>();
    // Comments Remembered: remembered comments for this question
    private final List<RememberedCommentsPList> mRememberedCommentsPLists = new ArrayList<>();

    /**
     * Assigned only in the constructor; each one stays null when the input is not a dictionary.
     */
    private final Long mId;
    private final String mQuestion;
    private final String mGuidance;
    private final Integer mSortOrder;
    private final Integer mOptional;
    /**
     * Integer read from the "comments" key of the question dictionary; the remembered comment text
     * is separate, read by RememberedCommentsPList under its own "comments" key.
     */
    private final Integer mComments;
    private final Integer mCommentRemember;
    private final Integer mDocuments;
    private final Integer mTopicArea;

    private static final String QUESTION_ID = "id";
    private static final String QUESTION = "question";
    private static final String GUIDANCE = "guidance";
    private static final String SORT_ORDER = "sort_order";
    private static final String OPTIONAL = "optional";
    private static final String COMMENTS = "comments";
    private static final String COMMENT_REMEMBER = "comment_remember";
    private static final String DOCUMENTS = "documents";
    private static final String TOPIC_AREA = "topic_area";

    /**
     * Keys for the three child arrays; the sticky answers list is read from the
     * "answers_remembered" key.
     */
    private static final String ANSWERS = "answers";
    private static final String STICKY_ANSWERS = "answers_remembered";
    private static final String COMMENTS_REMEMBERED = "comments_remembered";

    public TopicQuestionPList(final PListObject object) {
        // Null or non-dictionary input skips all parsing: the else branch nulls each final scalar,
        // as definite assignment requires, and the three lists keep their empty initial state.
        if (object != null && object.getType() == PListObjectType.DICT) {
            Dict dict = (Dict) object;
            mId = getLong(dict.getConfigurationObject(QUESTION_ID));
            mQuestion = (String) getObject(dict.getConfigurationObject(QUESTION));
            mGuidance = (String) getObject(dict.getConfigurationObject(GUIDANCE));
            mSortOrder = (Integer) getObject(dict.getConfigurationObject(SORT_ORDER));
            // These casts hold only if getObject yields an Integer or null for each key; another
            // type throws ClassCastException and no question object is created.
            mOptional = (Integer) getObject(dict.getConfigurationObject(OPTIONAL));
            mComments = (Integer) getObject(dict.getConfigurationObject(COMMENTS));
            mCommentRemember = (Integer) getObject(dict.getConfigurationObject(COMMENT_REMEMBER));
            mDocuments = (Integer) getObject(dict.getConfigurationObject(DOCUMENTS));
            mTopicArea = (Integer) getObject(dict.getConfigurationObject(TOPIC_AREA));
            // answers
            mAnswerPLists.addAll(getPLists(dict.getConfigurationArray(ANSWERS), AnswerPList.class));
            // sticky answers
            mStickyAnswersPLists.addAll(getPLists(dict.getConfigurationArray(STICKY_ANSWERS),
                                                StickyAnswersPList.class));
            // remembered comments
            mRememberedCommentsPLists.addAll(getPLists(dict.getConfigurationArray(COMMENTS_REMEMBERED),
                                                RememberedCommentsPList.class));
        } else {
            mId = null;
            mQuestion = null;
            mGuidance = null;
            mSortOrder = null;
            mOptional = null;
            mComments = null;
            mCommentRemember = null;
            mDocuments = null;
            mTopicArea = null;
        }
    }

    /* getters */

    public Long getId() {
        return mId;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public String getGuidance() {
        return mGuidance;
    }

    public Integer getSortOrder() {
        return mSortOrder;
    }

    public Integer getOptional() {
        return mOptional;
    }

    public Integer getComments() {
        return mComments;
    }

    public Integer getCommentRemember() {
        return mCommentRemember;
    }

    public Integer getDocuments() {
        return mDocuments;
    }

    public Integer getTopicArea() {
        return mTopicArea;
    }

    /**
     * Returns the held list, not a copy; a null or non-dictionary input gives an empty list rather
     * than null.
     */
    public List<AnswerPList> getAnswerPLists() {
        return mAnswerPLists;
    }

    public List<StickyAnswersPList> getStickyAnswersPLists() {
        return mStickyAnswersPLists;
    }

    public List<RememberedCommentsPList> getRememberedCommentsPLists() {
        return mRememberedCommentsPLists;
    }
}
