/*
 * Carries one error record read from a property-list dictionary: a numeric id, a type and a
 * message.
 */
package com.velvivo.io.model.plist.errors;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class ErrorPList extends BasePList {

    private final static String ERROR_ID = "id";
    private final static String TYPE = "type";
    private final static String MESSAGE = "message";

    private long mId;
    private String mType, mMessage;

    public ErrorPList(final PListObject pListObject) {
        // On null or non-dictionary input nothing is set, so the id stays 0 and type and message
        // stay null.
        if (pListObject != null && pListObject.getType() == PListObjectType.DICT) {

            final Dict dict = (Dict) pListObject;
            setMId(getLong(dict.getConfigurationObject(ERROR_ID)));
            setMType((String) getObject(dict.getConfigurationObject(TYPE)));
            setMMessage((String) getObject(dict.getConfigurationObject(MESSAGE)));
        }
    }
}
