// Stand-in for the unpublished android-plist-parser library: a parsed plist document.
package com.longevitysoft.android.xml.plist.domain;

public class PList {
    private final PListObject root;

    public PList(PListObject root) {
        this.root = root;
    }

    /** The top node (a Dict for every server reply), or null for an empty plist. */
    public PListObject getRootElement() {
        return root;
    }
}
