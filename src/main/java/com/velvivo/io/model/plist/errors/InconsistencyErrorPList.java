/*
 * Reads an error record from a property-list dictionary and packs its id, message and type into an
 * InconsistencyError made with that class's builder.
 */
package com.velvivo.io.model.plist.errors;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;
import com.velvivo.model.InconsistencyError;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class InconsistencyErrorPList extends BasePList {

    /**
     * Left null when the input is null or not a dictionary, so callers must check the
     * Lombok-generated getError result before using it.
     */
    private InconsistencyError error;

    public InconsistencyErrorPList(final PListObject pListObject) {
        if (pListObject != null && pListObject.getType() == PListObjectType.DICT) {
            final Dict dict = (Dict) pListObject;
            // The keys are written inline here and match the ones ErrorPList reads: id, message
            // and type.
            this.error = InconsistencyError.builder()
                    .mId(getLong(dict.getConfigurationObject("id")))
                    .mMessage((String) getObject(dict.getConfigurationObject("message")))
                    .mType((String) getObject(dict.getConfigurationObject("type")))
                    .build();
        }
    }
}
