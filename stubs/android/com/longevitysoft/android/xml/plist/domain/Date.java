// Stand-in for the unpublished android-plist-parser library: a plist <date>.
package com.longevitysoft.android.xml.plist.domain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Date extends PListObject implements IPListSimpleObject<java.util.Date> {
    private static final long serialVersionUID = 1L;

    private java.util.Date value;

    public Date() {
        super(PListObjectType.DATE);
    }

    @Override
    public java.util.Date getValue() {
        return value;
    }

    @Override
    public void setValue(java.util.Date value) {
        this.value = value;
    }

    /** Reads "yyyy-MM-dd'T'HH:mm:ss" in the device time zone; a trailing "Z" is ignored. */
    @Override
    public void setValue(java.lang.String value) {
        try {
            this.value = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(value.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad plist date: " + value, e);
        }
    }
}
