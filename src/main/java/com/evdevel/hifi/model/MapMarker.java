/*
 * Parses the home map response into groups of map markers. The "data" object is read as arrays
 * named gr_0, gr_1 and so on. Each non-empty group becomes a container MapMarker whose own fields
 * stay null and whose list holds one leaf marker per "public" post or "business" store, skipping
 * other entry types. Leaf markers carry only the fields their type supplies, and an error stops
 * parsing but keeps the groups finished before it.
 */
package com.evdevel.hifi.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapMarker {

    public static final String JSON = "JSON";
    public static final String SERVICES = "HOMEMAPSERVICES";
    public static final String INTENT_MAP_FILTER = "android.intent.action.mapintent";
    private String mLat;
    private String mLng;
    private String mName;
    private String  mAvatar;
    private String mPostID;
    private String mStoreID;
    private String mUpVoteCount;
    private String mBrandInterest;
    private String mType;
    private String mInterestType;
    /**
     * Set only on group containers; null on every leaf marker.
     */
    List<MapMarker> mapMarkerList;

    /**
     * Used for group containers, whose own fields stay null.
     */
    public MapMarker() { }

    public MapMarker(String postID,
                     String storeID,
                     String lat,
                     String lng,
                     String avatar,
                     String upVoteCount,
                     String name,
                     String type,
                     String brandInterest,
                     String interestType) {

        this.mPostID = postID;
        this.mStoreID = storeID;
        this.mLat = lat;
        this.mLng = lng;
        this.mAvatar = avatar;
        this.mUpVoteCount = upVoteCount;
        this.mName = name;
        this.mType = type;
        this.mBrandInterest = brandInterest;
        this.mInterestType = interestType;
    }

    public static List<MapMarker> jsonToMarkerList(String jsonData){

        List<MapMarker> mapMarkerList = new ArrayList<>();

        try {
            JSONObject JMainObject = new JSONObject(jsonData);
            JSONObject JDataObject = JMainObject.getJSONObject("data");
            // The loop count is the number of keys in data, so the keys must be exactly gr_0 up to
            // gr_(n-1). With keys gr_0 and gr_2, the lookup of gr_1 throws and only the first
            // group is returned.
            if(JDataObject.length() > 0) {
                for (int i = 0; i < JDataObject.length(); i++) {

                    MapMarker mapMarker = new MapMarker();

                    // groups are keyed "gr_0", "gr_1", ...
                    JSONArray JGroupArray = JDataObject.getJSONArray("gr_"+String.valueOf(i));

                    // Empty groups are not added to the result at all.
                    if(JGroupArray.length() > 0) {
                        List<MapMarker> markerList = new ArrayList<>();
                            for (int j = 0; j < JGroupArray.length(); j++) {
                                JSONObject JsonObject = JGroupArray.getJSONObject(j);
                                // Entries of any type other than "public" or "business" are
                                // skipped, so a group holding only such entries yields a container
                                // with an empty list.
                                String type = JsonObject.getString("type");
                                if (type.equals("public")) {
                                    // Public posts take their avatar from the nested sender object
                                    // and leave storeID, name and both interest fields null.
                                    JSONObject senderObject = JsonObject.getJSONObject("sender");
                                    MapMarker markerPost = new MapMarker(JsonObject.getString("id"),
                                            null,
                                            JsonObject.getString("latitude"),
                                            JsonObject.getString("longitude"),
                                            senderObject.getString("avatar"),
                                            JsonObject.getString("upvotecount"),
                                            null,
                                            "public",
                                            null,
                                            null);
                                    markerList.add(markerPost);

                                } else if (type.equals("business")) {
                                    JSONArray interestArray = JsonObject.getJSONArray("interest");
                                    // Only the first interest's name is kept; an empty interest
                                    // array throws here and ends all parsing.
                                    JSONObject interestObject = interestArray.getJSONObject(0);
                                    JSONObject businessObject =  JsonObject.getJSONObject("business");
                                    MapMarker marker = new MapMarker(null,
                                            JsonObject.getString("id"),
                                            JsonObject.getString("latitude"),
                                            JsonObject.getString("longitude"),
                                            JsonObject.getString("image"),
                                            null,
                                            JsonObject.getString("name"),
                                            "business",
                                            businessObject.getString("sub_category"),
                                            interestObject.getString("name"));
                                    markerList.add(marker);

                                }

                                // Set again on each pass with the same list object, so the
                                // container sees every marker added to it.
                                mapMarker.setMapMarkerList(markerList);

                        }

                        // A group is added only after all its entries parse, so a failure partway
                        // through a group drops that whole group.
                        mapMarkerList.add(mapMarker);


                }
                }

            }

        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

        return mapMarkerList;
    }

    public String getmLat() {
        return mLat;
    }

    public String getmLng() {
        return mLng;
    }

    public String getmName() {
        return mName;
    }

    public String getmAvatar() {
        return mAvatar;
    }

    public String getmPostID() {
        return mPostID;
    }

    public String getmStoreID() {
        return mStoreID;
    }

    public String getmUpVoteCount() {
        return mUpVoteCount;
    }

    public String getmBrandInterest() {
        return mBrandInterest;
    }

    public String getmType() {
        return mType;
    }

    public List<MapMarker> getMapMarkerList() {
        return mapMarkerList;
    }

    public void setMapMarkerList(List<MapMarker> mapMarkerList) {
        this.mapMarkerList = mapMarkerList;
    }

    public String getmInterestType() {
        return mInterestType;
    }

    public void setmInterestType(String mInterestType) {
        this.mInterestType = mInterestType;
    }
}
