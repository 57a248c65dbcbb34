// Stand-in for the unpublished android-plist-parser library: a plist <string>.
package com.longevitysoft.android.xml.plist.domain;

public class String extends PListObject implements IPListSimpleObject<java.lang.String> {
    private static final long serialVersionUID = 1L;

    private java.lang.String value;

    public String() {
        super(PListObjectType.STRING);
    }

    @Override
    public java.lang.String getValue() {
        return value;
    }

    @Override
    public void setValue(java.lang.String value) {
        this.value = value;
    }
}
