/*
 * Gathers the app's shared constants: preference keys, database names, analytics screen names,
 * request codes, temporary storage paths and server endpoint URLs. Every endpoint except ENROLL is
 * built by appending a path to one base URL, so changing that base moves all of those calls
 * together. Two static helpers also build per-message temporary file names and recursively delete
 * a directory tree.
 */
package com.evdevel.hifi.model;

import java.io.File;

public final class Constants {

    /*PREFERENCE KEYS*/
    public static final String USERID = "USERID";
    public static final String NAME = "NAME";
    public static final String DIGITSID = "DIGITSID";
    public static final String GCMTOKEN = "GCMTOKEN";
    public static final String EMAILVERIFIED = "EMAILVERIFIED";
    public static final String EMAIL = "EMAIL";
    public static final String PHONENUMBER = "PHONENUMBER";
    public static final String MY_MESSAGES = "MYMESSAGES";
    public static final String MY_FRIENDS = "MYFRIENDS";
    public static final String USERNAME = "USERNAME";
    public static final String AVATAR = "AVATAR";
    public static final String VERSION = "VERSION";
    public static final String PUBLIC_MESSAGE = "PUBLICMESSAGE";
    public static final String PUBLIC_UPVOTE = "PUBLICUPVOTE";

    /*DATABASE NAME*/
    public static final String HIFIDB = "HIFIDB";
    public static final String HOLOLOGOUT = "HOLODB";

    public static final String LOGIN_VERIFICATION = "LOGIN";
    public static final String LOGOUT_VERIFICATION = "LOGOUT";

    /**
     * Not final, unlike its neighbours, so any class can reassign it and every reader sees the
     * last value written, starting from 0.
     */
    public static  int ITEM_ZERO = 0;

    /*Server Urls*/
    public static final String URL = System.getProperty("hifi.url", "https://api.service.example/");
    public static final String REGISTERACTIVITY_LINK = URL + "create_user/";
    public static final String USERVERSION_LINK = URL + "get_user_version/";

    /* Analytics screen names*/
    public static  final String ANALYTICS_MAINACTIVITY = "HOME_ACTIVITY";
    public static  final String ANALYTICS_REGISTER = "SIGNUP_ACTIVITY";
    public static  final String ANALYTICS_GETSTARTED = "GETSTARTED_ACTIVITY";
    public static  final String ANALYTICS_SETTINGS = "SETTINGS";
    public static  final String ANALYTICS_MESSAGEFORYOU = "MESSAGEFORYOU_FRAGEMENT";
    public static  final String ANALYTICS_ACTIIVTY = "USERACTIIVTY_FRAGEMENT";
    public static  final String ANALYTICS_PUBLICACTIVITY = "PUBLIC_ACTIVITY";
    public static  final String ANALYTICS_DISCOVER = "DISCOVER_ACTIVITY";
    public static  final String ANALYTICS_STORE_ACTIVITY = "STORE_ACTIVITY";
    public static  final String ANALYTICS_DEALS = "DEALS_FRAGEMENT";
    public static  final String ANALYTICS_PROFILE_ACTIVITY = "MYMESSAGE_ACTIVITY";
    public static  final String ANALYTICS_PROFILEPUBLIC_ACTIVITY = "MYPUBLICMESSAGE_ACTIVITY";

    public static  final String ANALYTICS_SETTINGS_EMAIL = "EMAILVERFICATION";
    public static  final String ANALYTICS_SETTINGS_NAME = "NAMEVERFICATION";
    public static  final String ANALYTICS_SETTINGS_USERNAME = "USERNAMEVERFICATION";
    public static  final String ANALYTICS_SETTINGS_PER_LOCATION = "PERMISSIONLOCATION";
    public static  final String ANALYTICS_SETTINGS_PER_FINDFRIENDS = "PERMISSIONFINDFRIENDS";
    public static  final String ANALYTICS_PERMISSIONLOCATION = "PERMISSIONLOCATION_ACTIVITY";
    public static  final String ANALYTICS_PERMISSIONFINDFRIENDS = "PERMISSIONFINDFRIENDS_ACTIVITY";
    public static  final String ANALYTICS_SETTINGS_FINDFRIENDS = "FINDYOURFRIENDS";
    public static  final String ANALYTICS_SETTINGS_BLOCKED = "BLOCKEDUSER";
    public static  final String ANALYTICS_SETTINGS_INTERESTLIST = "INTERESTLIST";
    public static  final String ANALYTICS_INTERESTACTIVITY = "INTEREST_ACTIVITY";
    public static  final String ANALYTICS_CREATEMESSAGE = "CREATEMESSAGE_ACTIVITY";
    public static  final String ANALYTICS_CROPACTIVITY = "CROPIMAGEACTIVITY";
    public static  final String ANALYTICS_SEARCH_ACTIVITY = "MAPADDRESSSEARCH_ACTIVITY";
    public static  final String ANALYTICS_PROFILE = "PROFILE_ACTIVITY";
    public static  final String ANALYTICS_PROFILEVIEW_ACTIVITY ="MYMESSAGE_VIEW_ACTIVITY" ;
    public static  final String ANALYTICS_PROFILEPUBLICVIEW_ACTIVITY = "MYPUBLICMESSAGE_VIEW_ACTIVITY";
    public static  final String ANALYTICS_MESSAGEFORYOUACTIVITY = "MESSAGEFORYOU_ACTIVITY";

    public static  final String ANALYTICS_OTHERACTIVITY = "OTHERLEFTMESSAGE_ACTIVITY";

    /*REQUEST CODES*/
    public static final int MY_PERMISSIONS_RECEIVE_SMS = 100;
    public static final int MY_PERMISSIONS_EXTERNAL_STORAGE = 101;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 102;
    public static final int MY_PERMISSIONS_REQUEST_CONTACTS = 103;
    public static final int LOCATION_ENABLED = 104;
    public static final int REQUEST_CHECK_SETTINGS = 105;

    /*Server Urls*/
    public static final String GETSTARTED_LINK = URL + "verify_user/";
    public static final String SETTINGS_UPDATE_USER_LINK = URL + "update_user_profile/";
    public static final String SETTINGS_BLOCKED_USER_LINK = URL + "list_blocked_users/";
    public static final String SETTINGS_LOGOUT = URL + "update_user_status/";
    public static final String CONTACT_SYNC_LINK = URL + "contact_sync/";
    public static final String UPDATE_USERLOCATION_LINK = URL + "update_user_location/";

    public static final String ACTIVITY_NEW_LINK = URL + "new_activity/";
    public static final String CREATE_MESSAGE_LINK = URL + "create_hifi/";
    public static final String ACKNOWLEDGE =  URL + "acknowledge_notification/";
    public  static final String SUBCATEGORY_LINK = URL+"discover/";
    public static final String HOME_NEW_LINK = URL + "new_home/";
    public static final String HOME_UPVOTELINK = URL + "vote/up/";
    public static final String HOME_DOWNVOTELINK = URL + "vote/down/";
    public static final String HOME_REPORTLINK = URL + "report_hifi/";
    public  static final String HOME_DELETELINK = URL+"delete_hifi/";
    public static final String HOME_BLOCKLINK = URL + "block_user/";
    public static final String HOME_UNBLOCKLINK = URL + "unblock_user/";
    public static final String HOME_LIKELINK = URL+"post/like/";
    public static final String PROFILE_LINK = URL + "sent_hifi/";
    public  static final String PROFILE_DELETEHIFI_LINK = URL+"delete_sent_hifi/";

    public static final String HOME_NOTIFICATION_LINK = URL+"post/view/";

    /*DEVICE*/
    public static final String DEVICE_TYPE = "android";

    /*Storage paths*/
    public static final String HYDEFOLDER = "/hyde/";
    /**
     * Both upload and avatar temporary files use this same path, because STORAGEAVATAR holds an
     * identical string.
     */
    public static final String STORAGEUPLOAD = "/holo/temp/upload/";
    public static final String STORAGEAVATAR = "/holo/temp/upload/";

    /**
     * Fixed temporary file name. getFilename inserts a message id between "/tempfile" and ".jpg"
     * so that each message gets its own file.
     */
    public static final String STORAGEAVATARNAME = "/tempfile.jpg";

    /* Image*/
    public static final int REQUEST_CAMERA = 0;
    public static final int SELECT_FILE = 1;

    /**
     * Example: messageId "42" gives "/tempfile42.jpg". A null id is concatenated as "null", giving
     * "/tempfilenull.jpg". An empty id gives "/tempfile.jpg", which is the same name as
     * STORAGEAVATARNAME.
     */
    public static String getFilename(String messageId) {
        return ("/tempfile" + messageId + ".jpg");
    }

    /**
     * Deletes the tree depth-first, because File.delete fails on a non-empty directory. A path
     * that is not an existing directory, including a plain file, is left untouched. The boolean
     * results of delete are ignored, so a failed removal is silent.
     */
    public static void deleteDirectory(File path) {
        if (path.isDirectory()) {
            String[] children = path.list();
            for (int i = 0; i < children.length; i++) {
                File childFile = new File(path, children[i]);
                if (childFile.isDirectory()) {
                    // The recursive call empties the subdirectory first, so the delete after it
                    // can remove the subdirectory itself.
                    deleteDirectory(childFile);
                    childFile.delete();
                } else {
                    childFile.delete();
                }
            }
            // Runs last and succeeds only if every child was removed above.
            path.delete();
        }
    }

    /**
     * Unlike the other links, this path has no trailing slash, so anything appended to it needs
     * its own separator.
     */
    public static final String SETTINGS_APP_SETTINGS = URL +"app_settings";

    public static final String SUBSCRIBE_STORE_LINK = URL +"subscribe/store/";
    public static final String HOME_COMMENTS_LIST = URL +"comment/list/";
    public static final String HOME_COMMENTS_POST = URL +"comment/post/";
    public static final String HOME_COMMENTS_DELETE = URL +"comment/delete/";
    public static final String HOME_COMMENTS_REPORT = URL +"comment/report/";
    public static final String SETTINGS_INTEREST_LINK = URL +"interest/subscribe/";
    public static final String INTEREST_LINK_LIST = URL +"interest/list/";
    public static final String HOME_MAP_LINK = URL + "map/home/";

    public static final String HOME_STORE_LINK = URL +"store/details/";
    public static final String HOME_DEALS_LINK = URL +"deal/details/";

    /**
     * This link is absolute rather than built from URL, so the hifi.url property does not change
     * it.
     */
    public static final String ENROLL = "https://portal.example/business/#/signup";
    public static final int APP_REQUEST_CODE = 106;


    /**
     * The private constructor, together with the final class, keeps this a holder of static
     * members only.
     */
    private Constants(){}

}
