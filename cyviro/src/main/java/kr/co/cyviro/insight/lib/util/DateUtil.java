/*
 * Static helpers with no state. They do formatting and boundary math in the default time zone and
 * Calendar, and lenient parsing of period and click-time strings that turns bad input into 0. A
 * small query-string parser is the base for getParameter, which decodes one value.
 */
package kr.co.cyviro.insight.lib.util;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Date, period and query-string helpers. Periods and intervals are in days; times passed in are
 * epoch seconds or epoch milliseconds as each method says.
 */
public class DateUtil {

	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

	/**
	 * "yyyy-MM-dd HH:mm:ss" in local time of epoch seconds; "" for null.
	 */
	public static String formatDate(Long epochSeconds) {
		if (epochSeconds == null) {
			return "";
		}
		return format(epochSeconds * 1000);
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" in local time of epoch milliseconds.
	 */
	public static String format(long epochMillis) {
		// A new SimpleDateFormat is made for each call, since that class is not thread-safe;
		// Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(epochMillis));
	}

	/**
	 * The next local boundary after epochSeconds, in epoch milliseconds: type 1 the next midnight,
	 * type 2 the start of the next week (the calendar's first day of the week), type 3 (or any
	 * other) the first of the next month.
	 */
	public static long getExpireTime(long epochSeconds, int type) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(epochSeconds * 1000);
		// Truncating to local midnight first makes every type land on 00:00.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (type == 1) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		} else if (type == 2) {
			// For example, with Sunday as the first day and a Wednesday: (4 − 1 + 7) % 7 = 3, so 4
			// days are added and the result is the next Sunday. On the first day itself, 7 days
			// are added.
			int daysIntoWeek = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
			cal.add(Calendar.DAY_OF_MONTH, 7 - daysIntoWeek);
		} else {
			// Moving to the 1st before the month step makes the result the 1st of the next month,
			// whatever the starting day.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.MONTH, 1);
		}
		return cal.getTimeInMillis();
	}

	/**
	 * Seven days after epochSeconds, in epoch milliseconds.
	 */
	public static long getWeeklyExpireTime(long epochSeconds) {
		return epochSeconds * 1000 + 7 * DAY_MILLIS;
	}

	/**
	 * A period in days written as a decimal integer; 0 when it is null, empty or not a number.
	 */
	public static int parsePeriod(String period) {
		try {
			// trim allows surrounding spaces, so " 7 " is 7; a null period also lands in the
			// catch.
			return Integer.parseInt(period.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A click time in epoch milliseconds; a value of 10 digits or fewer is taken as seconds. 0 when
	 * it is null or not a number.
	 */
	public static long parseClickTime(String clickTime) {
		try {
			String digits = clickTime.trim();
			long time = Long.parseLong(digits);
			// For example, "1234567890" becomes 1234567890000, while a 13-digit value is kept as
			// milliseconds.
			return digits.length() <= 10 ? time * 1000 : time;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Whole days from thenMillis to nowMillis.
	 */
	public static long getInterval(long nowMillis, long thenMillis) {
		// Division truncates toward zero: 36 hours is 1 day, and a later thenMillis gives 0 or a
		// negative count.
		return (nowMillis - thenMillis) / DAY_MILLIS;
	}

	/**
	 * URL-decodes the referrer once; returns it unchanged if it cannot be decoded.
	 */
	public static String decodeReferrer(String referrer) {
		try {
			// Also turns '+' into a space. A malformed % escape throws IllegalArgumentException,
			// which is caught here.
			return URLDecoder.decode(referrer, "UTF-8");
		} catch (Exception e) {
			return referrer;
		}
	}

	/**
	 * The pairs of the query after the first '?' (or of the whole text when there is none), split
	 * on '&' and then at the first '='. Values are not decoded; a pair with no '=' maps to "".
	 * Never null.
	 */
	public static Map<String, String> parseQuery(String url) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (url == null || url.length() == 0) {
			return params;
		}
		// For example, "p?x=1&y&z=2=3&x=4" gives x=4, y="" and z="2=3"; a repeated key keeps its
		// first position but takes the last value.
		String query = url.indexOf('?') >= 0 ? url.substring(url.indexOf('?') + 1) : url;
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int equals = pair.indexOf('=');
			if (equals >= 0) {
				params.put(pair.substring(0, equals), pair.substring(equals + 1));
			} else {
				params.put(pair, "");
			}
		}
		return params;
	}

	/**
	 * The URL-decoded value of name in url's query; "" when url is null or has no such parameter.
	 */
	public static String getParameter(String url, String name) {
		String value = parseQuery(url).get(name);
		return value == null ? "" : decodeReferrer(value);
	}
}
