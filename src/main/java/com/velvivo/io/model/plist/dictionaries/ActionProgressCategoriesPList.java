/*
 * Holds the id and name of one action progress category read from a property-list dictionary, and
 * stays mutable through two setters.
 */
package com.velvivo.io.model.plist.dictionaries;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

public class ActionProgressCategoriesPList extends BasePList {
    private static final String PROGRESS_CATEGORY_ID = "id";
    private static final String NAME = "name";

    /**
     * Starts at -1, so an instance built from null or non-dictionary input reports id -1 and a
     * null name.
     */
    private Long mId = -1L;
    private String mName;

    public ActionProgressCategoriesPList(final PListObject pListObject) {

        if (pListObject != null && (pListObject.getType() == PListObjectType.DICT)) {

            final Dict dict = (Dict) pListObject;
            mId = getLong(dict.getConfigurationObject(PROGRESS_CATEGORY_ID));
            mName = (String) getObject(dict.getConfigurationObject(NAME));
        }
    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * The setters let callers fill in or overwrite the fields after construction, for example on
     * an instance built from empty input.
     */
    public void setId(long inProgressId) {
        mId = inProgressId;
    }

    public void setName(String inProgressName) {
        mName = inProgressName;
    }
}
