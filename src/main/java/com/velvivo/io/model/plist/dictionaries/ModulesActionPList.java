/*
 * Reads an action module from a property-list dictionary: its level, its id, the id of the
 * inspection module it belongs to, its name, and the top-level entries beneath it. Each entry is
 * parsed into a TopLevelEntryPList, which in turn parses its own sub-level entries. All parsing
 * happens once in the constructor, and the getters return the stored values.
 */
package com.velvivo.io.model.plist.dictionaries;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

import java.util.ArrayList;
import java.util.List;

public class ModulesActionPList extends BasePList {

    private static final String LEVEL = "level";
    /**
     * The module's own id sits under the key "id", while the owning inspection module's id has its
     * own key.
     */
    private static final String ACTION_MODULE_ID = "id";
    private static final String INSPECTION_MODULE_ID = "inspection_module_id";
    private static final String NAME = "name";
    private static final String TOP_LEVEL_ENTRIES = "top_level_entries";

    private final Integer mLevel;
    private final Long mId;
    private final Long mInspectionModuleId;
    private final String mName;
    private final List<TopLevelEntryPList> mTopLevelEntries = new ArrayList<>();

    public ModulesActionPList(final PListObject pListObject) {

        if (pListObject != null && pListObject.getType() == PListObjectType.DICT) {

            final Dict dict = (Dict) pListObject;
            mLevel = (Integer) getObject(dict.getConfigurationObject(LEVEL));
            mId = getLong(dict.getConfigurationObject(ACTION_MODULE_ID));
            mInspectionModuleId = getLong(dict.getConfigurationObject(INSPECTION_MODULE_ID));
            mName = (String) getObject(dict.getConfigurationObject(NAME));
            mTopLevelEntries.addAll(getPLists(dict.getConfigurationArray(TOP_LEVEL_ENTRIES), TopLevelEntryPList.class));
        }
        else {
            // On non-dictionary input every scalar field is null and the entry list stays empty.
            mLevel = null;
            mId = null;
            mInspectionModuleId = null;
            mName = null;
        }
    }

    public Integer getLevel() {
        return mLevel;
    }

    /**
     * Call this only on an instance whose id was read. The Long is unboxed to long, which throws
     * NullPointerException when it is null, as it is after non-dictionary input.
     * getInspectionModuleId follows the same rule.
     */
    public long getId() {
        return mId;
    }

    public long getInspectionModuleId() {
        return mInspectionModuleId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns the live internal list rather than a copy.
     */
    public List<TopLevelEntryPList> getTopLevelEntries() {
        return mTopLevelEntries;
    }


}
