/*
 * Adds an audit id to the shared entry fields for one entry at the deepest level of the inspection
 * tree.
 */
package com.velvivo.io.model.plist.dictionaries;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

public class SubLevelEntriesPList extends SomeLevelEntriesPList {

    private final static String AUDIT_ID = "audit_id";
    private Long mAuditId;

    public SubLevelEntriesPList(final PListObject pListObject) {
        super(pListObject);
        // The superclass has already read the common keys. This check is repeated to read
        // audit_id, which stays null on other input.
        if (pListObject != null && pListObject.getType() == PListObjectType.DICT) {
            final Dict dict = (Dict) pListObject;
            mAuditId = getLong(dict.getConfigurationObject(AUDIT_ID));
        }
    }

    public Long getAuditId() {
        return mAuditId;
    }
}
