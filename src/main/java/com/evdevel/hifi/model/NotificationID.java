/*
 * Table and column name constants for notification unique IDs and post IDs.
 */
package com.evdevel.hifi.model;

public class NotificationID {

    public static final String TABLE_NAME = "NOTIFICAITONID";
    public static final String UNIQUE_ID = "UNIQUEID";
    public static final String POST_ID = "POSTID";

}
