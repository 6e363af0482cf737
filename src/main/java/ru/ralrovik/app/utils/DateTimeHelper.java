/*
 * Static helpers that turn timestamps into short Russian date labels for display.
 * unixTimeToDayMonthShort takes seconds since the epoch, while the pubDate methods parse a
 * "yyyy-MM-dd'T'HH:mm:ss" string. Both routes load a Calendar in the default time zone and pick a
 * name from one of three month tables indexed by Calendar.MONTH. No method throws: bad input gives
 * an empty string, 2015 or 0.
 */
package ru.ralrovik.app.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeHelper {

    /**
     * Compares the calendar year, month and day of the date with the current moment in the default
     * time zone, ignoring the time of day. It returns a fixed label on a match and an empty string
     * otherwise, and callers test isEmpty() to choose their fallback. The same Calendar is read
     * for now first and only then reset to the date, so the two blocks must stay in this order.
     */
    private static String getTodayIfDateIsToday(Date date) {

        Calendar calendar = Calendar.getInstance();
        int n_year = calendar.get(Calendar.YEAR);
        int n_month = calendar.get(Calendar.MONTH);
        int n_day = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(date);
        int a_year = calendar.get(Calendar.YEAR);
        int a_month = calendar.get(Calendar.MONTH);
        int a_day = calendar.get(Calendar.DAY_OF_MONTH);

        return (n_year == a_year && n_day == a_day && n_month == a_month) ? "C\u0435\u0433\u043e\u0434\u043d\u044f" : "";
    }

    /**
     * Nominative month names, some of them abbreviated, for zero-based Calendar.MONTH values 0 to
     * 11; any other value returns an empty string. Only pubDateToMonth uses it; for example, 2
     * gives "март".
     */
    private static String getShortMonthNew(int num) {
        String ret;
        switch (num) {
            case 0:
                ret = "янв.";
                break;
            case 1:
                ret = "фев.";
                break;
            case 2:
                ret = "март";
                break;
            case 3:
                ret = "апр.";
                break;
            case 4:
                ret = "май";
                break;
            case 5:
                ret = "июнь";
                break;
            case 6:
                ret = "июль";
                break;
            case 7:
                ret = "авг.";
                break;
            case 8:
                ret = "сент.";
                break;
            case 9:
                ret = "окт.";
                break;
            case 10:
                ret = "нояб.";
                break;
            case 11:
                ret = "дек.";
                break;
            default:
                ret = "";
                break;
        }
        return ret;
    }

    /**
     * Short genitive month names meant to follow a day number, indexed the same way; an
     * out-of-range value gives an empty string. For example, 4 gives "мая", so day 9 reads "9
     * мая".
     */
    private static String getShortMonth(int num) {
        String ret;
        switch (num) {
            case 0:
                ret = "янв.";
                break;
            case 1:
                ret = "фев.";
                break;
            case 2:
                ret = "марта";
                break;
            case 3:
                ret = "апр.";
                break;
            case 4:
                ret = "мая";
                break;
            case 5:
                ret = "июня";
                break;
            case 6:
                ret = "июля";
                break;
            case 7:
                ret = "авг.";
                break;
            case 8:
                ret = "сент.";
                break;
            case 9:
                ret = "окт.";
                break;
            case 10:
                ret = "нояб.";
                break;
            case 11:
                ret = "дек.";
                break;
            default:
                ret = "";
                break;
        }
        return ret;
    }

    /**
     * Full genitive month names, indexed 0 to 11 like Calendar.MONTH and empty for anything else;
     * pubDateToDayMonthNormal uses it.
     */
    private static String getMonth(int num) {
        String ret;
        switch (num) {
            case 0:
                ret = "января";
                break;
            case 1:
                ret = "февраля";
                break;
            case 2:
                ret = "марта";
                break;
            case 3:
                ret = "апреля";
                break;
            case 4:
                ret = "мая";
                break;
            case 5:
                ret = "июня";
                break;
            case 6:
                ret = "июля";
                break;
            case 7:
                ret = "августа";
                break;
            case 8:
                ret = "сентября";
                break;
            case 9:
                ret = "октября";
                break;
            case 10:
                ret = "ноября";
                break;
            case 11:
                ret = "декабря";
                break;
            default:
                ret = "";
                break;
        }
        return ret;
    }

    /**
     * Parses a string of seconds since the epoch; the catch swallows null, blank or non-numeric
     * input, and the method then returns an empty string.
     */
    public static String unixTimeToDayMonthShort(String unixTimeAsString) {
        String ret = "";
        try {
            Long time = Long.parseLong(unixTimeAsString);
            Calendar calendar = Calendar.getInstance();

            // Seconds are scaled to milliseconds: "86400" becomes 86400000 ms, one day after the
            // epoch, which formats as "2 янв." when the default zone is UTC.
            calendar.setTimeInMillis(time * 1000);
            ret = getTodayIfDateIsToday(calendar.getTime());
            if (ret.isEmpty()) {
                // Reached only when the date is not today; the day is not padded, so the 5th of
                // October reads "5 окт.".
                ret = String.format("%d %s", calendar.get(Calendar.DAY_OF_MONTH), getShortMonth(calendar.get(Calendar.MONTH)));
            }
        } catch (Exception ignore) {
        }
        return ret;
    }

    /**
     * Parses with the device's default locale and time zone; DateFormat.parse(String) stops after
     * the seconds, so trailing text such as a zone suffix is ignored. A null or unparsable string
     * prints a stack trace and returns an empty string.
     */
    public static String pubDateToMonth(String pubDate){
        String ret = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date date =  format.parse(pubDate);
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(date);
            // Upper-cases the nominative name, so "2015-03-07T10:00:00" gives month index 2, then
            // "март", then "МАРТ".
            ret = getShortMonthNew(calendar.get(Calendar.MONTH)).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String pubDateToDay(String pubDate){
        String ret = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date date =  format.parse(pubDate);
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(date);
            // Pads single-digit days with a leading zero so a parsed day always has two
            // characters: day 7 gives "07" and day 15 gives "15"; a parse failure returns "".
            if (calendar.get(Calendar.DAY_OF_MONTH) < 10){
                ret = String.format("0%d",calendar.get(Calendar.DAY_OF_MONTH));
            } else {
                ret = String.format("%d",calendar.get(Calendar.DAY_OF_MONTH));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    public static int pubDateToYear(String pubDate){
        // Fallback year returned when the string cannot be parsed; a date that really falls in
        // 2015 returns the same value.
        int ret = 2015;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date date =  format.parse(pubDate);
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(date);
            ret = calendar.get(Calendar.YEAR);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String pubDateToDayMonthNormal(String pubDate){
        String ret = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date date =  format.parse(pubDate);
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(date);
            // The unpadded day is followed by the full genitive month, so "2015-03-07T10:00:00"
            // gives "7 марта".
            ret = String.format("%d %s", calendar.get(Calendar.DAY_OF_MONTH), getMonth(calendar.get(Calendar.MONTH)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the string as a plain number of seconds with no scaling; null or non-numeric input
     * returns 0L instead of throwing.
     */
    public static Long stringToUnixTime(String data){
        Long ret;
        try {
            ret = Long.parseLong(data);
        } catch (Exception ignore) {
            ret = 0L;
        }
        return ret;
    }

}
