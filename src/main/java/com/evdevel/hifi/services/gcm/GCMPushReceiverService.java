/*
 * Receives push messages and routes each one by its "type" field, and silent pushes also by their
 * "message" field. Depending on the route, it updates stored vote counts or server settings, sends
 * local broadcasts so open screens refresh, starts background services, restarts geofencing, or
 * shows a notification through NotifyService. A push with no type only shows a plain notification
 * built from its image and message fields. Every helper builds its Intents on the application
 * context and passes the "post" field through as the POSTID extra to the services and
 * notifications that act on a post.
 */
package com.evdevel.hifi.services.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;
import com.evdevel.hifi.geofence.GeoSpark;
import com.evdevel.hifi.home.ui.HomeActivity;
import com.evdevel.hifi.persistence.MessagesForYouDAO;
import com.evdevel.hifi.persistence.ServerSettingsDAO;
import com.evdevel.hifi.services.home.HomeMarkerService;
import com.evdevel.hifi.services.home.HomeService;
import com.evdevel.hifi.services.home.UserActivityService;
import com.evdevel.hifi.services.settings.SettingsService;

/**
 * GcmListenerService subclass with no instance fields, so each message is handled from its Bundle
 * alone.
 */
public class GCMPushReceiverService extends GcmListenerService{

    /**
     * Action of the local broadcast sent on a token mismatch; receivers must register for this
     * exact string to hear it.
     */
    public static String VERIFY_TOKEN_INTENT = "com.evdevel.hyde.mismatchintent";

    /**
     *@param from - sender's ID/subject
     *@param data - payload
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        //data type
        String type = data.getString("type");

        //image
        String image = data.getString("image");

        //message
        String message = data.getString("message");

        //post
        String postId = data.getString("post");

        // A push with no type is not routed at all: it falls to the else branch and becomes a
        // plain notification, even if it carries a post id.
        if(type != null){

            //check silent
            if(type.equals("silent")){

                //check message
                if(message != null){

                    // A silent message that matches no case is dropped without any action; String
                    // switches compare with equals, so the values are case-sensitive.
                    switch (message) {
                        case "activity":
                            activityServices();
                            break;
                        case "vote":
                            // A vote push carries the new total as a string in "count"; it is
                            // stored against the post before the map markers are refreshed.
                            String count = data.getString("count");
                            notifyVoteCount(postId, count);
                            startHomeMarkerServices();
                            break;
                        case "token_mismatch":
                            notifyTokenMismatch();
                            break;
                        // The whole bundle is passed on because the handler reads its own
                        // "setting_id" and "flag" fields.
                        case "app_settings":
                            notifyAppSettings(data);
                            break;
                    }

                }else{
                    // A silent push without a message field is treated as a request to restart
                    // geofencing.
                    geofenceService();
                }

            }else if(type.equals("private")){
                // Types "private" and "public_message" both start the acknowledgement service;
                // "public" and "business" do not.
                startAckService(postId);
                notifyMessageForYouPrivate(data, postId);
            }else if(type.equals("public")){
                notifyMessageForYouPublic(data, postId);
            }else if(type.equals("business")){
                notifyMessageForYouBusiness(data, postId);
            }else if(type.equals("public_message")){
                // Acknowledged even when message is null, while the notification below is shown
                // only when a message is present.
                startAckService(postId);
                if(message != null){
                    notifyMessageForYouPublic(data, postId);
                }
            }else if(type.equals("public_message_comment")){
                if(message != null){
                    notifyMessageForYouPublic(data, postId);
                    buildPublicCommentNotification(postId);
                }
            }else if(type.equals("business_message_comment")){
                if(message != null){
                    notifyMessageForYouBusiness(data, postId);
                    buildBusinessCommentNotification(postId);
                }
            }

        }else{
            // Type is null here, and image and message may be null too; NotifyService swaps a null
            // or empty image for the bundled logo.
            onlyNotification(image, message);
        }

    }

    /**
     * Build Notification for public comment.
     *
     * @param postId
     */
    private void buildPublicCommentNotification(String postId){
        startService(new Intent(getApplicationContext(), HomeService.class).setAction("android.intent.action.commentsnotificationintent").putExtra("POSTID", postId));
    }

    /**
     * Build Notification for business comment.
     *
     * @param postId
     */
    private void buildBusinessCommentNotification(String postId){
        // Sends the same action and POSTID extra as the public comment case; the two differ only
        // in which notification was built just before.
        startService(new Intent(getApplicationContext(), HomeService.class).setAction("android.intent.action.commentsnotificationintent").putExtra("POSTID", postId));
    }

    /**
     *Custom activities
     */
    private void activityServices(){
        startService(new Intent(getApplicationContext(), UserActivityService.class));
    }

    /***
     *Notification for vote
     */
    private void notifyVoteCount(String postID, String count){

        // A fresh DAO is created on the application context for each vote push.
        MessagesForYouDAO messagesForYouDAO = new MessagesForYouDAO(getApplicationContext());
        messagesForYouDAO.updateVoteCount(postID, count);

        // The broadcast follows the database write, so receivers that reload see the new count.
        sendVoteBroadcast();
    }

    /**
     * Send Vote Broadcast
     */
    private void sendVoteBroadcast(){
        Intent intentUpdate = new Intent();
        intentUpdate.setAction("android.intent.action.homeintent");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentUpdate);
    }

    /**
     * Start Home Marker Service
     */
    private void startHomeMarkerServices(){

        // HomeActivity.mSearchedLocation is a static field shared with the activity; when it is
        // null no marker refresh starts. Coordinates travel as strings, so a latitude of 12.5
        // becomes "12.5".
        if(HomeActivity.mSearchedLocation != null){
            Intent mapIntent = new Intent(getApplicationContext(), HomeMarkerService.class);
            mapIntent.setAction("android.intent.action.mapintent");

            mapIntent.putExtra("LAT", String.valueOf(HomeActivity.mSearchedLocation.getLatitude()));
            mapIntent.putExtra("LNG", String.valueOf(HomeActivity.mSearchedLocation.getLongitude()));
            startService(mapIntent);
        }

    }

    /**
     * Notify App settings for Like/Unlike
     *
     * @param data
     */
    private void notifyAppSettings(Bundle data){

        ServerSettingsDAO serverSettingsDAO = new ServerSettingsDAO(getApplicationContext());

        String settings_id = data.getString("setting_id");
        String flag = data.getString("flag");

        // checkID maps the pushed setting_id to a stored id; a null result means the setting is
        // not stored locally, so nothing is updated or broadcast.
        String id = serverSettingsDAO.checkID(settings_id);

        if(id != null){
            serverSettingsDAO.updateFlag(id, flag);
            // Calls the no-argument helper below, not Context.sendBroadcast(Intent), and only
            // after the flag has been written.
            sendBroadcast();
        }
    }

    /**
     * Send Broadcast
     */
    private void sendBroadcast(){
        // Local broadcasts reach only receivers registered with LocalBroadcastManager in this
        // app's process.
        Intent intentUpdate = new Intent();
        intentUpdate.setAction("android.intent.action.settingsintent");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentUpdate);
    }

    /**
     * Notify Token mismatch, have to login again for valid token
     */
    private void notifyTokenMismatch(){
        Intent intentUpdate = new Intent();
        intentUpdate.setAction(VERIFY_TOKEN_INTENT);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentUpdate);
    }

    //geofencing services starting
    private void geofenceService(){
        GeoSpark.geoRestart(getApplicationContext());
    }

    /**
     * Tells SettingsService to acknowledge delivery of the post via its settings ack action.
     */
    private void startAckService(String postId){
        //push ack service
        startService(new Intent(getApplicationContext(), SettingsService.class).setAction("android.intent.action.settingsackintent").putExtra("POSTID", postId));
    }

    //notification for you
    private void notifyMessageForYouPrivate(Bundle data, String postId){

        //notify
        NotifyService notifyService = new NotifyService(getApplicationContext());
        // buildPrivate reads image, message and post from the bundle itself, so postId here only
        // feeds the HomeService intent that updates the listed messages.
        notifyService.buildPrivate(data);

        //post requires broadcast to app listed messages
        startService(new Intent(getApplicationContext(), HomeService.class).setAction("android.intent.action.notification.view").putExtra("POSTID", postId));
    }

    /**
     * Same flow as the private case, but the notification opens the public message screen.
     */
    private void notifyMessageForYouPublic(Bundle data, String postId){

        //notify
        NotifyService notifyService = new NotifyService(getApplicationContext());
        notifyService.buildPublic(data);

        //post requires broadcast to app listed messages
        startService(new Intent(getApplicationContext(), HomeService.class).setAction("android.intent.action.notification.view").putExtra("POSTID", postId));
    }

    /**
     * Same flow again, with the notification opening the interest message screen.
     */
    private void notifyMessageForYouBusiness(Bundle data, String postId){

        //notify
        NotifyService notifyService = new NotifyService(getApplicationContext());
        notifyService.buildBusiness(data);

        //post requires broadcast to app listed messages
        startService(new Intent(getApplicationContext(), HomeService.class).setAction("android.intent.action.notification.view").putExtra("POSTID", postId));
    }

    //notification only
    private void onlyNotification(String image, String message){
        // Used only for pushes without a type, so no post id is attached or stored.
        NotifyService notifyService = new NotifyService(getApplicationContext());
        notifyService.showNotification(image, message);
    }

}
