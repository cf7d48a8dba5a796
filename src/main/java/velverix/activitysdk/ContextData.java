/*
 * Holds one snapshot of context for an activity: event name and data, user interests, variables,
 * device, geo and profile metrics, timestamps, competing apps, network state and location details
 * with saved home and office locations. Callers fill it through setters and read it back through
 * getters. Most accessors store and return the field as given. The location accessors normalize
 * instead: confidence text becomes a float, a null provider becomes an empty string, and type text
 * maps onto the LocationType enum.
 */
package velverix.activitysdk;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.core.constants.SdkEnums.LocationContext.LocationType;

public class ContextData {
    private String label = "";
    private JSONArray userInterestData = new JSONArray();
    private String eventName = "";
    private String eventData = "";
    /**
     * Stays null until setVariablesData is called, unlike the string fields, which start as empty
     * strings.
     */
    private HashMap<String, Object> variablesData = null;
    private JSONObject deviceMetricsData = null;
    private JSONObject geoMetricsData = null;
    private JSONObject profileData = null;
    /**
     * Has no initializer, so it reads as 0 until setDate runs.
     */
    private long date;
    private String competingApps = "";
    private String tag = "";
    private String alias = "";
    private String locationProvider = "";
    /**
     * Kept as raw text and parsed only when getLocationConfidence reads it.
     */
    private String locationConfidence = "";
    private String locationType = "";
    private long locationTime = 0L;
    private boolean networkStatus = false;
    private Location homeLocation;
    private Location officeLocation;
    private String networkType = "";

    public String getCompetingApps() {
        return competingApps;
    }

    public long getDate() {
        return date;
    }

    public JSONObject getDeviceMetricsData() {
        return deviceMetricsData;
    }

    public String getEventData() {
        return eventData;
    }

    public String getEventName() {
        return eventName;
    }

    public JSONObject getGeoMetricsData() {
        return geoMetricsData;
    }

    public Location getHomeLocation() {
        return homeLocation;
    }

    /**
     * Null, empty or unparsable text such as "high" gives 0.0F; "0.8" gives 0.8F.
     */
    public float getLocationConfidence() {
        if(locationConfidence!=null && locationConfidence.length()>0){
            try {
                return Float.parseFloat(locationConfidence);
            } catch (Exception e) {
                return 0.0F;
            }
        }
        return 0.0F;
    }

    public String getLocationProvider() {
        // Callers never receive null from here, because a null or empty provider both come back as
        // "".
        if(locationProvider!=null && locationProvider.length()>0){
            return locationProvider;
        }else{
            return "";
        }
    }

    public long getLocationTime() {
        return locationTime;
    }

    public LocationType getLocationType() {
        // Writes "" into the field itself, so a null type is cleared on the first read and the
        // comparisons below cannot throw.
        if(locationType==null){
            locationType = "";
        }

        // The default when no case matches, so unknown text such as "gym" also yields OTHER.
        LocationType lt = LocationType.OTHER;
        if(locationType.equalsIgnoreCase("home")){
            lt = LocationType.HOME;
        }else if(locationType.equalsIgnoreCase("office")){
            lt = LocationType.OFFICE;
        }else if(locationType.equalsIgnoreCase("other")){
            lt = LocationType.OTHER;
        }else if(locationType.equalsIgnoreCase("transit")){
            lt = LocationType.TRANSPORT;
        }

        return lt;
    }

    public boolean getNetworkStatus() {
        return networkStatus;
    }

    public String getNetworkType() {
        return networkType;
    }

    public Location getOfficeLocation() {
        return officeLocation;
    }

    public void setOfficeLocation(Location officeLocation) {
        this.officeLocation = officeLocation;
    }

    public JSONObject getProfileData() {
        return profileData;
    }

    public JSONArray getUserInterestData() {
        return userInterestData;
    }

    public HashMap<String, Object> getVariablesData() {
        return variablesData;
    }

    public void setCompetingApps(String competingApps) {
        this.competingApps = competingApps;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDeviceMetricsData(JSONObject deviceMetricsData) {
        this.deviceMetricsData = deviceMetricsData;
    }

    /**
     * Sets the name and its data together, so one cannot be updated without also replacing the
     * other.
     */
    public void setEventData(String eventName, String eventData) {
        this.eventName = eventName;
        this.eventData = eventData;
    }

    public void setGeoMetricsData(JSONObject geoMetricsData) {
        this.geoMetricsData = geoMetricsData;
    }

    public void setHomeLocation(Location homeLocation) {
        this.homeLocation = homeLocation;
    }

    public void setInterestData(JSONArray userInterestData) {
        this.userInterestData = userInterestData;
    }

    public void setLocationConfidence(String locationConfidence) {
        this.locationConfidence = locationConfidence;
    }

    public void setLocationProvider(String locationProvider) {
        this.locationProvider = locationProvider;
    }

    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public void setNetworkStatus(boolean networkStatus) {
        this.networkStatus = networkStatus;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setProfileData(JSONObject profileData) {
        this.profileData = profileData;
    }

    /**
     * Builds a new HashMap on each call and copies every entry, so later changes to the caller's
     * map do not show up here. A null map throws NullPointerException when entrySet() is called.
     */
    public void setVariablesData(Map<String, ?> map) {
        variablesData = new HashMap<>();
        for(Map.Entry<String, ?> entry : map.entrySet()){
            variablesData.put(entry.getKey(), entry.getValue());
        }
    }
}
