/*
 * Models the interests, stores and deal campaigns the app shows, and moves them between server
 * JSON, an INTEREST and a STORE SQLite table, and the UI. Each static json method parses a
 * response whose top-level "data" object holds either one store or an "interest", "store" or
 * "deals" array. Each method builds instances through the constructor that fits that shape, so an
 * instance fills only some fields and leaves the rest null. The column-name constants are shared
 * by the cursor readers, the ContentValues writers and the two query strings, so renaming a column
 * means changing all of them together. Parse failures are caught and logged, and the caller gets
 * whatever was built before the failure.
 */
package com.evdevel.hifi.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoversInterests implements Serializable {

    /**
     * Column names double as ContentValues keys and cursor lookups; ID holds the interest id in
     * the INTEREST table but the store id in the STORE table.
     */
    public static final String ID = "ID";
    public static final String STOREID = "STOREID";
    public static final String NAME = "NAME";
    public static final String VERSION = "VERSION";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String AVATAR = "AVATAR";
    public static final String LNG = "LNG";
    public static final String LAT = "LAT";
    public static final String ADDRESS = "ADDRESS";
    public static final String VIEW_VISIBLE = "VIEWVISIBLE";
    public static final String BRANDINTEREST = "BRANDINTEREST";
    public static final String BUSINESS = "BUSINESS";
    public static final String OBJ = "OBJ";
    public static final String FOLLOWED = "FOLLOWED";
    public static final String INTEREST_ID = "INTEREST_ID";
    /**
     * Subscription flags are kept as text, like every other field of this class.
     */
    public static final String SUBSCRIBE = "1";
    public static final String UNSUBSCRIBE = "0";

    public static final String TABLE_NAME_INTEREST = "INTEREST";
    public static final String TABLE_NAME_STORE = "STORE";
    /**
     * Selects exactly the two columns fromInterestCursor reads and interestContentValues writes.
     */
    public static final String INTEREST_QUERY = "SELECT "+ID +" , "+NAME+" FROM  "+TABLE_NAME_INTEREST;
    /**
     * Lists the twelve columns written by contentStoreValues and read by fromStoreCursor. The
     * string ends after LAT with no FROM clause, so a caller must append the table name and any
     * condition; DISTINCT then drops duplicate rows.
     */
    public static final String STORE_QUERY = "SELECT DISTINCT "+INTEREST_ID +" , "+
            ID+" , "
            +ADDRESS+" , "+
            FOLLOWED+" , " +
            AVATAR+" , " +
            BRANDINTEREST+" , "
            +NAME+" , "
            +VERSION+" , "
            +LNG+" , "
            +BUSINESS+" , "
            +DESCRIPTION+" , "
            +LAT;

    /**
     * Every field is a String, including coordinates, counts and flags. Each constructor sets only
     * its own subset, so getters for the fields it skips return null.
     */
    private String mStoreID;
    private String mInterestID;
    private String mAvatar;
    private String mSubscribed;
    private String mName;
    private String mType;
    private String mDescription;
    private String mAddress;
    private String mLat;
    private String mLng;
    private String mFollowed;
    private String mVersion;
    private String mImage;
    private String mCampaignID;
    private String mMessage;
    private String mDistance;
    private String mBrandInterest;
    private String mBusiness;
    private String mFollowingCount;

    /**
     * Interests attached to a store by jsonToStore; null for objects read from a cursor or built
     * by jsonToCampaign, and not set by the other constructors.
     */
    private List<DiscoversInterests> mDiscoversInterestses;

    /**
     * Minimal interest form with only id and name, built by jsonToInterest, jsonToStoreInterest
     * and fromInterestCursor.
     */
    public DiscoversInterests(String interestID,
                              String name) {
        this.mName = name;
        this.mInterestID = interestID;
    }

    /**
     * The only constructor that sets mSubscribed and mType; mSubscribed can also be changed later
     * through setmSubscribed.
     */
    public DiscoversInterests(String interestID,
                              String avatar,
                              String name,
                              String subscribed,
                              String type,
                              String description) {
        this.mAvatar = avatar;
        this.mInterestID = interestID;
        this.mSubscribed = subscribed;
        this.mName = name;
        this.mType =  type;
        this.mDescription = description;

    }
    /**
     * Store-detail form filled by jsonToHomeStore, which passes the JSON "image" as avatar and
     * "cover_image" as image. The parameter order differs from the field order, so arguments must
     * be matched by position.
     */
    public  DiscoversInterests(String version,
                               String name,
                               String lng,
                               String description,
                               String avatar,
                               String image,
                               String followed,
                               String address,
                               String storeID,
                               String lat,
                               String followingCount){
        this.mVersion = version;
        this.mName = name;
        this.mLng = lng;
        this.mDescription = description;
        this.mAvatar = avatar;
        this.mImage = image;
        this.mFollowed = followed;
        this.mAddress = address;
        this.mStoreID = storeID;
        this.mLat = lat;
        this.mFollowingCount = followingCount;
    }

    /**
     * Store-list form in which the id parameter becomes mStoreID. jsonToStore passes a null
     * interestID with a parsed interest list, while fromStoreCursor passes the row's INTEREST_ID
     * with a null list.
     */
    public DiscoversInterests(String interestID,
                              String id,
                              String business,
                              String lat,
                              String brandInterest,
                              String name,
                              List<DiscoversInterests> discoversInterestses,
                              String avatar,
                              String lng,
                              String followed,
                              String version,
                              String description,
                              String address) {
        this.mInterestID = interestID;
        this.mStoreID = id;
        this.mBusiness = business;
        this.mLat = lat;
        this.mBrandInterest = brandInterest;
        this.mName = name;
        this.mDiscoversInterestses = discoversInterestses;
        this.mAvatar = avatar;
        this.mLng = lng;
        this.mFollowed = followed;
        this.mVersion = version;
        this.mDescription = description;
        this.mAddress = address;

    }

    /**
     * Deal form used by jsonToCampaign: campaignID is the deal's own "id" and storeID its
     * "store_id". The caller passes null for both interestID and the list.
     */
    public DiscoversInterests(String interestID,
                              List<DiscoversInterests> mapListJson,
                              String storeID,
                              String campaignID,
                              String distance,
                              String message,
                              String name,
                              String image,
                              String avatar,
                              String address,
                              String followed,
                              String lat,
                              String lng) {

        this.mInterestID = interestID;
        this.mDiscoversInterestses = mapListJson;
        this.mStoreID = storeID;
        this.mCampaignID = campaignID;
        this.mDistance = distance;
        this.mMessage = message;
        this.mName = name;
        this.mImage = image;
        this.mAvatar = avatar;
        this.mAddress = address;
        this.mFollowed = followed;
        this.mLat = lat;
        this.mLng = lng;
    }


    /**
     * Expects all eleven keys inside "data". getString throws on any missing key, which lands in
     * the catch, so the method returns null rather than a partly filled object. Numeric JSON
     * values such as the coordinates are coerced to text by getString.
     */
    public static DiscoversInterests jsonToHomeStore(String jsonData){
        DiscoversInterests interests = null;
        try {
            JSONObject JMainObject = new JSONObject(jsonData);
            JSONObject JDataObject = JMainObject.getJSONObject("data");

            interests = new DiscoversInterests(JDataObject.getString("version"),
                                                JDataObject.getString("name"),
                                                JDataObject.getString("longitude"),
                                                JDataObject.getString("description"),
                                                JDataObject.getString("image"),
                                                JDataObject.getString("cover_image"),
                                             JDataObject.getString("following_status"),
                                            JDataObject.getString("address"),
                                            JDataObject.getString("id"),
                                            JDataObject.getString("latitude"),
                                            JDataObject.getString("following_count"));

        }catch (Exception e){

            e.printStackTrace();
        }

        return interests;
    }

    /**
     * Parses data.interest into id/name objects in array order. The list is never null: an empty
     * array gives an empty list, and a failure at element k returns the k elements already added.
     */
    public static List<DiscoversInterests> jsonToInterest(String jsonData) {
        List<DiscoversInterests> discoversInterestses = new ArrayList<>();
        try {
            //allow to convert to java object
            JSONObject JMainObject = new JSONObject(jsonData);
            JSONObject JDataObject = JMainObject.getJSONObject("data");
            JSONArray JInterestArray = JDataObject.getJSONArray("interest");

            for (int i = 0; i < JInterestArray.length(); i++){

                JSONObject JInterestObject = JInterestArray.getJSONObject(i);
                DiscoversInterests discoversInterests = new DiscoversInterests(JInterestObject.getString("id"),
                                                                                JInterestObject.getString("name"));
                discoversInterestses.add(discoversInterests);

            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return discoversInterestses;

    }

    /**
     * Parses data.store. Each store's nested "interest" array is parsed while the constructor
     * arguments are evaluated, so a store without that key throws and ends the loop, returning
     * only the stores before it.
     */
    public static List<DiscoversInterests> jsonToStore(String jsonData){

        List<DiscoversInterests> discoversInterestses = new ArrayList<>();

        try {
            JSONObject JMainObject = new JSONObject(jsonData);
            JSONObject JDataObject = JMainObject.getJSONObject("data");
            JSONArray JStoreArray = JDataObject.getJSONArray("store");


            for (int j = 0; j < JStoreArray.length(); j++){
                JSONObject JStoreObject = JStoreArray.getJSONObject(j);

                // The store's own mInterestID stays null here; its interests live in the nested
                // list, which contentStoreValues does not write.
                DiscoversInterests discoversInterests = new DiscoversInterests(null,
                                                                                JStoreObject.getString("id"),
                                                                                JStoreObject.getString("business"),
                                                                                JStoreObject.getString("latitude"),
                                                                                JStoreObject.getString("brand_interest"),
                                                                                JStoreObject.getString("name"),
                                                                                jsonToStoreInterest(JStoreObject.getJSONArray("interest")),
                                                                                JStoreObject.getString("image"),
                                                                                JStoreObject.getString("longitude"),
                                                                                JStoreObject.getString("followed"),
                                                                                JStoreObject.getString("version"),
                                                                                JStoreObject.getString("description"),
                                        JStoreObject.getString("address"));

                discoversInterestses.add(discoversInterests);

            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return discoversInterestses;
    }

    /**
     * Parses data.deals into deal objects. A response without data or deals gives an empty list,
     * and a bad deal ends parsing with the earlier deals kept.
     */
    public static List<DiscoversInterests> jsonToCampaign(String json){

        List<DiscoversInterests> discoversInterestsList = new ArrayList<>();

        try {

            JSONObject JMainObject = new JSONObject(json);
            JSONObject JDataObject = JMainObject.getJSONObject("data");
            JSONArray JDealsArray = JDataObject.getJSONArray("deals");
            if(JDealsArray.length() > 0) {

                for (int i = 0; i < JDealsArray.length(); i++) {

                    JSONObject JCampaignObject = JDealsArray.getJSONObject(i);

                    // "dist" is kept as text, so any sorting or formatting by distance has to
                    // parse it first.
                    DiscoversInterests discoversInterests = new DiscoversInterests(null,
                                                                                     null,
                                                                                     JCampaignObject.getString("store_id"),
                                                                                     JCampaignObject.getString("id"),
                                                                                     JCampaignObject.getString("dist"),
                                                                                     JCampaignObject.getString("message"),
                                                                                     JCampaignObject.getString("store_name"),
                                                                                     JCampaignObject.getString("image"),
                                                                                     JCampaignObject.getString("avatar"),
                                                                                     JCampaignObject.getString("store_address"),
                                                                                     JCampaignObject.getString("followed"),
                                                                                     JCampaignObject.getString("latitude"),
                                                                                     JCampaignObject.getString("longitude"));

                    discoversInterestsList.add(discoversInterests);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return discoversInterestsList;
    }

    /**
     * Called only from jsonToStore. The catch here logs nothing, so one bad interest entry
     * silently cuts that store's list down to the entries before it, while the store itself is
     * still added.
     */
    private static List<DiscoversInterests> jsonToStoreInterest(JSONArray jsonInterest){

        List<DiscoversInterests> discoversInterestses = new ArrayList<>();
        try {

            int j = 0;
            while (j < jsonInterest.length()){
                JSONObject JStoreInterestObject = jsonInterest.getJSONObject(j);

                DiscoversInterests discoversInterests = new DiscoversInterests(JStoreInterestObject.getString("id"),
                        JStoreInterestObject.getString("name"));

                discoversInterestses.add(discoversInterests);
                ++j;
            }



        }catch (Exception e){

        }
        return discoversInterestses;
    }

    /**
     * The cursor must already be positioned on a row and contain the ID and NAME columns, as
     * INTEREST_QUERY provides; getColumnIndex gives -1 for an absent column.
     */
    public static DiscoversInterests fromInterestCursor(Cursor cursor) {

        return new DiscoversInterests( cursor.getString(cursor.getColumnIndex(ID)),
                                                                    cursor.getString(cursor.getColumnIndex(NAME)));


    }
    /**
     * Reads the twelve STORE_QUERY columns from the current row. The interest list is not stored,
     * so it comes back null and each row carries a single INTEREST_ID instead.
     */
    public static DiscoversInterests fromStoreCursor(Cursor cursor){

        return new DiscoversInterests(cursor.getString(cursor.getColumnIndex(INTEREST_ID)),
                                                                        cursor.getString(cursor.getColumnIndex(ID)),
                                                                        cursor.getString(cursor.getColumnIndex(BUSINESS)),
                                                                        cursor.getString(cursor.getColumnIndex(DiscoversInterests.LAT)),
                                                                        cursor.getString(cursor.getColumnIndex(BRANDINTEREST)),
                                                                        cursor.getString(cursor.getColumnIndex(NAME)),
                                                                        null,
                                                                        cursor.getString(cursor.getColumnIndex(AVATAR)),
                                                                        cursor.getString(cursor.getColumnIndex(LNG)),
                                                                        cursor.getString(cursor.getColumnIndex(FOLLOWED)),
                                                                        cursor.getString(cursor.getColumnIndex(VERSION)),
                                                                        cursor.getString(cursor.getColumnIndex(DESCRIPTION)),
                                                                        cursor.getString(cursor.getColumnIndex(ADDRESS)));
    }

    /**
     * Writes only the id and name; mInterestID goes under ID, the same column name the store table
     * uses for the store id.
     */
    public ContentValues interestContentValues(){
        ContentValues interestContentValues = new ContentValues();
        interestContentValues.put(ID,this.mInterestID);
        interestContentValues.put(NAME,this.mName);

        return interestContentValues;
    }

    /**
     * Writes the same twelve columns fromStoreCursor reads. For an object from jsonToStore,
     * mInterestID is null unless setmInterestID was called, so INTEREST_ID is stored as null; the
     * nested interest list is not written.
     */
    public ContentValues contentStoreValues(){
        ContentValues storeContentValues = new ContentValues();
        storeContentValues.put(INTEREST_ID,this.mInterestID);
        storeContentValues.put(ID,this.mStoreID);
        storeContentValues.put(ADDRESS,this.mAddress);
        storeContentValues.put(FOLLOWED,this.mFollowed);
        storeContentValues.put(AVATAR,this.mAvatar);
        storeContentValues.put(BRANDINTEREST,this.mBrandInterest);
        storeContentValues.put(NAME,this.mName);
        storeContentValues.put(VERSION,this.mVersion);
        storeContentValues.put(LNG,this.mLng);
        storeContentValues.put(BUSINESS,this.mBusiness);
        storeContentValues.put(DESCRIPTION,this.mDescription);
        storeContentValues.put(LAT,this.mLat);

        return storeContentValues;
    }

    public void setmStoreID(String mStoreID) {
        this.mStoreID = mStoreID;
    }

    /**
     * For deal objects this is the deal's store_id, not the deal id, which getmCampaignID returns.
     */
    public String getmStoreID() {
        return mStoreID;
    }

    /**
     * Holds the JSON "image" for stores and the home store, but "avatar" for deals.
     */
    public String getmAvatar() {
        return mAvatar;
    }

    public String getmSubscribed() {
        return mSubscribed;
    }

    public void setmSubscribed(String mSubscribed) {
        this.mSubscribed = mSubscribed;
    }

    public String getmName() {
        return mName;
    }

    public String getmDescription() {
        return mDescription;
    }

    public String getmAddress() {
        return mAddress;
    }

    public String getmLat() {
        return mLat;
    }

    public String getmLng() {
        return mLng;
    }

    public String getmInterestID() {
        return mInterestID;
    }

    public void setmInterestID(String mInterestID) {
        this.mInterestID = mInterestID;
    }

    /**
     * Raw server text from "followed" or "following_status", with no conversion.
     */
    public String getmFollowed() {
        return mFollowed;
    }

    /**
     * Null unless the object came from jsonToStore.
     */
    public List<DiscoversInterests> getmDiscoversInterestses() {
        return mDiscoversInterestses;
    }

    public String getmCampaignID() {
        return mCampaignID;
    }

    public String getmMessage() {
        return mMessage;
    }

    /**
     * Holds "cover_image" for the home store, the deal's "image" for deals, and null otherwise.
     */
    public String getmImage() {
        return mImage;
    }

    /**
     * The deal's "dist" value as unparsed text.
     */
    public String getmDistance() {
        return mDistance;
    }

    public String getmVersion() {
        return mVersion;
    }

    /**
     * Set only by jsonToHomeStore, as text.
     */
    public String getmFollowingCount() {
        return mFollowingCount;
    }
}
