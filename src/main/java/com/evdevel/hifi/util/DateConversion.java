package com.evdevel.hifi.util;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Each method builds its own SimpleDateFormat objects, so no formatter state is shared between
 * calls. Input strings are read in the device default time zone and locale.
 */
public class DateConversion {

    /**
     * @param getDate should have the following format:  MMMM dd, yyyy
     * @param getTime should have the following format:  hh:mm aa
     * @return String that returns the UTC Time with the following format: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    public static String convertToUTC(String getDate, String getTime) {
        //create SimpleDateFormat object with input format
        SimpleDateFormat defaultSDF = new SimpleDateFormat("MMMM dd, yyyy hh:mm aa");
        //create SimpleDateFormat object with desired format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        // If parsing fails, this calendar still holds the current time, so the method returns the
        // present moment in UTC instead of reporting an error.
        Calendar calendar = Calendar.getInstance();
        try {
            //parse the string into Date object
            Date date = defaultSDF.parse(getDate + " " + getTime);
            //create Calendar object with the date
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Only the output formatter is switched to UTC, so the shift happens here. For example,
        // 02:30 PM local at UTC+8 is written as 06:30:00.000Z.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(calendar.getTime());
    }

    /**
     * @param getDate will be in UTC Time (Zulu) with the following format: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     * @return String that returns the converted UTC Time with the following format: MMMM dd, yyyy hh:mm aa
     */
    public static String convertUTCToLocal(String getDate) {
        //create Calendar object
        Calendar cal = Calendar.getInstance();
        //create SimpleDateFormat object with desired format
        SimpleDateFormat defaultSDF = new SimpleDateFormat("MMMM dd, yyyy hh:mm aa");
        // If parsing fails, cal keeps the current time. The output formatter uses the default
        // zone, so the UTC value is shown in local time.
        try {
            //get convert getDate
            cal = ISO8601Helper.toCalendar(getDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //print out the formatted Date
        return defaultSDF.format(cal.getTime());
    }

    /**
     * @param getDate will be in Local Time with the following format: "MMMM dd, yyyy"
     * @return true if the date is not today, else false
     */
    public static boolean getCheckTodayDateCalender(String getDate) {
        //create SimpleDateFormat object with desired format
        SimpleDateFormat defaultSDF = new SimpleDateFormat("MMMM dd, yyyy");

        //create Calendar object with the date
        Calendar changeCal = Calendar.getInstance();

        // Unparsable input leaves changeCal at today, so the method returns false, the same as for
        // today's date.
        try {
            //parse the string into Date object
            Date date = defaultSDF.parse(getDate);

            //create Calendar object with the date
            changeCal.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Date dateSpecified = changeCal.getTime();

        //check if dateSpecified is today, if yes return false
        return !DateUtils.isToday(dateSpecified.getTime());
    }

    /**
     * @param getDate in UTC Time (Zulu) Time with the following format:"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
     * @return String that returns the time elapsed since the given date, e.g. "5m", "3h", "2d", "1w"
     */
    public static String convertUTCToTimeStamp(String getDate) {
        //create SimpleDateFormat object with desired format
        SimpleDateFormat defaultSDF = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss");

        // This stays 0 if parsing fails. The difference is then measured from the epoch and comes
        // out as a very large week count.
        long mills = 0;

        try {
            //Date format in international standard formatting (ISO 8601),
            // which is what Java's old Date class unfortunately does not parse.
            Calendar cal = ISO8601Helper.toCalendar(getDate);
            // Formatting and re-parsing with a pattern that has no milliseconds cuts the instant
            // down to whole seconds. Both steps use the same zone, so nothing else changes.
            Date date = defaultSDF.parse(defaultSDF.format(cal.getTime()));

            mills = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return readableTimeDifference(mills);
    }

    //Gets the time difference in milliseconds and returns the answer.
    private static String readableTimeDifference(long time) {

        String valueConvertedTime;

        //System.currentTimeMillis() gives the current time in milliseconds. Subtract
        //the time and divide the result by 1000 to convert into seconds.
        long difference = (System.currentTimeMillis() - time) / 1000;

        //Seconds -> Minutes
        long min = difference / 60;

        //Minutes -> Hours
        long hour = min / 60;

        //Hours -> Days
        long days = hour / 24;

        //Days -> Weeks
        long week = days / 7;

        // Integer division truncates at each unit. For example, 90s gives "1m", 3h59m gives "3h"
        // and 13 days gives "1w".
        if (difference < 60) {
            // A time in the future gives a negative difference, and zero or less is shown as "1s".
            if (difference <= 0) {
                valueConvertedTime = "1s";
            } else {
                valueConvertedTime = difference + "s";
            }
        } else if (min < 60) {
            valueConvertedTime = min + "m";
        } else if (hour < 24) {
            valueConvertedTime = hour + "h";
        } else if (days < 7) {
            valueConvertedTime = days + "d";
        } else {
            valueConvertedTime = week + "w";
        }

        return valueConvertedTime;
    }

    /**
     * Gets Today Date
     *
     * @return String that returns Today Date as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" (Zulu Time)"
     */
    public static String getTodayDate() {
        // This pattern must match the one in the one-argument convertToUTC exactly. Seconds
        // survive the round trip but milliseconds are dropped, so the result always ends in
        // ".000Z".
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy HH:mm ss");
        //create Calendar object with the date
        Calendar mCalendar = Calendar.getInstance();

        String todayDate = sdf.format(mCalendar.getTime());

        // This calls the private one-argument overload, not the public date-and-time version.
        return convertToUTC(todayDate);
    }

    /**
     * @param getDate in Local Time with the following format:"MMMM dd, yyyy HH:mm ss"
     * @return String that returns the converted Local Date to string UTC Time with the following format: "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" UTC Time (Zulu)
     */
    private static String convertToUTC(String getDate) {
        //create SimpleDateFormat object with input format
        SimpleDateFormat defaultSDF = new SimpleDateFormat("MMMM dd, yyyy HH:mm ss");
        //create SimpleDateFormat object with desired format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        Calendar calendar = Calendar.getInstance();
        try {
            //parse the string into Date object
            Date date = defaultSDF.parse(getDate);

            //create Calendar object with the date
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //Format the output in the UTC time zone
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(calendar.getTime());
    }
}
