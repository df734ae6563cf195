/*
 * Builds one shared push configuration on first use. getInstance stores the context, then parseXml
 * reads the manifest meta-data value CyviRoKey. That value is Base64-decoded, its first 4 bytes
 * are skipped, and the rest is gunzipped into XML. From that XML the host string and two integers
 * are taken. Host URLs are formed by appending fixed paths to that host. The device getters
 * recompute OS, model, carrier, country, language and time zone on every call from Build, the
 * TelephonyManager, the captured Locale and the default TimeZone.
 */
package kr.co.cyviro.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kr.co.cyviro.push.util.LogLevel;
import kr.co.cyviro.push.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PushConfig {
	/**
     * Application Context object
     */
	private Context _contextForPush = null;

	/**
	 * Once set, later getInstance calls return this object and ignore their context argument.
	 */
	private static PushConfig _config = null;

	private TelephonyManager tm = null;

    public TelephonyManager getTm() {
        return tm;
    }

    public void setTm(TelephonyManager tm) {
        this.tm = tm;
    }

    private ConnectivityManager cm = null;

    public ConnectivityManager getCm() {
        return cm;
    }

    public void setCm(ConnectivityManager cm) {
        this.cm = cm;
    }

    private Locale locale = null;

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Stays 0 when the XML has no appServiceNo integer or parsing fails.
     */
    private int profileNo = 0;

    public int getProfileNo() {
    	return profileNo;
    }

    private int cusNo = 0;

    /**
     * Null until parseXml finds a trkHost string; string concatenation then makes getHost return a
     * URL that begins with "null".
     */
    private String _hostForGcm;

	public int getCusNo() {
		return cusNo;
	}

    public String getHost() {
        return _hostForGcm + "/InsightTrk/mobileDeviceInfoSave.json";
    }

    public String getTrkHost() {
        return _hostForGcm;
    }

    public String getDeviceUpdateUrl()
    {
    	return _hostForGcm + "/InsightTrk/mobileDeviceInfoUpdate.json";
    }

    /**
     * Returns the shared PushConfig, creating it from the given context on first call
     * @param context
     * @return PushConfig
     */
    public static PushConfig getInstance(Context context) {
        // The context must be stored before parseXml, because getAppKeyMeta reads it through
        // _contextForPush.
        if(_config==null) {
            _config = new PushConfig();
			_config._contextForPush = context;
            _config.parseXml();
			// Carrier service, connectivity service and locale are captured once here, so a later
			// locale change is not seen by getCntr or getLng.
			_config.setTm((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            _config.setCm((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
			_config.setLocale(context.getResources().getConfiguration().locale);
        }

        return _config;
    }

    /**
     * 메타정보에서 cyviro 관련 설정 값을 가져온다.
     *
     * @return metaString 인코딩 되어있는 환경설정값
     */
	private String getAppKeyMeta() {
		// Stays empty when the package lookup fails, there is no meta-data bundle, or the key is
		// absent.
		String metaString = "";

		ApplicationInfo ai = null;
		try {
			ai = _contextForPush.getApplicationContext().getPackageManager()
                    .getApplicationInfo(_contextForPush.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);

			Bundle bundle = ai.metaData;
			if (bundle != null) {
				metaString = bundle.getString(Constants.META_CYVIRO_KEY, "");
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.log(LogLevel.ERROR, "Exception:", e.getMessage(), e);
		}

		Logger.log(LogLevel.INFO, "metaString:", metaString);

		return metaString;
	}

    /**
     * 메타정보에서 얻어온 환경설정 값을 해석한다.
     *
     */
	private void parseXml() {
		String metaDataString = getAppKeyMeta();
		// An empty or undecodable value comes back as "", and parsing that empty input fails with
		// a SAXException that is only logged.
		String decodeMeta = decompress(metaDataString);

		Logger.log(LogLevel.INFO, "metaString(decode):", decodeMeta);

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = null;

			try {
				is = new ByteArrayInputStream(decodeMeta.getBytes("UTF-8"));
				Document dom;

				// Create the Document that represents the XML configuration.
				dom = db.parse(is);
				Element element;
				Element element2;

				NodeList elements = dom.getElementsByTagName(Constants.TAG_STRING);
				// Every string element is scanned; if trkHost appears more than once, the last one
				// wins, and the name match ignores case.
				for (int i = 0; i < elements.getLength(); i++) {
					element = (Element) elements.item(i);
					String name = element.getAttribute("name");
					String value = element.getTextContent();

					if (name.equalsIgnoreCase(Constants.PUSH_CONFIG_TARGET_URI)) {
						_hostForGcm = String.valueOf(value);
					}
				}

				elements = dom.getElementsByTagName(Constants.TAG_INTEGER);
				for (int i = 0; i < elements.getLength(); i++) {
					element2 = (Element) elements.item(i);
					String name = element2.getAttribute("name");
					String value = element2.getTextContent();

					// The appServiceNo value is stored as profileNo. A non-numeric value throws
					// NumberFormatException, which none of these catch blocks handle, so it leaves
					// parseXml and getInstance.
					if (name.equalsIgnoreCase(Constants.PUSH_CONFIG_SERVICE_NO)) {
						profileNo = Integer.parseInt(value);
					}
					else if (name.equalsIgnoreCase(Constants.PUSH_CONFIG_CUSTOMER_NO)) {
						cusNo = Integer.parseInt(value);	
					}
				}
			} catch (UnsupportedEncodingException e) {
				Logger.log(LogLevel.ERROR, "UnsupportedEncodingException:", e.getMessage(), e);
			} catch (SAXException e) {
				Logger.log(LogLevel.ERROR, "SAXException:", e.getMessage(), e);
			} catch (IOException e) {
				Logger.log(LogLevel.ERROR, "IOException:", e.getMessage(), e);
			}
		} catch (ParserConfigurationException e) {
			Logger.log(LogLevel.ERROR, "ParserConfigurationException:", e.getMessage(), e);
		}
	}

    /**
     * 인코딩 된 설정정보 값을 디코딩한다.
     *
     * @param zipText 인코딩 되어있는 설정정보 값
     * @return sReturn 디코딩된 설정정보 값
     */
	private String decompress(String zipText) {
		// An empty input decodes to zero bytes and falls through to the empty result; input that
		// is not valid Base64 makes decode throw IllegalArgumentException.
		byte[] compressed = Base64.decode(zipText, Base64.DEFAULT);
		// More than 4 bytes are required, since the first 4 are skipped and the gzip stream starts
		// after them.
		if (compressed.length > 4){
			GZIPInputStream gzipInputStream = null;
			String sReturn = "";
			try {
				// the first 4 bytes precede the gzip data
				gzipInputStream = new GZIPInputStream(
						new ByteArrayInputStream(compressed, 4, compressed.length - 4));

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int value = 0;
				// Reads one byte at a time until read returns -1 at the end of the stream.
				while (value != -1) {
					value = gzipInputStream.read();
					if (value != -1)
						baos.write(value);
				}
				gzipInputStream.close();
				baos.close();

				sReturn = new String(baos.toByteArray(), "UTF-8");

				return sReturn;
			} catch (IOException e) {
				Logger.log(LogLevel.ERROR, "Exception:", e.getMessage(), e);
			}
		}

		// Reached when there are 4 or fewer bytes or when decompression throws IOException.
		return "";
	}

	private String os;

	private String phone;

	private String telCom;

	private String cntr;

	private String lng;

	private String tz;

	public String getOs() {
		// Each device getter overwrites its field on every call, so the field only caches the last
		// returned value.
		os = String.valueOf(Build.VERSION.SDK_INT);

		return os;
	}

	public String getPhone() {
		phone = Build.MODEL;

		return phone;
	}

	public String getTelCom() {
		if (tm != null) {
			telCom = tm.getNetworkOperatorName();
		} else {
			// Fixed fallback when no TelephonyManager was obtained; with one, an empty operator
			// name is returned as is.
			telCom = "noTelcomDev";
		}

		return telCom;
	}

	public String getCntr() {
		// With no locale, the previous value is returned, which is null if no earlier call
		// succeeded.
		if (locale != null) {
			cntr = locale.getCountry();
		}

		return cntr;
	}

	public String getLng() {
		if (locale != null) {
			lng = locale.getLanguage();
		}

		return lng;
	}

	public String getTz() {
		// The raw offset ignores daylight saving and is truncated to whole hours, so 19800000 ms
		// (+5:30) yields "5".
		Calendar mCalendar = new GregorianCalendar();
        TimeZone mTimeZone = mCalendar.getTimeZone();
        int mGMTOffset = mTimeZone.getRawOffset();

		tz = String.valueOf(TimeUnit.HOURS.convert(mGMTOffset, TimeUnit.MILLISECONDS));

		return tz;
	}
}
