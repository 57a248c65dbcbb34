/*
 * Reads an inspection's current date and next date, each with its own id, from a property-list
 * dictionary. Unlike the progress update model, the dates are cast directly to Date rather than
 * parsed from text, so the dictionary entries must already hold date objects. The object is
 * immutable, and null or non-dictionary input leaves all four fields null.
 */
package com.velvivo.io.model.plist.properties.inspections;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

import java.util.Date;

/**
 * Property list model for inspection dates
 */
public class DatePList extends BasePList {
    private static final String DATE_ID = "date_id";
    private static final String DATE_VALUE = "date_value";
    private static final String NEXT_DATE_VALUE = "next_date_value";
    private static final String NEXT_DATE_ID = "next_date_id";


    private final Long mDateId;
    private final Date mDateValue;
    private final Date mNextDateValue;
    private final Long mNextDateId;


    public DatePList(PListObject pListObject) {
        if (pListObject != null
                && pListObject.getType() == PListObjectType.DICT) {

            Dict d = (Dict) pListObject;

            PListObject dateIdObject = d.getConfigurationObject(DATE_ID);
            mDateId = getLong(dateIdObject);

            PListObject dateValueObject = d.getConfigurationObject(DATE_VALUE);
            // A cast rather than a parse: an entry that holds a string instead of a date raises
            // ClassCastException here, and next_date_value below follows the same rule.
            mDateValue = (Date) getObject(dateValueObject);

            PListObject nextDateValueObject = d.getConfigurationObject(NEXT_DATE_VALUE);
            mNextDateValue = (Date) getObject(nextDateValueObject);

            PListObject nextDateIdObject = d.getConfigurationObject(NEXT_DATE_ID);
            mNextDateId = getLong(nextDateIdObject);

        } else {
            // Boxed field types let every value stay null here, so callers can tell an absent
            // record from a stored value.
            mDateId = null;
            mDateValue = null;
            mNextDateValue = null;
            mNextDateId = null;
        }
    }

    public Long getDateId() {
        return mDateId;
    }

    public Date getDateValue() {
        return mDateValue;
    }

    public Date getNextDateValue() {
        return mNextDateValue;
    }

    public Long getNextDateId() {
        return mNextDateId;
    }
}
