/*
 * Wraps the preference file as a singleton: typed get and put, the tracking URLs built on
 * PushConfig's host, device fields read from the package manager, settings and display metrics,
 * and fixed policy values. The first getInstance keeps the application context and starts the
 * advertising id lookup on its own thread; until that finishes, readers get "" and 0 from the
 * stored keys. The uuid is made once and stored, so every later caller sees the same value.
 */
package kr.co.cyviro.insight.lib.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.lib.util.DebugLog;
import kr.co.cyviro.insight.lib.util.NetworkUtils;
import kr.co.cyviro.insight.lib.util.UuidGenerator;
import kr.co.cyviro.push.Constants;
import kr.co.cyviro.push.PushConfig;

/**
 * The SDK's settings and device fields, and the flags it keeps in the preference file
 * BS_INSIGHT_PREFRENCE. The app's settings (tracking host, profile number) come from PushConfig,
 * which decodes the manifest key.
 */
public class Config {
	/**
	 * Created once under the class lock; the first context's application context is kept for the
	 * rest of the process.
	 */
	private static Config instance = null;

	private Context context;
	private SharedPreferences prefs;

	private Config(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("BS_INSIGHT_PREFRENCE", Context.MODE_PRIVATE);
	}

	/**
	 * The first call keeps the application context and starts the advertising id lookup.
	 */
	public static synchronized Config getInstance(Context context) {
		if (instance == null) {
			Context appContext = context.getApplicationContext();
			// Falls back to the given context when no application context is available.
			instance = new Config(appContext != null ? appContext : context);
			// The lookup starts only once, with the first instance.
			instance.fetchAdvertisingId();
		}
		return instance;
	}

	/**
	 * The application context once Config exists, else null.
	 */
	public static synchronized Context getAppContext() {
		return instance == null ? null : instance.context;
	}

	/**
	 * A stored value: Boolean (false if missing), Long (0 if missing), any other type as a String
	 * ("" if missing).
	 */
	public Object get(String key, Class<?> type) {
		if (type == Boolean.class) {
			return prefs.getBoolean(key, false);
		}
		if (type == Long.class) {
			return prefs.getLong(key, 0L);
		}
		// A missing string reads as "", so callers test emptiness rather than null.
		return prefs.getString(key, "");
	}

	/**
	 * Stores a Boolean, Long, Integer or String.
	 */
	public void put(String key, Object value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else {
			editor.putString(key, (String) value);
		}
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// get right after a put sees the new value.
		editor.apply();
	}

	public String getSendUrl() {
		// All three endpoints share the tracking host and differ only in the fixed path.
		return PushConfig.getInstance(context).getTrkHost() + "/InsightTrk/sendDocument.json";
	}

	public String getTrafficLimitUrl() {
		return PushConfig.getInstance(context).getTrkHost() + "/InsightTrk/trafficLimitCheck.json";
	}

	public String getRetentionUrl() {
		return PushConfig.getInstance(context).getTrkHost() + "/InsightTrk/retention.json";
	}

	/**
	 * The app key: the one the app set with setCyviroAppkey, else the manifest's CyviRoKey, else "".
	 */
	public String getAk() {
		// An app key set in code wins over the manifest; an empty one counts as unset.
		if (CyviRoCore.CYVIRO_APPKEY != null && CyviRoCore.CYVIRO_APPKEY.length() > 0) {
			return CyviRoCore.CYVIRO_APPKEY;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.getString(Constants.META_CYVIRO_KEY) != null) {
				return ai.metaData.getString(Constants.META_CYVIRO_KEY);
			}
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.logException(e, this);
		}
		return "";
	}

	/**
	 * The profile number, the key's appServiceNo.
	 */
	public int getPfno() {
		return PushConfig.getInstance(context).getProfileNo();
	}

	/**
	 * Made once and kept.
	 */
	public synchronized String getUuid() {
		// synchronized so two first callers cannot each store a different uuid; the stored value
		// is read again on every call.
		String uuid = prefs.getString("uuid", "");
		if (uuid.length() == 0) {
			uuid = UuidGenerator.randomUuid();
			put("uuid", uuid);
		}
		return uuid;
	}

	/**
	 * Looks the advertising id up on a background thread (the lookup blocks) and keeps it with its
	 * flag. A lookup that gives no Info keeps "AdvertisingIdClient_is_null"; one that fails keeps
	 * the previous id. The id is SHA-256 hex when FLAG_ADVERTISINGID_HASTOHASH is set.
	 */
	private void fetchAdvertisingId() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// getAdvertisingIdInfo blocks, which is why it runs on this thread rather than
					// the caller's.
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					if (info == null) {
						put("advtIdFlag", 0);
						put("advtId", "AdvertisingIdClient_is_null");
					} else {
						String id = info.getId();
						if (CyviRoCore.FLAG_ADVERTISINGID_HASTOHASH) {
							id = sha256(id);
						}
						// Stored as an Integer, which getAdvtIdFlag reads back with getInt.
						put("advtIdFlag", info.isLimitAdTrackingEnabled() ? 1 : 0);
						put("advtId", id);
					}
					if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_ADVTID", getAdvtId() + " / " + getAdvtIdFlag());
				} catch (Exception e) {
					// Any failure, including hashing, is only logged and leaves the previously
					// stored values in place.
					DebugLog.logException(e, Config.this);
				}
			}
		}).start();
	}

	private static String sha256(String text) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			// Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
			// characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * "" until the lookup has finished.
	 */
	public String getAdvtId() {
		return prefs.getString("advtId", "");
	}

	/**
	 * 1 when the user limits ad tracking, else 0.
	 */
	public int getAdvtIdFlag() {
		return prefs.getInt("advtIdFlag", 0);
	}

	public boolean getDebug() {
		return prefs.getBoolean("debugFlag", false);
	}

	/**
	 * Settings.Secure.ANDROID_ID, or "".
	 */
	public String getVenId() {
		// A null from Settings becomes "".
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/**
	 * The first install day, yyyyMMdd in local time.
	 */
	public String getInstallDate() {
		// With an unknown install time of 0, this formats the epoch day in local time.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(getInstallTimeMillis()));
	}

	/**
	 * The first install time in epoch milliseconds, 0 if unknown.
	 */
	public long getInstallTimeMillis() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.logException(e, this);
			return 0;
		}
	}

	/**
	 * The app's versionName, or "".
	 */
	public String getAppVersion() {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.logException(e, this);
			return "";
		}
	}

	public String getOs() {
		return PushConfig.getInstance(context).getOs();
	}

	public String getPhone() {
		return PushConfig.getInstance(context).getPhone();
	}

	public String getTelCom() {
		return PushConfig.getInstance(context).getTelCom();
	}

	/**
	 * "2" on Wi-Fi, else "1".
	 */
	public String getWifiTp() {
		return NetworkUtils.getConnectionType(context);
	}

	/**
	 * Screen size in pixels, "<width>x<height>".
	 */
	public String getSr() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public String getCntr() {
		return PushConfig.getInstance(context).getCntr();
	}

	public String getLng() {
		return PushConfig.getInstance(context).getLng();
	}

	/**
	 * Screen diagonal in inches, one decimal.
	 */
	public String getInch() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Example: 1080x1920 pixels at 420 dpi on both axes gives 2.571 and 4.571 inches, a
		// diagonal of about 5.245, reported as "5.2".
		double width = dm.widthPixels / dm.xdpi;
		double height = dm.heightPixels / dm.ydpi;
		return String.format(Locale.US, "%.1f", Math.sqrt(width * width + height * height));
	}

	public String getTz() {
		return PushConfig.getInstance(context).getTz();
	}

	/**
	 * Hours a queued document may wait before it is dropped unsent.
	 */
	public long getRuleTimeHours() {
		return 24;
	}

	/**
	 * Seconds a session lives after its last use.
	 */
	public int getSessionExpiry() {
		// 1800 seconds, that is 30 minutes.
		return 1800;
	}

	public String getVtTimezone() {
		return getCurrentVtTz();
	}

	/**
	 * The visit's hour band: the local hour of day, "00" to "23".
	 */
	public static String getCurrentVtTz() {
		// 24-hour clock with two digits, so 3 pm gives "15"; Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("HH", Locale.US).format(new Date());
	}

	/**
	 * Number of slots a session is hashed into.
	 */
	public int getSlotCount() {
		return 5;
	}

	/**
	 * Days within which visits and revenues count as recent.
	 */
	public int getRecentStartDays() {
		return 7;
	}

	/**
	 * Seconds before a failed send is tried again.
	 */
	public int getRetryDelaySeconds() {
		return 30;
	}
}
