// Stand-in for the unpublished android-plist-parser library: a plist <real>.
package com.longevitysoft.android.xml.plist.domain;

public class Real extends PListObject implements IPListSimpleObject<Float> {
    private static final long serialVersionUID = 1L;

    private Float value;

    public Real() {
        super(PListObjectType.REAL);
    }

    @Override
    public Float getValue() {
        return value;
    }

    @Override
    public void setValue(Float value) {
        this.value = value;
    }

    @Override
    public void setValue(java.lang.String value) {
        this.value = Float.parseFloat(value.trim());
    }
}
