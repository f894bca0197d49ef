/*
 * Holds one server setting (id, description, flag) and converts it between the server's JSON, a
 * ProfileSettings object and ContentValues for the SERVERSETTINGS table. jsonToList turns a
 * response into objects, and addSettingsContentValues maps one object to a row under the SID,
 * SDESP and SFLAG column names. The class also collects the settings screen's string and int
 * constants: intent actions, extra keys, request and result codes, permission request codes and
 * page addresses.
 */
package com.evdevel.hifi.model;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purpose - model for create profile object
 */
public class ProfileSettings {

    public static final String TABLE_NAME = "SERVERSETTINGS";
    /**
     * SID, SDESP and SFLAG name the columns addSettingsContentValues writes; jsonToList reads the
     * same three names as JSON keys but spells them out, so renaming a constant here does not
     * change the parsing.
     */
    public static final String SID = "setting_id";
    public static final String SDESP = "description";
    public static final String SFLAG = "flag";
    public static final String NAME = "NAME";
    public static final String EMAIL = "EMAIL";
    public static final String STATUS = "STATUS";
    public static final String SUBCRIBEID = "SUBCRIBEID";
    public static final String PACKAGE_CHOOSER = "Send mail using...";
    public static final String NO_APPLICATION = "No application available";
    public static final String INTENT_SET_TYPE = "vnd.android.cursor.item/email";
    public static final String INTENT_ADDRESS_FILTER = "android.intent.action.settingsaddressintent";
    public static final String INTENT_SERVER_SETTINGS_FILTER = "android.intent.action.settingsintent";
    public static final String INTENT_SUBSCRIBE_FILTER = "android.intent.action.settingssubsribeintent";
    public static final String INTENT_EMAIL_EXTRA = "support@app.example";
    public static final String S_PUBLIC = "1";
    public static final String INTENT_SYNC_FILTER = "android.intent.action.settingssyncintent";
    public static final String INTENT_ACKNOWLEDGE_FILTER = "android.intent.action.settingsackintent";
    public static final String INTENT_LOGOUT_FILTER = "android.intent.action.settingslogoutintent";
    public static final String LOGOUT_INTENT_FILTER = "android.intent.action.logoutintent";
    public static final String INTENT_INTEREST_FILTER = "android.intent.action.settingsinterestintent";
    public static final String INTENT_VERSION_FILTER = "android.intent.action.settingsversionintent";
    /**
     * Set only by the constructor and there are no setters, so an instance never changes after it
     * is built.
     */
    private String id;
    private String desp;
    private String flag;
    /**
     * The four codes are distinct (4, 5, 3, 2), so a match on one can never be taken for another.
     */
    public static final int CROP_FILE = 4;
    public static final int USERNAME_RESULT_CODE = 5;
    public static final int EMAIL_RESULT_CODE = 3;
    public static final int NAME_RESULT_CODE = 2;
    public static final String SETTINGS_SERVICES = "SettingIntentService";
    /**
     * Permission codes 500 to 502 stay clear of the 2 to 5 range used by the result codes above.
     */
    public static final int PERMISSION_STORAGE = 500;
    public static final int PERMISSION_SMS = 501;
    public static final int PERMISSION_CONTACT = 502;
    /**
     * Holds the same action string as INTENT_SERVER_SETTINGS_FILTER, so a receiver registered
     * under either constant matches broadcasts sent with the other.
     */
    public static final String INTENT_FILTER = "android.intent.action.settingsintent";
    public static final String REQUEST_CAMERA = "REQUEST_CAMERA";
    public static final String REQUEST_PICK_IMAGE = "REQUEST_PICK_IMAGE";
    public static final String ACTION_IMAGE_CAPTURE = "android.media.action.IMAGE_CAPTURE";
    public static final String PRIVACY = "https://app.example/privacy";
    public static final String TERMS = "https://app.example/terms";

    public static final String EXTRA_IMAGEURI = "IMAGEURI";
    public static final String EXTRA_TYPE = "TYPE";

    /**
     * ContentValues for a row of the SERVERSETTINGS table.
     *
     * @param profileSettings All required values for the new row.
     * @return Fully initialized ContentValues (without row ID).
     */
    public static ContentValues addSettingsContentValues(ProfileSettings profileSettings) {
        ContentValues values = new ContentValues();
        // A null getter value is stored as a null entry, so that column gets NULL when the row is
        // inserted.
        values.put(SID, profileSettings.getId());
        values.put(SDESP, profileSettings.getDesp());
        values.put(SFLAG, profileSettings.getFlag());
        return values;
    }

    /**
     * Constructor to create the profile object.
     *
     * @param id   from server.
     * @param desp from server.
     * @param flag from server.
     */
    public ProfileSettings(String id, String desp, String flag) {
        this.id = id;
        this.desp = desp;
        this.flag = flag;
    }

    /**
     * This creates the list from the server json response
     * returns the list from the json response from the server.
     *
     * @param settings where json response will be taken.
     * @return list of profileSettings list.
     */
    public static List<ProfileSettings> jsonToList(String settings) {
        // Created before the try so the caller always gets a list, which is empty or partial when
        // parsing fails.
        List<ProfileSettings> profileSettingsList = new ArrayList<>();
        try {
            JSONObject serverList = new JSONObject(settings);
            JSONArray data = serverList.getJSONArray("data");
            if (data.length() != 0) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject object = data.getJSONObject(i);
                    // getString throws when a key is missing, which ends the loop; entries added
                    // before it are kept, so for three entries where the second lacks "flag" the
                    // list holds only the first.
                    profileSettingsList.add(new ProfileSettings(object.getString("setting_id"), object.getString("description"), object.getString("flag")));
                }
            }

        } catch (JSONException e) {
            // Reached when the text is not a JSON object, has no "data" array, or an entry lacks a
            // key; the list built so far is still returned.
            e.printStackTrace();
        } catch (Exception e) {
            // Any other exception also ends parsing, with the same partial result.
            e.printStackTrace();
        }
        return profileSettingsList;
    }

    public String getId() {
        return id;
    }

    public String getDesp() {
        return desp;
    }

    public String getFlag() {
        return flag;
    }
}
