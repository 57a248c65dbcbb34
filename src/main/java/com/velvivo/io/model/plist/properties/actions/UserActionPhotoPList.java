/*
 * Holds one user action photo entry, reading its id, name and URL from a property-list dictionary
 * once, at construction. All three fields are final and have no setters, so an instance never
 * changes after it is built; a null or non-dictionary input yields null for every field.
 */
package com.velvivo.io.model.plist.properties.actions;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

/**
 * Property list model for User Action photo
 */
public class UserActionPhotoPList extends BasePList {
    private static final String PHOTO_ID = "id";
    private static final String NAME = "name";
    private static final String URL = "url";

    private final Long mId;
    private final String mName;
    private final String mUrl;


    public UserActionPhotoPList(PListObject pListObject) {
        // Each final field is assigned in both branches, so adding a field means assigning it in
        // the dictionary branch and in the else branch.
        if (pListObject != null
                && pListObject.getType() == PListObjectType.DICT) {

            Dict d = (Dict) pListObject;

            PListObject idObject = d.getConfigurationObject(PHOTO_ID);
            mId = getLong(idObject);

            PListObject nameObject = d.getConfigurationObject(NAME);
            mName = (String) getObject(nameObject);

            PListObject urlObject = d.getConfigurationObject(URL);
            mUrl = (String) getObject(urlObject);


        } else {
            mId = null;
            mName = null;
            mUrl = null;
        }
    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }


}
