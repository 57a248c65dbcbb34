/*
 * Base class for the inspection entry records. It reads the five fields every level shares from a
 * property-list dictionary: level, description, id, applicable_to_units and name. Subclasses call
 * this constructor first and then read their own extra keys from the same dictionary, so the
 * common keys are parsed in one place. Null or non-dictionary input sets all five fields to null.
 */
package com.velvivo.io.model.plist.dictionaries;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

public class SomeLevelEntriesPList extends BasePList {

    private final static String LEVEL = "level";
    private final static String DESCRIPTION = "description";
    /**
     * The entry's id lives under the plain key "id".
     */
    private final static String BASE_INSPECTION_MODULE_ID = "id";
    private final static String APPLICABLE_TO_UNITS = "applicable_to_units";
    private final static String NAME = "name";

    private final Integer mLevel;
    private final String mDescription;
    private final Long mId;
    private final Long mApplicableToUnits;
    private final String mName;

    /**
     * Package-private, so only classes in this package, such as the entry subclasses, can
     * construct one directly.
     */
    SomeLevelEntriesPList(final PListObject pListObject) {
        if (pListObject == null || pListObject.getType() != PListObjectType.DICT) {
            mLevel = null;
            mDescription = null;
            mId = null;
            mApplicableToUnits = null;
            mName = null;
        } else {
            final Dict dict = (Dict) pListObject;

            mLevel = (Integer) getObject(dict.getConfigurationObject(LEVEL));
            mDescription = (String) getObject(dict.getConfigurationObject(DESCRIPTION));
            mId = getLong(dict.getConfigurationObject(BASE_INSPECTION_MODULE_ID));
            mApplicableToUnits = getLong(dict.getConfigurationObject(APPLICABLE_TO_UNITS));
            mName = (String) getObject(dict.getConfigurationObject(NAME));
        }
    }

    /**
     * Unboxes mLevel to int, so it throws NullPointerException when the level is null, for example
     * on an instance built from non-dictionary input. Callers that may hold such an instance must
     * not call it.
     */
    public int getLevel() {
        return mLevel;
    }

    public String getDescription() {
        return mDescription;
    }

    public Long getId() {
        return mId;
    }

    public Long getApplicableToUnits() {
        return mApplicableToUnits;
    }

    public String getName() {
        return mName;
    }

}
