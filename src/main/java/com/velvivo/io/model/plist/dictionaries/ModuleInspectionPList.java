/*
 * Adds the list of top-level entries of an inspection module to the shared entry fields. This
 * forms the root of a three-level tree: module, then TopLevelEntryPList, then
 * SubLevelEntriesPList.
 */
package com.velvivo.io.model.plist.dictionaries;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.util.ArrayList;
import java.util.List;

public class ModuleInspectionPList extends SomeLevelEntriesPList {

    private final static String TOP_LEVEL_ENTRIES = "top_level_entries";

    private final List<TopLevelEntryPList> mTopLevelEntries = new ArrayList<TopLevelEntryPList>();

    public ModuleInspectionPList(final PListObject pListObject) {
        super(pListObject);
        // The type check is repeated because the superclass does not pass back its Dict. On other
        // input the list stays empty.
        if (pListObject != null && pListObject.getType() == PListObjectType.DICT) {

            final Dict dict = (Dict) pListObject;
            mTopLevelEntries.addAll(getPLists(dict.getConfigurationArray(TOP_LEVEL_ENTRIES), TopLevelEntryPList.class));
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this object.
     */
    public List<TopLevelEntryPList> getTopLevelEntries() {
        return mTopLevelEntries;
    }
}
