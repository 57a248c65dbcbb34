/*
 * Wraps one dictionary from a parsed property list as an immutable record of an action priority:
 * three numeric ids, a name, a day count and a weight. The constructor does all the work. It looks
 * up each field by its string key and converts it through the inherited getLong and getObject
 * helpers. The getters only return what it stored. Input that is null or is not a dictionary
 * yields an instance whose fields are all null, so callers must expect null from every getter.
 */
package com.velvivo.io.model.plist.dictionaries;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

public class ActionPrioritiesPList extends BasePList {

    /**
     * Keys looked up in the dictionary; the priority's own id is stored under the plain key "id".
     */
    private static final String PRIORITY_ID = "id";
    private static final String MODULE_ID = "module_id";
    private static final String ACTION_MODULE_ID = "action_module_id";
    private static final String NAME = "name";
    private static final String NUM_DAYS = "num_days";
    private static final String WEIGHT = "weight";

    private final Long mId;
    private final Long mModuleId;
    private final Long mActionModuleId;
    private final String mName;
    private final Integer mNumDays;
    private final Integer mWeight;

    public ActionPrioritiesPList(final PListObject pListObject) {

        if (pListObject == null || pListObject.getType() != PListObjectType.DICT) {
            mId = null;
            mModuleId = null;
            mActionModuleId = null;
            mName = null;
            mNumDays = null;
            mWeight = null;
        } else {

            final Dict dict = (Dict) pListObject;
            mId = getLong(dict.getConfigurationObject(PRIORITY_ID));
            mModuleId = getLong(dict.getConfigurationObject(MODULE_ID));
            mActionModuleId = getLong(dict.getConfigurationObject(ACTION_MODULE_ID));
            // These casts need the looked-up values to be a String and Integers. Any other type
            // throws ClassCastException here, which fails the whole construction.
            mName = (String) getObject(dict.getConfigurationObject(NAME));
            mNumDays = (Integer) getObject(dict.getConfigurationObject(NUM_DAYS));
            mWeight = (Integer) getObject(dict.getConfigurationObject(WEIGHT));
        }
    }

    public Long getId() {
        return mId;
    }

    public Long getModuleId() {
        return mModuleId;
    }

    public Long getActionModuleId() {
        return mActionModuleId;
    }

    public String getName() {
        return mName;
    }

    public Integer getNumDays() {
        return mNumDays;
    }

    public Integer getWeight() {
        return mWeight;
    }
}
