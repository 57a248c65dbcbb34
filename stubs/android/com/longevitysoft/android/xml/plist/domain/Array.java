// Stand-in for the unpublished android-plist-parser library: a plist <array>.
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;

public class Array extends PListObject {
    private static final long serialVersionUID = 1L;

    private final ArrayList<PListObject> items = new ArrayList<>();

    public Array() {
        super(PListObjectType.ARRAY);
    }

    public int size() {
        return items.size();
    }

    public PListObject get(int index) {
        return items.get(index);
    }

    public void add(PListObject item) {
        items.add(item);
    }
}
