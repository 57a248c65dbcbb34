// Stand-in for the unpublished android-plist-parser library: a plist boolean.
package com.longevitysoft.android.xml.plist.domain;

/**
 * Both {@code <true/>} and {@code <false/>} become this TRUE-typed node, holding true or false,
 * so that BasePList.getObject (which has no FALSE case) reads false as Boolean.FALSE.
 */
public class True extends PListObject implements IPListSimpleObject<Boolean> {
    private static final long serialVersionUID = 1L;

    private Boolean value = Boolean.TRUE;

    public True() {
        super(PListObjectType.TRUE);
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    @Override
    public void setValue(Boolean value) {
        this.value = value;
    }

    @Override
    public void setValue(java.lang.String value) {
        this.value = Boolean.valueOf(value.trim());
    }
}
