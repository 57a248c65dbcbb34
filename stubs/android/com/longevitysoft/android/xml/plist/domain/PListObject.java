// Stand-in for the unpublished android-plist-parser library: base class of every plist node.
package com.longevitysoft.android.xml.plist.domain;

import java.io.Serializable;

public class PListObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private PListObjectType type;

    public PListObject() {
    }

    protected PListObject(PListObjectType type) {
        this.type = type;
    }

    public PListObjectType getType() {
        return type;
    }

    public void setType(PListObjectType type) {
        this.type = type;
    }
}
