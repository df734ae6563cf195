/*
 * Holds the string keys shared by the push code: preference names, query parameter names, the
 * manifest meta-data key, and the XML tag and attribute names that PushConfig reads from its
 * decoded configuration. The success code RES001 is the same literal that the retention callback
 * compares against. Every field is public static and not final, so any code can reassign a key at
 * runtime.
 */
package kr.co.cyviro.push;

/**
 * Only static string fields, so nothing here needs an instance.
 */
public class Constants {

    /**
     * PROPERTY_REG_ID
     */
    public static String PROPERTY_REG_ID = "registration_id";

    /**
     * PROPERTY_APP_VERSION
     */
    public static String PROPERTY_APP_VERSION = "appVersion";

    /** 
     * PROPERTY_SENDER_ID
     */
    public static String PROPERTY_SENDER_ID = "kr.co.cyviro.push.senderId";

    /**
     * DEVICE_REG_ID
     */
    public static String DEVICE_REG_ID = "device_id";

    /**
     * ADVERTISING_REG_ID
     */
    public static String ADVERTISING_REG_ID = "advertising_id";

    /** 
     * PREFERENCES_NAME
     */
    public static String PREFERENCES_NAME = "CyviroPreferences";

    /**
     * The stored string itself is the preference key, so changing its value makes flags already
     * saved under the old key unreachable and reads them as unset.
     */
    public static String IS_SENT_DEVICE_INFO_FOR_PUSH_IN_PREFERENCES = "_isSentDeviceInfoForWisePush";

    /** 
     * METHOD_NAME_CHECK_SELF_PERMISSION
     */
    public static String METHOD_NAME_CHECK_SELF_PERMISSION = "checkSelfPermission";

    /** 
     * CONTENT_LANGUAGE_EN_US
     */
    public static String CONTENT_LANGUAGE_EN_US = "en-US";

    /**
     * URL_PARAMS_TOKEN
     */
    public static String URL_PARAMS_TOKEN = "token";

    /**
     * URL_PARAMS_DEVICE_ID
     */
    public static String URL_PARAMS_DEVICE_ID = "deviceId";

    /**
     * URL_PARAMS_ADVERTISING_ID
     */
    public static String URL_PARAMS_ADVERTISING_ID = "advertisingId";

    /**
     * URL_PARAMS_DEVICE_TP
     */
    public static String URL_PARAMS_DEVICE_TP = "deviceTp";

    /**
     * URL_PARAMS_DEVICE_TP_ANDROID
     */
    public static String URL_PARAMS_DEVICE_TP_ANDROID = "android";

    /**
     * URL_PARAMS_TIMEZONE
     */
    public static String URL_PARAMS_TIMEZONE = "tz";

    /**
     * URL_PARAMS_COUNTRY
     */
    public static String URL_PARAMS_COUNTRY = "cntr";

    /**
     * URL_PARAMS_LANGUAGE
     */
    public static String URL_PARAMS_LANGUAGE = "lng";

    /**
     * URL_PARAMS_PHONE_MODEL
     */
    public static String URL_PARAMS_PHONE_MODEL = "phone";

    /**
     * URL_PARAMS_OS
     */
    public static String URL_PARAMS_OS = "os";

    /**
     * URL_PARAMS_TELECOM
     */
    public static String URL_PARAMS_TELECOM = "teleCom";

    /** 
     * META_CYVIRO_KEY
     */
    public static String META_CYVIRO_KEY = "CyviRoKey";

    /** 
     * TAG_STRING
     */
    public static String TAG_STRING = "string";

    /** 
     * TAG_INTEGER
     */
    public static String TAG_INTEGER = "integer";

    /** 
     * PUSH_CONFIG_TARGET_URI
     */
    public static String PUSH_CONFIG_TARGET_URI = "trkHost";

    /** 
     * PUSH_CONFIG_SERVICE_NO
     */
    public static String PUSH_CONFIG_SERVICE_NO = "appServiceNo";

    /** 
     * PUSH_CONFIG_CUSTOMER_NO
     */
    public static String PUSH_CONFIG_CUSTOMER_NO = "cusNo";

    /**
     * URL_PARAMS_PROFILE_NO
     */
    public static String URL_PARAMS_PROFILE_NO = "pfno";

    /**
     * URL_PARAMS_CUSTOMER_NO
     */
    public static String URL_PARAMS_CUSTOMER_NO = "cusNo";

    /**
     * RESPONSE_CODE_SUCCESS
     */
    public static String RESPONSE_CODE_SUCCESS = "RES001";

}
