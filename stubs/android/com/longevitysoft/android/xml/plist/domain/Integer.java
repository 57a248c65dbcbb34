// Stand-in for the unpublished android-plist-parser library: a plist <integer> within int range.
package com.longevitysoft.android.xml.plist.domain;

public class Integer extends PListObject implements IPListSimpleObject<java.lang.Integer> {
    private static final long serialVersionUID = 1L;

    private java.lang.Integer value;

    public Integer() {
        super(PListObjectType.INTEGER);
    }

    @Override
    public java.lang.Integer getValue() {
        return value;
    }

    @Override
    public void setValue(java.lang.Integer value) {
        this.value = value;
    }

    @Override
    public void setValue(java.lang.String value) {
        this.value = java.lang.Integer.parseInt(value.trim());
    }
}
