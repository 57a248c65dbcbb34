/*
 * Holds shared constant values for the app: time spans, size and image limits, preference keys,
 * intent action and broadcast names, intent extra names, dictionary map keys and user-facing error
 * text. Senders and receivers of intents, and writers and readers of preferences, match only by
 * these string values. Changing a string therefore breaks the link with any value already stored
 * or sent under the old one.
 */
package com.velvivo;

public final class Constants {

    public static final String TIMEOUT_URL_PATH = "/users/timeout/";
    /**
     * 60 * 60 * 1000 = 3,600,000, which fits easily in an int.
     */
    public static final int HOUR_IN_MILLISECONDS = 60 * 60 * 1000;
    /**
     * The product is computed in int arithmetic before widening to long: 24 * 3,600,000 =
     * 86,400,000 still fits in an int, but a much larger factor would overflow before the widening
     * happens.
     */
    public static final long DAY_IN_MILLISECONDS = 24 * HOUR_IN_MILLISECONDS;
    /**
     * Int and long forms of the same -1 sentinel, so both int and long id fields have a marker of
     * their own type.
     */
    public static final int NO_ID = -1;
    public static final long NO_IDL = -1;
    /**
     * Kept as two separate values. A byte count follows from their product: 200 * 1024 = 204,800.
     */
    public static final int MAX_SIZE_IN_KB = 200;
    public static final int SIZE_OF_KB = 1024;
    /**
     * A 1200 by 900 bound keeps a 4:3 width-to-height ratio.
     */
    public static final int MAX_IMAGE_WIDTH = 1200;
    public static final int MAX_IMAGE_HEIGHT = 900;
    /**
     * Some keys use their own constant name as the value and others use a lowercase string. Only
     * the string value is stored, so renaming a constant is harmless, but editing its value
     * orphans data saved under the old key.
     */
    public static final String PREFERENCES_KEY_COMPANY_ID = "PREFERENCES_KEY_COMPANY_ID";
    public static final String PREFERENCES_KEY_PREVIEW = "PREFERENCES_KEY_PREVIEW";
    public static final String PREFERENCES_KEY_MODULE = "selected_module";
    public static final String PREFERENCES_KEY_MODULE_LABEL = "selected_module_label";
    public static final String PREFERENCES_KEY_ACTION = "selected_action";
    public static final String PREFERENCES_KEY_ACTION_LABEL = "selected_action_label";
    public static final String PREFERENCES_KEY_CATEGORY = "selected_category";
    public static final String PREFERENCES_KEY_CATEGORY_LABEL = "selected_category_label";
    public static final String PREFERENCES_KEY_SEVERITY = "selected_severity";
    public static final String PREFERENCES_KEY_SEVERITY_LABEL = "selected_severity_label";
    /**
     * Boolean-style flags sit in the same key space as the selection keys above, so every value
     * must stay distinct from them.
     */
    public static final String PREFERENCES_KEY_NO_ACTIONS_FLAG = "no_actions_selected";
    public static final String PREFERENCES_KEY_NO_MODULES_FLAG = "no_modules_selected";
    public static final String PREFERENCES_KEY_DOWNLOAD_ACTIONS = "download_actions";
    public static final String PREFERENCES_KEY_DOWNLOAD_PROP_IMGS = "download_prop_imgs";
    public static final String PREFERENCES_KEY_INCIDENT_SELECTED = "incident_selected";

    /**
     * A pair of keys for the full and the current lists of prop names, stored separately.
     */
    public static final String PREFERENCES_KEY_PROP_NAMES = "prop_names";
    public static final String PREFERENCES_KEY_CURRENT_PROP_NAMES = "current_prop_names";

    /**
     * The four action-filter keys share the action_filter_selected_ prefix, which keeps them apart
     * from the selected_ keys above.
     */
    public static final String PREFS_KEY_ACTION_FILTER_CATEGORY = "action_filter_selected_category";
    public static final String PREFS_KEY_ACTION_FILTER_SEVERITY = "action_filter_selected_severity";
    public static final String PREFS_KEY_ACTION_FILTER_UPDATES = "action_filter_selected_updates";
    public static final String PREFS_KEY_ACTION_FILTER_SUBCATEGORIES = "action_filter_selected_subcategories";

    public static final int MAX_PROPERTIES_SELECTED = 5;

    /**
     * Defined hash value (part of the magic necessary to produce a high quality hash code).
     */
    public static final int DEFINED_HASH_VALUE_31 = 31;

    /**
     * Initial hash value (part of the magic necessary to produce a high quality hash code).
     */
    public static final int INITIAL_HASH_VALUE_17 = 17;
    /**
     * Argument constant to hold the property id.
     */
    public static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
    /**
     * Argument constant to hold the property name.
     */
    public static final String ARG_PROPERTY_NAME = "ARG_PROPERTY_NAME";

    /**
     * Service action names under one common namespace. ACTION_EULA_SYNC and ACTION_POST_SYNC
     * repeat ACTION_ inside the string, unlike the others, so a string cannot be rebuilt from its
     * constant name.
     */
    public static final String ACTION_SYNCHRONIZE = "com.velvivo.service.action.SYNCHRONIZE";
    public static final String ACTION_DICTIONARIES = "com.velvivo.service.action.DICTIONARIES";
    public static final String ACTION_LOGIN = "com.velvivo.service.action.LOGIN";
    public static final String ACTION_AUDITS = "com.velvivo.service.action.AUDITS";
    public static final String ACTION_EULA_SYNC = "com.velvivo.service.action.ACTION_EULA_SYNC";
    public static final String ACTION_POST_SYNC = "com.velvivo.service.action.ACTION_POST_SYNC";
    /**
     * Broadcast names sit in a namespace separate from the service actions. An intent filter
     * matches the exact string, so a receiver must register the same constant that the sender
     * uses.
     */
    public static final String BROADCAST_ACTION_POST_SYNC = "com.velvivo.service.broadcast.POST_SYNC";
    public static final String BROADCAST_ACTION_POST_SYNC_STARTED = "com.velvivo.service.broadcast.POST_SYNC_STARTED";
    public static final String BROADCAST_ACTION_EULA_FINISHED = "com.velvivo.service.broadcast.EULA_FINISHED";
    /**
     * The value ends in SYNCHRONIZE_FINISHED, not LOGIN_FINISHED. Compare intents against this
     * constant, never against a name spelled out by hand.
     */
    public static final String BROADCAST_ACTION_LOGIN_FINISHED = "com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED";
    public static final String BROADCAST_ACTION_SYNCHRONIZE_STARTED = "com.velvivo.service.broadcast.SYNCHRONIZE_STARTED";
    public static final String BROADCAST_ACTION_DICTIONARY_STARTED = "com.velvivo.service.broadcast.DICTIONARY_STARTED";
    public static final String BROADCAST_ACTION_AUDITS_STARTED = "com.velvivo.service.broadcast.AUDITS_STARTED";
    public static final String BROADCAST_ACTION_LOGIN_STARTED = "com.velvivo.service.broadcast.LOGIN_STARTED";
    public static final String BROADCAST_ACTION_EULA_SYNC_STARTED = "com.velvivo.service.broadcast.EULA_SYNC_STARTED";
    public static final String BROADCAST_ACTION_PROPERTY_SYNC_STARTED = "com.velvivo.service.broadcast.PROPERTY_SYNC_STARTED";
    public static final String BROADCAST_ACTION_DICTIONARY = "com.velvivo.service.broadcast.DICTIONARY";
    public static final String BROADCAST_ACTION_AUDITS = "com.velvivo.service.broadcast.AUDITS";
    public static final String BROADCAST_ACTION_LOGIN = "com.velvivo.service.broadcast.LOGIN";
    public static final String BROADCAST_ACTION_EULA_SYNC = "com.velvivo.service.broadcast.EULA_SYNC";
    public static final String BROADCAST_ACTION_SYNCHRONIZE = "com.velvivo.service.broadcast.SYNCHRONIZE";
    /**
     * Broadcast action for hiding SmartSync.
     */
    public static final String BROADCAST_ACTION_HIDE_SMARTSYNC = "com.velvivo.service.broadcast.ACTION_HIDE_SMARTSYNC";
    /**
     * Broadcast action for showing SmartSync.
     */
    public static final String BROADCAST_ACTION_SHOW_SMARTSYNC = "com.velvivo.service.broadcast.ACTION_SHOW_SMARTSYNC";
    public static final String BROADCAST_ACTION_DOWNLOADING_IMAGES = "com.velvivo.service.broadcast.DOWNLOADING_IMAGES";
    /**
     * Each broadcast string here must stay unique; if two constants shared a value, receivers
     * could not tell their intents apart.
     */
    public static final String BROADCAST_ACTION_SYNC_CANCEL = "com.velvivo.service.broadcast.SYNC_CANCEL";
    /**
     * Parameters passed as extras on Intents.
     */
    public static final String EXTRA_PARAM_USERNAME = "com.velvivo.service.extra.PARAM_USERNAME";
    /**
     * Username, password and company id share the service extra namespace used by the login
     * action.
     */
    public static final String EXTRA_PARAM_PASSWORD = "com.velvivo.service.extra.PARAM_PASSWORD";
    public static final String EXTRA_PARAM_COMPANY_ID = "com.velvivo.service.extra.PARAM_COMPANY_ID";
    /**
     * These property extras drop the service segment, so their strings follow a shorter pattern
     * than the surrounding extras.
     */
    public static final String EXTRA_PARAM_PROPERTY_ID = "com.velvivo.extra.PROPERTY_ID";
    public static final String EXTRA_PARAM_PROPERTY_NAME = "com.velvivo.extra.PROPERTY_NAME";

    public static final String EXTRA_PARAM_LOGIN_RESPONSE = "com.velvivo.service.extra.LOGIN_RESPONSE";
    public static final String EXTRA_PARAM_EULA_ACCEPTED = "com.velvivo.service.extra.PARAM_EULA_ACCEPTED";
    public static final String EXTRA_PARAM_PROGRESS_MESSAGE = "com.velvivo.service.extra.PROGRESS_MESSAGE";
    public static final String EXTRA_PARAM_SHOW_SMART_SYNC = "com.velvivo.service.extra.PARAM_SHOW_SMART_SYNC";
    public static final String EXTRA_PARAM_IS_SMART_SYNC_STARTED = "com.velvivo.service.extra.PARAM_IS_SMART_SYNC_STARTED";
    public static final String EXTRA_PARAM_BASE_RESPONSE = "com.velvivo.service.extra.BASE_RESPONSE";
    /**
     * These two extras use their constant name as the value, with no namespace prefix.
     */
    public static final String EXTRA_PARAM_USER_RAW_ID = "EXTRA_PARAM_USER_RAW_ID";
    public static final String EXTRA_PARAM_HELP_RESOURCE_ID =
            "EXTRA_PARAM_HELP_RESOURCE_ID";


    /**
     * A request code is matched when the result comes back, so it only has to differ from the
     * other request codes used by the same caller.
     */
    public static final int REQUEST_CODE_PREVIEW = 100;
    public static final String SALT_FOR_PASSWORDS = "PASSWORD_SALT_PLACEHOLDER";

    /**
     * Dictionary Map Keys
     */
    public static final String MAP_KEY_GET_ACCIDENT_FORM = "get_accident_form";
    /**
     * These keys share the get_synchronize_ prefix, which MAP_KEY_GET_ACCIDENT_FORM above lacks.
     */
    public static final String MAP_KEY_GET_ACTION_DETAILS = "get_synchronize_get_actions";
    public static final String MAP_KEY_GET_AUDITS = "get_synchronize_get_audits";
    public static final String MAP_KEY_GET_FURTHER_DETAILS = "get_synchronize_get_further_details";
    public static final String MAP_KEY_GET_PROPERTY_DETAILS = "get_synchronize_get_property_details";
    public static final String MAP_KEY_GET_EVENT_DETAILS = "get_synchronize_get_events";
    public static final String MAP_KEY_GET_TYPES = "get_synchronize_get_types";

	/*
    ------------------------------------------------------------------------------------------------
	ERROR MESSAGES
	----------------------------------------------------------------------------------------------*/

    public static final String UNKNOWN_SERVER_ERROR =
            "Unknown server error";
    /**
     * The two parts are joined at compile time. The trailing space after "your" keeps the words
     * separate.
     */
    public static final String LOGIN_UNAUTHORIZED = "Unable to log in. Please check your " +
            "details and try again.";
    /**
     * The second part begins with a newline, so the retry instruction appears on its own line.
     */
    public static final String TIMEOUT_ERROR =
            "Either your session has expired due to inactivity or you have logged in from another location." +
                    "\nTo retry log in, please click OK";

    /**
     * The value carries no unit in its name, unlike the millisecond constants above, so check how
     * it is used before combining it with them.
     */
    public static final long DEFAULT_TIMEOUT = 1800;

    /**
     * A private constructor on a final class allows no instances and no subclasses, so the members
     * are reached only statically.
     */
    private Constants() {
    }

}
