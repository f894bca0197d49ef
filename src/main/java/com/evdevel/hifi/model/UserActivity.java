/*
 * Models one activity-feed entry (poster name and avatar, coordinates, message, post and message
 * ids, address, time and post type) and parses a server page of entries into such objects.
 * jsonToNewList reads the "data" object, saves its "pages" value to shared preferences under PAGE,
 * then maps each element of "activity" through setters. When the caller already holds entries,
 * each new one is checked with checkPreviousList and kept only if its msg_id is not present yet.
 * The class can be written with Java serialization.
 */
package com.evdevel.hifi.model;

import android.content.Context;

import com.evdevel.hifi.persistence.SharedPreferenceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purpose - model for user activity object
 */
public class UserActivity implements Serializable {

    public static final String SERVICES = "ACTIVITERVICES";
    public static final String INTENT_FILTER = "android.intent.action.activityintent";
    /**
     * PAGE is the preference key under which jsonToNewList stores the page count from each
     * response.
     */
    public static final String PAGE = "ACTIVITPAGE";
    public static final String JSON = "JSON";
    public static final int ZERO = 0;
    public static final String STARTPAGE = "1";
    /**
     * Every field is kept as the string read from JSON, with coordinates and time not parsed; a
     * default-constructed instance has all of them null.
     */
    private String mName;
    private String mLat;
    private String mType;
    private String mAvatar;
    private String mLng;
    private String mMsgID;
    private String mPostID;
    private String mMessage;
    private String mAddress;
    private String mTime;
    private String mMessageType;

    /**
     * jsonToNewList builds entries through this constructor and fills every field with setters.
     */
    public UserActivity() {
    }

    /**
     * Arguments come as lat, lng, image, name. The image becomes the avatar.
     */
    public UserActivity(String lat, String lng, String image, String name) {
        mLat = lat;
        mAvatar = image;
        mLng = lng;
        mName = name;
    }

    /**
     * Parses one page of activity and returns only entries whose msg_id is not already in
     * mainList. mainList itself is never changed, so the caller merges the result. Every exception
     * is printed and the entries parsed so far are returned.
     */
    public static List<UserActivity> jsonToNewList(Context mContext, String activityList, List<UserActivity> mainList) {
        // Starts empty and is returned on every path, so a failure mid-page yields the entries
        // parsed before it.
        List<UserActivity> userActivityList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(activityList);
            JSONObject data = jsonObject.getJSONObject("data");
            JSONArray activity = data.getJSONArray("activity");
            // Saved before any entry is parsed, so the count is kept even if a later entry fails;
            // a missing "pages" key throws first, leaving the preference unchanged and the result
            // empty.
            SharedPreferenceHelper.setStringText(mContext, PAGE, data.getString("pages"));
            if (activity.length() != 0) {
                // checkPreviousList reports true for an empty mainList, so running the filter
                // against it would drop every entry; the else branch skips the filter instead.
                if (mainList.size() > 0) {
                    for (int i = 0; i < activity.length(); i++) {
                        JSONObject object = activity.getJSONObject(i);


                        // Only mainList is checked, so an id appearing twice within the same page
                        // is added twice. For mainList ids "10" and "11" and a page with "11" and
                        // "12", only "12" is returned.
                        String msgID = object.getString("msg_id");
                        boolean check = checkPreviousList(msgID, mainList);
                        if (!check) {
                            // Any missing key throws out of the loop, so an entry is added only
                            // when all eleven fields were read.
                            UserActivity userActivity = new UserActivity();
                            userActivity.setmAvatar(object.getString("avatar"));
                            userActivity.setmLng(object.getString("longitude"));
                            userActivity.setmMessage(object.getString("message"));
                            userActivity.setmMsgID(object.getString("msg_id"));
                            userActivity.setmAddress(object.getString("address"));
                            userActivity.setmName(object.getString("name"));
                            userActivity.setmType(object.getString("type"));
                            userActivity.setmLat(object.getString("latitude"));
                            userActivity.setmPostID(object.getString("post_id"));
                            userActivity.setmTime(object.getString("time"));
                            userActivity.setmMessageType(object.getString("post_type"));
                            userActivityList.add(userActivity);
                        }


                    }
                } else {
                    // Same mapping without the duplicate check; a field added to one block must be
                    // added to the other.
                    for (int i = 0; i < activity.length(); i++) {
                        JSONObject object = activity.getJSONObject(i);
                        UserActivity userActivity = new UserActivity();
                        userActivity.setmAvatar(object.getString("avatar"));
                        userActivity.setmLng(object.getString("longitude"));
                        userActivity.setmMessage(object.getString("message"));
                        userActivity.setmMsgID(object.getString("msg_id"));
                        userActivity.setmAddress(object.getString("address"));
                        userActivity.setmName(object.getString("name"));
                        userActivity.setmType(object.getString("type"));
                        userActivity.setmLat(object.getString("latitude"));
                        userActivity.setmPostID(object.getString("post_id"));
                        userActivity.setmTime(object.getString("time"));
                        userActivity.setmMessageType(object.getString("post_type"));
                        userActivityList.add(userActivity);
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Covers anything not thrown as JSONException, such as a null mainList; the partial
            // list is still returned.
            e.printStackTrace();
        }
        return userActivityList;
    }

    /**
     * Returns true when msgID is among mainList's message ids, and also when mainList is empty.
     * The id list is rebuilt on every call, so n entries against m existing ones cost about n
     * times m comparisons.
     */
    private static boolean checkPreviousList(String msgID, List<UserActivity> mainList) {
        List<String> msgIDList = new ArrayList<>();
        msgIDList.clear();
        // Left true when mainList yields no ids, which is why an empty list counts as already
        // containing msgID.
        boolean isChecked = true;
        int listSize = mainList.size();
        for (int i = 0; i < listSize; i++) {
            UserActivity activity = mainList.get(i);
            msgIDList.add(activity.getmMsgID());
        }
        if (msgIDList.size() > 0) {
            // Matching uses String.equals, so "7" and "07" are different ids.
            if (msgIDList.contains(msgID)) {
                isChecked = true;
            } else {
                isChecked = false;
            }
        }

        return isChecked;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmLat() {
        return mLat;
    }

    public void setmLat(String mLat) {
        this.mLat = mLat;
    }

    public String getmType() {
        return mType;
    }

    public void setmType(String mType) {
        this.mType = mType;
    }

    public String getmAvatar() {
        return mAvatar;
    }

    public void setmAvatar(String mAvatar) {
        this.mAvatar = mAvatar;
    }

    public String getmLng() {
        return mLng;
    }

    public void setmLng(String mLng) {
        this.mLng = mLng;
    }

    public String getmMsgID() {
        return mMsgID;
    }

    public void setmMsgID(String mMsgID) {
        this.mMsgID = mMsgID;
    }

    public String getmMessage() {
        return mMessage;
    }

    public void setmMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public String getmAddress() {
        return mAddress;
    }

    public void setmAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public String getmPostID() {
        return mPostID;
    }

    public void setmPostID(String mPostID) {
        this.mPostID = mPostID;
    }

    public String getmTime() {
        return mTime;
    }

    public void setmTime(String mTime) {
        this.mTime = mTime;
    }

    public String getmMessageType() {
        return mMessageType;
    }

    public void setmMessageType(String mMessageType) {
        this.mMessageType = mMessageType;
    }

}
