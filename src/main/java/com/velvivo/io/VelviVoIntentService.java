/*
 * Runs login, staged synchronisation, post-sync and EULA requests on the IntentService worker
 * thread, one queued intent at a time, and reports progress and results through in-process local
 * broadcasts. Static start methods pack parameters into an intent, and onHandleIntent dispatches
 * on its action to a handle method. Each handle method sends a "started" broadcast, calls
 * VelviVoApiHelper, stores results through the content resolver, shared preferences or DBHelper,
 * and sends its completion broadcast from a finally block. Synchronisation reads per-user
 * selections from preferences keyed by the user row id that login stores, so a successful login
 * must come first. A cancel broadcast sets the app-wide cancel flag and aborts the in-flight API
 * call or image download.
 */
package com.velvivo.io;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.Constants;
import com.velvivo.VelviVoApp;
import com.velvivo.db.DBHelper;
import com.velvivo.db.model.user.login.UserLoginTable;
import com.velvivo.io.model.plist.dictionaries.ModuleInspectionPList;
import com.velvivo.io.model.plist.dictionaries.ModulesActionPList;
import com.velvivo.io.model.plist.properties.OutstandingActionPList;
import com.velvivo.io.model.plist.properties.PropertyPList;
import com.velvivo.io.model.plist.properties.actions.ProgressUpdatePList;
import com.velvivo.io.model.plist.properties.actions.UserActionPhotoPList;
import com.velvivo.io.response.BaseResponse;
import com.velvivo.io.response.eula.EulaResponse;
import com.velvivo.io.response.login.LoginResponse;
import com.velvivo.io.response.synchronize.PostSynchronizeResponse;
import com.velvivo.io.response.synchronize.SynchronizeResponse;
import com.velvivo.util.CriptoUtils;
import com.velvivo.util.FilePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FilenameUtils;

import retrofit2.Call;

/**
 * IntentService handles queued intents one after another on a single worker thread, so imgCall and
 * incidentSelected are written by one handler at a time; the cancel receiver reads imgCall from
 * the main thread.
 */
public class VelviVoIntentService extends IntentService {
	
	private static final String TAG = VelviVoIntentService.class.getSimpleName();

	/**
	 * Intent actions that onHandleIntent switches on; DICTIONARIES and AUDITS are accepted but
	 * fall into the no-op branch.
	 */
	private static final String ACTION_LOGIN = "com.velvivo.service.action.LOGIN";
	private static final String ACTION_SYNCHRONIZE = "com.velvivo.service.action.SYNCHRONIZE";
	private static final String ACTION_DICTIONARIES = "com.velvivo.service.action.DICTIONARIES";
	private static final String ACTION_AUDITS = "com.velvivo.service.action.AUDITS";

	private static final String ACTION_POST_SYNC = "com.velvivo.service.action.ACTION_POST_SYNC";
	private static final String ACTION_EULA_SYNC = "com.velvivo.service.action.ACTION_EULA_SYNC";

	/**
	 * These extra keys are used on the starting intent and again on the login completed broadcast,
	 * so receivers read the login inputs back under the same keys.
	 */
	private static final String PARAM_USERNAME = "com.velvivo.service.extra.PARAM_USERNAME";
	private static final String PARAM_COMPANY_ID = "com.velvivo.service.extra.PARAM_COMPANY_ID";
	private static final String PARAM_PASSWORD = "com.velvivo.service.extra.PARAM_PASSWORD";
	private static final String PARAM_IS_SMART_SYNC_STARTED = "com.velvivo.service.extra.PARAM_IS_SMART_SYNC_STARTED";
	private static final String PARAM_SHOW_SMART_SYNC = "com.velvivo.service.extra.PARAM_SHOW_SMART_SYNC";
	private static final String EXTRA_LOGIN_RESPONSE = "com.velvivo.service.extra.LOGIN_RESPONSE";
	private static final String PARAM_EULA_ACCEPTED = "com.velvivo.service.extra.PARAM_EULA_ACCEPTED";
	private static final String EXTRA_BASE_RESPONSE = "com.velvivo.service.extra.BASE_RESPONSE";

	/**
	 * Actions for LocalBroadcastManager broadcasts; only receivers in this process registered for
	 * these exact strings get them.
	 */
	private static final String ACTION_LOGIN_STARTED = "com.velvivo.service.broadcast.LOGIN_STARTED";
	private static final String ACTION_DICTIONARY_STARTED = "com.velvivo.service.broadcast.DICTIONARY_STARTED";
	private static final String ACTION_SYNCHRONIZE_STARTED = "com.velvivo.service.broadcast.SYNCHRONIZE_STARTED";
	private static final String ACTION_PROPERTY_SYNC_STARTED = "com.velvivo.service.broadcast.PROPERTY_SYNC_STARTED";
	private static final String ACTION_AUDITS_STARTED = "com.velvivo.service.broadcast.AUDITS_STARTED";
	/**
	 * Sent by sendLoginBroadcastFinished; the sync handler reports its end with
	 * ACTION_SYNCHRONIZE_COMPLETED instead.
	 */
	private static final String ACTION_SYNCHRONIZE_FINSHED = "com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED";
	private static final String ACTION_EULA_FINISHED = "com.velvivo.service.broadcast.EULA_FINISHED";
	private static final String ACTION_SYNCHRONIZE_COMPLETED = "com.velvivo.service.broadcast.SYNCHRONIZE";
	private static final String ACTION_LOGIN_COMPLETED = "com.velvivo.service.broadcast.LOGIN";

	/**
	 * Public so other components can send it; this service registers for it itself while it is
	 * alive.
	 */
	public static final String ACTION_SYNC_CANCEL = "com.velvivo.service.broadcast.SYNC_CANCEL";
	private static final String ACTION_SHOW_SMARTSYNC = "com.velvivo.service.broadcast.ACTION_SHOW_SMARTSYNC";

	private static final String ACTION_POST_SYNC_STARTED = "com.velvivo.service.broadcast.POST_SYNC_STARTED";
	private static final String ACTION_EULA_SYNC_STARTED = "com.velvivo.service.broadcast.EULA_SYNC_STARTED";
	private static final String ACTION_POST_SYNC_COMPLETED = "com.velvivo.service.broadcast.POST_SYNC";
	private static final String ACTION_EULA_SYNC_COMPLETED = "com.velvivo.service.broadcast.EULA_SYNC";

	/**
	 * Extra key for the human-readable progress text on property-sync broadcasts.
	 */
	public static final String PROGRESS_MESSAGE = "com.velvivo.service.extra.PROGRESS_MESSAGE";
	/**
	 * Doubles as the shared preferences key under which login stores the user's row id; sync
	 * appends that id to its per-user preference keys.
	 */
	public static final String EXTRA_PARAM_USER_RAW_ID = "EXTRA_PARAM_USER_RAW_ID";
	public static final String ACTION_DOWNLOADING_IMAGES = "com.velvivo.service.broadcast.DOWNLOADING_IMAGES";

	private static final String SALT_PASSWORD = "PASSWORD_SALT_PLACEHOLDER";

	/**
	 * Current image download call, cancelled when a sync cancel broadcast
	 * is received.
	 */
	private okhttp3.Call imgCall;

	/**
	 * incidentSelected - set when the incident module is among the selected
	 * modules; handleActionSynchronize then sends an extra call for the
	 * accident form.
	 */
	private boolean incidentSelected;

	/**
	 * The string is the worker thread name given to IntentService.
	 */
	public VelviVoIntentService() {
		super("IOIntentService");
	}

	// -------------------------------------------------------------------------------------
	/**
	 * Api Call methods. Each method starts this service to perform the
	 * requested action.
	 */
	// // -------------------------------------------------------------------------------------

	public static void startActionLogin(Context context, String username, String password, String company_id,
			boolean isSmartSyncStarted, boolean showSmartSync, boolean isEulaAccepted) {
		// Parameters travel only as extras; the outcome arrives later as an ACTION_LOGIN_COMPLETED
		// broadcast, never as a return value.
		Intent intent = new Intent(context, VelviVoIntentService.class);
		intent.setAction(ACTION_LOGIN);
		intent.putExtra(PARAM_USERNAME, username);
		intent.putExtra(PARAM_COMPANY_ID, company_id);
		intent.putExtra(PARAM_PASSWORD, password);
		intent.putExtra(PARAM_IS_SMART_SYNC_STARTED, isSmartSyncStarted);
		intent.putExtra(PARAM_SHOW_SMART_SYNC, showSmartSync);
		intent.putExtra(PARAM_EULA_ACCEPTED, isEulaAccepted);

		// If the service is already handling an intent, this one waits in its queue.
		context.startService(intent);
	}

	/**
	 * onHandleIntent does nothing for this action and sends no broadcast.
	 */
	public static void startActionDictionaries(Context context) {
		Intent intent = new Intent(context, VelviVoIntentService.class);
		intent.setAction(ACTION_DICTIONARIES);

		context.startService(intent);
	}

	public static void startActionSynchronize(Context context) {
		Intent intent = new Intent(context, VelviVoIntentService.class);
		intent.setAction(ACTION_SYNCHRONIZE);

		context.startService(intent);
	}

	public static void startActionAudits(Context context) {
		Intent intent = new Intent(context, VelviVoIntentService.class);
		intent.setAction(ACTION_AUDITS);

		context.startService(intent);
	}

	/**
	 * The handler reads this id back with a default of -1 when the extra is missing.
	 */
	public static void startActionPostSync(Context context, long userRawID) {
		Intent intent = new Intent(context, VelviVoIntentService.class);
		intent.setAction(ACTION_POST_SYNC);
		intent.putExtra(EXTRA_PARAM_USER_RAW_ID, userRawID);

		context.startService(intent);
	}

	public static void startActionEulaSync(Context context) {
		Intent intent = new Intent(context, VelviVoIntentService.class);
		intent.setAction(ACTION_EULA_SYNC);

		context.startService(intent);
	}

	// -------------------------------------------------------------------------------------
	/**
	 * Send Broadcast
	 */
	// -------------------------------------------------------------------------------------
	/**
	 * This method actually send the brodcast to the receiver.
	 */
	private static void sendLoginBroadcast(Context context, String companyId, String username, String password,
			LoginResponse loginResponse, boolean isSmartSyncStarted, boolean showSmartSync, boolean isEulaAccepted) {
		// With a null response the broadcast carries no extras at all, so receivers must treat a
		// missing EXTRA_LOGIN_RESPONSE as failure; otherwise the login inputs are echoed back so
		// the receiver can continue with them.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

		Intent intent = new Intent(ACTION_LOGIN_COMPLETED);
		if (loginResponse != null) {
			intent.putExtra(EXTRA_LOGIN_RESPONSE, loginResponse);
			intent.putExtra(PARAM_COMPANY_ID, companyId);
			intent.putExtra(PARAM_USERNAME, username);
			intent.putExtra(PARAM_PASSWORD, password);
			intent.putExtra(PARAM_IS_SMART_SYNC_STARTED, isSmartSyncStarted);
			intent.putExtra(PARAM_SHOW_SMART_SYNC, showSmartSync);
			intent.putExtra(PARAM_EULA_ACCEPTED, isEulaAccepted);
		}

		lbm.sendBroadcast(intent);
	}

	private static void sendLoginBroadcastStarted(Context context) {
		sendBroadcast(context, ACTION_LOGIN_STARTED);
	}

	/**
	 * Despite the name, this sends the synchronize-finished action.
	 */
	public static void sendLoginBroadcastFinished(Context context) {
		sendBroadcast(context, ACTION_SYNCHRONIZE_FINSHED);
	}

	public static void sendEulaBroadcastFinished(Context context) {
		sendBroadcast(context, ACTION_EULA_FINISHED);
	}

	public static void sendShowSmartSyncBroadcast(Context context) {
		sendBroadcast(context, ACTION_SHOW_SMARTSYNC);
	}

	private static void sendDictionariesBroadcastStarted(Context context) {
		sendBroadcast(context, ACTION_DICTIONARY_STARTED);
	}

	private static void sendSynchronizeBroadcastStarted(Context context) {
		sendBroadcast(context, ACTION_SYNCHRONIZE_STARTED);
	}

	/**
	 * This and sendNewProgressMessageSyncBroadcast send the same action with a message, so
	 * receivers cannot tell them apart.
	 */
	private static void sendPropertySyncBroadcastStarted(Context context, String progressMessage) {
		sendPropertySyncBroadcast(context, ACTION_PROPERTY_SYNC_STARTED, progressMessage);
	}

	private static void sendNewProgressMessageSyncBroadcast(Context context, String progressMessage) {
		sendPropertySyncBroadcast(context, ACTION_PROPERTY_SYNC_STARTED, progressMessage);
	}

	private static void sendSynchronizeCompletedBroadcast(Context context, SynchronizeResponse synchronizeResponse) {
		sendBroadcast(context, ACTION_SYNCHRONIZE_COMPLETED, synchronizeResponse);
	}

	public static void sendCancelSyncBroadcast(Context context) {
		sendBroadcast(context, ACTION_SYNC_CANCEL);
	}

	private static void sendAuditsBroadcastStarted(Context context) {
		sendBroadcast(context, ACTION_AUDITS_STARTED);
	}

	private static void sendPostSyncBroadcastStarted(Context context) {
		sendBroadcast(context, ACTION_POST_SYNC_STARTED);
	}

	private static void sendEulaSyncBroadcastStarted(Context context) {
		sendBroadcast(context, ACTION_EULA_SYNC_STARTED);
	}

	private static void sendEulaSyncBroadcast(Context context, EulaResponse eulaResponse) {
		sendBroadcast(context, ACTION_EULA_SYNC_COMPLETED, eulaResponse);
	}

	private static void sendDownloadingImagesBroadcast(Context context) {
		sendBroadcast(context, ACTION_DOWNLOADING_IMAGES);
	}

	private static void sendPostSyncBroadcast(Context context, PostSynchronizeResponse postSyncResponse) {
		sendBroadcast(context, ACTION_POST_SYNC_COMPLETED, postSyncResponse);
	}

	/**
	 * No response object is attached here, only the PROGRESS_MESSAGE extra when the text is
	 * non-null.
	 */
	private static void sendPropertySyncBroadcast(Context context, String action, String progressMessage) {
		sendMessageBroadcast(context, action, null, progressMessage);
	}

	private static void sendBroadcast(Context context, String action) {
		sendBroadcast(context, action, null);
	}

	/**
	 * The response, when non-null, goes under EXTRA_BASE_RESPONSE for every action; a null
	 * response yields a bare action-only broadcast.
	 */
	private static void sendBroadcast(Context context, String action, BaseResponse baseResponse) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

		Intent intent = new Intent(action);
		if (baseResponse != null) {
			intent.putExtra(EXTRA_BASE_RESPONSE, baseResponse);
		}

		lbm.sendBroadcast(intent);
	}

	private static void sendMessageBroadcast(Context context, String action, BaseResponse baseResponse,
			String progressMessage) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

		Intent intent = new Intent(action);
		if (baseResponse != null) {
			intent.putExtra(EXTRA_BASE_RESPONSE, baseResponse);
		}
		if (progressMessage != null) {
			intent.putExtra(PROGRESS_MESSAGE, progressMessage);
		}
		lbm.sendBroadcast(intent);
	}

	// -------------------------------------------------------------------------------------
	/**
	 * Component life cycle methods
	 */
	// -------------------------------------------------------------------------------------
	/**
	 * This method detects the action and call the corresponding method to
	 * handle it. It is important to remember to use the corresponding
	 * parameters for the intent passed as argument.
	 * 
	 * @param intent
	 *            Intent used to start this service by an
	 *            <code> Activity </code> or another <code> Service </code>.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored without any broadcast.
		if (intent != null) {
			final String action = intent.getAction();
			// Switching on a String compares with equals, so the action must match one of the
			// constants exactly.
			switch (action) {
			case ACTION_LOGIN:
				final String username = intent.getStringExtra(PARAM_USERNAME);
				final String password = intent.getStringExtra(PARAM_PASSWORD);
				final String companyId = intent.getStringExtra(PARAM_COMPANY_ID);
				final boolean isSmartSyncStarted = intent.getBooleanExtra(PARAM_IS_SMART_SYNC_STARTED, false);
				final boolean showSmartSyncPopup = intent.getBooleanExtra(PARAM_SHOW_SMART_SYNC, false);
				final boolean isEulaAccepted = intent.getBooleanExtra(PARAM_EULA_ACCEPTED, false);

				handleActionLogin(username, password, companyId, isSmartSyncStarted, showSmartSyncPopup, isEulaAccepted);
				break;

			case ACTION_SYNCHRONIZE:
				handleActionSynchronize();
				break;
			case ACTION_POST_SYNC:
				// Clears the app-wide cancel flag so a cancel left over from earlier work does not
				// affect this post-sync.
				VelviVoApp.setCancelSync(false);
				long userRawId = intent.getLongExtra(EXTRA_PARAM_USER_RAW_ID, -1);
				handleActionPostSync(userRawId);
				break;
			case ACTION_EULA_SYNC:
				handleActionEulaSync();
				break;

			// Falls into the no-op branch together with unknown actions.
			case ACTION_DICTIONARIES:
			case ACTION_AUDITS:
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The receiver lives from onCreate to onDestroy; IntentService stops itself once its queue
		// is empty, so a cancel sent while no intent is running is not received here.
		mIntentFilter.addAction(ACTION_SYNC_CANCEL);
		LocalBroadcastManager.getInstance(this).registerReceiver(mCancelSyncBroadcastReceiver, mIntentFilter);
	}

	// -------------------------------------------------------------------------------------
	/**
	 * Handle action methods. Each of these methods are the ones who actually
	 * perform the actions called from the ones above and send the respective
	 * broadcasts at the end.
	 * 
	 */
	// -------------------------------------------------------------------------------------
	/**
	 * Handle action Login in the background. Use the login call from
	 * {@link com.velvivo.io.VelviVoApiHelper}, store the login data of the
	 * user and send a broadcast based on the result.
	 * 
	 * @param username
	 *            Username of the user trying to log in.
	 * @param password
	 *            Password of the user.
	 * @param companyId
	 *            Company ID of the organisation the user is logging to.
	 */
	private void handleActionLogin(String username, String password, String companyId, boolean isSmartSyncStarted,
			boolean showSmartSyncPopup, boolean isEulaAccepted) {
		// Stays null until the API call returns; whatever it holds when the finally block runs is
		// what gets broadcast.
		LoginResponse loginResponse = null;

		try {
			// Sent inside the try so a failure anywhere after it still reaches the finally
			// broadcast.
			sendLoginBroadcastStarted(this);
			loginResponse = VelviVoApiHelper.login(getApplicationContext(), username, password, companyId,
					isEulaAccepted);

			// Only LOGIN_SUCCESS stores credentials, the user id and the login-derived data; other
			// statuses just pass the response through.
			if (loginResponse != null
					&& loginResponse.getStatusCode() == BaseResponse.LoginStatus.LOGIN_SUCCESS) {
				// Looks up an existing row for this user and company pair to choose between update
				// and insert.
				Cursor loginCursor = getContentResolver().query(UserLoginTable.CONTENT_URI, null,
						"user=? AND customer=?",
						new String[] { username, companyId }, null);

				// The stored value is derived from Constants.SALT_FOR_PASSWORDS prefixed to the
				// password; any code checking a stored password must build it the same way.
				String encryptedPassword = CriptoUtils.stringToSHA1(Constants.SALT_FOR_PASSWORDS + password);
				UserLoginTable userLoginTable = new UserLoginTable();
				userLoginTable.setUser(username);
				userLoginTable.setCustomer(companyId);
				userLoginTable.setPassword(encryptedPassword);
				long userRawId = 0;

				// Existing row: keep its _id and update it in place. New pair: insert, then
				// ContentUris.parseId reads the id from the last path segment of the returned URI.
				if (loginCursor != null && loginCursor.getCount() > 0) {
					loginCursor.moveToFirst();
					userRawId = loginCursor.getLong(loginCursor.getColumnIndex("_id"));
					getContentResolver().update(UserLoginTable.CONTENT_URI, userLoginTable.toContentValues(),
							"user=? AND customer=?",
							new String[] { username, companyId });
				} else {
					Uri uri = getContentResolver().insert(UserLoginTable.CONTENT_URI, userLoginTable.toContentValues());
					userRawId = ContentUris.parseId(uri);
				}

				// Closed after both branches, since the update branch still needs the cursor to
				// read _id.
				if (loginCursor != null) {
					loginCursor.close();
				}

				// Later preference keys append this id, e.g. a stored id of 12 makes the sync read
				// "prop_names12".
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putLong(EXTRA_PARAM_USER_RAW_ID, userRawId);
				editor.putString("PREFERENCES_KEY_COMPANY_ID", companyId);
				// apply updates the in-memory preferences at once and writes to disk in the
				// background, so a sync started next in this process sees the new id.
				editor.apply();
				loginResponse.setACLsFromResponse(this.getApplicationContext());
				loginResponse.setClientLogoData(this.getApplicationContext());

				// The property name, category and severity lists are saved only when the EULA flag
				// passed in was false.
				if(!isEulaAccepted){
					DBHelper.saveToDb(this.getApplicationContext(), loginResponse.getPropertyNamePLists(), loginResponse.getCategoryPLists(), loginResponse.getSeverityPLists());
				}

			} else if (loginResponse.getStatusCode().equals(BaseResponse.LoginStatus.LOGIN_NONE)) {
				// A LOGIN_NONE status gets the localized no-connection message so the receiver can
				// show it.
				loginResponse.setStatusMessage(getString(R.string.no_connection));
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including database or preference failures, becomes a failed
			// LoginResponse built from the exception's cause.
			loginResponse = new LoginResponse(e.getCause());

		} finally {
			// Runs on every path, so each login intent produces exactly one completion broadcast.
			sendLoginBroadcast(this, companyId, username, password, loginResponse, isSmartSyncStarted,
					showSmartSyncPopup, isEulaAccepted);
		}
	}

	/**
	 * Handle action Synchronize in the background. Fetch the data step by step
	 * with the synchronize call from {@link VelviVoApiHelper} and send an
	 * appropriate broadcast based on the result.
	 */
	private void handleActionSynchronize() {
		// Every early return below is inside the try, so the finally block still broadcasts
		// completion with whatever response the last step produced.
		SynchronizeResponse synchronizeResponse = null;

		// what we are going to do, is fetch the following, in order, one by one
		// use flags to set the fetch until complete
		// getTypes : 1st
		// getAccidentForm: 2nd (if the incident module is selected)
		// getAudits : 3rd
		// getFurtherDetails: 4th
		// getProperties (individually) : 5th
		// getEvents (for each property): 6th
		// getActions (for each property): 7th

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// -1 when no login has stored an id, in which case every key below ends in "-1".
		long userRawId = prefs.getLong(EXTRA_PARAM_USER_RAW_ID, -1);
		// The API takes these switches as 0 or 1 integers, so the stored booleans are converted
		// here.
		final int downloadPropImages = prefs.getBoolean("download_prop_imgs" + userRawId, false) ? 1 : 0;
		final int downloadActionsOfAllUsers = prefs.getBoolean("download_actions" + userRawId, false) ? 1 : 0;
		// A missing set gives null, and the matching id array below then stays null.
		final Set<String> properties = prefs.getStringSet("prop_names" + userRawId, null);
		final Set<String> categories = prefs.getStringSet("selected_category" + userRawId, null);
		final Set<String> severities = prefs.getStringSet("selected_severity" + userRawId, null);
		// Reset before the modules are parsed, because fillModulesIdsArray only ever sets it to
		// true.
		incidentSelected = false;
		final Set<String> modules = prefs.getStringSet("selected_module" + userRawId, null);
		final Set<String> actions = prefs.getStringSet("selected_action" + userRawId, null);

		int[] propIds = null;
		int[] catIds = null;
		int[] sevIds = null;
		int[] moduleIds = null;
		int[] actionIds = null;

		// These parses run before the try block, so a non-numeric stored id makes Integer.valueOf
		// throw out of onHandleIntent with neither a started nor a completed broadcast.
		if (properties != null) {
			propIds = new int[properties.size()];
			fillIdsArray(propIds, properties);
		}
		if (categories != null) {
			catIds = new int[categories.size()];
			fillIdsArray(catIds, categories);
		}
		if (severities != null) {
			sevIds = new int[severities.size()];
			fillIdsArray(sevIds, severities);
		}
		// Module ids go through a mapping, not a plain parse, and this step decides
		// incidentSelected.
		if (modules != null) {
			moduleIds = new int[modules.size()];
			fillModulesIdsArray(moduleIds, modules);
		}
		if (actions != null) {
			actionIds = new int[actions.size()];
			fillIdsArray(actionIds, actions);
		}

		// One map is reused for every step; it is cleared before each so exactly one request flag
		// is 1.
		Map<String, Integer> flags = new HashMap<>();

		try {
			sendSynchronizeBroadcastStarted(this);

			// 1. getTypes
			sendNewProgressMessageSyncBroadcast(this, getString(R.string.downloading_getTypes));
			flags.clear();
			// Array positions are, in order: types, audits, property details, events, actions,
			// further details, accident form, as laid out in setUpSyncFilterFlags. This one asks
			// for types only.
			setUpSyncFilterFlags(flags, new int[] { 1, 0, 0, 0, 0, 0, 0 });
			synchronizeResponse = VelviVoApiHelper.synchronize(this, downloadActionsOfAllUsers, catIds,
					downloadPropImages, propIds, sevIds, flags, moduleIds, actionIds);

			// responseNotValid is true for null or a "Socket closed" status message; each such
			// case ends the sync through a return.
			if (!responseNotValid(synchronizeResponse)) {

				// saving the current property list
				saveCurrentPropertyListToDB(properties);

				// Types are saved only when at least one of the two lists has entries.
				if (!synchronizeResponse.getModuleInspectionPLists().isEmpty()
						|| !synchronizeResponse.getModulesActionPLists().isEmpty()) {

					DBHelper.saveTypesToDb(this, synchronizeResponse.getModulesActionPLists(),
							synchronizeResponse.getModuleInspectionPLists());
				}

				// ModuleInspectionPList is used in case of we have to sync
				// property information
				List<ModulesActionPList> tempModuleActionList = synchronizeResponse.getModulesActionPLists();
				List<ModuleInspectionPList> tempModuleInspectionPLists = synchronizeResponse
                        .getModuleInspectionPLists();

				// 2. Get the accident form if the incident module is selected
				if (incidentSelected) {
					sendNewProgressMessageSyncBroadcast(this, getString(R.string.downloading_getAccidentForm));
					flags.clear();
					setUpSyncFilterFlags(flags, new int[] { 0, 0, 0, 0, 0, 0, 1 });
					synchronizeResponse = VelviVoApiHelper.synchronize(this, downloadActionsOfAllUsers, catIds,
							downloadPropImages, propIds, sevIds, flags, moduleIds, actionIds);

					// Validate the response
					if (responseNotValid(synchronizeResponse)) {
						return;
					}
				}

				// 3. Get the audits
				sendNewProgressMessageSyncBroadcast(this, getString(R.string.downloading_getAudits));
				flags.clear();
				setUpSyncFilterFlags(flags, new int[] { 0, 1, 0, 0, 0, 0, 0 });
				synchronizeResponse = VelviVoApiHelper.synchronize(this, downloadActionsOfAllUsers, catIds,
						downloadPropImages, propIds, sevIds, flags, moduleIds, actionIds);

				if (!responseNotValid(synchronizeResponse)) {

					// Audits are written only when the list is non-empty.
					if (!synchronizeResponse.getAuditPLists().isEmpty()) {
						DBHelper.saveAuditsToDb(this, synchronizeResponse.getAuditPLists());
					}

					// 4. Get the further details and save in db
					sendNewProgressMessageSyncBroadcast(this, getString(R.string.downloading_getFurtherDetails));
					flags.clear();
					setUpSyncFilterFlags(flags, new int[] { 0, 0, 0, 0, 0, 1, 0 });
					synchronizeResponse = VelviVoApiHelper.synchronize(this, downloadActionsOfAllUsers, catIds,
							downloadPropImages, propIds, sevIds, flags, moduleIds, actionIds);

					if (!responseNotValid(synchronizeResponse)) {

						// Kept now because the later property responses replace
						// synchronizeResponse; used to vet downloaded attachments.
						String[] allowedExtensions = synchronizeResponse.getAllowedFileExts();

						// We only want to save user details first and in this
						// call
						if (!synchronizeResponse.getActionProgressCategoriesPLists().isEmpty()
								|| !synchronizeResponse.getUserPLists().isEmpty()
								|| synchronizeResponse.getAllowedFileExts() != null
								|| synchronizeResponse.getFileSizeLimit() != 0) {

							DBHelper.saveUserListToDb(this, synchronizeResponse.getUserPLists(), synchronizeResponse
									.getUserPLists().size());

							DBHelper.saveUserDetailsToDb(this,
									synchronizeResponse.getActionProgressCategoriesPLists(),
									synchronizeResponse.getActionPrioritiesPLists(),
									synchronizeResponse.getAllowedFileExts(), synchronizeResponse.getFileSizeLimit());
						}

						// 5. Get Property Details, Scheduled Inspections and
						// Actions for every property
						int counter = 0;
						// A null selection iterates an empty array; inside the loop propIds is
						// non-null, so propIds.length below is safe.
						for (int propID : propIds != null ? propIds : new int[0]) {
							flags.clear();
							setUpSyncFilterFlags(flags, new int[] { 0, 0, 1, 0, 0, 0, 0 });
							// Each of this property's calls is restricted to this single id.
							int[] currentProp = new int[] { propID };
							counter++;
							sendPropertySyncBroadcastStarted(this, "Synchronizing Details of Property " + counter
									+ " of " + propIds.length);
							synchronizeResponse = VelviVoApiHelper.synchronize(this, downloadActionsOfAllUsers, catIds,
									downloadPropImages, currentProp, sevIds, flags, moduleIds, actionIds,
									tempModuleActionList);

							if (!responseNotValid(synchronizeResponse)) {

								// Saving only current property since we are
								// doing
								// getprop detail for one at a time
								Set<String> currentProperties = new HashSet<>();
								currentProperties.add(String.valueOf(propID));
								// Narrows the current-property key to just this id while it is
								// being fetched.
								saveCurrentPropertyListToDB(currentProperties);

								SharedPreferences shPrefs = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());
								// Re-read from preferences, with the same -1 default as above.
								long userId = shPrefs.getLong(EXTRA_PARAM_USER_RAW_ID, -1);
								if (!synchronizeResponse.getPropertyPLists().isEmpty()) {
									DBHelper.savePropertyToDb(this, userId,
											synchronizeResponse.getPropertyPLists(), tempModuleInspectionPLists);
								}

								// Next step asks for events of this property only.
								flags.clear();
								setUpSyncFilterFlags(flags, new int[] { 0, 0, 0, 1, 0, 0, 0 });
								String progressMessage = "Synchronizing Scheduled Inspections of Property "
										+ counter + " of " + propIds.length;
								sendPropertySyncBroadcastStarted(this, progressMessage);

								synchronizeResponse = VelviVoApiHelper.synchronize(this, downloadActionsOfAllUsers,
										catIds, downloadPropImages, currentProp, sevIds, flags, moduleIds, actionIds,
										tempModuleActionList);

								if (!responseNotValid(synchronizeResponse)) {
									if (!synchronizeResponse.getPropertyPLists().isEmpty()) {
										DBHelper.saveInspectionsToDb(this, userId,
												synchronizeResponse.getPropertyPLists());
									}

									// Actions are fetched in a separate call only when all users'
									// actions are requested; otherwise saveActionsToDb receives
									// the property lists from the events response.
									if (downloadActionsOfAllUsers == 1) {
										flags.clear();
										setUpSyncFilterFlags(flags, new int[] { 0, 0, 0, 0, 1, 0, 0 });
										progressMessage = "Synchronizing Actions of Property "
												+ counter + " of " + propIds.length;
										sendPropertySyncBroadcastStarted(this, progressMessage);
										synchronizeResponse = VelviVoApiHelper.synchronize(this,
												downloadActionsOfAllUsers, catIds, downloadPropImages, currentProp,
												sevIds, flags, moduleIds, actionIds, tempModuleActionList);

										if (!responseNotValid(synchronizeResponse)) {
											if (!synchronizeResponse.getPropertyPLists().isEmpty()) {
												DBHelper.saveActionsToDb(this, userId,
														synchronizeResponse.getPropertyPLists());
											}
										} else {
											return;
										}
									} else {
										DBHelper.saveActionsToDb(this, userId,
												synchronizeResponse.getPropertyPLists());
									}

									// Download the images
									List<PropertyPList> propertyPLists = synchronizeResponse.getPropertyPLists();
									// progressMessage holds the last text set for this property,
									// with the download note added on a new line.
									if (propertyPLists.size() > 0) {
										sendNewProgressMessageSyncBroadcast(this, progressMessage +
												"\n" +getString(R.string.downloading_images));

										for (PropertyPList propertyItem : propertyPLists) {
											// The receiver sets this flag on cancel; it is checked
											// once per property item, between downloads.
											if (VelviVoApp.isCancelSync()) {
												return;
											}

											// A failed property image download is only logged and
											// does not stop the sync.
											if (propertyItem.getImageURL() != null) {
												if (downloadFile(propertyItem.getImageURL(), "", true) == null) {
													Log.e(TAG, "Property image file could not be downloaded");
												}
											}

											// Parallel lists: attachmentImageList[i] pairs with
											// actionIdList[i] and photoIdList[i], and
											// progressAttachmentList[j] with progressIdList[j];
											// the add order must stay aligned for
											// DBHelper.saveToDb.
											List<FilePath> attachmentImageList = new ArrayList<>();
											List<FilePath> progressAttachmentList = new ArrayList<>();
											List<Long> progressIdList = new ArrayList<>();
											List<Long> actionIdList = new ArrayList<>();
											List<Long> photoIdList = new ArrayList<>();
											for (OutstandingActionPList actionPList : propertyItem.getActions()) {
												//download the action image attached
												UserActionPhotoPList photoPList = actionPList.getPhoto();

												if (photoPList != null) {
													// Action photos are stored under the server-supplied
													// name in the public Pictures directory.
													File imgFile = downloadFile(photoPList.getUrl(), photoPList.getName(), false);

													if (imgFile == null) {
														Log.e(TAG, "Action image file could not be downloaded");
													} else {
														String mimetype = getMimeTypeOfFile(imgFile, allowedExtensions);
														if (mimetype == null) {
															// This IOException jumps to the outer catch and ends
															// the whole sync with a failure response, not just
															// this file.
															throw new IOException("MimeType of Action image file count could not be determined");
														}
														attachmentImageList.add(new FilePath(imgFile.getPath(), mimetype, false));
														actionIdList.add(actionPList.getId());
														photoIdList.add(photoPList.getId());
													}
												}

												//download the action progress image attached, if any
												ProgressUpdatePList progressUpdate = actionPList.getProgressUpdate();
												if (progressUpdate != null) {
													String attachmentURL = progressUpdate.getAttachmentUrl();

													if (attachmentURL != null) {
														File imgFile = downloadFile(attachmentURL, progressUpdate.getAttachmentName(), false);

														if (imgFile == null) {
															Log.e(TAG, "Action Progress image file could not be downloaded");
														} else {
															String mimetype = getMimeTypeOfFile(imgFile, allowedExtensions);
															if (mimetype == null) {
																throw new IOException("MimeType of Action Progress image file could not be determined");
															}
															progressAttachmentList.add(new FilePath(imgFile.getPath(), mimetype, false));
															progressIdList.add(progressUpdate.getId());
														}
													}
												}
											}
											// Called once per property item, even when every list
											// is empty.
											DBHelper.saveToDb(this, attachmentImageList, actionIdList, photoIdList,
													progressAttachmentList, progressIdList);
										}
									}
								} else {
									// Like the other returns here, the finally block still sends
									// the completion broadcast.
									return;
								}
							} else {
								return;
							}
						}
					} else {
						return;
					}
				} else {
					return;
				}
			} else {
				return;
			}

		} catch (Exception e) {
			// The broadcast response is built from the exception's cause, not from the exception
			// itself.
			synchronizeResponse = new SynchronizeResponse(e.getCause());
			Log.d(TAG, "handleActionSynchronize: synchronizeResponse=" + e.getCause());
			e.printStackTrace();

		} finally {
			// Runs on every path, including each early return above.
			sendSynchronizeCompletedBroadcast(this, synchronizeResponse);
		}
	}

	/**
	 * Sends started, calls the post-sync API for the given user row id, and broadcasts the
	 * response; a failure becomes a response built from the exception's cause.
	 */
	private void handleActionPostSync(long userRawId) {
		PostSynchronizeResponse postSynchronizeResponse = null;

		try {
			sendPostSyncBroadcastStarted(this);
			postSynchronizeResponse = VelviVoApiHelper.postSync(this, userRawId);

			// Both branches reach the finally block, so the broadcast carries the response as
			// returned, including a null or "Socket closed" one.
			if (postSynchronizeResponse != null
					&& !postSynchronizeResponse.getStatusMessage().equals("Socket closed")) {
				// nothing else to do, the result is broadcast below
			} else {
				return;
			}
		} catch (Exception e) {
			postSynchronizeResponse = new PostSynchronizeResponse(e.getCause());
		} finally {
			sendPostSyncBroadcast(this, postSynchronizeResponse);
		}
	}

	/**
	 * Mirrors handleActionPostSync for the EULA request: started broadcast, one API call, then a
	 * completion broadcast from finally.
	 */
	private void handleActionEulaSync() {
		EulaResponse eulaResponse = null;

		try {
			sendEulaSyncBroadcastStarted(this);
			eulaResponse = VelviVoApiHelper.eulaSync(this);

			if (eulaResponse != null && !eulaResponse.getStatusMessage().equals("Socket closed")) {
				//nothing
			} else {
				return;
			}
		} catch (Exception e) {
			eulaResponse = new EulaResponse(e.getCause());
		} finally {
			sendEulaSyncBroadcast(this, eulaResponse);
		}
	}

	/**
	 * Runs on the main thread while the worker is busy. Cancelling a running OkHttp call makes its
	 * blocking execute() throw an IOException on the worker thread.
	 */
	private final BroadcastReceiver mCancelSyncBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			VelviVoApp.setCancelSync(true);
			Call<ResponseBody> activeCall = VelviVoApiHelper.getActiveCall();

			// Cancels only a call that has started and is not already cancelled, and leaves the
			// call alone once post-sync has started.
			if (activeCall != null && activeCall.isExecuted() && !activeCall.isCanceled() && !VelviVoApiHelper.postSyncStarted()) {
				activeCall.cancel();
			}

			// imgCall holds only the most recent download, so this stops at most that one.
			if (imgCall != null && imgCall.isExecuted() &&
					!imgCall.isCanceled()) {
				imgCall.cancel();
			}
		}
	};

	/**
	 * Field initializers run during construction, before onCreate registers the receiver with this
	 * filter.
	 */
	private final IntentFilter mIntentFilter = new IntentFilter(ACTION_SYNC_CANCEL);

	/**
	 * Maps array positions 0 to 6 onto the request keys; any other length only logs, leaving the
	 * map as the caller left it, which after clear() is empty.
	 */
	private void setUpSyncFilterFlags(Map<String, Integer> flags, int[] flagsArray) {
		if (flagsArray != null && flagsArray.length == 7) {
			flags.put("get_synchronize_get_types", flagsArray[0]);
			flags.put("get_synchronize_get_audits", flagsArray[1]);
			flags.put("get_synchronize_get_property_details", flagsArray[2]);
			flags.put("get_synchronize_get_events", flagsArray[3]);
			flags.put("get_synchronize_get_actions", flagsArray[4]);
			flags.put("get_synchronize_get_further_details", flagsArray[5]);
			flags.put("get_accident_form", flagsArray[6]);
		} else {
			Log.e(TAG, "Invalid sync flag array");
		}
	}

	/**
	 * Writes under "current_prop_names" plus the user id; SharedPreferences treats a null set as
	 * removing the key.
	 */
	private void saveCurrentPropertyListToDB(Set<String> propertiesIDs) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		long userRawId = prefs.getLong(EXTRA_PARAM_USER_RAW_ID, -1);

		editor.putStringSet("current_prop_names" + userRawId, propertiesIDs);
		editor.apply();
	}

	/**
	 * Lowercases the extension, then requires an exact match against allowedExts. For "Photo.JPG",
	 * allowed {"jpg"} gives "image/jpeg" and allowed {"JPG"} gives null; a null allowed list
	 * accepts any extension that getMimeTypeFromExt knows.
	 */
	public static String getMimeTypeOfFile(File file, String[] allowedExts) {
		String ext = FilenameUtils.getExtension(file.getName());
		ext = ext.toLowerCase();
		String mimetype = null;

		if (allowedExts == null) {
			return getMimeTypeFromExt(ext);
		}

		for (String validExts : allowedExts) {
			// The loop keeps going after a match, but every match sets the same value.
			if (ext.contentEquals(validExts)) {
				mimetype = getMimeTypeFromExt(ext);
			}
		}

		return mimetype;
	}

	private boolean responseNotValid(SynchronizeResponse response) {
		// Assumes a non-null response has a non-null status message.
		return response == null || response.getStatusMessage().equals("Socket closed");
	}

	/**
	 * Returns the written file, or null on an HTTP failure, an IOException, cancellation or a
	 * rejected name. Each call replaces imgCall so the cancel receiver can reach the current
	 * download.
	 */
	private File downloadFile(String fileUrl, String filename, boolean isPropertyImage) {

		try {
			File imgFile;

			// property images go to the disk cache, keyed by the hash of their URL
			if (isPropertyImage) {
				File cacheDir = VelviVoApp.getDiskCacheDir(this);
				// Property images are named by the md5 of their URL, so repeat downloads of one
				// URL overwrite the same cache file.
				imgFile = new File(cacheDir, VelviVoApp.md5(fileUrl));
			} else {
				File path = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				imgFile = new File(path, filename);
				// Canonical paths resolve ".." and similar parts, so a name such as "../x" that
				// lands outside Pictures is refused.
				if (!isInsideDirectory(path, imgFile)) {
					Log.e(TAG, "Attachment file name resolves outside of the pictures directory");
					return null;
				}
			}

			Request request = new Request.Builder().url(fileUrl).build();
			// Uses the helper's shared OkHttp client.
			imgCall = VelviVoApiHelper.sOkHttpClient.newCall(request);

			Response response = imgCall.execute();

			if (response.isSuccessful()) {
				// createNewFile does nothing if the file already exists; the non-appending stream
				// then replaces its contents. The whole body is read into memory before writing.
				imgFile.createNewFile();

				if (imgFile.exists()) {
					FileOutputStream output = new FileOutputStream(imgFile, false);
					try {
						byte[] myByte = response.body().bytes();
						output.write(myByte);
					} finally {
						output.close();
					}
				}
				return imgFile;
			} else {
				// Closing the unsuccessful response releases its connection.
				response.close();
				return null;
			}

		} catch (IOException e) {
			new SynchronizeResponse(e.getCause());
			return null;
		}

	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending a separator stops sibling prefixes from matching, e.g. a file under
		// "/a/Pictures2" is not inside "/a/Pictures".
		return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCancelSyncBroadcastReceiver);
	}

	/**
	 * The array must already be sized to the set; ids are parsed with Integer.valueOf and stored
	 * in the set's iteration order.
	 */
	private void fillIdsArray(int[] idsArray, Set<String> set) {
		if (set != null) {
			int counter = 0;
			Iterator<String> iterator = set.iterator();
			while (iterator.hasNext()) {
				idsArray[counter] = Integer.valueOf(iterator.next());
				counter++;
			}
		}
	}

	/**
	 * Maps stored module ids 4, 9, 23 and 44 to 1, 3, 22 and 2, setting incidentSelected for 44.
	 * Any other id leaves its slot at the int default 0 but still advances the position.
	 */
	private void fillModulesIdsArray(int[] idsArray, Set<String> set) {
		if (set != null) {
			int counter = 0;
			Iterator<String> iterator = set.iterator();
			while (iterator.hasNext()) {

				switch (Integer.valueOf(iterator.next())) {
				case 4:
					idsArray[counter] = 1;
					break;

				case 9:
					idsArray[counter] = 3;
					break;

				case 23:
					idsArray[counter] = 22;
					break;

				case 44:
					idsArray[counter] = 2;
					incidentSelected = true;
					break;
				}
				counter++;
			}
		}
	}

	/**
	 * Expects a lowercase extension without the dot; anything not listed returns null.
	 */
	public static String getMimeTypeFromExt(String ext) {
		String mimetype = null;
		switch (ext){
			case "bmp":	mimetype = "image/bmp"; break;
			case "jpeg":
			case "jpg":	mimetype = "image/jpeg"; break;
			case "png":	mimetype = "image/png";	break;
			case "gif":	mimetype = "image/gif";	break;
			case "mp4":	mimetype = "video/mp4"; break;
			case "avi":	mimetype = "video/avi";	break;
			case "mov":	mimetype = "video/quicktime";	break;
			case "pdf":	mimetype = "application/pdf";	break;
			case "txt":	mimetype = "text/plain"; break;
			case "xls":	mimetype = "application/excel";	break;
			case "doc":
			case "docx": mimetype = "application/msword";	break;
			case "ppt":
			case "pps": mimetype = "application/vnd.ms-powerpoint"; break;
			case "csv":	mimetype = "text/csv";	break;
			case "msg":	mimetype = "application/vnd.ms-outlook";	break;
			case "xlsx": mimetype = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; break;
			case "pptx": mimetype = "application/vnd.openxmlformats-officedocument.presentationml.presentation"; break;
			case "ppsx": mimetype = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";	break;
			case "zip":	mimetype = "application/zip";	break;
		}
		return mimetype;
	}
}
