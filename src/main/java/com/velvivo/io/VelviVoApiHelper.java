/*
 * Wraps every HTTP exchange with the server in blocking static calls: login, EULA, download sync,
 * file upload and the large upload-and-reconcile postSync. A static initializer builds the OkHttp
 * clients and Retrofit instances once, and one cookie jar is shared by all of them so the session
 * cookie from login reaches every later call. Each call executes synchronously, first tries
 * toPlist to read the body as an XML property list, then falls back to readResponseBody to turn a
 * non-plist body into a status and message. postSync reads pending rows through content providers,
 * uploads their files, posts one plist, and on a success status updates or deletes local rows
 * using SQL IN lists built as strings. Static fields shared across calls hold the call in flight
 * (activeCall), whether postSync has begun uploading, and the modules list that synchronize passes
 * on.
 */
package com.velvivo.io;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.google.common.base.Optional;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.velvivo.VelviVoApp;
import com.velvivo.db.DBHelper;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.db.model.properties.properties.actions.EmailActionsTable;
import com.velvivo.db.model.properties.properties.actions.EmailsListTable;
import com.velvivo.db.model.properties.properties.actions.ProgressUpdatesTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.db.model.user.audit.UserAuditValidationTable;
import com.velvivo.db.model.user.audit.answer.UserAnswerTable;
import com.velvivo.db.model.user.uploads.UserActionUploadsTable;
import com.velvivo.db.model.user.uploads.UserProgressUpdateUploadsTable;
import com.velvivo.io.cookies.VelviVoCookieJar;
import com.velvivo.io.model.plist.dictionaries.ModulesActionPList;
import com.velvivo.io.model.plist.errors.InconsistencyErrorPList;
import com.velvivo.io.request.login.LoginRequest;
import com.velvivo.io.request.sync.PostSyncronizeRequest;
import com.velvivo.io.response.BaseResponse;
import com.velvivo.io.response.eula.EulaResponse;
import com.velvivo.io.response.login.LoginResponse;
import com.velvivo.io.response.synchronize.PostSynchronizeResponse;
import com.velvivo.io.response.synchronize.SynchronizeResponse;
import com.velvivo.io.response.upload.UploadResponse;
import com.velvivo.model.InconsistencyError;
import com.velvivo.util.Tls12SocketFactory;
import com.velvivo.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Holds only static members and static state, so any two calls made at the same time share
 * activeCall, the cookie jar and the progress flag.
 */
@SuppressWarnings({"unchecked", "SameParameterValue"})
public class VelviVoApiHelper {
    private static final String TAG = "VelviVoApiHelper";
    // Read once in the static initializer, and used as the base URL of both Retrofit instances.
    private static String sHost;
    // Retrofit built on the client whose request interceptor adds a Basic Authorization header to
    // every request.
    private static Retrofit sRetrofitForLogin;
    // Retrofit built on the client without the Basic header, and the one each API method below
    // creates its service from.
    private static Retrofit sRetrofit;
    // The Call most recently started by postSync, synchronize or upload, exposed through
    // getActiveCall. Login and EULA calls do not set it.
    private static Call<ResponseBody> activeCall;
    // Reset to false when postSync starts, and set to true just before the first inspection's
    // files are uploaded. postSyncStarted reads it.
    private static boolean postSyncCallsStarted = false;
    // Set only by the synchronize overload that takes a list, and read by the other overload, so a
    // call without a list reuses the last list stored.
    private static List<ModulesActionPList> modulesActionPLists;
    static OkHttpClient sOkHttpClient;
    // Connect timeout in seconds.
    private static final int DEFAULT_CONNECTION_TIMEOUT = 30;
    // Read and write timeout in seconds, that is ten minutes per read or write on one connection.
    private static final int DEFAULT_READ_WRITE_TIMEOUT = 600;
    // Passed to LoginRequest as its last argument.
    private static final boolean HASHING = false;

    // Created lazily by getCookieJar. login calls resetCookies on it directly, which works because
    // the static initializer has already created it.
    private static VelviVoCookieJar cookieJar;

    // Returns an interceptor that rebuilds each request. hasBasicAuth is fixed when the
    // interceptor is made, so a client either always adds the Authorization header or never does.
    private static Interceptor getRequestInterceptor(final boolean hasBasicAuth){
        return new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();

                // Customize the request
                Request.Builder builder = request.newBuilder();
                if(hasBasicAuth)
                    builder.header("Authorization", getAuthHeader("YOUR_BASIC_AUTH_USER", "YOUR_BASIC_AUTH_PASSWORD"));
                // Keeps the original method and body, so the only change the interceptor can make
                // to a request is the header.
                builder.method(request.method(), request.body());

                return chain.proceed(builder.build());
            }
        };
    }

    static {
        // Must run before getRest, which reads sHost as the base URL for both Retrofit instances.
        sHost = VelviVoApp.getHost();

        // Two interceptors that differ only in whether they add the Basic header. Each one goes to
        // its own client below.
        Interceptor basicAuthInterceptor = getRequestInterceptor(true);
        Interceptor noBasicAuthInterceptor = getRequestInterceptor(false);

        // Both clients come from getOkHttpClientWithCookies, so they share the timeouts, the TLS
        // setup and the single cookie jar.
        OkHttpClient okHttpClientLogin = getOkHttpClientWithCookies(basicAuthInterceptor);
        sOkHttpClient = getOkHttpClientWithCookies(noBasicAuthInterceptor);

        // Login-header client. Both Retrofit instances keep the same base URL and converters.
        sRetrofitForLogin = getRest(okHttpClientLogin);

        sRetrofit = getRest(sOkHttpClient);
    }

    // Returns whatever Call was last assigned, which may be one that has already finished, or null
    // if no tracked call has run yet.
    public static Call<ResponseBody> getActiveCall() {
        return activeCall;
    }

    // True once postSync has begun uploading files in its current run.
    public static boolean postSyncStarted() {
        return postSyncCallsStarted;
    }

    // Builds the client that is actually returned from builderTemp: redirects followed (including
    // across http and https), retry on connection failure, no HTTP cache, the 30 s and 600 s
    // timeouts, and the shared cookie jar.
    public  static OkHttpClient getOkHttpClientWithCookies(Interceptor interceptor) {

        OkHttpClient.Builder builder = getOkHttpClientBuilder(interceptor);

        OkHttpClient.Builder builderTemp = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null)
                .connectTimeout(DEFAULT_CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_READ_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_READ_WRITE_TIMEOUT, TimeUnit.SECONDS);
        builder.cookieJar(getCookieJar());
        // Gives the returned client the same jar instance as every other client, so cookies set by
        // one response are sent by all clients.
        builderTemp.cookieJar(getCookieJar());

        // Changes the builder only on API levels 16 to 23. On other levels it comes back
        // untouched.
        builderTemp = enableTls12OnPreLollipop(builderTemp);

        return builderTemp.build();
    }

    // Copies the request and writes its body into an okio Buffer, then returns it as UTF-8 text.
    // An IOException while writing yields the fixed text "did not work". LoggingInterceptor calls
    // this only for POST requests.
    public static String bodyToString(Request request){
        try {
            Request copy = request.newBuilder().build();
            Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException e) {
            return "did not work";
        }
    }

    // Starts from the app's socket factory and hostname verifier. Any exception from either is
    // printed and the builder keeps OkHttp's defaults for the part that failed.
    public static OkHttpClient.Builder getOkHttpClientBuilder(Interceptor interceptor){
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        try {
            clientBuilder.sslSocketFactory(VelviVoApp.getSocketFactory());
            clientBuilder.hostnameVerifier(VelviVoApp.getHostNameVerivier());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Application interceptors run in the order they are added, so the logger added next sees
        // the request after this interceptor has changed it.
        clientBuilder.addInterceptor(interceptor);

        // Logging
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY level logs request and response lines, all headers and full bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        clientBuilder.addInterceptor(logging);

        clientBuilder.connectTimeout(DEFAULT_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        clientBuilder.readTimeout(DEFAULT_READ_WRITE_TIMEOUT, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(DEFAULT_READ_WRITE_TIMEOUT, TimeUnit.SECONDS);
        clientBuilder.cookieJar(getCookieJar());

        return clientBuilder;
    }

    // For API 16 through 23 inclusive, installs a TLSv1.2 SSLContext wrapped in
    // Tls12SocketFactory, and sets connection specs with a TLS 1.2-only modern spec first. Any
    // exception is logged and leaves the builder as it was.
    private static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null key managers, trust managers and random source make the context use the
                // platform defaults for each.
                sc.init(null, null, null);
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                // MODERN_TLS cipher suites, restricted to the TLS 1.2 protocol version.
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // COMPATIBLE_TLS is kept as a wider fallback, and CLEARTEXT lets the client still
                // reach plain http URLs.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }

        return client;
    }

    // The first call happens inside the static initializer, which the JVM runs once, so every
    // client and login share the same instance.
    private static CookieJar getCookieJar(){
        if(cookieJar == null){
            cookieJar = new VelviVoCookieJar();
        }
        return cookieJar;
    }

    // Factories are consulted in order, so String and primitive types go to the scalars converter
    // before Gson tries them. ResponseBody results, which every call here uses, are handled by
    // Retrofit itself.
    private static Retrofit getRest(OkHttpClient client) {
         return new Retrofit.Builder()
                .client(client)
                .baseUrl(sHost)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    // Joins login and password with a colon and Base64-encodes the bytes without line wrapping.
    // For login "a" and password "b", "a:b" encodes to "YTpi", giving "Basic YTpi".
    public static String getAuthHeader(String login, String password) {
        String creds = String.format("%s:%s",login, password);
        return "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
    }

    // Clears cookies, posts the credentials with "0" as the last argument, then picks a result in
    // order: a parsed plist, a status from a non-empty body, then two checks on the raw HTTP code.
    // Otherwise it returns null. A network IOException is wrapped in a LoginResponse rather than
    // thrown.
    public static LoginResponse login(Context context, String username, String password, String companyId, boolean rememberUser) {
        // Clears the previous session's cookies so they are not sent with the new login.
        cookieJar.resetCookies();

        Retrofit retrofit = sRetrofit;
        VelviVoApi velviVoApi = retrofit.create(VelviVoApi.class);

        // Only the username, password and company id getters of this request are read below.
        LoginRequest loginRequest = new LoginRequest(username, password, companyId, null, HASHING);
        retrofit2.Response<ResponseBody> response;
        try {
            response = velviVoApi.login(
                loginRequest.getUsername(),
                loginRequest.getPassword(),
                loginRequest.getCompanyId(),
                "0").execute();
        } catch (IOException e) {
            return new LoginResponse(e);
        }

        // toPlist closes the body only when parsing yields a plist, so on failure the body is
        // still open for readResponseBody.
        PList list = toPlist(response);
        if (list != null) {
            return new LoginResponse(list, rememberUser, context);
        }

        // Null here means the body was missing or empty. Retrofit gives no body for non-2xx
        // responses.
        BaseResponse baseResponse = readResponseBody(response);
        if (baseResponse != null) {
            return new LoginResponse(baseResponse.getStatusCode(), baseResponse.getStatusMessage());
        }

        // Compares the raw HTTP status with the numeric type of LOGIN_CREDENTIALS_INCORRECT, and
        // reports the fixed credentials message when they match.
        if (response.raw() != null && response.raw().code() == BaseResponse.LoginStatus.LOGIN_CREDENTIALS_INCORRECT.getType()) {
            baseResponse = new BaseResponse(BaseResponse.LoginStatus.LOGIN_CREDENTIALS_INCORRECT, "Unable to log in. Please check your details and try again.");
            return new LoginResponse(baseResponse.getStatusCode(), baseResponse.getStatusMessage());
        }

        // A status equal to LOGIN_SUCCESS's type that still gave neither a plist nor body text is
        // also reported as a credentials failure.
        if (response.raw() != null && response.raw().code() == BaseResponse.LoginStatus.LOGIN_SUCCESS.getType()) {
            return new LoginResponse(BaseResponse.LoginStatus.LOGIN_CREDENTIALS_INCORRECT, "Unable to log in. Please check your details and try again.");
        }

        // Reached when there is no plist, no body text and neither status code matched.
        return null;
    }

    // Posts the EULA request and builds an EulaResponse from a plist, or from the fallback status.
    // Unlike login, an IOException is printed and yields null.
    static EulaResponse eulaSync(Context context) {
        VelviVoApi velviVoApi = sRetrofit.create(VelviVoApi.class);
        retrofit2.Response<ResponseBody> response;
        try {
            response = velviVoApi.postEula().execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        PList list = toPlist(response);
        if (list != null) {
            return new EulaResponse(list);
        }

        BaseResponse baseResponse = readResponseBody(response);
        if (baseResponse != null) {
            return new EulaResponse(baseResponse.getStatusCode(), baseResponse.getStatusMessage());
        }

        return null;
    }

    // Runs in three phases. It collects unsynced completed inspections and pending outstanding
    // actions while uploading their files. It then serializes them into one XML plist and posts
    // it. On a success status it marks or deletes the rows that were sent, leaving out rows tied
    // to properties the server reported as inconsistent. It returns null when the user has no
    // properties, sync is cancelled, nothing is pending, serialization fails or the post throws.
    static PostSynchronizeResponse postSync(Context context, long userId) {
        postSyncCallsStarted = false;
        ContentResolver contentResolver = context.getContentResolver();
        // Boxed flag values put into ContentValues for the *_synced and pending* columns.
        Integer IS_SYNCED = 1;
        Integer IS_NOT_SYNCED = 0;
        // Checks only that the user owns at least one property row. The cursor is closed right
        // away, and a user with none never posts anything.
        Cursor cursor = contentResolver.query(PropertiesTable.CONTENT_URI, new String[]{"_id",
                        "id",
                        "user_id"},
                "user_id=?",
                new String[]{String.valueOf(userId)}, null);

        try {
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        List<InspectionsTable> inspections = new ArrayList<>();
        Map<Long, List<UserActionTable>> userActions = new Hashtable<>();
        Map<Long, UserAuditValidationTable> userAuditValidations = new Hashtable<>();
        Map<Long, List<UserAnswerTable>> userAnswers = new Hashtable<>();
        Map<Long, List<Integer>> userInspectionAttachments = new Hashtable<>();
        Map<Long, List<Integer>> userActionAttachments = new Hashtable<>();
        Map<Long, List<Integer>> userAnswerAttachments = new Hashtable<>();
        Map<Long, List<Integer>> userProgressAttachments = new Hashtable<>();
        Map<Long, Long> userOutstandingActionAttachments = new Hashtable<>();
        Map<Long, EmailActionsTable> userEmailActionDictionary = new Hashtable<>();
        Map<Long, List<EmailsListTable>> emailsListDictionary = new Hashtable<>();
        Map<Long, List<ProgressUpdatesTable>> userProgressUpdates = new Hashtable<>();

        String oneActionRawId = null;
        String oneEmailActionRawId = null;
        String oneProgressUpdateRawId = null;
        long actionID = -20;

        // Inspections that are completed, not yet synced and not marked for deletion. The type
        // value is concatenated into the selection rather than bound.
        Cursor inspectionCursor = context.getContentResolver().query(InspectionsTable.CONTENT_URI, null,
                "inspection_is_synced=0 AND " +
                        "marked_to_delete=0 AND " +
                        "inspection_type=" + InspectionsTable.InspectionType.COMPLETED.getType(), null, null);
        if (inspectionCursor != null && inspectionCursor.getCount() > 0) {
            if (inspectionCursor.moveToFirst()) {
                for (int i = 0; i < inspectionCursor.getCount(); i++) {
                    inspectionCursor.moveToPosition(i);
                    InspectionsTable inspection = new InspectionsTable(inspectionCursor);
                    inspections.add(inspection);

                    long inspectionRawId = inspection.getRawId();
                    // Checked before each inspection's uploads. Cancelling returns null with
                    // nothing posted, even if files for earlier inspections in this loop were
                    // already uploaded.
                    if (VelviVoApp.isCancelSync()) {
                        inspectionCursor.close();
                        return null;
                    }
                    postSyncCallsStarted = true;
                    // Uploads the inspection's files and keeps the returned ids under the
                    // inspection's raw id, to be emitted later as its "attachments" array.
                    List<Integer> inspectionAttachments = PostSyncronizeRequest.uploadInspectionFiles(context, inspectionRawId);
                    userInspectionAttachments.put(inspectionRawId, inspectionAttachments);

                    // Completed actions that belong to this inspection, matched by its raw id.
                    Cursor actionCursor = context.getContentResolver().query(UserActionTable.CONTENT_URI, null,
                            "inspectionRawId=? AND " +
                                    "isCompleted=1",
                            new String[]{String.valueOf(inspection.getRawId())}, null);
                    List<UserActionTable> tempUserActions = new ArrayList<>();
                    try {
                        if (actionCursor != null) {
                            if (actionCursor.getCount() > 0) {
                                if (actionCursor.moveToFirst()) {
                                    int actionCursorSize = actionCursor.getCount();
                                    for (int j = 0; j < actionCursorSize; j++) {
                                        actionCursor.moveToPosition(j);
                                        UserActionTable tempUserAction = new UserActionTable(actionCursor);

                                        // Uploads each action's files. Only the first returned id
                                        // is used later, as the action's "attachment" dictionary.
                                        List<Integer> actionAttachments = PostSyncronizeRequest.uploadActionFiles(context,
                                                tempUserAction.getRawId());
                                        userActionAttachments.put(tempUserAction.getRawId(), actionAttachments);

                                        tempUserActions.add(tempUserAction);
                                    }
                                }
                            }
                        }
                    } finally {
                        if (actionCursor != null) {
                            actionCursor.close();
                        }
                        // Done in finally so every collected inspection gets an entry, an empty
                        // list when the cursor was null or empty. The building loop below reads
                        // this entry for every inspection.
                        userActions.put(inspection.getRawId(), tempUserActions);
                    }

                    // Audit validation rows for the inspection. Each one is paired with its
                    // answers through auditId and inspectionRawId.
                    Cursor auditValidationCursor = context.getContentResolver().query(UserAuditValidationTable.CONTENT_URI, null,
                            "inspection_raw_id=?",
                            new String[]{String.valueOf(inspection.getRawId())}, null);

                    try {
                        if (auditValidationCursor != null && auditValidationCursor.getCount() > 0) {
                            if (auditValidationCursor.moveToFirst()) {
                                do {
                                    UserAuditValidationTable tempUserAuditValidation = new UserAuditValidationTable(auditValidationCursor);
                                    Cursor auditAnswerCursor = context.getContentResolver().query(UserAnswerTable.CONTENT_URI,
                                            null, "auditId=? AND " +
                                                    "inspectionRawId=?",
                                            new String[]{String.valueOf(tempUserAuditValidation.getAuditId()), String.valueOf(tempUserAuditValidation.getInspectionRawId())},
                                            null);
                                    try {
                                        if (auditAnswerCursor != null && auditAnswerCursor.getCount() > 0) {
                                            if (auditAnswerCursor.moveToFirst()) {
                                                List<UserAnswerTable> tempUserAnswers = new ArrayList<>();
                                                int auditAnswerCursorSize = auditAnswerCursor.getCount();
                                                for (int k = 0; k < auditAnswerCursorSize; k++) {
                                                    auditAnswerCursor.moveToPosition(k);
                                                    UserAnswerTable userAnswerTable = new UserAnswerTable(auditAnswerCursor);
                                                    // Uploads files for each answer, keyed by the
                                                    // answer's raw id, to become that answer's
                                                    // "attachments" array.
                                                    List<Integer> answerAttachments = PostSyncronizeRequest.uploadAnswerFiles(
                                                            context, userAnswerTable.getInspectionRawId(),
                                                            userAnswerTable.getAuditId(), userAnswerTable.getAuditQuestionId());
                                                    userAnswerAttachments.put(userAnswerTable.getRawId(), answerAttachments);
                                                    tempUserAnswers.add(userAnswerTable);
                                                }
                                                // Answers are keyed by the validation's raw id. A
                                                // validation with no answer rows gets no entry, and
                                                // later no "audit" key.
                                                userAnswers.put(tempUserAuditValidation.getRawId(), tempUserAnswers);
                                            }
                                        }
                                    } finally {
                                        if (auditAnswerCursor != null) {
                                            auditAnswerCursor.close();
                                        }
                                        // Keyed by inspection raw id, so when an inspection has
                                        // several validation rows the last one read replaces the
                                        // earlier ones.
                                        userAuditValidations.put(inspection.getRawId(), tempUserAuditValidation);
                                    }
                                } while (auditValidationCursor.moveToNext());
                            }
                        }
                    } finally {
                        if (auditValidationCursor != null) {
                            auditValidationCursor.close();
                        }
                    }
                }
            }
        }

        // Outstanding action ids with pendingUpload=1 and isCompleted=1, as a parenthesised list
        // such as "(3, 8)", or "()" when there are none.
        String outstandingActionIds = getOutstandingActionIds(context);

        // User actions for those outstanding actions that are not yet synced, plus any flagged for
        // a pending email or progress upload. SQLite accepts "IN ()" as matching nothing, so with
        // no ids only the two flags select rows.
        Cursor userActionsCursor = contentResolver.query(UserActionTable.CONTENT_URI, null, "(outstandingActionId IN " + outstandingActionIds + " AND "
                + "action_is_synced=0) OR (pendingUploadEmail=1) OR (pendingUploadUpdate=1)", null, null);

        List<UserActionTable> notApprovedActions = new ArrayList<>();
        if (userActionsCursor != null && userActionsCursor.getCount() > 0) {
            // Holds the rows' outstandingActionId values, not their raw ids. getStringIds leaves
            // the cursor past the end, which is why moveToFirst follows.
            oneActionRawId = getStringIds(userActionsCursor);
            if (userActionsCursor.moveToFirst()) {
                do {
                    notApprovedActions.add(new UserActionTable(userActionsCursor));
                } while (userActionsCursor.moveToNext() && !userActionsCursor.isAfterLast());
            }

            // Upload rows whose action_id is in that list, mapped action raw id to file id. When
            // several rows share an action, the last one read wins.
            Cursor actionAttachmentCursor = context.getContentResolver().query(UserActionUploadsTable.CONTENT_URI, null,
                    "action_id IN " + oneActionRawId, null, null);
            if (actionAttachmentCursor != null && actionAttachmentCursor.getCount() > 0) {
                if (actionAttachmentCursor.moveToFirst()) {
                    do {
                        UserActionUploadsTable tempUserAction = new UserActionUploadsTable(actionAttachmentCursor);
                        userOutstandingActionAttachments.put(tempUserAction.getActionRawId(), tempUserAction.getFileId());
                    } while (actionAttachmentCursor.moveToNext() &&
                            !actionAttachmentCursor.isAfterLast());
                }
            }
            if (actionAttachmentCursor != null) {
                actionAttachmentCursor.close();
            }

            // Email actions attached to the same outstanding action ids. oneEmailActionRawId keeps
            // their raw ids for the delete after a successful sync.
            Cursor emailActionsCursor = contentResolver.query(EmailActionsTable.CONTENT_URI, null,
                    "actionId IN " + oneActionRawId, null, null);

            if (emailActionsCursor == null || emailActionsCursor.getCount() <= 0)
                oneEmailActionRawId = null;
            else {
                oneEmailActionRawId = getEmailActionsStringRawIds(emailActionsCursor);
                if (emailActionsCursor.moveToFirst()) {
                    do {
                        EmailActionsTable tempMail = new EmailActionsTable(emailActionsCursor);
                        // Keyed by actionId, which the building loop looks up with each user
                        // action's outstandingActionId.
                        userEmailActionDictionary.put(tempMail.getActionId(), tempMail);
                        // Recipient rows for this email action, stored under the email action's
                        // raw id.
                        Cursor emailsListCursor = contentResolver.query(EmailsListTable.CONTENT_URI, null,
                                "rawEmailActionId=?",
                                new String[]{String.valueOf(tempMail.getRawId())}, null);
                        if (emailsListCursor != null && emailsListCursor.getCount() > 0) {
                            if (emailsListCursor.moveToFirst()) {
                                List<EmailsListTable> tempLst = new ArrayList<>();
                                do {
                                    tempLst.add(new EmailsListTable(emailsListCursor));
                                } while (emailsListCursor.moveToNext() && !emailsListCursor.isAfterLast());
                                emailsListDictionary.put(tempMail.getRawId(), tempLst);
                            }
                        }
                        if (emailsListCursor != null) {
                            emailsListCursor.close();
                        }
                    } while (emailActionsCursor.moveToNext() && !emailActionsCursor.isAfterLast());
                }
            }
            if (emailActionsCursor != null) {
                emailActionsCursor.close();
            }

            // Pending progress updates for those actions. Ordering by actionId is required,
            // because the grouping below starts a new group whenever the actionId changes.
            Cursor progressUpdatesCursor = contentResolver.query(ProgressUpdatesTable.CONTENT_URI, null,
                    "actionId IN " + oneActionRawId + " AND " + "pendingUpload" + "=1",
                    null, "actionId");

            if (progressUpdatesCursor == null || progressUpdatesCursor.getCount() <= 0)
                oneProgressUpdateRawId = null;
            else {
                oneProgressUpdateRawId = getProgressUpdatesStringRawIds(progressUpdatesCursor);
                List<ProgressUpdatesTable> pendingUpdates = new ArrayList<>();
                if (progressUpdatesCursor.moveToFirst()) {
                    do {
                        ProgressUpdatesTable tempDict = new ProgressUpdatesTable(progressUpdatesCursor);
                        // -20 marks that no group has started yet. Example with actionIds 5, 5, 7:
                        // rows a and b go into the list for 5. Row c changes the id, so a copy of
                        // [a, b] is stored under 5, the list is cleared and c starts the group for
                        // 7.
                        if (actionID == -20) {
                            actionID = tempDict.getActionId();
                        }
                        if (tempDict.getActionId() != actionID) {
                            // The copy is needed because pendingUpdates is cleared and reused.
                            // Storing it directly would leave the earlier action's entry empty.
                            List<ProgressUpdatesTable> previousUpdates = new ArrayList<>();
                            previousUpdates.addAll(pendingUpdates);
                            userProgressUpdates.put(actionID, previousUpdates);
                            actionID = tempDict.getActionId();
                            pendingUpdates.clear();
                        }
                        // Uploads each update's files under its raw id. Only the first id is sent
                        // later.
                        userProgressAttachments.put(tempDict.getRawId(), PostSyncronizeRequest.uploadProgressUpdateFiles(context, tempDict.getRawId()));
                        pendingUpdates.add(tempDict);
                    } while (progressUpdatesCursor.moveToNext() && !progressUpdatesCursor.isAfterLast());
                    // Stores the last group, which the change check inside the loop never flushes.
                    userProgressUpdates.put(actionID, pendingUpdates);
                }
            }
            if (progressUpdatesCursor != null) {
                progressUpdatesCursor.close();
            }
        }
        if (userActionsCursor != null) {
            userActionsCursor.close();
        }
        if (inspectionCursor != null) {
            inspectionCursor.close();
        }
        // Nothing to post, so no request is made and no rows change.
        if (inspections.isEmpty() && notApprovedActions.isEmpty() && userProgressUpdates.isEmpty()) {
            return null;
        }
        // Root dictionary with two keys, "inspections" and "outstandingActions", each an array
        // filled by index.
        NSDictionary plist = new NSDictionary();

        NSArray nsArray = new NSArray(inspections.size());
        for (int i = 0; i < inspections.size(); i++) {
            InspectionsTable myInspection = inspections.get(i);
            NSDictionary myInspectionDict = myInspection.toPlist();
            // Every collected inspection has an entry here from the finally block above, possibly
            // an empty list.
            List<UserActionTable> tempUserActions = userActions.get(myInspection.getRawId());
            NSArray actionsArray = new NSArray(tempUserActions.size());

            if (tempUserActions != null && tempUserActions.size() > 0) {
                for (int j = 0; j < tempUserActions.size(); j++) {
                    UserActionTable userActionTable = tempUserActions.get(j);
                    NSDictionary tempDict = userActionTable.toPlist();

                    List<Integer> attachmentDic = userActionAttachments.get(userActionTable.getRawId());
                    if (attachmentDic != null && attachmentDic.size() > 0) {
                        // Only the first uploaded file id becomes the action's "attachment".
                        NSDictionary dic = PostSyncronizeRequest.toFileDict(attachmentDic.get(0));
                        tempDict.put("attachment", dic);
                    }
                    actionsArray.setValue(j, tempDict);
                }
            }
            // "actions" is always set, even as an empty array.
            myInspectionDict.put("actions", actionsArray);

            // "audit" is added only when the inspection has a validation and that validation has
            // answers.
            UserAuditValidationTable myUserAuditValidation = userAuditValidations.get(myInspection.getRawId());
            if (myUserAuditValidation != null) {
                NSDictionary myUserAuditValidationDic = myUserAuditValidation.toPlist();
                List<UserAnswerTable> myUserAnswerArray = userAnswers.get(myUserAuditValidation.getRawId());
                if (myUserAnswerArray != null) {
                    NSArray userAnswersArray = new NSArray(myUserAnswerArray.size());
                    int counter = 0;
                    for (UserAnswerTable userAnswer : myUserAnswerArray) {
                        NSDictionary userAnswersDic = userAnswer.toPlist();

                        List<Integer> attachmentArray = userAnswerAttachments.get(userAnswer.getRawId());
                        NSArray attachmentNSArray = PostSyncronizeRequest.toNsArray(attachmentArray);
                        userAnswersDic.put("attachments", attachmentNSArray);

                        userAnswersArray.setValue(counter, userAnswersDic);
                        counter++;
                    }
                    myUserAuditValidationDic.put("answers", userAnswersArray);
                    myInspectionDict.put("audit", myUserAuditValidationDic);
                }
            }

            // The inspection's own uploaded file ids become its "attachments" array.
            List<Integer> attachmentArray = userInspectionAttachments.get(myInspection.getRawId());
            NSArray attachmentArrayNS = PostSyncronizeRequest.toNsArray(attachmentArray);
            myInspectionDict.put("attachments", attachmentArrayNS);

            nsArray.setValue(i, myInspectionDict);
        }
        plist.put("inspections", nsArray);

        NSArray notApprovedActionsArray = new NSArray(notApprovedActions.size());
        for (int i = 0; i < notApprovedActions.size(); i++) {
            UserActionTable myActionsTable = notApprovedActions.get(i);
            NSDictionary myActionsTableDic = myActionsTable.toPlist();

            // Email details are added only when the action's pendingUploadEmail flag is set and an
            // email action exists for its outstanding action id.
            if (userEmailActionDictionary.size() > 0) {
                EmailActionsTable myEMailTable = userEmailActionDictionary.get(myActionsTable.getOutstandingActionId());
                if (myActionsTable.getPendingUploadEmail() && myEMailTable != null) {
                    NSDictionary mailActionDic = new NSDictionary();
                    mailActionDic.put("content", myEMailTable.getDetails());

                    List<EmailsListTable> myEmailArray = emailsListDictionary.get(myEMailTable.getRawId());
                    // An email action without recipient rows is still sent, with an empty
                    // recipients array.
                    if (myEmailArray == null) {
                        myEmailArray = new ArrayList<>();
                    }
                    NSArray recipientsArray = new NSArray(myEmailArray.size());

                    for (int j = 0; j < myEmailArray.size(); j++) {
                        EmailsListTable myEmailTable = myEmailArray.get(j);
                        NSDictionary recipientDic = myEmailTable.toPlist();
                        recipientsArray.setValue(j, recipientDic);
                    }

                    mailActionDic.put("recipients", recipientsArray);
                    myActionsTableDic.put("emailDetails", mailActionDic);
                }
            }

            // Progress updates are added only when pendingUploadUpdate is set and a group exists
            // for the action's outstanding action id.
            if (userProgressUpdates.size() > 0) {
                List<ProgressUpdatesTable> tempProgressArray = userProgressUpdates.get(myActionsTable.getOutstandingActionId());
                if (myActionsTable.getPendingUploadUpdate() && tempProgressArray != null) {
                    NSArray arr = new NSArray(tempProgressArray.size());

                    for (int j = 0; j < tempProgressArray.size(); j++) {
                        ProgressUpdatesTable myUpdates = tempProgressArray.get(j);
                        NSDictionary updatesDic = myUpdates.toPlist();

                        List<Integer> tempAttachment = userProgressAttachments.get(myUpdates.getRawId());
                        // Sends just the first attachment id as {"fileId": id}, the same shape
                        // used for outstanding action attachments below.
                        if (userProgressAttachments.get(myUpdates.getRawId()).size() > 0) {
                            long attachmentLong = userProgressAttachments.get(myUpdates.getRawId()).get(0);
                            NSDictionary attachmentDict = new NSDictionary();
                            attachmentDict.put("fileId", attachmentLong);
                            updatesDic.put("attachment", attachmentDict);
                        }
                        arr.setValue(j, updatesDic);
                    }
                    myActionsTableDic.put("progress", arr);
                }
            }
            // File id found through the upload rows read earlier. Values of zero or less add no
            // attachment.
            Long fileId = userOutstandingActionAttachments.get(myActionsTable.getOutstandingActionId());
            if (fileId != null && fileId > 0) {
                NSDictionary attachment = new NSDictionary();
                attachment.put("fileId", fileId);
                myActionsTableDic.put("attachment", attachment);
            }
            notApprovedActionsArray.setValue(i, myActionsTableDic);
        }
        plist.put("outstandingActions", notApprovedActionsArray);
        // Serialization failure aborts before any network call, and no rows change.
        String requestBody = PostSyncronizeRequest.toString(plist);
        if (requestBody == null) {
            return null;
        }
        VelviVoApi velviVoApi = sRetrofit.create(VelviVoApi.class);

        // Posted as UTF-8 bytes with the application/xml media type.
        RequestBody body = RequestBody.create(
                MediaType.parse("application/xml"),
                requestBody.getBytes(Charset.forName("UTF-8")));
        // Stored before executing so that getActiveCall returns this call while it runs.
        activeCall = velviVoApi.postSynchronize(body);
        retrofit2.Response<ResponseBody> response;
        try {
            response = activeCall.execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        PList thePlist = toPlist(response);

        if(thePlist!=null)
        {
            PostSynchronizeResponse postSynchronizeResponse = new PostSynchronizeResponse(thePlist);
            // Local rows change only on a success status. Any other parsed status is returned with
            // the database untouched.
            if (postSynchronizeResponse.getStatusCode() == BaseResponse.LoginStatus.LOGIN_SUCCESS) {
                // Inspections inspection_is_synced = 1
                ContentValues values = new ContentValues();
                values.put("inspection_is_synced", IS_SYNCED);
                // Outstanding action pendingUpload = 0
                ContentValues outstandingActionValues = new ContentValues();
                outstandingActionValues.put("pendingUpload", IS_NOT_SYNCED);

                // User Actions action_is_synced = 1
                ContentValues userActionValues = new ContentValues();
                userActionValues.put("action_is_synced", IS_SYNCED);

                // User Actions pendingUploadEmail = 0, pendingUploadUpdate = 0
                ContentValues userActionValues2 = new ContentValues();
                userActionValues2.put("pendingUploadEmail", IS_NOT_SYNCED);
                userActionValues2.put("pendingUploadUpdate", IS_NOT_SYNCED);

                /* Handle errors */
                String idsList = null;
                List<InconsistencyError> completedActionsErrors = new ArrayList<>();
                for (InconsistencyErrorPList error : postSynchronizeResponse.getErrors()) {
                    // These outstanding actions are deleted outright further down, after the flag
                    // updates.
                    if (error.getError().getType().equals("action_completed")) {
                        completedActionsErrors.add(error.getError());
                    }
                    if(error.getError().getType().equals("property")){
                        idsList = ((idsList==null ? " IN (" : (idsList + ", ")) + error.getError().getId());
                    }
                }

                if(idsList != null){
                    idsList+=")";
                }

                // Marks as synced only the inspections sent in this run, bound by _id. Example for
                // raw ids 11 and 12: "_id IN (?, ?)" with args "11" and "12". Properties with
                // errors are left out.
                String inspectionWhereClause = "inspection_type=" + InspectionsTable.InspectionType.COMPLETED.getType();
                List<String> sentInspectionIds = new ArrayList<>();
                for (InspectionsTable sentInspection : inspections) {
                    sentInspectionIds.add(String.valueOf(sentInspection.getRawId()));
                }
                if(idsList != null){
                    inspectionWhereClause += " AND property_id NOT"+ idsList;
                }
                // When no inspection was sent, no inspection row is updated.
                if (!sentInspectionIds.isEmpty()) {
                    inspectionWhereClause += " AND _id IN (" + TextUtils.join(", ", Collections.nCopies(sentInspectionIds.size(), "?")) + ")";
                    context.getContentResolver().update(InspectionsTable.CONTENT_URI, values, inspectionWhereClause,
                            sentInspectionIds.toArray(new String[0]));
                }

                // Reuses the earlier id list as bind arguments. "(3, 8)" becomes "3,8" and then
                // ["3", "8"]. For "()" the split yields one empty string, so the clause binds a
                // single empty argument.
                String[] sentActionIds = outstandingActionIds.replaceAll("[() ]", "").split(",");
                String outstandingActionWhereClause = "pendingUpload=1 AND isCompleted=1 AND action_id IN ("
                        + TextUtils.join(", ", Collections.nCopies(sentActionIds.length, "?")) + ")";

                String invalidOutstandingActionIds = null;
                // Finds sent outstanding actions whose property had an error. Their ids are kept
                // out of every flag change and delete that follows.
                if(idsList != null && oneActionRawId != null) {
                    Cursor outstandingActionsCursor = contentResolver.query(OutstandingActionsTable.CONTENT_URI,
                            null, "action_id IN " + oneActionRawId + " AND " +
                            "property_id" + idsList,null, null);

                    List<Long> invalidOutstandingActionList = new ArrayList<>();
                    if (outstandingActionsCursor != null && outstandingActionsCursor.getCount() > 0) {
                        if (outstandingActionsCursor.moveToFirst()) {
                            do {
                                OutstandingActionsTable table = new OutstandingActionsTable(outstandingActionsCursor);
                                invalidOutstandingActionList.add(table.getActionId());
                            } while (outstandingActionsCursor.moveToNext());
                            Log.i(TAG, "Testing");
                        }
                    }
                    if (outstandingActionsCursor != null) {
                        outstandingActionsCursor.close();
                    }

                    if(invalidOutstandingActionList.size() > 0)
                        invalidOutstandingActionIds = Utils.convertListToString(invalidOutstandingActionList);
                }
                if(idsList != null){
                    outstandingActionWhereClause += " AND property_id NOT"+ idsList;
                }
                // Clears pendingUpload on the sent outstanding actions, except those whose
                // property had an error.
                context.getContentResolver().update(OutstandingActionsTable.CONTENT_URI, outstandingActionValues, outstandingActionWhereClause, sentActionIds);

                // Marks user actions synced with the same id list used to select them, minus the
                // invalid ones.
                String userActionWhereClause = "outstandingActionId IN " + outstandingActionIds + " AND "
                        + "action_is_synced=0";
                if(invalidOutstandingActionIds != null) {
                    userActionWhereClause += " AND " +
                            "outstandingActionId NOT IN " + invalidOutstandingActionIds;
                }
                context.getContentResolver().update(UserActionTable.CONTENT_URI, userActionValues, userActionWhereClause, null);

                // Clears the email and progress flags on every flagged user action, not only on
                // those read above, except for invalid outstanding actions.
                String userActionEmailWhereClause = "(pendingUploadEmail=1 OR "
                        + "pendingUploadUpdate=1)";
                if(invalidOutstandingActionIds != null) {
                    userActionEmailWhereClause += " AND " +
                        "outstandingActionId NOT IN " + invalidOutstandingActionIds;
                }
                context.getContentResolver().update(UserActionTable.CONTENT_URI, userActionValues2, userActionEmailWhereClause,null);

                // Raw ids of email actions that belong to invalid outstanding actions, so their
                // recipient rows survive the delete below.
                String invalidEmailActionsRawIds = null;
                if(invalidOutstandingActionIds != null)
                    invalidEmailActionsRawIds = getInvalidEmailActionStringList(context, invalidOutstandingActionIds);

                // Deletes the email actions that were sent, keeping those of invalid outstanding
                // actions.
                if(oneActionRawId != null){
                    String emailActionsWhereClause = "actionId IN " + oneActionRawId;
                    if(invalidOutstandingActionIds != null) {
                        emailActionsWhereClause += " AND actionId NOT IN " + invalidOutstandingActionIds;
                    }
                    context.getContentResolver().delete(EmailActionsTable.CONTENT_URI, emailActionsWhereClause, null);
                }

                if(oneEmailActionRawId != null){
                    String emailListWhereClause = "rawEmailActionId IN " + oneEmailActionRawId;
                    if(invalidEmailActionsRawIds != null) {
                        emailListWhereClause += " AND rawEmailActionId NOT IN " + invalidEmailActionsRawIds;
                    }
                    context.getContentResolver().delete(EmailsListTable.CONTENT_URI, emailListWhereClause, null);
                }

                String invalidProgressUpdatesIds = null;
                if(invalidOutstandingActionIds != null)
                    invalidProgressUpdatesIds = getInvalidProgressUpdatesStringList(context, invalidOutstandingActionIds);

                // Deletes sent progress updates that did not come from the web, keeps those of
                // invalid actions, then deletes their pending upload records.
                if(oneProgressUpdateRawId != null){
                    String progressUpdatesWhereClause = "id IN " + oneProgressUpdateRawId
                            + " AND isFromWeb!=1";
                    if(invalidOutstandingActionIds != null) {
                        progressUpdatesWhereClause += " AND actionId NOT IN " + invalidOutstandingActionIds;
                    }
                    context.getContentResolver().delete(ProgressUpdatesTable.CONTENT_URI, progressUpdatesWhereClause, null);

                    String userProgressUploadRawIdsWhereClause = "progress_id IN " + oneProgressUpdateRawId +
                            " AND pendingUpload=1";
                    if(invalidProgressUpdatesIds != null) {
                        userProgressUploadRawIdsWhereClause += " AND progress_id NOT IN " + invalidProgressUpdatesIds;
                    }
                    context.getContentResolver().delete(UserProgressUpdateUploadsTable.CONTENT_URI, userProgressUploadRawIdsWhereClause, null);
                }
                // Each "action_completed" error removes that outstanding action and its user
                // actions, whatever their sync state. The id is concatenated into the selection.
                for(int i = 0; i < completedActionsErrors.size(); i++){
                    String whereClause = "action_id=" + completedActionsErrors.get(i).getId();
                    context.getContentResolver().delete(OutstandingActionsTable.CONTENT_URI, whereClause, null);

                    whereClause = "outstandingActionId=" + completedActionsErrors.get(i).getId();
                    context.getContentResolver().delete(UserActionTable.CONTENT_URI, whereClause, null);
                }
                // Stores every returned error, after all the updates and deletes.
                DBHelper.saveInconsistencyErrors(context, postSynchronizeResponse.getErrors());
            }

            // Returned for any parsed plist, whether or not the status was success.
            return postSynchronizeResponse;
        }

        BaseResponse baseResponse = readResponseBody(response);
        if (baseResponse != null) {
            return new PostSynchronizeResponse(baseResponse.getStatusCode(), baseResponse.getStatusMessage());
        }

        return null;
    }

    // Returns the raw ids of email actions for the given outstanding action ids as "(r1, r2)", or
    // null when none match. The separator is added only when moveToNext finds another row, and the
    // loop ends once the cursor is past the last row.
    private static String getInvalidEmailActionStringList(Context context, String invalidOutstandingActionIds) {
        String invalidEmailActionIds = null;
        Cursor invalidEmailActionsCursor = context.getContentResolver().query(EmailActionsTable.CONTENT_URI,
                null, "actionId IN " + invalidOutstandingActionIds, null, null);
        if (invalidEmailActionsCursor != null && invalidEmailActionsCursor.getCount() > 0) {
            if (invalidEmailActionsCursor.moveToFirst()) {
                invalidEmailActionIds = "(";
                do {
                    EmailActionsTable item = new EmailActionsTable(invalidEmailActionsCursor);
                    invalidEmailActionIds += String.valueOf(item.getRawId());

                    if (invalidEmailActionsCursor.moveToNext() && !invalidEmailActionsCursor.isAfterLast()) {
                        invalidEmailActionIds += ", ";
                    }
                } while (!invalidEmailActionsCursor.isAfterLast());
                invalidEmailActionIds += ")";
            }
        }

        invalidEmailActionsCursor.close();

        return invalidEmailActionIds;
    }

    // Same pattern as the email version, but it returns raw ids of progress updates for the given
    // action ids, or null when none match.
    private static String getInvalidProgressUpdatesStringList(Context context, String invalidOutstandingActionIds) {
        String invalidEmailActionIds = null;
        Cursor invalidEmailActionsCursor = context.getContentResolver().query(ProgressUpdatesTable.CONTENT_URI,
                null, "actionId IN " + invalidOutstandingActionIds, null, null);
        if (invalidEmailActionsCursor != null && invalidEmailActionsCursor.getCount() > 0) {
            if (invalidEmailActionsCursor.moveToFirst()) {
                invalidEmailActionIds = "(";
                do {
                    ProgressUpdatesTable item = new ProgressUpdatesTable(invalidEmailActionsCursor);
                    invalidEmailActionIds += String.valueOf(item.getRawId());

                    if (invalidEmailActionsCursor.moveToNext() && !invalidEmailActionsCursor.isAfterLast()) {
                        invalidEmailActionIds += ", ";
                    }
                } while (!invalidEmailActionsCursor.isAfterLast());
                invalidEmailActionIds += ")";
            }
        }
        invalidEmailActionsCursor.close();
        return invalidEmailActionIds;
    }

    // Builds "(" + ids + ")" from outstanding actions with pendingUpload=1 and isCompleted=1. Rows
    // 3 and 8 give "(3, 8)", and no rows give "()".
    private static String getOutstandingActionIds(Context context) {
        String outstandingActionIds = "(";
        Cursor outstandingActionsCursor = context.getContentResolver().query(OutstandingActionsTable.CONTENT_URI,
                new String[]{"action_id"},
                "pendingUpload=? AND isCompleted=?",
                new String[]{String.valueOf(1), String.valueOf(1)},
                null);
        if (outstandingActionsCursor != null && outstandingActionsCursor.getCount() > 0 && outstandingActionsCursor.moveToFirst()) {
            do {
                OutstandingActionsTable ent = new OutstandingActionsTable(outstandingActionsCursor);
                outstandingActionIds += String.valueOf(ent.getActionId());

                if (outstandingActionsCursor.moveToNext() && !outstandingActionsCursor.isAfterLast()) {
                    outstandingActionIds += ", ";
                }
            } while (!outstandingActionsCursor.isAfterLast());
        }
        outstandingActionIds += ")";

        outstandingActionsCursor.close();

        return outstandingActionIds;
    }

    // Joins each row's outstandingActionId into "(a, b)", or "()" for an empty cursor. It leaves
    // the cursor past the last row, so callers must rewind it. Duplicates are kept, which an IN
    // list tolerates.
    private static String getStringIds(Cursor cursor) {
        String stringBuild = "(";

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    UserActionTable item = new UserActionTable(cursor);
                    stringBuild += String.valueOf(item.getOutstandingActionId());

                    if (cursor.moveToNext() && !cursor.isAfterLast()) {
                        stringBuild += ", ";
                    }
                } while (!cursor.isAfterLast());
            }
        }

        stringBuild += ")";

        return stringBuild;

    }

    // Joins email action raw ids into "(a, b)", or "()" when empty, and leaves the cursor past the
    // last row.
    private static String getEmailActionsStringRawIds(Cursor cursor) {
        String stringBuild = "(";
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    EmailActionsTable item = new EmailActionsTable(cursor);
                    stringBuild += String.valueOf(item.getRawId());

                    if (cursor.moveToNext() && !cursor.isAfterLast()) {
                        stringBuild += ", ";
                    }
                } while (!cursor.isAfterLast());
            }
        }

        stringBuild += ")";

        return stringBuild;
    }

    // Joins progress update raw ids into "(a, b)", or "()" when empty, and leaves the cursor past
    // the last row.
    private static String getProgressUpdatesStringRawIds(Cursor cursor) {
        String stringBuild = "(";
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    ProgressUpdatesTable item = new ProgressUpdatesTable(cursor);
                    stringBuild += String.valueOf(item.getRawId());

                    if (cursor.moveToNext() && !cursor.isAfterLast()) {
                        stringBuild += ", ";
                    }
                } while (!cursor.isAfterLast());
            }
        }
        stringBuild += ")";

        return stringBuild;
    }

    // Stores the modules list in the static field and then delegates. That stored list is what
    // reaches SynchronizeResponse.
    static SynchronizeResponse synchronize(Context context, int synchronizeLastTimestamp,
                                           int[] recordsLimitList, int auditRecordsLimitList,
                                           int[] auditAnswersRecordsLimitList,
                                           int[] propertyLimitList,
                                           Map<String, Integer> propertyDetailsLimitList,
                                           int[] eventsLimitList, int[] actionsLimitList,
                                           List<ModulesActionPList> modulesActionPLists) {
        VelviVoApiHelper.modulesActionPLists = modulesActionPLists;
        return synchronize(context, synchronizeLastTimestamp, recordsLimitList, auditRecordsLimitList, auditAnswersRecordsLimitList,
                propertyLimitList, propertyDetailsLimitList, eventsLimitList, actionsLimitList);
    }

    // Builds the download-sync call from the timestamp, the limit arrays and seven entries looked
    // up by name in propertyDetailsLimitList. A missing key passes null for that argument.
    static SynchronizeResponse synchronize(Context context, int synchronizeLastTimestamp,
                                           int[] recordsLimitList, int auditRecordsLimitList,
                                           int[] auditAnswersRecordsLimitList,
                                           int[] propertyLimitList,
                                           Map<String, Integer> propertyDetailsLimitList,
                                           int[] eventsLimitList, int[] actionsLimitList) {
        VelviVoApi velviVoApi = sRetrofit.create(VelviVoApi.class);
        retrofit2.Response<ResponseBody> response;
        try {
            activeCall = velviVoApi.getSynchronize(synchronizeLastTimestamp, recordsLimitList,
                    auditRecordsLimitList, auditAnswersRecordsLimitList,
                    propertyLimitList,
                    propertyDetailsLimitList.get("get_synchronize_get_types"),
                    propertyDetailsLimitList.get("get_synchronize_get_audits"),
                    propertyDetailsLimitList.get("get_synchronize_get_property_details"),
                    propertyDetailsLimitList.get("get_synchronize_get_events"),
                    propertyDetailsLimitList.get("get_synchronize_get_actions"),
                    propertyDetailsLimitList.get("get_synchronize_get_further_details"),
                    propertyDetailsLimitList.get("get_accident_form"),
                    eventsLimitList, actionsLimitList);
            // When sync is cancelled the call is built but never executed. response stays null,
            // both parsers return null, and the method returns null.
            response = null;
            if(!VelviVoApp.isCancelSync()) {
                response = activeCall.execute();
            }
        } catch (IOException e) {
            return new SynchronizeResponse(e);
        }

        PList plist = toPlist(response);
        if (plist != null) {
            // Also receives the limits map and the stored modules list, besides the parsed plist.
            return new SynchronizeResponse(context, plist, propertyDetailsLimitList, modulesActionPLists);
        }

        BaseResponse baseResponse = readResponseBody(response);
        if (baseResponse != null) {
            return new SynchronizeResponse(baseResponse.getStatusCode(), baseResponse.getStatusMessage());
        }

        return null;
    }

    // Uploads one file and reads a plist or fallback status. An IOException is printed and leaves
    // response null, so the method returns null.
    public static UploadResponse upload(String filePath, File thePath) {
        VelviVoApi velviVoApi = sRetrofit.create(VelviVoApi.class);
        retrofit2.Response<ResponseBody> response = null;
        try {
            activeCall = uploadFile(velviVoApi, filePath, thePath);
            response = activeCall.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        PList plist = toPlist(response);
        if (plist != null) {
            return new UploadResponse(plist);
        }

        BaseResponse baseResponse = readResponseBody(response);
        if (baseResponse != null) {
            return new UploadResponse(baseResponse.getStatusCode(), baseResponse.getStatusMessage());
        }

        return null;
    }

    // Images larger than 200 KB are rescaled and rotated into a temporary JPEG that is sent
    // instead. Anything else is sent as-is, under form field "data[Myfile][File]" with the
    // original file name.
    private static Call<ResponseBody> uploadFile(VelviVoApi service, String filePath, File thePath) {

        File path = thePath;

        String fileName = path.getName();

        String file_path = path.getAbsolutePath();

        // decodeFile returns null for files it cannot decode as images, so the resize branch runs
        // only for images.
        Optional<Bitmap> mBitmap = Optional.fromNullable(BitmapFactory.decodeFile(file_path));

        long originalFileSize = path.length();

        // Integer division by 1024: 204,800 bytes gives 200 and is sent unchanged, while 205,824
        // bytes gives 201 and is resized.
        if ((mBitmap.isPresent()) && ((originalFileSize / 1024) > 200)) {
            try {
                ExifInterface ei = new ExifInterface(file_path);
                Bitmap returnedBitmap = scaleBitmap(mBitmap.get(), ei);

                File tempPath = writeToFile(returnedBitmap, fileName);
                if (tempPath != null) {
                    // If writing the JPEG fails, the original file is uploaded.
                    path = tempPath;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Parsing any Media type file
        return service.postFile(MultipartBody.Part.createFormData("data[Myfile][File]", fileName,
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), path)));
    }

    // Scales the image to fit within 1200 by 900 using the smaller ratio, then rotates it by the
    // EXIF angle. A 4000x3000 image scales by 0.3 to 1200x900. A 3000x4000 one scales by min(0.4,
    // 0.225) = 0.225 to 675x900. The ratio is not capped at 1, so smaller images are enlarged.
    private static Bitmap scaleBitmap(Bitmap bitmap, ExifInterface ei) {
        float mWidth = bitmap.getWidth();
        float mHeight = bitmap.getHeight();

        //checking for rotations
        float rotationAngle = 0;
        // A missing orientation tag counts as normal. Flipped or transposed values match no case
        // and leave the angle at 0.
        int orientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION) != null ?
                Integer.parseInt(ei.getAttribute(ExifInterface.TAG_ORIENTATION)) :
                ExifInterface.ORIENTATION_NORMAL;

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAngle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAngle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAngle = 270;
                break;
        }

        float mScaleWidth = 1200 / mWidth;
        float mScaleHeight = 900 / mHeight;
        float mScale = 0;
        if (mScaleWidth < mScaleHeight)
            mScale = mScaleWidth;
        else
            mScale = mScaleHeight;

        Matrix matrix = new Matrix();
        // Scale is applied before rotation. A 90 or 270 degree turn swaps the output's width and
        // height.
        matrix.postScale(mScale, mScale);
        if (rotationAngle != 0) {
            matrix.postRotate(rotationAngle);
        }

        return Bitmap.createBitmap(bitmap, 0, 0, (int) mWidth, (int) mHeight, matrix, true);
    }

    // Writes the bitmap as a quality-100 JPEG into the app's files directory under the given name,
    // replacing any file already there. Returns null if the file cannot be created or written.
    private static File writeToFile(Bitmap bitmap, String fileName) {
        File file = new File(VelviVoApp.getApp().getFilesDir(), fileName);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Convert bitmap to byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The whole compressed image is held in memory before it is written out.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();

        //write the bytes in file
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }

    // Returns null when there is no response or body, which Retrofit gives for non-2xx codes, or
    // when the body is empty. Otherwise it reads the whole body, joining lines without separators,
    // and always closes it. A read IOException yields BaseResponse(e).
    private static BaseResponse readResponseBody(retrofit2.Response<ResponseBody> response) {
        BaseResponse baseResponse = null;
        if (response != null && response.body() != null) {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(
                        response.body().byteStream()));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } catch (IOException e) {
                return new BaseResponse(e);
            } finally {
                response.body().close();
            }

            // Checked before the empty test. The response's request is the final one after
            // redirects, so a redirect to the timeout path returns the session message even with
            // an empty body.
            if(response.raw().request().url().toString().endsWith("/users/timeout/")){
                return new BaseResponse(BaseResponse.LoginStatus.LOGIN_UNKNOWN_FAILURE, "Either your session has expired due to inactivity or you have logged in from another location.\nTo retry log in, please click OK");
            }
            if (stringBuilder.length() == 0) {
                return null;
            }
            // Any other non-empty, non-plist body becomes a generic unknown failure. The text
            // itself is not used.
            return new BaseResponse(BaseResponse.LoginStatus.LOGIN_UNKNOWN_FAILURE, "Unknown server error");
        }
        return baseResponse;
    }

    // Parses the body with a plist XML handler and returns the handler's plist. It closes the body
    // only when a plist was produced, so a failed parse leaves it for readResponseBody.
    private static PList toPlist(retrofit2.Response<ResponseBody> response) {
        InputStream byteStream;
        if (response == null) {
            return null;
        }

        PListXMLParser parser = new PListXMLParser();
        PListXMLHandler handler = new PListXMLHandler();
        parser.setHandler(handler);
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        byteStream = body.byteStream();
        if (byteStream == null) {
            return null;
        }
        parser.parse(byteStream);
        PList plist = handler.getPlist();
        if (plist != null) {
            body.close();
        }
        return plist;
    }

    // LoggingInterceptor for debug,It helps us to get more info about body etc.
    public static class LoggingInterceptor implements Interceptor {


         /**
          * Logs URL, connection and headers, plus the body for POST requests. It times the
          * exchange and logs the full response text, then hands on a response rebuilt from that
          * text.
          */
         @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // nanoTime difference divided by 1e6 gives milliseconds, so 250,000,000 ns is logged
            // as 250.0ms.
            long t1 = System.nanoTime();
            String requestLog = String.format(
                    "Sending request %s on %s%n%s",
                    request.url(), chain.connection(), request.headers());
            String body = "";
            // Case-insensitive match, so any spelling of POST gets its body logged through
            // bodyToString.
            if(request.method().compareToIgnoreCase("post")==0){
                 body = "\n"+requestLog+"\n"+(bodyToString(request));
            }
            Log.d("TAG","request"+"\n"+(!body.isEmpty() ? body : requestLog));

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            String responseLog = String.format(
                    "Received response for %s in %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers());

            // string() reads the whole body into memory and consumes it, which is why the response
            // is rebuilt below.
            String bodyString = response.body().string();

            Log.d("TAG","response"+"\n"+responseLog+"\n"+bodyString);

            // Keeps the original content type and gives later consumers a fresh body holding the
            // same text.
            return response.newBuilder()
                    .body(ResponseBody.create(response.body().contentType(), bodyString))
                    .build();
        }
    }

}
