/*
 * Tests DateUtil's time helpers at fixed Seoul wall-clock times. It covers expiry at the next day,
 * week or month boundary, a seven-day expiry, parsing of periods and click times, and gaps in
 * whole days. It also covers how query strings are split and referrers decoded. setUp pins the
 * default zone and locale so the boundaries do not depend on the machine, and tearDown restores
 * the saved ones.
 */
package kr.co.cyviro.insight.lib.util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DateUtilTest {
    private TimeZone zone;
    private Locale locale;
    /**
     * Parses the expected times as Seoul wall-clock times, with its own zone set in setUp, so the
     * expected values do not depend on the default.
     */
    private final SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        Locale.setDefault(Locale.US); // weeks start on Sunday
        local.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /**
     * Gives epoch seconds, the unit getExpireTime takes; millis below gives epoch milliseconds,
     * the unit getExpireTime and parseClickTime return.
     */
    private long seconds(String time) throws Exception {
        return local.parse(time).getTime() / 1000;
    }

    private long millis(String time) throws Exception {
        return local.parse(time).getTime();
    }

    @Test
    public void expiryIsTheNextLocalDayWeekOrMonthBoundary() throws Exception {
        long wednesday = seconds("2024-05-15 13:45:10");
        // From Wednesday 2024-05-15 13:45:10, type 1 gives the next midnight (May 16). Type 2
        // gives the next Sunday midnight (May 19), since US weeks start on Sunday. Type 3 gives
        // the first of the next month (June 1).
        assertEquals(millis("2024-05-16 00:00:00"), DateUtil.getExpireTime(wednesday, 1));
        assertEquals(millis("2024-05-19 00:00:00"), DateUtil.getExpireTime(wednesday, 2));
        assertEquals(millis("2024-06-01 00:00:00"), DateUtil.getExpireTime(wednesday, 3));

        // On a boundary itself the expiry is the following one.
        long sundayMidnight = seconds("2024-05-19 00:00:00");
        assertEquals(millis("2024-05-20 00:00:00"), DateUtil.getExpireTime(sundayMidnight, 1));
        assertEquals(millis("2024-05-26 00:00:00"), DateUtil.getExpireTime(sundayMidnight, 2));
        assertEquals(millis("2025-01-01 00:00:00"), DateUtil.getExpireTime(seconds("2024-12-31 23:59:59"), 3));

        // The weekly expiry instead adds exactly seven days and keeps the time of day.
        assertEquals(millis("2024-05-22 13:45:10"), DateUtil.getWeeklyExpireTime(wednesday));
    }

    @Test
    public void periodsAndClickTimesParseToDaysAndMillis() throws Exception {
        // Surrounding spaces are trimmed; a unit suffix or null gives 0 instead of throwing.
        assertEquals(7, DateUtil.parsePeriod(" 7 "));
        assertEquals(0, DateUtil.parsePeriod("7d"));
        assertEquals(0, DateUtil.parsePeriod(null));

        long click = millis("2024-05-15 13:45:10");
        // The same instant, given in seconds or in milliseconds, parses to the same milliseconds;
        // text that is not a number gives 0.
        assertEquals(click, DateUtil.parseClickTime(String.valueOf(click / 1000)));
        assertEquals(click, DateUtil.parseClickTime(String.valueOf(click)));
        assertEquals(0, DateUtil.parseClickTime("yesterday"));

        // From 13:45:10 on May 15 to 13:45:09 on May 18 is one second short of three days, and the
        // result is 2, so only whole days count.
        assertEquals(2, DateUtil.getInterval(millis("2024-05-18 13:45:09"), click));
    }

    @Test
    public void queriesSplitOnAmpersandAndTheFirstEquals() {
        Map<String, String> params = DateUtil.parseQuery(
                "https://host/p?mat_source=a%20b&referrer=x=y&flag&&mat_campaign=");
        // Keys keep their order in the query. flag, which has no '=', and mat_campaign, which has
        // nothing after it, both map to an empty string. The empty piece between && adds no key.
        assertEquals("[mat_source, referrer, flag, mat_campaign]", params.keySet().toString());
        // parseQuery leaves values percent-encoded, and the value is cut only at the first '=', as
        // with referrer's "x=y".
        assertEquals("a%20b", params.get("mat_source"));
        assertEquals("x=y", params.get("referrer"));
        assertEquals("", params.get("flag"));
        assertEquals("", params.get("mat_campaign"));
        // A string with no '?' is read whole as the query.
        assertEquals("1", DateUtil.parseQuery("utm_source=1").get("utm_source"));
        assertTrue(DateUtil.parseQuery(null).isEmpty());

        // Unlike parseQuery, getParameter decodes the value it returns, so %20 becomes a space.
        assertEquals("a b", DateUtil.getParameter("x?postm=a%20b&postv=1", "postm"));
        assertEquals("", DateUtil.getParameter("x?postm=a", "postv"));
        // A missing parameter and a null URL both give an empty string.
        assertEquals("", DateUtil.getParameter(null, "postv"));

        assertEquals("mat_source=a&mat_campaign=c", DateUtil.decodeReferrer("mat_source%3Da%26mat_campaign%3Dc"));
        // %3D and %26 are decoded; a '%' with no two characters after it leaves the input as it
        // was.
        assertEquals("100%", DateUtil.decodeReferrer("100%"));
    }
}
