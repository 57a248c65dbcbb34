// Stand-in for the unpublished android-plist-parser library: a plist leaf holding one value.
package com.longevitysoft.android.xml.plist.domain;

public interface IPListSimpleObject<E> {
    E getValue();

    void setValue(E value);

    /** Sets the value from the node's text. */
    void setValue(java.lang.String value);
}
