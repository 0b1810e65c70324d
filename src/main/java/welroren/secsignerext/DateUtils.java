package welroren.secsignerext;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date arithmetic relative to now or to a given date, and the date texts the server reads and
 * writes: "dd.MM.yyyy HH:mm:ss" for display, PDF dates ("D:yyyyMMddHHmmss+hh'mm'") for documents.
 */
public final class DateUtils {

    /** The text forms parse accepts, tried in this order. */
    private static final String[] PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy"
    };

    private DateUtils() {
    }

    // ------------------------------------------------------------------ arithmetic

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date add(Date date, int days) {
        return addDays(date, days);
    }

    /** Now plus the days (minus for negative days). */
    public static Date addDays(int days) {
        return addDays(new Date(), days);
    }

    public static Date addMinutes(int minutes) {
        return add(new Date(), Calendar.MINUTE, minutes);
    }

    public static Date addSeconds(int seconds) {
        return add(new Date(), Calendar.SECOND, seconds);
    }

    public static Date secondsFromNow(int seconds) {
        return addSeconds(seconds);
    }

    public static Date offsetDate(int days) {
        return addDays(days);
    }

    /** The start of the licence period: now one year ago. */
    public static Date getSinceDate() {
        return add(new Date(), Calendar.YEAR, -1);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** Whether both dates fall on the same calendar day (in the default time zone); two nulls count as same. */
    public static boolean isSameDate(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        return day.format(a).equals(day.format(b));
    }

    // ------------------------------------------------------------------ texts

    /** "dd.MM.yyyy HH:mm:ss"; null for null. */
    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date);
    }

    /** The date in the medium style of the locale, e.g. "17.12.2026" for German. */
    public static String format(Date date, Locale locale) {
        return date == null ? null : DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
    }

    /** The PDF date (ISO 32000 7.9.4), e.g. "D:20261217013000+01'00'". */
    public static String toPdfDate(Date date) {
        String s = new SimpleDateFormat("yyyyMMddHHmmssZ").format(date);
        return "D:" + s.substring(0, 17) + "'" + s.substring(17) + "'";
    }

    /**
     * Parses ISO dates ("2026-12-17", "2026-12-17T01:30:00", with fraction and zone), "2026-12-17
     * 01:30:00" and German dates ("17.12.2026", "17.12.2026 01:30:00"). Null or blank text gives null.
     */
    public static Date parse(String s) throws ParseException {
        if (s == null || s.isBlank()) {
            return null;
        }
        String text = s.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(text, pos);
            if (d != null && pos.getIndex() == text.length()) {
                return d;
            }
        }
        throw new ParseException("Unknown date format: " + text, 0);
    }

    public static Date parseDate(String s) throws ParseException {
        return parse(s);
    }

    public static Date parseDate(Date date) {
        return date;
    }
}
