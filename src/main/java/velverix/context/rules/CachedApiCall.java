/*
 * Holds one cache row in memory, as a plain set of fields with a getter and setter each, matching
 * the cache table's columns one for one. CacheDatabase copies these fields to and from the
 * columns, and getCampaignId reads the campaign's id out of the JSON kept in data.
 */
package velverix.context.rules;

import org.json.JSONObject;

/**
 * One row of the cache: a pending api call, a campaign with its show counters, the show history
 * or a package event.
 */
public class CachedApiCall {
    /**
     * -1 means not yet stored; insert replaces it with the row id, and update and deleteItem use
     * it to find the row.
     */
    private long id = -1;
    /**
     * Holds a CacheTable constant's name, which is what the logical-table queries match on.
     */
    private String tableName;
    /**
     * An int code kept in the "lastused" column.
     */
    private int apiCallName;
    private long type;
    /**
     * Free-form text; for campaign rows it is the JSON that getCampaignId parses.
     */
    private String data;
    private long timestamp;
    private String packageName;
    private String eventType;
    /**
     * shownCount, lastShownTime, firstShownTime and showTotal are the show counters stored with a
     * campaign row.
     */
    private int shownCount;
    private long lastShownTime;
    private long firstShownTime;
    private int showTotal;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public int getApiCallName() {
        return apiCallName;
    }

    public void setApiCallName(int apiCallName) {
        this.apiCallName = apiCallName;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public int getShownCount() {
        return shownCount;
    }

    public void setShownCount(int shownCount) {
        this.shownCount = shownCount;
    }

    public long getLastShownTime() {
        return lastShownTime;
    }

    public void setLastShownTime(long lastShownTime) {
        this.lastShownTime = lastShownTime;
    }

    public long getFirstShownTime() {
        return firstShownTime;
    }

    public void setFirstShownTime(long firstShownTime) {
        this.firstShownTime = firstShownTime;
    }

    public int getShowTotal() {
        return showTotal;
    }

    public void setShowTotal(int showTotal) {
        this.showTotal = showTotal;
    }

    /**
     * The campaign's "_id" in its data, or "" when the data holds none.
     */
    public String getCampaignId() {
        try {
            // Any exception while parsing, such as data not being JSON, ends in the catch below,
            // so callers always get a string; a missing "_id" key gives "" as well.
            return new JSONObject(data).optString("_id", "");
        } catch (Exception e) {
            return "";
        }
    }
}
