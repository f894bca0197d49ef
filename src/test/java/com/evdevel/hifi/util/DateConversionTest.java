/*
 * Checks DateConversion.convertUTCToLocal under a fixed zone and locale, and restores both
 * JVM-wide defaults after each test.
 */
package com.evdevel.hifi.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;
import java.util.TimeZone;

/** A server time in ISO-8601 UTC is shown in the device's zone. */
public class DateConversionTest {

    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    public void utcTimeIsShownInLocalTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Locale.setDefault(Locale.US);
        // Kolkata is UTC+05:30 all year, so 10:00 UTC becomes 15:30, which a 12-hour clock writes
        // as 03:30 PM.
        assertEquals("May 01, 2017 03:30 PM", DateConversion.convertUTCToLocal("2017-05-01T10:00:00.000Z"));
    }
}
