/*
 * Holds the library's fixed settings: timeouts, registration expiry, back-off limits, preference
 * keys, intent action names, query-parameter prefixes and server path segments. A few fields are
 * mutable statics that can be changed at runtime. getCertificateStorageUrl builds a path inside
 * the app's private files directory.
 */
package com.belmenix.cmg.common;

import android.content.Context;

public class Config {

    // OPTIONS --------------------------------------------------------------------------------------------
    public final static boolean DEBUG = false;

    //time in ms the register request will be returned
    public final static int REGISTER_ON_SERVER_TIMEOUT = 4000;

    //time in ms the unregister request will be returned
    public final static int UNREGISTER_ON_SERVER_TIMEOUT = 4000;
    /**
     * 14 days: 1000 × 3600 × 24 × 14 = 1,209,600,000 ms. The int product fits before it is widened
     * to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 14;

    /**
     * Back-off bounds in ms: a cap of 32,000 and a default of 2,000. PrefsAgent.getBackOffTime
     * returns the default when nothing is stored.
     */
    public static final long BACK_OFF_MAX = 1000*32;
    public static final long BACK_OFF_TIME_DEFAULT = 1000*2;

    // Default resource for the launchers
    public static int NOTIFICATION_RES_SMALL = 0;
    /**
     * Zero is never a valid Android resource id, so it marks an icon that has not been set; both
     * fields are non-final.
     */
    public static int NOTIFICATION_RES_LARGE = 0;



    // TAGS --------------------------------------------------------------------------------------------
    public static final String TAG = "n7.CMG.Config";

    public static final String PREF_NOTIFICATIONS_ENABLED = "cmg_notifications";

    // Actions
    public final static String ACTION_REGISTER = "com.belmenix.cmg.register";
    public final static String ACTION_UNREGISTER = "com.belmenix.cmg.unregister";
    public final static String ACTION_DOWNLOAD_MESSAGE = "com.belmenix.cmg.downloadMessage";
    public final static String ACTION_SEND_SMS = "com.belmenix.cmg.sendSms";
    public final static String ACTION_REPORT_ERROR = "com.belmenix.cmg.reportError";
    public final static String ACTION_GET_PARAMETER = "com.belmenix.cmg.getParam";
    public final static String ACTION_SET_PARAMETER = "com.belmenix.cmg.setParam";

    /**
     * Preference keys used by PrefsAgent. Most live in the "GCM" file, but PROPERTY_GCM_STATUS is
     * kept in "ServiceGCMRegistration".
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    public static final String PROPERTY_BACK_OFF_TIME = "backOffTime";
    public static final String PROPERTY_GCM_STATUS = "gcmStatus";
    public static final String PROPERTY_API_LEVEL_STATUS = "apiLevelStatus";
    public static final String PROPERTY_ERROR_DESC = "error_description";

    /**
     * Query prefixes end in "=" so a value can be appended directly; for example, MSISDN_PARAMETER
     * + "v" gives "msisdn=v".
     */
    public final static String IMSI_PARAMETER = "imsi=";
    public static final String MSISDN_PARAMETER = "msisdn=";
    public static final String PLATFORM_VERSION_PARAMETER = "platform_version=";
    public static final String APP_VERSION_PARAMETER = "application_version=";

    public static final String APP_ID_PARAM = "application_id=";
    public static final String MESSAGE_ID_PARAM = "message_id=";
    public final static String REG_ID_PARAM = "registration_id=";
    public static final String BUILD_NUMBER = "build_number=";
    public final static String CMG_VERSION_NUMBER = "cmg_version=";
    public static final String KEY_PARAM = "key=";
    public final static String ERROR_PARAM = "error=";
    public final static String KEY_PARAMS = "parameters=";
    public static final String VALUE_PARAM = "value=";

    // Paths
    public final static String REGISTER_URL = "register-android";
    public final static String UNREGISTER_URL = "unregister";
    public final static String REPORT_ERROR_URL = "report-error";
    /**
     * The leading slash is needed because getCertificateStorageUrl appends this straight to the
     * files directory; a dir "/x/files" yields "/x/files/public_key.der".
     */
    public static final String CERTIFICATE_STORAGE_URL = "/public_key.der";
    public final static String PARAMETER_GET = "get-param";
    public final static String PARAMETER_SET = "set-param";
    public final static String PARAMETERS_SET = "set-params";

    /**
     * Non-final, so the certificate source can be replaced at runtime.
     */
    public static String CERTIFICATE_URL = "https://carrier.example/cmg_cert.der";

    /**
     * The File is concatenated through its toString, giving an absolute path string.
     */
    public static String getCertificateStorageUrl(Context ctx) {
        return ctx.getFilesDir() + CERTIFICATE_STORAGE_URL;
    }

    public final static String FETCH_URL = "fetch";

    /**
     * Reported as the cmgVersion analytics dimension through AnalyticsData.
     */
    public final static String CMG_VERSION= "2.2.1";
    public static final String NOP_PARAM = "nop";


    // Other
    public static final int CLEAR_CACHE_DEFAULT_TIME = 1000 * 3600 * 24 * 2; // every two days

    /**
     * Key names read from a payload. PAYLOAD_URL_PARAM has the same "fetch" value as FETCH_URL.
     */
    public static final String PAYLOAD_URL_PARAM = "fetch";
    public static final String PAYLOAD_MSG_ID_PARAM = "message_id";

}
