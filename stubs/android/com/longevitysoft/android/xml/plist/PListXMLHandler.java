// Stand-in for the unpublished android-plist-parser library: holds what PListXMLParser parsed.
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PList;

public class PListXMLHandler {
    private PList plist;

    /** The plist of the last successful parse, or null. */
    public PList getPlist() {
        return plist;
    }

    void setPlist(PList plist) {
        this.plist = plist;
    }
}
