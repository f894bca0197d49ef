/*
 * Cancels the app's status-bar notifications, either all of them or only those that
 * NotificationDAO linked to one post.
 */
package com.evdevel.hifi.util;

import android.app.NotificationManager;
import android.content.Context;

import com.evdevel.hifi.persistence.NotificationDAO;

public class NotificationHelper {

    /**
     * Cancels every notification this app posted and leaves NotificationDAO's records as they are.
     */
    public static void clearNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Cancels the notifications NotificationDAO recorded for the post, then forgets their ids.
     */
    public static void clearNotification(Context context, String postId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationDAO notificationDAO = new NotificationDAO(context);
        for (String id : notificationDAO.getUniqueID(postId)) {
            // The stored ids are text, and cancel takes their int form.
            manager.cancel(Integer.parseInt(id));
            // Each record is deleted right after its notification is cancelled, so a second call
            // for the same post finds nothing.
            notificationDAO.deleteMessage(id);
        }
    }
}
