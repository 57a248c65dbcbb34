// Stand-in for the unpublished android-plist-parser library: the plist node types.
package com.longevitysoft.android.xml.plist.domain;

/** Node types the app reads. {@code <false/>} is a TRUE node whose value is false (see True). */
public enum PListObjectType {
    DICT, ARRAY, INTEGER, STRING, REAL, TRUE, DATE
}
