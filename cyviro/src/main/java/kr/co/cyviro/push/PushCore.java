/*
 * Registers the device for GCM push and reports its identifiers to a server named by PushConfig.
 * saveDiviceInfo is the entry point. It stores the activity and its application context in static
 * fields, then takes one of two paths. The insert path fetches a fresh token, device id and
 * advertising id, saves them to SharedPreferences and posts them. The update path reposts the
 * saved values. Posting runs in an AsyncTask that builds a form body from the identifiers and
 * PushConfig values. An insert whose response starts with the success code sets a preference flag,
 * so later calls take the update path. Several methods dereference the static context, so
 * saveDiviceInfo must first run with a non-null activity.
 */
package kr.co.cyviro.push;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import kr.co.cyviro.insight.lib.util.NetworkUtils;
import kr.co.cyviro.push.util.LogLevel;
import kr.co.cyviro.push.util.Logger;

/**
 * 푸시 코어 관련 클래스
 * <p/>
 */
public class PushCore {

    /**
     * Lazily created singleton returned by getInstance; the static fields below are shared by
     * every caller and by the AsyncTask background thread.
     */
    private static PushCore push = null;
    /**
     * Created on the first insert and kept for later inserts; the token itself is requested
     * through _gcmInstanceId.
     */
    public static GoogleCloudMessaging _gcmForSdk = null;
    /**
     * Holds the application context, not the activity; set by saveDiviceInfo and read by the
     * preference, package and telephony lookups.
     */
    public static Context _contextForDevice = null;
    /**
     * Used as the host for the Play Services error dialog and finished when Play Services cannot
     * be recovered; the getters below read preferences only while this is non-null.
     */
    public static Activity _mainActivity = null;
    /**
     * Created on the first insert and reused for every later token request.
     */
    public static InstanceID _gcmInstanceId = null;
    /**
     * Refreshed from preferences on every saveDiviceInfo call; true only after an insert post got
     * a success response.
     */
    private boolean _isSentDeviceInfoForWisePush = false;
    /**
     * Filled from manifest meta-data by setSenderId, which runs only on the insert path; the token
     * request reads it, so it must be set before updateDeviceInfo inserts.
     */
    private static String senderId;

    /**
     * 서버에 정보를 전송한 후 Preferenct에서 상태를 수정하는 method
     *
     */
    public static void successToSendDeviceInfo() {
        // Runs on the background thread after a successful insert; apply updates the in-memory
        // preferences at once and writes to disk later.
        SharedPreferences preferences = _contextForDevice.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Constants.IS_SENT_DEVICE_INFO_FOR_PUSH_IN_PREFERENCES, true);

        editor.apply();
    }

    /**
     * The singleton method
     */
    public static PushCore getInstance() {

        // Created on first use with no other setup; the static context still has to be set through
        // saveDiviceInfo.
        if (push == null) {
            push = new PushCore();
        }
        return push;
    }

    /**
     * description: WiseTracker에서 발급 받는 Sender id를 설정한다.
     */
    public void setSenderId() {

        ApplicationInfo ai = null;
        try {
            // Reads the meta-data bundle declared on the application element of the manifest.
            ai = _contextForDevice.getApplicationContext().getPackageManager()
                    .getApplicationInfo(_contextForDevice.getApplicationContext().getPackageName(),
                            PackageManager.GET_META_DATA);

            Bundle bundle = ai.metaData;
            senderId = bundle.getString(Constants.PROPERTY_SENDER_ID);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found, senderId keeps its previous value and a later insert
            // requests a token with it.
            Logger.log(LogLevel.ERROR, "Exception:", e.getMessage(), e);
        }
    }

    /**
     * Cached token; getToken refreshes it from preferences only when both context and activity are
     * set, otherwise it returns the last cached value, which starts empty.
     */
    private String _myToken = "";

    /**
     * 푸시 token 값 을 가져오기
     */
    public String getToken() {

        if (_contextForDevice != null && _mainActivity != null) {
            SharedPreferences prefs = _contextForDevice.getSharedPreferences(
                    Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
            _myToken = prefs.getString(Constants.PROPERTY_REG_ID, "");
        }
        return _myToken;
    }

    private String _deviceId = "";

    /**
     * Unlike the token and device id, this starts as null, so getAdvertisingId returns null if
     * called before saveDiviceInfo has set the context.
     */
    private String _advertisingId;

    public String getDeviceId() {

        if (_contextForDevice != null && _mainActivity != null) {
            SharedPreferences prefs = _contextForDevice.getSharedPreferences(
                    Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
            _deviceId = prefs.getString(Constants.DEVICE_REG_ID, "");
        }
        return _deviceId;
    }

    public String getAdvertisingId() {

        if (_contextForDevice != null && _mainActivity != null) {
            SharedPreferences prefs = _contextForDevice.getSharedPreferences(
                    Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
            _advertisingId = prefs.getString(Constants.ADVERTISING_REG_ID, "");
        }
        return _advertisingId;
    }

    private int _profileNo = 0;
    private int _cusNo = 0;

    /**
     * Request code passed to the Play Services error dialog; the dialog's result returns to the
     * activity under this code.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private int getAppVersion() {

        try {
            PackageInfo packageInfo = _contextForDevice.getPackageManager().getPackageInfo(
                    _contextForDevice.getPackageName(), 0);
            // versionCode ties a stored token to the build that fetched it; getRegistrationId
            // compares it against the stored value.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            //There is something wrong with package name.
            throw new RuntimeException("Could not get package name: " + e.getMessage());
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_mainActivity);
        Logger.log(LogLevel.INFO, "resultCode:", "" + resultCode);
        // A user-recoverable error shows a dialog, and an unrecoverable one finishes the activity;
        // both return false, so no insert happens on this call.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, _mainActivity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Logger.log(LogLevel.ERROR, "This device is not supported.");
                _mainActivity.finish();
            }
            return false;
        }
        return true;
    }

    private String getRegistrationId() {
        final SharedPreferences prefs = _contextForDevice.getSharedPreferences(
                Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Empty means no token was ever stored; the caller then takes the insert path.
        String registrationId = prefs.getString(Constants.PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            //"Registration not found."
            Logger.log(LogLevel.ERROR, "Registration not found.");

            return "";
        }
        // 버젼이 바뀌었는지 테스트 한다. 바뀌었다면 xml 에 있는 토큰이 다르므로 다시 얻어와야한다.
        // 결국 바뀌었다면 토큰은 현재 토큰이 아니다.
        int registeredVersion = prefs.getInt(Constants.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A token stored without a version reads the MIN_VALUE default and so never matches. For
        // example, a token saved at versionCode 12 and read after an update to 13 yields "",
        // forcing a new insert.
        int currentVersion = getAppVersion();

        if (registeredVersion != currentVersion) {
            //App version changed
            Logger.log(LogLevel.ERROR, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(String regId, String _did, String _aid) {
        final SharedPreferences prefs = _contextForDevice.getSharedPreferences(
                Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);

        int appVersion = getAppVersion();
        Logger.log(LogLevel.DEBUG, "Saving regId on app version:", "" + appVersion);

        SharedPreferences.Editor editor = prefs.edit();

        // All four values go through one editor so the stored token and its app version stay
        // paired.
        editor.putString(Constants.PROPERTY_REG_ID, regId);
        editor.putString(Constants.DEVICE_REG_ID, _did);
        editor.putString(Constants.ADVERTISING_REG_ID, _aid);
        editor.putInt(Constants.PROPERTY_APP_VERSION, appVersion);

        // Called on the background thread before the post, so the values stay stored even when the
        // post later fails.
        editor.apply();
    }

    /**
     * Returns true only when ContextCompat declares a method whose name matches the constant and
     * READ_PHONE_STATE is granted; any exception during the scan yields false.
     */
    boolean checkSelfPermission() {
        boolean result = false;
        try {
            Class compatClass = ContextCompat.class;
            //ContextCompat 클래스에서 선언된 모든 메서드(public과 privated 모두 해당됨)를 메서드별로 점검
            for (Method _method : compatClass.getDeclaredMethods()) {

                // The loop stops at the first matching name; the permission itself is checked
                // through the static ContextCompat call, not through the reflected method.
                if (_method.getName().equals(Constants.METHOD_NAME_CHECK_SELF_PERMISSION)) {
                    Logger.log(LogLevel.DEBUG, "android.Manifest.permission.READ_PHONE_STATE:",
                            ContextCompat.checkSelfPermission(_contextForDevice,
                                    Manifest.permission.READ_PHONE_STATE) + "");
                    result = ContextCompat.checkSelfPermission(_contextForDevice,
                            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                    break;
                }
            }
            if (!result) {
                Logger.log(LogLevel.ERROR, "Method not found -->",
                        Constants.METHOD_NAME_CHECK_SELF_PERMISSION);
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Exception:", e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * device 의 id(IMIE) 값을 얻어 온다.
     */
    private String getDeviceIdFromTelephonyService() {
        TelephonyManager tm = null;
        // Starts empty, so the result is "" when there is no telephony service, when the
        // permission is missing on M or later, or when any call throws.
        String _tmpId = "";
        try {
            if (Context.TELEPHONY_SERVICE != null) {
                tm = (TelephonyManager) _contextForDevice
                        .getSystemService(Context.TELEPHONY_SERVICE);
            }
            if (tm != null) {
                // Before M the id is read without a runtime permission check; from M on it is read
                // only when checkSelfPermission passes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // A device without an id gives an empty string.
                    _tmpId = Objects.toString(tm.getDeviceId(), "");
                } else {
                    if (checkSelfPermission()) {
                        _tmpId = Objects.toString(tm.getDeviceId(), "");
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Exception:", e.getMessage());
        }
        return _tmpId;
    }

    private String getAdvertisingFromOs() {
        AdvertisingIdClient.Info adInfo = null;
        String _tmpId = "";
        try {
            // This call blocks and is meant to run off the main thread; here it is reached only
            // from doInBackground. Any failure leaves the result empty.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_contextForDevice);
            if (adInfo != null) {
                _tmpId = adInfo.getId();
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Exception:", e.getMessage());
        }
        return _tmpId;
    }

    /**
     * Mode strings passed to updateDeviceInfo and compared with equals inside the background task.
     */
    private String DEVICE_INSERT = "INSERT";
    private String DEVICE_UPDATE = "UPDATE";

    /**
     * GCM token, device_id, advertising 의 정보를 구한 뒤 서버로 전송하는 로직
     */
    public void saveDiviceInfo(Activity _activity) {
        if (_activity != null) {
            // The application context is kept for preference and service access, while the
            // activity itself is kept separately for the Play Services dialog.
            _contextForDevice = _activity.getApplicationContext();
            _mainActivity = _activity;
            SharedPreferences preferences = _contextForDevice.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
            _isSentDeviceInfoForWisePush = preferences.getBoolean(Constants.IS_SENT_DEVICE_INFO_FOR_PUSH_IN_PREFERENCES, false);

            // A token kept from another app version is fetched and inserted again.
            if (!_isSentDeviceInfoForWisePush || getRegistrationId().isEmpty()) {

                // When offline, nothing is sent and the flag stays false, so the next call tries
                // the insert again.
                if (NetworkUtils.isConnected(_contextForDevice)) {

                    // Must precede the insert, because the token request in the background task
                    // reads senderId.
                    setSenderId();

                    if (checkPlayServices()) {

                        updateDeviceInfo(DEVICE_INSERT);
                    } else {
                        Logger.log(LogLevel.WARN, "No valid Google Play Services APK found.");
                    }
                } else {
                    Logger.log(LogLevel.WARN, "Network is not avaliable.");
                }
            } else {
                Logger.log(LogLevel.WARN, "This device had already sent information to server.");
                // Once the flag is set and the stored token is this app version's, this path skips
                // the connectivity and Play Services checks and resends the values stored by the
                // earlier INSERT. It does not call setSenderId.
                updateDeviceInfo(DEVICE_UPDATE);
            }
        } else {
            Logger.log(LogLevel.WARN, "Activity is null.");
        }


    }

    /**
     * 서버에 전송하는 부분
     *
     * @param _mode 기기 정보 얻는 모드
     */
    private void updateDeviceInfo(String _mode) {
        // Only builds and starts the task; saveDiviceInfo returns before the token request or the
        // post completes.
        try {
            AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... params) {
                    // Shadows the outer parameter with the same value passed to execute.
                    String _mode = params[0];
                    String _targetUrl = "";
                    String msg = "";
                    try {

                        // The host is read for both modes; an empty or null host stops the send
                        // after the identifiers have been gathered (and stored, for insert).
                        PushConfig _config = PushConfig.getInstance(_contextForDevice);
                        _targetUrl = _config.getHost();
                        if (_mode.equals(DEVICE_INSERT)) {
                            if (null == _gcmForSdk) {
                                _gcmForSdk = GoogleCloudMessaging
                                        .getInstance(_contextForDevice);
                            }
                            if (null == _gcmInstanceId) {
                                _gcmInstanceId = InstanceID.getInstance(_contextForDevice);
                            }

                            final String scope = "GCM";
                            // Blocking network call made with the senderId from the manifest and
                            // the "GCM" scope.
                            _myToken = _gcmInstanceId.getToken(senderId, scope);
                            _deviceId = getDeviceIdFromTelephonyService();
                            _advertisingId = getAdvertisingFromOs();

                            // Saves the token together with the current versionCode, so the next
                            // getRegistrationId matches until the app is updated.
                            storeRegistrationId(_myToken, _deviceId, _advertisingId);
                        } else {
                            // The getters read preferences here because saveDiviceInfo set both
                            // the context and the activity before starting the task.
                            _myToken = getToken();
                            _deviceId = getDeviceId();
                            _advertisingId = getAdvertisingId();
                        }

                        if (_targetUrl != null && !_targetUrl.equals("")) {
                            HttpURLConnection connection = null;
                            try {
                                // Body is key=value pairs joined by "&". With profile number 7 and
                                // customer number 3, it begins "<profile key>=7&<customer key>=3&"
                                // and continues in the order below.
                                StringBuilder parameters = new StringBuilder();

                                parameters.append(Constants.URL_PARAMS_PROFILE_NO);
                                parameters.append("=");
                                parameters.append(_config.getProfileNo());
                                parameters.append("&");

                                parameters.append(Constants.URL_PARAMS_CUSTOMER_NO);
                                parameters.append("=");
                                parameters.append(_config.getCusNo());
                                parameters.append("&");

                                parameters.append(Constants.URL_PARAMS_TOKEN);
                                parameters.append("=");
                                parameters.append(_myToken);
                                parameters.append("&");

                                parameters.append(Constants.URL_PARAMS_DEVICE_ID);
                                parameters.append("=");
                                parameters.append(_deviceId);
                                parameters.append("&");

                                parameters.append(Constants.URL_PARAMS_ADVERTISING_ID);
                                parameters.append("=");
                                parameters.append(_advertisingId);
                                parameters.append("&");

                                parameters.append(Constants.URL_PARAMS_TIMEZONE);
                                parameters.append("=");
                                parameters.append(_config.getTz());
                                parameters.append("&");

                                parameters.append(Constants.URL_PARAMS_COUNTRY);
                                parameters.append("=");
                                parameters.append(_config.getCntr());
                                parameters.append("&");

                                parameters.append(Constants.URL_PARAMS_LANGUAGE);
                                parameters.append("=");
                                parameters.append(_config.getLng());
                                parameters.append("&");

                                parameters.append(Constants.URL_PARAMS_PHONE_MODEL);
                                parameters.append("=");
                                parameters.append(_config.getPhone());
                                parameters.append("&");

                                parameters.append(Constants.URL_PARAMS_OS);
                                parameters.append("=");
                                parameters.append(_config.getOs());
                                parameters.append("&");

                                parameters.append(Constants.URL_PARAMS_TELECOM);
                                parameters.append("=");
                                parameters.append(_config.getTelCom());
                                parameters.append("&");

                                // The last pair has no trailing "&", so the body ends on the
                                // device type value.
                                parameters.append(Constants.URL_PARAMS_DEVICE_TP);
                                parameters.append("=");
                                parameters.append(Constants.URL_PARAMS_DEVICE_TP_ANDROID);

                                Logger.log(LogLevel.INFO, "parameters:", parameters.toString());

                                URL url = new URL(_targetUrl);
                                connection = (HttpURLConnection) url.openConnection();
                                connection.setRequestMethod(HttpMethod.POST.toString());
                                connection.setRequestProperty("Content-Type",
                                        "application/x-www-form-urlencoded");
                                // The length is taken from the same default-charset getBytes call
                                // used for the write, so header and body agree.
                                connection.setRequestProperty("Content-Length",
                                        Integer.toString(parameters.toString().getBytes().length));
                                connection.setRequestProperty("Content-Language", Constants.CONTENT_LANGUAGE_EN_US);

                                connection.setUseCaches(false);
                                connection.setDoInput(true);
                                // setDoOutput is needed before getOutputStream to send a request
                                // body.
                                connection.setDoOutput(true);

                                DataOutputStream wr = new DataOutputStream(
                                        connection.getOutputStream());
                                wr.write(parameters.toString().getBytes());
                                wr.flush();
                                wr.close();

                                // Reading the input stream waits for the server's reply; an HTTP
                                // error status throws here and is caught below.
                                BufferedReader rd = new BufferedReader(new InputStreamReader(
                                        connection.getInputStream()));
                                StringBuilder response = new StringBuilder();
                                String line;

                                while ((line = rd.readLine()) != null) {
                                    response.append(line);
                                    // Each line is followed by the system separator, so a one-line
                                    // reply "X" becomes "X\n", which still passes the startsWith
                                    // test.
                                    response.append(System.getProperty("line.separator"));
                                }

                                String responseStr = response.toString();

                                rd.close();

                                Logger.log(LogLevel.INFO, "Server Response", responseStr);
                                if (responseStr != null) {
                                    // Only a reply starting with the success code counts; a
                                    // successful update changes nothing, and a failed insert
                                    // leaves the flag false so the next saveDiviceInfo inserts
                                    // again.
                                    if (responseStr.startsWith(Constants.RESPONSE_CODE_SUCCESS)) {
                                        if (_mode.equals(DEVICE_INSERT)) {
                                            successToSendDeviceInfo();
                                        }
                                    }
                                }
                                Logger.log(LogLevel.INFO, "Server Request End.", "Editor.apply() called");

                            } catch (Exception e) {
                                // Network and I/O failures end here without touching preferences.
                                Logger.log(LogLevel.ERROR, "Exception:", e.getMessage(), e);
                            } finally {
                                if (connection != null) {
                                    // Released in finally so the connection closes whether or not
                                    // the request succeeded.
                                    connection.disconnect();
                                }

                                Logger.log(LogLevel.INFO, "Server Request End. ==> Finally");
                            }
                        } else {
                            Logger.log(LogLevel.WARN, "host is null");
                        }
                    } catch (Exception ex) {

                        // Reached when token, device id or PushConfig lookups throw before any
                        // request is made.
                        Logger.log(LogLevel.ERROR, "host is null", "", ex);

                    }
                    return msg;
                }


            };
            // The mode is the single parameter read as params[0]; on current Android versions
            // execute runs tasks one at a time on a shared background thread.
            task.execute(_mode);
        } catch (Exception e) {

        }
    }
}
