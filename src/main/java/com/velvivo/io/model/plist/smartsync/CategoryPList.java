/*
 * Maps one category entry of the sync data, its id, category text and owning module id, from a
 * property-list dictionary. The ids are primitives, so a null or non-dictionary input leaves both
 * at 0 and the category text null. Lombok's @Data adds generated accessors, equals, hashCode and
 * toString based on these fields.
 */
package com.velvivo.io.model.plist.smartsync;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

import lombok.Data;

/**
 * Property list model for Categories
 */
@Data
public class CategoryPList extends BasePList {
    private static final String CATEGORY_ID = "id";
    private static final String MODULE_CATEGORY = "module_category";
    private static final String MODULE_ID = "module_id";

    private long mId;
    private String mCategory;
    private long mModuleId;

    public CategoryPList(PListObject pListObject) {
        // There is no else branch: when this test fails, the fields simply keep their Java
        // defaults.
        if (pListObject != null
                && pListObject.getType() == PListObjectType.DICT) {

            Dict d = (Dict) pListObject;

            PListObject idObject = d.getConfigurationObject(CATEGORY_ID);
            mId = getLong(idObject);

            PListObject nameObject = d.getConfigurationObject(MODULE_CATEGORY);
            mCategory = (String) getObject(nameObject);

            PListObject moduleIdObject = d.getConfigurationObject(MODULE_ID);
            mModuleId = getLong(moduleIdObject);

        }
    }

    public long getId() {
        return mId;
    }

    public String getCategory() {
        return mCategory;
    }

    public long getModuleId() {
        return mModuleId;
    }


}
