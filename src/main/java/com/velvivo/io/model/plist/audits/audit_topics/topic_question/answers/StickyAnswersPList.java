/*
 * Holds one entry of a question's answers_remembered array, pairing a property id with a response
 * id, both read as Long through getLong. A null or non-dictionary input leaves both ids null.
 */
package com.velvivo.io.model.plist.audits.audit_topics.topic_question.answers;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

public class StickyAnswersPList extends BasePList {

    /**
     * Both are final and set on each constructor path, and there are no setters, so an entry is
     * fixed once built.
     */
    private final Long mPropertyId;
    private final Long mResponseId;

    private static final String PROPERTY_ID = "property_id";
    private static final String RESPONSE_ID = "response_id";

    public StickyAnswersPList(final PListObject object) {
        // Only a DICT object is parsed; every other input takes the else branch.
        if (object != null && object.getType() == PListObjectType.DICT) {
            Dict dict = (Dict) object;
            mPropertyId = getLong(dict.getConfigurationObject(PROPERTY_ID));
            mResponseId = getLong(dict.getConfigurationObject(RESPONSE_ID));
        } else {
            mPropertyId = null;
            mResponseId = null;
        }
    }

    /* getters */

    public Long getPropertyId() {
        return mPropertyId;
    }

    public Long getResponseId() {
        return mResponseId;
    }
}
