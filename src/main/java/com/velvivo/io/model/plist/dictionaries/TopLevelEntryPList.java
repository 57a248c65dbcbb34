/*
 * Represents one top-level entry of an inspection tree. It holds the shared entry fields from its
 * superclass, an audit id, and the nested sub-level entries. The inherited getPLists helper turns
 * each nested entry into a SubLevelEntriesPList.
 */
package com.velvivo.io.model.plist.dictionaries;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.util.ArrayList;
import java.util.List;

public class TopLevelEntryPList extends SomeLevelEntriesPList {

    private final static String AUDIT_ID = "audit_id";
    private final static String SUB_LEVEL_ENTRIES = "sub_level_entries";

    private final List<SubLevelEntriesPList> mSubLevelEntries = new ArrayList<SubLevelEntriesPList>();
    private final Long mAuditId;

    public TopLevelEntryPList(final PListObject pListObject) {
        super(pListObject);

        // Runs after the superclass constructor has read the common keys from the same dictionary.
        if (pListObject != null && pListObject.getType() == PListObjectType.DICT) {

            final Dict dict = (Dict) pListObject;
            mAuditId = getLong(dict.getConfigurationObject(AUDIT_ID));
            mSubLevelEntries.addAll(getPLists(dict.getConfigurationArray(SUB_LEVEL_ENTRIES),
                    SubLevelEntriesPList.class));
        }
        else {
            // Null must be assigned here because mAuditId is final. The sub-entry list simply
            // stays empty.
            mAuditId = null;
        }
    }

    /**
     * Returns the internal list, not a copy.
     */
    public List<SubLevelEntriesPList> getSubLevelEntriesPList() {
        return mSubLevelEntries;
    }

    public Long getAuditId() {
        return mAuditId;
    }
}
