/*
 * Builds an immutable user record holding an id, name and email read from a plist dictionary.
 * BasePList helpers convert the entries, and the getters return the fields as stored.
 */
package com.velvivo.io.model.plist.users;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

public class UserPList extends BasePList {

  private static final String USER_ID = "id";
  private static final String NAME = "name";
  private static final String EMAIL = "email";

  private final Long mId;
  private final String mName;
  private final String mEmail;

  public UserPList(PListObject configurationObject) {
    super();
    // Anything other than a dictionary leaves all three fields null, so callers must expect null
    // from every getter.
    if (configurationObject != null
        && configurationObject.getType() == PListObjectType.DICT) {
      final Dict dict = (Dict) configurationObject;
      // The id goes through BasePList.getLong, while the name and email are cast directly from
      // getObject to String.
      mId = this.getLong(dict.getConfigurationObject(USER_ID));
      mName = (String) this.getObject(dict.getConfigurationObject(NAME));
      mEmail = (String) this.getObject(dict.getConfigurationObject(EMAIL));
    } else {
      mId = null;
      mName = null;
      mEmail = null;
    }
  }


  public Long getId() {
    return mId;
  }


  public String getName() {
    return mName;
  }


  public String getEmail() {
    return mEmail;
  }


}
