/*
 * Reads a severity level from a property-list dictionary: its id, name, module and action module
 * ids, module name, background and text colours, a weight and a day count. During construction the
 * background colour is normalised so that three-digit shorthand becomes the six-digit form, while
 * the text colour is stored as given. With null or non-dictionary input nothing is read, so the
 * numeric fields stay 0 and the strings stay null.
 */
package com.velvivo.io.model.plist.smartsync;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

import lombok.Data;

/**
 * Property list model for Severity
 */
@Data
public class SeverityPList extends BasePList {

    /**
     * These key names are public, unlike the remaining keys below, so code outside this class can
     * refer to them.
     */
    public static final String NAME = "name";
    public static final String MODULE_NAME = "module_name";
    public static final String WEIGHT = "weight";
    public static final String NUM_DAYS = "num_days";
    public static final String TEXT_COLOR = "text_color";

    private static final String BACK_COLOR = "back_color";
    private static final String MODULE_ID = "module_id";
    private static final String ACTION_MODULE_ID = "action_module_id";
    private static final String SEVERITY_ID = "id";

    private long mId;
    private String mName;
    private long mActionModuleId;
    private long mModuleId;
    private String mModuleName;
    private String mBackColor;
    private String mTextColor;
    private int mWeight;
    private int mNumDays;

    /**
     * Both lengths include the leading #, so #RRGGBB is 7 characters and #RGB is 4.
     */
    private static final int HEX_COLOUR_LENGTH_RRGGBB = 7;
    private static final int HEX_COLOUR_LENGTH_RGB = 4;

    public SeverityPList(PListObject pListObject) {
        if (pListObject != null
                && pListObject.getType() == PListObjectType.DICT) {

            Dict d = (Dict) pListObject;

            PListObject idObject = d.getConfigurationObject(SEVERITY_ID);
            mId = getLong(idObject);

            PListObject nameObject = d.getConfigurationObject(NAME);
            mName = (String) getObject(nameObject);

            PListObject actionIdObject = d.getConfigurationObject(ACTION_MODULE_ID);
            mActionModuleId = getLong(actionIdObject);

            PListObject moduleIdObject = d.getConfigurationObject(MODULE_ID);
            mModuleId = getLong(moduleIdObject);

            PListObject moduleNameObject = d.getConfigurationObject(MODULE_NAME);
            mModuleName = (String) getObject(moduleNameObject);

            PListObject backColorObject = d.getConfigurationObject(BACK_COLOR);
            mBackColor = (String) getObject(backColorObject);
            if (mBackColor.length() < HEX_COLOUR_LENGTH_RRGGBB) { // Expected #RRGGBB, but #RGB may be given
                if (mBackColor.length() == HEX_COLOUR_LENGTH_RGB) {
                    // Each short digit is doubled: #A1F becomes #AA11FF.
                    // Strings of any other length, including 7 or more, are kept unchanged.
                    mBackColor = "#" + mBackColor.charAt(1) + mBackColor.charAt(1) + mBackColor.charAt(2) + mBackColor.charAt(2) + mBackColor.charAt(3) + mBackColor.charAt(3);
                }
            }

            PListObject textColorObject = d.getConfigurationObject(TEXT_COLOR);
            // Unlike the background, the text colour is not expanded from the #RGB shorthand.
            mTextColor = (String) getObject(textColorObject);

            PListObject weightObject = d.getConfigurationObject(WEIGHT);
            // The raw object is cast to int, so the weight entry must hold an integer value;
            // num_days below follows the same rule.
            mWeight = (int) getObject(weightObject);

            PListObject numDaysObject = d.getConfigurationObject(NUM_DAYS);
            mNumDays = (int) getObject(numDaysObject);


        }
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public long getActionModuleId() {
        return mActionModuleId;
    }

    public long getModuleId() {
        return mModuleId;
    }

    public String getModuleName() {
        return mModuleName;
    }

    public String getBackColor() {
        return mBackColor;
    }

    public String getTextColor() {
        return mTextColor;
    }

    public int getWeight() {
        return mWeight;
    }

    public int getNumDays() {
        return mNumDays;
    }

}
