/*
 * Turns a synchronize reply, a plist whose root dictionary holds a "body" dictionary, into typed
 * lists of properties, module types, audits, users, action priorities and progress categories,
 * plus file upload limits. The main constructor first reads six integer filter flags, and each
 * flag decides which body sections are parsed. Sections that are off stay as empty lists, a null
 * extension array and a zero size limit. When actions are requested, each outstanding action of
 * every parsed property gets its category resolved against a caller-supplied module list and its
 * severity looked up through the content resolver.
 */
package com.velvivo.io.response.synchronize;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.velvivo.db.model.properties.SeverityTable;
import com.velvivo.io.model.plist.BasePList;
import com.velvivo.io.model.plist.audits.AuditPList;
import com.velvivo.io.model.plist.dictionaries.ActionPrioritiesPList;
import com.velvivo.io.model.plist.dictionaries.ActionProgressCategoriesPList;
import com.velvivo.io.model.plist.dictionaries.ModuleInspectionPList;
import com.velvivo.io.model.plist.dictionaries.ModulesActionPList;
import com.velvivo.io.model.plist.dictionaries.SubLevelEntriesPList;
import com.velvivo.io.model.plist.dictionaries.TopLevelEntryPList;
import com.velvivo.io.model.plist.properties.OutstandingActionPList;
import com.velvivo.io.model.plist.properties.PropertyPList;
import com.velvivo.io.model.plist.users.UserPList;
import com.velvivo.io.response.BaseResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class SynchronizeResponse extends BaseResponse {

    private static final String PROPERTIES = "properties";
    private static final String MODULES_INSPECTIONS = "modules_inspections";
    private static final String MODULES_ACTIONS = "modules_actions";
    private static final String ACTION_PRIORITIES = "action_priorities";
    private static final String AUDITS = "audits";
    private static final String USERS = "users";
    private static final String ACTIONS_PROGRESS_CATEGORIES = "actions_progress_categories";
    private static final String ALLOWED_FILE_EXTS = "file_restr_exts";
    private static final String FILE_SIZE_LIMIT = "file_restr_size_mb";

    private static final String BODY = "body";
    private static final String TAG = SynchronizeResponse.class.getSimpleName();

    /**
     * Replaced outright by the parsed list when any property flag is set, unlike the other lists,
     * which keep their initial empty instance and have items appended.
     */
    private List<PropertyPList> propertyPLists = new ArrayList<PropertyPList>();
    private List<ModuleInspectionPList> moduleInspectionPLists = new ArrayList<ModuleInspectionPList>();
    private List<ModulesActionPList> modulesActionPLists = new ArrayList<ModulesActionPList>();
    private List<ActionPrioritiesPList> actionPrioritiesPLists = new ArrayList<ActionPrioritiesPList>();
    private List<AuditPList> auditPLists = new ArrayList<AuditPList>();
    private List<UserPList> userPLists = new ArrayList<UserPList>();
    private List<ActionProgressCategoriesPList> actionProgressCategoriesPLists = new ArrayList<ActionProgressCategoriesPList>();
    /**
     * Lower-cased extensions from the comma-separated file_restr_exts value; stays null when
     * further details are off or the value is missing or empty.
     */
    private String[] allowedFileExts;
    /**
     * Upload size limit as sent in file_restr_size_mb; stays 0 when the value is absent or further
     * details are off.
     */
    private double fileSizeLimit = 0;
    /**
     * Used by the severity lookup to reach the content resolver, so it must be non-null whenever
     * the actions flag is set.
     */
    private Context mContext;

    /**
     * Filter flags set once from the filters map; each one is true only when its filter value is
     * exactly 1.
     */
    private boolean getTypes;
    private boolean getAuditTemplates;
    private boolean getPropertyDetails;
    private boolean getPropertyEvents;
    private boolean getPropertyActions;
    private boolean getFurtherDetails;

    public SynchronizeResponse(Context context, PList plist, Map<String, Integer> filters, List<ModulesActionPList> mModulesActionPList) {
        super(plist);
        mContext = context;

        // Flags are set before the null check, so even a response built without a plist reports
        // which sections were requested.
        setUpFilterFlags(filters);

        if (plist == null) {
            return;
        }

        Dict root = (Dict) plist.getRootElement();

        if (root != null) {
            Dict body = (Dict) root.getConfigurationObject(BODY);

            if (body != null) {
                // Properties are parsed if any of the three property flags is on, since details,
                // events and actions are all read from the same properties array.
                if (getPropertyDetails || getPropertyEvents || getPropertyActions) {
                    propertyPLists = BasePList.getPLists(body.getConfigurationArray(PROPERTIES), PropertyPList.class);
                    // Runs right after properties are parsed and resolves categories against the
                    // passed-in mModulesActionPList, not against modulesActionPLists from this
                    // response, which is filled only later under the types flag.
                    if (getPropertyActions) {
                        // Get category and severity names
                        getCategoryAndSeverityData(mModulesActionPList);
                    }
                }
                // Inspection and action module types are read together under this one flag.
                if (getTypes) {
                    moduleInspectionPLists.addAll(BasePList.getPLists(body.getConfigurationArray(MODULES_INSPECTIONS), ModuleInspectionPList.class));
                    modulesActionPLists.addAll(BasePList.getPLists(body.getConfigurationArray(MODULES_ACTIONS), ModulesActionPList.class));
                }
                if (getAuditTemplates) {
                    auditPLists.addAll(BasePList.getPLists(body.getConfigurationArray(AUDITS), AuditPList.class));
                }
                if (getFurtherDetails) {
                    // The value is cast to String, and an empty string is treated the same as an
                    // absent one.
                    String allowedFileExtsLine = (String) BasePList.getObject(body.getConfigurationObject(ALLOWED_FILE_EXTS));
                    if (allowedFileExtsLine != null && !allowedFileExtsLine.isEmpty()) {
                        // For example "PDF,Jpg" becomes {"pdf", "jpg"}; split does not trim, so
                        // spaces next to commas stay in the entries.
                        allowedFileExts = allowedFileExtsLine.split(",");

                        for (int i = 0; i < allowedFileExts.length; i++) {
                            allowedFileExts[i] = allowedFileExts[i].toLowerCase();
                        }
                    }

                    // Sent as text, e.g. "2.5" gives fileSizeLimit 2.5; Double.valueOf throws
                    // NumberFormatException if the text is not a number.
                    String lFileSizeLimit = (String) BasePList.getObject(body.getConfigurationObject(FILE_SIZE_LIMIT));

                    if (lFileSizeLimit != null) {
                        Double fSizeLimit = Double.valueOf(lFileSizeLimit);

                        if (fSizeLimit != null) {
                            fileSizeLimit = fSizeLimit;
                        } else {
                            Log.e(TAG, "file_restr_size_mb node is absent in PList from server. File size limit isn't set");
                        }
                    }

                    // These three lists are gated by the further-details flag, not by the types
                    // flag.
                    actionProgressCategoriesPLists.addAll(BasePList.getPLists(body.getConfigurationArray(ACTIONS_PROGRESS_CATEGORIES), ActionProgressCategoriesPList.class));
                    actionPrioritiesPLists.addAll(BasePList.getPLists(body.getConfigurationArray(ACTION_PRIORITIES), ActionPrioritiesPList.class));
                    userPLists.addAll(BasePList.getPLists(body.getConfigurationArray(USERS), UserPList.class));
                }
            }
        }
    }

    /**
     * Constructors for the login and exception cases leave every flag false, every list empty and
     * the context null, so no lookups happen.
     */
    public SynchronizeResponse(LoginStatus loginStatus, String description) {
        super(loginStatus, description);
    }

    public SynchronizeResponse(Throwable exception) {
        super(exception);
    }

    public void setPropertyPLists(List<PropertyPList> propertyPLists) {
        this.propertyPLists = propertyPLists;
    }

    public void setModuleInspectionPLists(List<ModuleInspectionPList> moduleInspectionPLists) {
        this.moduleInspectionPLists = moduleInspectionPLists;
    }

    public void setModulesActionPLists(List<ModulesActionPList> modulesActionPLists) {
        this.modulesActionPLists = modulesActionPLists;
    }

    public void setActionPrioritiesPLists(List<ActionPrioritiesPList> actionPrioritiesPLists) {
        this.actionPrioritiesPLists = actionPrioritiesPLists;
    }

    public void setAuditPLists(List<AuditPList> auditPLists) {
        this.auditPLists = auditPLists;
    }

    public void setUserPLists(List<UserPList> userPLists) {
        this.userPLists = userPLists;
    }

    public void setActionProgressCategoriesPLists(List<ActionProgressCategoriesPList> actionProgressCategoriesPLists) {
        this.actionProgressCategoriesPLists = actionProgressCategoriesPLists;
    }

    public void setAllowedFileExts(String[] allowedFileExts) {
        this.allowedFileExts = allowedFileExts;
    }

    public void setFileSizeLimit(double fileSizeLimit) {
        this.fileSizeLimit = fileSizeLimit;
    }

    public Context getMContext() {
        return mContext;
    }

    public void setMContext(Context mContext) {
        this.mContext = mContext;
    }

    public boolean isGetTypes() {
        return getTypes;
    }

    public void setGetTypes(boolean getTypes) {
        this.getTypes = getTypes;
    }

    public boolean isGetAuditTemplates() {
        return getAuditTemplates;
    }

    public void setGetAuditTemplates(boolean getAuditTemplates) {
        this.getAuditTemplates = getAuditTemplates;
    }

    public boolean isGetPropertyDetails() {
        return getPropertyDetails;
    }

    public void setGetPropertyDetails(boolean getPropertyDetails) {
        this.getPropertyDetails = getPropertyDetails;
    }

    public boolean isGetPropertyEvents() {
        return getPropertyEvents;
    }

    public void setGetPropertyEvents(boolean getPropertyEvents) {
        this.getPropertyEvents = getPropertyEvents;
    }

    public boolean isGetPropertyActions() {
        return getPropertyActions;
    }

    public void setGetPropertyActions(boolean getPropertyActions) {
        this.getPropertyActions = getPropertyActions;
    }

    public boolean isGetFurtherDetails() {
        return getFurtherDetails;
    }

    public void setGetFurtherDetails(boolean getFurtherDetails) {
        this.getFurtherDetails = getFurtherDetails;
    }

    /**
     * Each of the six keys must be present in filters: a missing key yields null, and comparing it
     * with 1 unboxes it and throws NullPointerException.
     */
    private void setUpFilterFlags(Map<String, Integer> filters) {
        getTypes = filters.get("get_synchronize_get_types") == 1;
        getAuditTemplates = filters.get("get_synchronize_get_audits") == 1;
        getPropertyDetails = filters.get("get_synchronize_get_property_details") == 1;
        getPropertyEvents = filters.get("get_synchronize_get_events") == 1;
        getPropertyActions = filters.get("get_synchronize_get_actions") == 1;
        getFurtherDetails = filters.get("get_synchronize_get_further_details") == 1;
    }

    /*
        Resolves the category and severity names of the property actions from their IDs.
     */
    private void getCategoryAndSeverityData(List<ModulesActionPList> mModulesActionPList) {
        // Every action of every property is visited; a failed match only logs and leaves that
        // action's fields as parsed, so the loop carries on.
        if (propertyPLists != null) {
            for (PropertyPList p : propertyPLists) {
                for (OutstandingActionPList a : p.getActions()) {
                    if (!matchCategoryId(a.getCategoryId(), a, mModulesActionPList)) {
                        Log.e(TAG, "Cannot find a match for Action Category ID.");
                    }
                    if (!matchSeverityId(a.getSeverityId(), a)) {
                        Log.e(TAG, "Cannot find a match for Action Severity ID.");
                    }
                }
            }
        }
    }

    /**
     * Returns true on the first match, scanning modules in list order and, within each top-level
     * entry, checking the entry itself before its sub-levels. A null module list always gives
     * false.
     */
    private boolean matchCategoryId(long categoryId, OutstandingActionPList action, List<ModulesActionPList> mModulesActionPList) {
        if (mModulesActionPList != null) {
            for (ModulesActionPList m : mModulesActionPList) {
                for (TopLevelEntryPList topLevel : m.getTopLevelEntries()) {
                    // A top-level hit keeps the action's category id, sets its name, and clears
                    // any sub-category to -1 and null.
                    if (topLevel.getId() == categoryId) {
                        action.setCategoryName(topLevel.getName());
                        action.setSubCategoryId(-1L);
                        action.setSubCategoryName(null);
                        return true;
                    }
                    for (SubLevelEntriesPList subLevel : topLevel.getSubLevelEntriesPList()) {
                        if (subLevel.getId() == categoryId) {
                            // A sub-level hit rewrites the category id to the parent: an action
                            // with id 7 found under top-level 3 ends with categoryId 3,
                            // subCategoryId 7 and both names filled.
                            action.setCategoryId(topLevel.getId());
                            action.setCategoryName(topLevel.getName());
                            action.setSubCategoryId(subLevel.getId());
                            action.setSubCategoryName(subLevel.getName());
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Looks up the severity row whose id column equals severityId, reading only its name and
     * backColor columns.
     */
    private boolean matchSeverityId(long severityId, OutstandingActionPList action) {
        Cursor cursor = mContext.getContentResolver().query(SeverityTable.CONTENT_URI,
                new String[]{"name", "backColor"},
                "id=?",
                new String[]{String.valueOf(severityId)},
                null);

        // Only exactly one row counts as a match; zero rows or several rows return false without
        // touching the action.
        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            SeverityTable severity = new SeverityTable(cursor);
            action.setSeverityName(severity.getName());
            cursor.close();

            return true;
        }

        // Closes the cursor on the no-match path too, since the success path closed it before
        // returning.
        if (cursor != null) {
            cursor.close();
        }

        return false;
    }
}
