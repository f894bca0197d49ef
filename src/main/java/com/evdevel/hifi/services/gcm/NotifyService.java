/*
 * Builds and posts system notifications for pushes and records each notification's id through
 * NotificationDAO. Each public method draws a random id, builds a PendingIntent that opens the
 * matching screen, and posts a high-priority notification. That notification has the app name as
 * title, the message as text, a sender image as large icon and a sound from the app's resources.
 * The id is then stored keyed by the post id, or by HOME_NOTIFICATION_ID for plain notifications.
 * Sender images are loaded with a blocking Picasso call, with a bundled logo as fallback.
 */
package com.evdevel.hifi.services.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.squareup.picasso.Picasso;
import com.evdevel.hifi.R;
import com.evdevel.hifi.home.messageforyou.MessageForYouActivity;
import com.evdevel.hifi.home.messageforyou.MessageInterestActivity;
import com.evdevel.hifi.home.messageforyou.MessagePublicActivity;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.persistence.NotificationDAO;
import com.evdevel.hifi.util.ImageHelper;

import java.io.IOException;
import java.util.Random;

/***
 Notification Builder
 */
public class NotifyService {

    /**
     * Key under which plain notifications' ids are stored, in place of a post id.
     */
    public static String HOME_NOTIFICATION_ID = "101NOTIFY";
    private Context mContext;

    public NotifyService(Context context){
        this.mContext = context;
    }

    /**
     * Generate Random ID
     */
    public static int getID(){
        // A new Random per call; nextInt(20000) returns a value from 0 through 19999, used as the
        // notification id and, in the post builders, as the PendingIntent request code.
        Random generator = new Random();
        int COUNT = 20000;
        return generator.nextInt(COUNT);
    }

    /**
     * Start Notification
     */
    public void showNotification(String avatar, String message){

        //store id.
        NotificationDAO notificationDAO = new NotificationDAO(mContext);

        int id = getID();

        // The task stack holds only the HomeActivity intent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

        Intent intent = new Intent(mContext, HomeActivity.class);

        stackBuilder.addNextIntent(intent);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 for every plain notification, so with FLAG_UPDATE_CURRENT they share one
        // PendingIntent whose extras are replaced by the latest one.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();

        bigText.bigText(message);

        bigText.setBigContentTitle(mContext.getString(R.string.app_name));

        // May block while the avatar downloads, so the notification is posted only after the image
        // is ready or has failed.
        Bitmap icon = getBitmapImage(mContext, avatar);

        //build notification
        NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(mContext)
                .setLargeIcon(icon)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(bigText)
                .setAutoCancel(true)
                .setSound(getUri())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_login_logo)
                .setColor(mContext.getResources().getColor(R.color.color_main_bg))
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again under an id that is already shown replaces that notification instead of
        // adding one.
        notificationManager.notify(id, noBuilder.build());


        //store notification
        notificationDAO.createNotificationID(HOME_NOTIFICATION_ID, String.valueOf(id));

    }

    /***
     * Build NEW Notification for private
     * @param data
     */
    public void buildPrivate(Bundle data){

        //store id.
        NotificationDAO notificationDAO = new NotificationDAO(mContext);

        // This id is both the notification id and the request code below, so each post
        // notification gets its own PendingIntent.
        int id = getID();

        String sender_Image = data.getString("image");
        String message = data.getString("message");
        String postId = data.getString("post");

        Intent intent = new Intent(mContext, MessageForYouActivity.class);

        intent.setAction("android.intent.action.notification.view");

        // The screen receives the post id to open; a push without a "post" field yields a null
        // extra, since Bundle.getString returns null for missing keys.
        intent.putExtra("POSTID", postId);

        // CLEAR_TOP removes activities above an existing instance of the target in its task before
        // delivering the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id, buildNotification(sender_Image, message, pendingIntent).build());

        //store notification
        notificationDAO.createNotificationID(postId, String.valueOf(id));

    }

    /***
     * Build NEW Notification for Public
     * @param data
     */
    public void buildPublic(Bundle data){

        //store id.
        NotificationDAO notificationDAO = new NotificationDAO(mContext);

        // Same steps as buildPrivate; only the target activity differs.
        int id = getID();

        String sender_Image = data.getString("image");
        String message = data.getString("message");
        String postId = data.getString("post");

        Intent intent = new Intent(mContext, MessagePublicActivity.class);

        intent.setAction("android.intent.action.notification.view");

        intent.putExtra("POSTID", postId);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id, buildNotification(sender_Image, message, pendingIntent).build());

        //store notification
        notificationDAO.createNotificationID(postId, String.valueOf(id));

    }

    /**
     * Send business notification
     *
     * @param data
     */
    public void buildBusiness(Bundle data){

        //store id.
        NotificationDAO notificationDAO = new NotificationDAO(mContext);

        int id = getID();

        String sender_Image = data.getString("image");
        String message = data.getString("message");
        String postId = data.getString("post");

        // Business posts open the interest screen; the rest matches the other post builders.
        Intent intent = new Intent(mContext, MessageInterestActivity.class);

        intent.setAction("android.intent.action.notification.view");

        intent.putExtra("POSTID", postId);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id, buildNotification(sender_Image, message, pendingIntent).build());

        //store notification
        notificationDAO.createNotificationID(postId, String.valueOf(id));

    }

    //build notification
    private NotificationCompat.Builder buildNotification(String sender_Image, String message, PendingIntent pendingIntent){

        // A null or empty sender image is handled inside getBitmapImage, so callers need not check
        // it.
        Bitmap bitmap = getBitmapImage(mContext, sender_Image);

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();

        bigText.bigText(message);

        bigText.setBigContentTitle(mContext.getString(R.string.app_name));

        //build notification
        return new NotificationCompat.Builder(mContext)
                .setLargeIcon(bitmap)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(bigText)
                .setAutoCancel(true)
                .setSound(getUri())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_login_logo)
                .setColor(mContext.getResources().getColor(R.color.color_main_bg))
                .setContentIntent(pendingIntent);

    }

    //get resource image and set notification image
    private Bitmap getBitmapImage(Context context, String sender_Image){

        Bitmap bitmap = null;

        try {

            // Null and empty URLs skip the network and decode the logo from resources at 150 by
            // 150, the same size Picasso resizes to below.
            if (sender_Image == null || sender_Image.length() == 0) {
                bitmap = ImageHelper.compressFromResource(mContext.getResources(), R.drawable.ic_logo_profile_image, 150, 150);
            } else {

                // get() loads synchronously, blocking the calling thread until the image arrives
                // or loading fails.
                bitmap = Picasso.with(context).load(sender_Image)
                        .error(R.drawable.ic_logo_profile_image)
                        .placeholder(R.drawable.ic_logo_profile_image)
                        .resize(150,150)
                        .get();

            }

        } catch (IOException e) {
            // On an IOException from Picasso the same bundled logo is used, so a non-null bitmap
            // is returned whenever decoding the logo succeeds.
            bitmap = ImageHelper.compressFromResource(mContext.getResources(), R.drawable.ic_logo_profile_image, 150, 150);
        }

        return bitmap;
    }

    //get Uri
    private Uri getUri(){
        return Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/ic_notification_glass");
    }

}
