/*
 * Turns an ISO-8601 time stamp with milliseconds and a zone into a Calendar in the device's
 * default zone. The zone is rewritten first so SimpleDateFormat can parse it.
 */
package com.evdevel.hifi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Reads the server's ISO-8601 times, e.g. "2017-05-01T10:00:00.000Z" or
 * "2017-05-01T15:30:00.000+05:30".
 */
public class ISO8601Helper {

    public static Calendar toCalendar(String iso8601) throws ParseException {
        // SimpleDateFormat's Z reads "+0530", so "Z" becomes "+00:00" and the offset's colon goes.
        String time = iso8601.replace("Z", "+00:00");
        try {
            // Drops the third character from the end, so "+05:30" becomes "+0530". A string
            // shorter than three characters throws here and is reported as a ParseException.
            time = time.substring(0, time.length() - 3) + time.substring(time.length() - 2);
        } catch (IndexOutOfBoundsException e) {
            throw new ParseException("Invalid length", 0);
        }
        Calendar calendar = Calendar.getInstance();
        // Locale.US keeps the parsing of digits independent of the device language.
        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(time));
        return calendar;
    }
}
