/*
 * Represents one property name entry of the sync data, built either from a bare id or from a
 * property-list dictionary holding an id and a name. Equality and hashing use only the id, so two
 * entries with the same id match in sets and maps even when their names differ.
 */
package com.velvivo.io.model.plist.smartsync;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

import lombok.Data;

/**
 * Property list model for Property Name list
 */
@Data
public class PropertyNamePList extends BasePList {
    private static final String PROPERTY_NAME_ID = "id";
    private static final String NAME = "name";

    private long mId;
    private String mName;

    /**
     * Gives an id-only instance whose name stays null; because equals compares ids alone, it still
     * matches a parsed entry with the same id.
     */
    public PropertyNamePList(int id) {
        mId = id;
    }

    public PropertyNamePList(PListObject pListObject) {
        if (pListObject != null
                && pListObject.getType() == PListObjectType.DICT) {

            Dict d = (Dict) pListObject;

            PListObject idObject = d.getConfigurationObject(PROPERTY_NAME_ID);
            mId = getLong(idObject);

            PListObject nameObject = d.getConfigurationObject(NAME);
            mName = (String) getObject(nameObject);

        }
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof PropertyNamePList && (this.mId == ((PropertyNamePList) obj).getId());
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, the same way
        // Long.hashCode does; for example, id 5 gives 5.
        return (int) (mId ^ (mId >>> 32));
    }

}
