/*
 * Reads the EULA accepted flag and its HTML message out of a plist dictionary and keeps them in
 * static fields. Any class can then read or replace them through the static getters and setters
 * without holding an instance.
 */
package com.velvivo.io.model.plist.users;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

public class EulaPList extends BasePList {

  private static final String EULA_ACCEPTED = "eula_accepted";
  private static final String EULA_MESSAGE = "eula_message";

  /**
   * Static, so every instance shares these values and each new EulaPList overwrites them; they
   * stay null until the first parse or set.
   */
  private static Integer eulaAccepted;
  private static String eulaHTMLText;

  public EulaPList(PListObject configurationObject) {
    super();
    // A null or non-dictionary argument leaves any previously parsed values in place.
    if (configurationObject != null &&
        configurationObject.getType() == PListObjectType.DICT) {
      final Dict dict = (Dict) configurationObject;
      setEulaAccepted((Integer) this.getObject(dict
          .getConfigurationObject(EULA_ACCEPTED)));
      setEulaMessage((String) this.getObject(dict
          .getConfigurationObject(EULA_MESSAGE)));
    }
  }

  public static Integer getEulaAccepted() {
    return eulaAccepted;
  }

  public static String getEulaMessage() {
    return eulaHTMLText;
  }

  public static void setEulaAccepted(int pEulaAccepted) {
    eulaAccepted = pEulaAccepted;
  }

  public static void setEulaMessage(String pEulaMessage) {
    eulaHTMLText = pEulaMessage;
  }
}
