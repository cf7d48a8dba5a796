package velverix.analytics.handler;

import java.util.Map;

/**
 * One tracked event, as SessionTracker builds it before dispatch.
 */
public class EventRecord {
    public String key;
    public String appId;
    public int count;
    public long timestamp;
    public String campaignId;
    public Map<String, Object> segmentation;
    public long timestampMillis;
}
