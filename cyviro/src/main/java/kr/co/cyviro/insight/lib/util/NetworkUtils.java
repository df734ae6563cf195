/*
 * Reads the active network from the system connectivity service and classifies it as connected or
 * not, Wi-Fi or mobile, and fast or slow by mobile subtype. Every check calls getNetworkInfo
 * afresh. When that yields null, because the service is missing or threw, the check answers false.
 * getConnectionType turns the result into a code string.
 */
package kr.co.cyviro.insight.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

	private static String defaultNetworkCode = "1";
	private static String wifiNetworkCode = "2";
    
    /**
     * Returns the Wi-Fi code only when the active network is connected Wi-Fi; every other case,
     * including mobile of either speed and no network, ends with the default code.
     */
    public static String getConnectionType(Context context) {
    	String conType = defaultNetworkCode;
        if(isWifiConnected(context)) {
        	conType = wifiNetworkCode;
        }
        else if(isMobileConnected(context)) {
        	if(isHighSpeedConnected(context)){
        		conType = defaultNetworkCode;
        	}else{
        		conType = defaultNetworkCode;
        	}
        }
        return conType;
    }

	/**
	 * Returns the active network info or null; an exception from the connectivity manager is
	 * caught and reported as null rather than raised.
	 */
	public static NetworkInfo getNetworkInfo(Context context) {
		String serviceString = Context.CONNECTIVITY_SERVICE;
		if (serviceString != null) {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(serviceString);
			if (connectivity != null) {
				try {
					return connectivity.getActiveNetworkInfo();
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}
    
    /**
     * android.permission.ACCESS_NETWORK_STATE 접근 권한이 필요함
     * <network> , 3G , 4G , wifi
     */
    public static boolean isConnected(Context context) {
    	NetworkInfo ni = getNetworkInfo(context);
		if (ni == null) {
			return false;
		} else {
			return ni != null && ni.isConnected();
		}
    }
    
    /**
     * android.permission.ACCESS_NETWORK_STATE
     */
    public static boolean isWifiConnected(Context context) {
    	NetworkInfo ni = getNetworkInfo(context);
		if (ni == null) {
			return false;
		} else {
			// A network counts as Wi-Fi only if it is both connected and of TYPE_WIFI, so a Wi-Fi
			// network that is still connecting returns false.
			return (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI);
		}
    }
    
    /**
     * android.permission.ACCESS_NETWORK_STATE
     */
    public static boolean isMobileConnected(Context context) {
    	NetworkInfo ni = getNetworkInfo(context);
		if (ni == null) {
			return false;
		} else {
			return (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE);
		}
    }
    
    /**
     * android.permission.ACCESS_NETWORK_STATE
     */
    public static boolean isHighSpeedConnected(Context context) {
		NetworkInfo ni = getNetworkInfo(context);
		if (ni == null) {
			return false;
		} else {
			// Speed is judged from the type and subtype of the active network, so connected Wi-Fi
			// always counts as high speed.
			return (ni != null && ni.isConnected() && isHighSpeedNetwork(ni
					.getType(), ni.getSubtype()));
		}
	}
    
    /**
     * Wi-Fi is high speed. For mobile, the listed 3G-family subtypes and LTE are high speed, while
     * 1xRTT, CDMA, EDGE, GPRS, iDEN and any unlisted subtype are not; any other network type is
     * not.
     */
    public static boolean isHighSpeedNetwork(int networkType, int subType) {
		if (networkType == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		if (networkType == ConnectivityManager.TYPE_MOBILE) {
			switch (subType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return false; 
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return false; 
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return false;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return true; 
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return true; 
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return false;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return true; 
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return true; 
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return true; 
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return true; 
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return true;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				return true;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return true;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return false;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return true;
			default:
				return false;
			}
		} else {
			return false;
		}
	}

}
