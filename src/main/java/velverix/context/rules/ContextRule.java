/*
 * Turns one JSON rule configuration into fields, then decides against a ContextData snapshot and
 * the device clock whether the rule applies and whether it may be shown now. The constructor calls
 * parseConfig once, and every later check reads the fields it fills. allConditionsMet pairs each
 * has* test with its matches* or isScheduled evaluator, and every category that is present must
 * pass. canShow is a separate gate covering the start/end window, the foreground package, a show
 * cap and a count over recent days, using counts the caller passes in. markEventTriggered writes
 * cstate, ccount and ctime into the stored event conditions, and evaluateUserRules reads those
 * same keys, so an event must be marked before the evaluation that should see it.
 */
package velverix.context.rules;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.ContextApplication;
import velverix.activitysdk.ContextData;
import velverix.analytics.handler.AppSessionTracker;

/**
 * Each instance holds one parsed rule. Fields keep their declared defaults (empty strings, -1,
 * false or null) when a key is absent from the JSON, and the evaluators treat those defaults as
 * "not configured" rather than as real values.
 */
public class ContextRule {
    /**
     * Starts at -1 and changes only through setLastShown; nothing else in this class writes it.
     */
    private long lastShown = -1L;
    private String campaignId = "";
    private JSONObject rawConfig = null;
    private String ruleId = "";
    private String trackingId = "";
    private String ruleType = "";
    /**
     * Filled from "ed" (endDate) and "sd" (startDate). Both are compared with the current time
     * plus the default time zone's offset, so they are read as local wall-clock milliseconds. -1
     * means unset: isExpired needs both to be positive, and canShow checks the window only when
     * startDate is positive.
     */
    private long endDate = -1L;
    private long startDate = -1L;
    /**
     * Holds either "always" (matched ignoring case) or a decimal cap on how many times the rule is
     * shown. canShow and getMaxShows both parse it, and text that does not parse counts as 0 in
     * canShow, which means no cap.
     */
    private String showFrequency = "";
    /**
     * These three strings drive the recent-days count in canShow. rangeStatus is compared with
     * "lt" or "gt", rangeValue is the threshold and pastDays is the window length in days. If any
     * of the three is empty, canShow skips the range check.
     */
    private String rangeStatus = "";
    private String rangeValue = "";
    private String pastDays = "";
    /**
     * interval and intervalUnit come from "fre" and are only combined by getIntervalMillis. A unit
     * of "hh", "mm" or "ss" scales interval to milliseconds.
     */
    private int interval = 0;
    private String intervalUnit = "";
    private boolean allWeek = false;
    /**
     * Null unless "days" held at least one entry. isScheduled compares each value plus one with
     * Calendar.DAY_OF_WEEK, where SUNDAY is 1, so a stored 0 matches Sunday and a stored 6 matches
     * Saturday.
     */
    private ArrayList<Integer> days = null;
    private boolean allDay = false;
    /**
     * Hour bounds on the 0-23 scale of Calendar.HOUR_OF_DAY. isScheduled includes both ends, and
     * -1 in either one makes the hour check fail unless allDay is set.
     */
    private int startHour = -1;
    private int endHour = -1;
    /**
     * parseConfig assigns these four arrays from "aud" ("when", "where", "what", "who") only when
     * an array is non-empty, so each one is either null or non-empty. The has* methods and the
     * "empty means pass" branches rely on that.
     */
    private JSONArray timeConditions = null;
    private JSONArray locationConditions = null;
    private JSONArray eventConditions = null;
    private JSONArray audienceConditions = null;
    /**
     * The "data" object as a JSON string, kept only when that object has at least one key;
     * otherwise it stays empty.
     */
    private String dataJson = "";

    /**
     * Parsing happens here and only here. If the text is not valid JSON, rawConfig stays null and
     * every field keeps its default, so the rule has no conditions and allConditionsMet returns
     * true for it.
     */
    public ContextRule(String rawJson) {
        parseConfig(rawJson);
    }

    // Rule summary accessors
    public String getRuleId() { return this.ruleId; }
    public String getRuleType() { return this.ruleType; }
    public JSONObject getRawConfig() { return this.rawConfig; }

    // Core evaluation methods
    public boolean allConditionsMet(ContextData data) {
        // The checks count categories instead of failing early, so a category that is not
        // configured adds nothing to either counter. With no categories the result is 0 == 0,
        // which is true. Example: event and time configured, event passes and time fails, gives 2
        // total against 1 met, so false.
        boolean allPassed = false;
        try {
            int totalCategories = 0;
            int metCategories = 0;
            
            boolean hasEvent = hasEventConditions();
            boolean hasLocation = hasLocationConditions();
            boolean hasTime = hasTimeConditions();
            boolean hasAudience = hasAudienceConditions();
            
            if (hasEvent) {
                totalCategories++;
                if (matchesEventConditions(data)) {
                    metCategories++;
                }
            }
            if (hasLocation) {
                totalCategories++;
                if (matchesLocationConditions(data)) {
                    metCategories++;
                }
            }
            if (hasTime) {
                totalCategories++;
                // The time category ignores data completely and reads only the clock and the
                // schedule fields, through isScheduled.
                if (isScheduled()) {
                    metCategories++;
                }
            }
            if (hasAudience) {
                totalCategories++;
                if (matchesAudienceConditions(data)) {
                    metCategories++;
                }
            }
            
            if (totalCategories == metCategories) {
                allPassed = true;
            }
        } catch (Exception e) {
            allPassed = false;
        }
        return allPassed;
    }

    public boolean matchesEventConditions(ContextData data) {
        boolean matches = false;
        try {
            // If no event conditions are configured the result is true, so callers can use this
            // method on its own without calling hasEventConditions first.
            if (this.eventConditions == null || this.eventConditions.length() <= 0) {
                matches = true;
            } else if (this.eventConditions != null && this.eventConditions.length() > 0) {
                // Hands the stored conditions and the event payload string to evaluateUserRules.
                // The payload is used only for the "segment" checks, parsed there as a JSON
                // object.
                matches = evaluateUserRules(this.eventConditions, data.getEventName(), data.getEventData());
            }
        } catch (Exception e) {
            matches = false;
        }
        return matches;
    }

    public boolean matchesAudienceConditions(ContextData data) {
        boolean matches = false;
        try {
            // With no "who" conditions, audience matching passes. Otherwise every parsed condition
            // must hold, through evaluateAudienceRules and matchesCondition.
            if (this.audienceConditions == null || this.audienceConditions.length() <= 0) {
                matches = true;
            } else if (this.audienceConditions != null && this.audienceConditions.length() > 0) {
                matches = evaluateAudienceRules(this.audienceConditions, data);
            }
        } catch (Exception e) {
            matches = false;
        }
        return matches;
    }

    public boolean matchesLocationConditions(ContextData data) {
        boolean matches = false;
        try {
            // With no "where" conditions, location matching passes. Otherwise
            // evaluateEnvironmentRules judges the location, geo and network conditions against
            // data.
            if (this.locationConditions == null || this.locationConditions.length() <= 0) {
                matches = true;
            } else if (this.locationConditions != null && this.locationConditions.length() > 0) {
                matches = evaluateEnvironmentRules(this.locationConditions, data);
            }
        } catch (Exception e) {
            matches = false;
        }
        return matches;
    }

    /**
     * Returns 0 when there are no audience conditions. Otherwise it returns the code from
     * evaluateEventRules: 0 when all evaluated conditions pass or none could be evaluated, -1 when
     * any fails, and -2 when an operand is outside that method's accepted set. So 0 means both
     * "nothing to check" and "all passed".
     */
    public int getAudienceScore(ContextData data) {
        int score = 0;
        try {
            if (this.audienceConditions == null || this.audienceConditions.length() <= 0) {
                score = 0;
            } else if (this.audienceConditions != null && this.audienceConditions.length() > 0) {
                score = evaluateEventRules(this.audienceConditions, data);
            }
        } catch (Exception e) {
        }
        return score;
    }

    /**
     * Three checks must all pass: weekday (allWeek or the days list), hour (allDay or the
     * startHour..endHour span), and the "when" time rules. Each one is computed from a single
     * Calendar snapshot or, for the rules, from a fresh one in evaluateTimeRules.
     */
    public boolean isScheduled() {
        boolean scheduled = false;
        try {
            Calendar calendar = Calendar.getInstance();
            int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            boolean dayMatched = false;
            boolean hourMatched = false;
            boolean timeMatched = false;
            
            if (this.allWeek) {
                dayMatched = true;
            } else {
                // Runs only when allWeek is false. If no days were configured, days is null, the
                // loop throws, and the catch returns false, so a rule without allweek needs a days
                // list to be scheduled.
                for (Integer day : this.days) {
                    // Example: on a Monday, Calendar.DAY_OF_WEEK is 2, so a stored day of 1
                    // matches.
                    if (currentDay == day + 1) {
                        dayMatched = true;
                        break;
                    }
                }
            }
            
            if (this.allDay) {
                hourMatched = true;
            } else {
                // Both bounds are inclusive on the hour and do not wrap past midnight. With start
                // 9 and end 17 the check passes from 09:00 through 17:59. With start 22 and end 2
                // no hour satisfies both comparisons.
                if (this.startHour != -1 && currentHour >= this.startHour && this.endHour != -1 && currentHour <= this.endHour) {
                    hourMatched = true;
                }
            }
            
            if (this.timeConditions == null || this.timeConditions.length() <= 0) {
                timeMatched = true;
            } else if (this.timeConditions != null && this.timeConditions.length() > 0) {
                timeMatched = evaluateTimeRules(this.timeConditions);
            }
            
            // Day, hour and the time rules must all pass. A true result from evaluateTimeRules
            // alone is not enough.
            if (dayMatched && hourMatched) {
                if (timeMatched) {
                    scheduled = true;
                }
            }
        } catch (Exception e) {
            scheduled = false;
        }
        return scheduled;
    }

    // Configuration accessors
    public boolean hasTimeConditions() {
        boolean hasTime = false;
        try {
            // The terms are tested left to right and stop at the first true one. A "when" array,
            // allweek=true, allday=true, a days list, or both hour bounds each count as a time
            // condition, so a rule marked allweek still adds a time category that isScheduled must
            // pass.
            if ((timeConditions != null && timeConditions.length() > 0) || 
                this.allWeek || this.allDay || 
                (!this.allWeek && this.days.size() > 0) ||
                (!this.allDay && this.startHour != -1 && this.endHour != -1)) {
                hasTime = true;
            }
        } catch (Exception e) {
            hasTime = false;
        }
        return hasTime;
    }

    public boolean hasLocationConditions() {
        boolean hasLocation = false;
        try {
            // Because parseConfig stores only non-empty arrays, this is in practice a non-null
            // test. The same holds for the event and audience tests below.
            if (this.locationConditions != null && this.locationConditions.length() > 0) {
                hasLocation = true;
            }
        } catch (Exception e) {
            hasLocation = false;
        }
        return hasLocation;
    }

    public boolean hasEventConditions() {
        boolean hasEvent = false;
        try {
            if (this.eventConditions != null && this.eventConditions.length() > 0) {
                hasEvent = true;
            }
        } catch (Exception e) {
            hasEvent = false;
        }
        return hasEvent;
    }

    public boolean hasAudienceConditions() {
        boolean hasAudience = false;
        try {
            if (this.audienceConditions != null && this.audienceConditions.length() > 0) {
                hasAudience = true;
            }
        } catch (Exception e) {
            hasAudience = false;
        }
        return hasAudience;
    }

    public boolean isExpired() {
        boolean expired = false;
        try {
            long currentTime = System.currentTimeMillis();
            long expiryTime = this.endDate;
            long startTime = this.startDate;
            // Checked only when both sd and ed are positive, and only the end bound counts: a rule
            // that has not started yet is not reported as expired.
            if (expiryTime > 0 && startTime > 0) {
                // The zone offset for the current instant is added so the device clock can be
                // compared with the local wall-clock endDate. Example: at UTC+2 the offset is
                // 7,200,000 ms.
                long timezoneOffset = TimeZone.getDefault().getOffset(currentTime);
                if (currentTime + timezoneOffset > expiryTime) {
                    expired = true;
                }
            }
        } catch (Exception e) {
            expired = false;
        }
        return expired;
    }

    /**
     * Works in two phases. The first returns false on any failure. The second applies the
     * frequency and range limits, and if it throws, the result falls back to appMatched from the
     * first phase. showCount and showTimestamps come from the caller, who keeps the display
     * history; this class only reads them.
     */
    public boolean canShow(String appType, Context context, int showCount, JSONObject showTimestamps) {
        boolean appMatched;
        try {
            long startTime = this.startDate;
            long endTime = this.endDate;
            // When sd is set, the local wall-clock time must lie between startDate and endDate,
            // both inclusive, or the rule cannot be shown.
            if (startTime > 0) {
                long timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                if (System.currentTimeMillis() + timezoneOffset < startTime || System.currentTimeMillis() + timezoneOffset > endTime) {
                    return false;
                }
            }
            
            String topPackage = getTopPackage(context);
            // Because of operator precedence this reads as "type is none of IN-APP, RATING or
            // SURVEY" OR "top package unknown". Those cases only set appMatched to false. For the
            // three listed types with a known top package, the foreground app must be this
            // application's own package, or the method returns false at once.
            if (!appType.equalsIgnoreCase("IN-APP") && !appType.equalsIgnoreCase("RATING") && 
                !appType.equalsIgnoreCase("SURVEY") || topPackage == null || topPackage.length() <= 0) {
                appMatched = false;
            } else if (!topPackage.equalsIgnoreCase(context.getPackageName())) {
                return false;
            } else {
                appMatched = true;
            }
        } catch (Exception e) {
            return false;
        }
        
        try {
            // "always" removes the cap and forces appMatched to true, so a later exception in the
            // range phase still lets the rule show.
            if (this.showFrequency.equalsIgnoreCase("always")) {
                appMatched = true;
            } else {
                int frequency = 0;
                try {
                    // A value that is not a number leaves frequency at 0, and 0 disables the cap
                    // check below.
                    frequency = Integer.parseInt(this.showFrequency);
                } catch (Exception e) {
                }
                // The cap is reached once showCount equals it. Example: show "3" with showCount 3
                // returns false, and showCount 2 carries on.
                if (frequency > 0 && showCount >= frequency) {
                    return false;
                }
            }
            
            // The range check needs all three of rangeStatus, rangeValue and pastDays. Without
            // them, passing the cap is enough.
            if (this.rangeStatus == null || this.rangeStatus.length() <= 0 || this.rangeValue == null || this.rangeValue.length() <= 0 || this.pastDays == null || this.pastDays.length() <= 0) {
                return true;
            }
            
            // The sentinels tell apart "did not parse" and "zero window": rangeVal 0 or
            // pastDaysVal -1 skips the range check, and a pastDays of 0 is a valid "count
            // everything" setting.
            int rangeVal = 0;
            int pastDaysVal = -1;
            try {
                rangeVal = Integer.parseInt(this.rangeValue);
                pastDaysVal = Integer.parseInt(this.pastDays);
            } catch (Exception e) {
            }
            // showTimestamps maps epoch-millisecond keys, as decimal strings, to integer counts.
            // An object with no keys skips the count and the method returns true.
            if (rangeVal != 0 && pastDaysVal != -1 && showTimestamps != null && showTimestamps.keys() != null && showTimestamps.keys().hasNext()) {
                boolean includeToday = false;
                Date startDateRange = null;
                Date endDateRange = null;
                boolean hasDateRange = false;
                
                // pastDays 0 puts every key in the total, whatever its date.
                if (pastDaysVal == 0) {
                    includeToday = true;
                } else {
                    // endDateRange becomes today's local midnight, and startDateRange moves back
                    // pastDays-1 days from it. Example: pastDays 7 gives midnight six days ago, so
                    // today and the six days before it are covered.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    endDateRange = calendar.getTime();
                    calendar.add(Calendar.DATE, -1 * (pastDaysVal - 1));
                    startDateRange = calendar.getTime();
                    // With pastDays 1 both bounds are today's midnight, hasDateRange stays false,
                    // and only a key exactly equal to that midnight is counted.
                    if (startDateRange.getTime() != endDateRange.getTime()) {
                        hasDateRange = true;
                    }
                }
                
                int totalCount = 0;
                Iterator<String> timestampKeys = showTimestamps.keys();
                while (timestampKeys.hasNext()) {
                    boolean included = false;
                    // Each key must parse as a long. A key that does not parse throws out to the
                    // outer catch, and the method then returns appMatched.
                    long timestamp = Long.parseLong(timestampKeys.next());
                    // A key counts if every key is included, if it is exactly today's midnight,
                    // or, when a window exists, if it is at or after the window start. Keys later
                    // than today also pass the last test.
                    if (includeToday || timestamp == endDateRange.getTime() || 
                        (hasDateRange && timestamp >= startDateRange.getTime())) {
                        included = true;
                    }
                    if (included) {
                        try {
                            // The count is read back with the key rebuilt from the parsed long. A
                            // missing or non-integer value adds nothing.
                            totalCount += showTimestamps.getInt("" + timestamp);
                        } catch (Exception e) {
                        }
                    }
                }
                
                // "lt" allows showing while the total is still below the threshold. "gt" allows it
                // only once the total is above it. Example: rangeValue 5 with day counts 2 and 2
                // gives a total of 4; "lt" returns true and "gt" returns false. Any other status
                // falls through to true.
                if (this.rangeStatus.equalsIgnoreCase("lt")) {
                    return rangeVal > totalCount;
                }
                if (this.rangeStatus.equalsIgnoreCase("gt")) {
                    return rangeVal < totalCount;
                }
            }
            return true;
        } catch (Exception e) {
            return appMatched;
        }
    }

    /**
     * Returns -1 when no unit is set, when the unit is not one of the three lowercase codes, or
     * when an exception occurs. Example: interval 2 with "mm" gives 120 seconds, which is 120,000
     * ms.
     */
    public long getIntervalMillis() {
        long millis = -1L;
        try {
            if (this.intervalUnit != null && this.intervalUnit.length() > 0) {
                int intervalSeconds = 0;
                // Matching is case-sensitive, so "HH" falls to the default and yields -1.
                switch (this.intervalUnit) {
                    case "hh":
                        intervalSeconds = this.interval * 60 * 60;
                        // The seconds are computed as an int and widened to long only in this
                        // multiplication by 1000L.
                        millis = intervalSeconds * 1000L;
                        break;
                    case "mm":
                        intervalSeconds = this.interval * 60;
                        millis = intervalSeconds * 1000L;
                        break;
                    case "ss":
                        intervalSeconds = this.interval;
                        millis = intervalSeconds * 1000L;
                        break;
                    default:
                        millis = -1L;
                        break;
                }
            }
        } catch (Exception e) {
        }
        return millis;
    }

    /**
     * Returns -1 for "always", the parsed number for a numeric string, and 0 when parsing fails,
     * including when no frequency was configured.
     */
    public int getMaxShows() {
        int maxShows = 0;
        try {
            if (this.showFrequency.equalsIgnoreCase("always")) {
                maxShows = -1;
            } else {
                maxShows = Integer.parseInt(this.showFrequency);
            }
        } catch (Exception e) {
        }
        return maxShows;
    }

    // Rule state management
    public void setLastShown(long timestamp) {
        this.lastShown = timestamp;
    }

    /**
     * Conditions are matched to the event by their "operand" string, ignoring case. Each match
     * gets cstate true, ccount incremented (a missing count starts at 0) and ctime in epoch
     * seconds, which evaluateUserRules reads for its state, count and "since" checks. Conditions
     * that do not match are kept unchanged.
     */
    public void markEventTriggered(ContextData data) {
        try {
            if (hasEventConditions() && this.eventConditions != null && this.eventConditions.length() > 0) {
                JSONArray updatedConditions = new JSONArray();
                int i = 0;
                // The array is rebuilt in the same order, with the same length and every condition
                // copied across, so it stays non-empty and hasEventConditions is unaffected.
                while (i < this.eventConditions.length()) {
                    JSONObject condition = this.eventConditions.getJSONObject(i);
                    if (condition != null && condition.getString("operand").equalsIgnoreCase(data.getEventName())) {
                        condition.put("cstate", true);
                        int eventCount = 0;
                        try {
                            eventCount = condition.getInt("ccount");
                        } catch (Exception e) {
                        }
                        condition.put("ccount", eventCount + 1);
                        // The time is stored in seconds because evaluateUserRules subtracts it
                        // from System.currentTimeMillis() / 1000.
                        condition.put("ctime", System.currentTimeMillis() / 1000);
                    }
                    updatedConditions.put(condition);
                    i++;
                }
                this.eventConditions = updatedConditions;
            }
        } catch (Exception e) {
        }
    }

    public void setCampaignId(String id) {
        this.campaignId = id;
    }

    // Private helper methods
    private void parseConfig(String rawJson) {
        try {
            JSONObject config = new JSONObject(rawJson);
            this.rawConfig = config;
            if (config != null && config.length() > 0) {
                try {
                    this.ruleId = config.getString("_id");
                } catch (Exception e) {
                }
                try {
                    this.trackingId = config.getString("tid");
                } catch (Exception e) {
                }
                try {
                    this.ruleType = config.getString("t");
                } catch (Exception e) {
                }
                try {
                    this.startDate = config.getLong("sd");
                } catch (Exception e) {
                }
                try {
                    this.endDate = config.getLong("ed");
                } catch (Exception e) {
                }
                try {
                    JSONObject frequencyConfig = config.getJSONObject("fre");
                    if (frequencyConfig != null && frequencyConfig.length() > 0) {
                        try {
                            this.showFrequency = frequencyConfig.getString("show");
                        } catch (Exception e) {
                        }
                        try {
                            this.rangeStatus = frequencyConfig.getString("rangeStatus");
                        } catch (Exception e) {
                        }
                        try {
                            this.rangeValue = frequencyConfig.getString("rangeValue");
                        } catch (Exception e) {
                        }
                        try {
                            this.pastDays = frequencyConfig.getString("pastDays");
                        } catch (Exception e) {
                        }
                        try {
                            this.interval = frequencyConfig.getInt("interval");
                        } catch (Exception e) {
                        }
                        // Read last in the "fre" block and outside its own try, so a missing
                        // "iUnit" skips only this assignment; the frequency, range and interval
                        // values are already stored.
                        this.intervalUnit = frequencyConfig.getString("iUnit");
                    }
                } catch (Exception e) {
                }
                
                try {
                    this.allWeek = config.getBoolean("allweek");
                } catch (Exception e) {
                }
                try {
                    this.allDay = config.getBoolean("allday");
                } catch (Exception e) {
                }
                
                try {
                    JSONObject timeConfig = config.getJSONObject("time");
                    if (timeConfig != null && timeConfig.length() > 0) {
                        try {
                            this.startHour = timeConfig.getInt("start");
                        } catch (Exception e) {
                        }
                        // Read after "start" without its own try, so a missing "end" leaves
                        // endHour at -1 while startHour may already be set, and the hour span in
                        // isScheduled then fails.
                        this.endHour = timeConfig.getInt("end");
                    }
                } catch (Exception e) {
                }
                
                try {
                    JSONArray daysArray = config.getJSONArray("days");
                    // An empty or missing "days" array leaves days null instead of an empty list.
                    if (daysArray != null && daysArray.length() > 0) {
                        this.days = new ArrayList<>();
                        int i = 0;
                        while (i < daysArray.length()) {
                            this.days.add(daysArray.getInt(i));
                            i++;
                        }
                    }
                } catch (Exception e) {
                }
                
                try {
                    JSONObject audienceConfig = config.getJSONObject("aud");
                    if (audienceConfig != null && audienceConfig.length() > 0) {
                        try {
                            JSONArray locations = audienceConfig.getJSONArray("where");
                            // Each "aud" array is stored only when it has elements, which keeps
                            // the null-or-non-empty rule the has* methods depend on.
                            if (locations != null && locations.length() > 0) {
                                this.locationConditions = locations;
                            }
                        } catch (Exception e) {
                        }
                        try {
                            JSONArray times = audienceConfig.getJSONArray("when");
                            if (times != null && times.length() > 0) {
                                this.timeConditions = times;
                            }
                        } catch (Exception e) {
                        }
                        try {
                            JSONArray audiences = audienceConfig.getJSONArray("who");
                            if (audiences != null && audiences.length() > 0) {
                                this.audienceConditions = audiences;
                            }
                        } catch (Exception e) {
                        }
                        // "what" is read without its own try. A missing "what" only jumps to the
                        // surrounding catch, because it is the last key in "aud".
                        JSONArray events = audienceConfig.getJSONArray("what");
                        if (events != null && events.length() > 0) {
                            this.eventConditions = events;
                        }
                    }
                } catch (Exception e) {
                }
                
                // "data" is the final key. If it is missing, the outer catch ends parsing here,
                // with every other field already set.
                JSONObject data = config.getJSONObject("data");
                if (data != null && data.length() > 0) {
                    this.dataJson = data.toString();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns a code rather than a boolean: 0 when all evaluated conditions pass or none could be
     * evaluated, -1 when at least one fails, and -2 as soon as any condition has an operand
     * outside the accepted list. A condition missing "operand", "operator", "value" or "category"
     * throws inside the per-item try and is left out of the tally.
     */
    private int evaluateEventRules(JSONArray conditions, ContextData data) {
        int result = -1;
        boolean allMatched = false;
        try {
            ArrayList<Boolean> matchedConditions = new ArrayList<>();
            if (conditions != null && conditions.length() > 0 && data != null) {
                int i = 0;
                while (i < conditions.length()) {
                    try {
                        JSONObject condition = conditions.getJSONObject(i);
                        if (condition != null) {
                            String operand = condition.getString("operand");
                            String operator = condition.getString("operator");
                            Object value = condition.get("value");
                            String category = condition.getString("category");
                            
                            if (operand != null && operand.length() > 0 && operator != null && operator.length() > 0) {
                                if (!operand.equalsIgnoreCase("did") && !operand.equalsIgnoreCase("d") && 
                                    !operand.equalsIgnoreCase("p") && !operand.equalsIgnoreCase("pv") && 
                                    !operand.equalsIgnoreCase("r") && !operand.equalsIgnoreCase("av") && 
                                    !operand.equalsIgnoreCase("ap") && !operand.equalsIgnoreCase("ac")) {
                                    // The early return drops the results gathered so far. One
                                    // unaccepted operand anywhere in the array gives -2 even if
                                    // earlier conditions passed.
                                    return -2;
                                }
                                boolean conditionMet = matchesCondition(data, operand, operator, category, value);
                                matchedConditions.add(conditionMet);
                            }
                        }
                    } catch (Exception e) {
                    }
                    i++;
                }
            }
            
            // Example: three evaluated conditions with two passing gives size 3 against matchCount
            // 2, so allMatched stays false and the result is -1.
            if (matchedConditions.size() > 0) {
                int matchCount = 0;
                for (Boolean matched : matchedConditions) {
                    if (matched.booleanValue()) {
                        matchCount++;
                    }
                }
                if (matchedConditions.size() == matchCount) {
                    allMatched = true;
                }
            } else {
                allMatched = true;
            }
        } catch (Exception e) {
            allMatched = false;
        }
        if (allMatched) {
            result = 0;
        }
        return result;
    }

    /**
     * Applies the same all-must-pass tally as evaluateEventRules without restricting operands, and
     * returns a boolean. A condition missing one of its four keys is skipped, so an array where
     * every condition is malformed evaluates to true.
     */
    private boolean evaluateAudienceRules(JSONArray conditions, ContextData data) {
        boolean allMatched = false;
        try {
            ArrayList<Boolean> matchedConditions = new ArrayList<>();
            if (conditions != null && conditions.length() > 0 && data != null) {
                int i = 0;
                while (i < conditions.length()) {
                    try {
                        JSONObject condition = conditions.getJSONObject(i);
                        if (condition != null) {
                            String operand = condition.getString("operand");
                            String operator = condition.getString("operator");
                            Object value = condition.get("value");
                            String type = condition.getString("category");
                            
                            if (operand != null && operand.length() > 0 && operator != null && operator.length() > 0) {
                                boolean conditionMet = matchesCondition(data, operand, operator, type, value);
                                matchedConditions.add(conditionMet);
                            }
                        }
                    } catch (Exception e) {
                    }
                    i++;
                }
            }
            
            if (matchedConditions.size() > 0) {
                int matchCount = 0;
                for (Boolean matched : matchedConditions) {
                    if (matched.booleanValue()) {
                        matchCount++;
                    }
                }
                if (matchedConditions.size() == matchCount) {
                    allMatched = true;
                }
            } else {
                allMatched = true;
            }
        } catch (Exception e) {
            allMatched = false;
        }
        return allMatched;
    }

    /**
     * Handles three condition categories: "Location", matched against data.getLocationType();
     * "Geo", matched against keys of getGeoMetricsData(); and "Network", roaming or connection
     * type. A condition of any other category, or one that yields no result, does not count. If
     * there are no counted results the method returns true.
     */
    private boolean evaluateEnvironmentRules(JSONArray conditions, ContextData data) {
        boolean allMatched = false;
        try {
            ArrayList<Boolean> matchedConditions = new ArrayList<>();
            // The location type is read once up front. If it is null, toString throws and the
            // outer catch returns false for the whole array.
            String location = data.getLocationType().toString();
            
            if (conditions != null && conditions.length() > 0 && location != null && location.length() > 0) {
                int i = 0;
                while (i < conditions.length()) {
                    try {
                        JSONObject condition = conditions.getJSONObject(i);
                        if (condition != null) {
                            String operand = condition.getString("operand");
                            String operator = condition.getString("operator");
                            String type = condition.getString("category");
                            
                            if (operand != null && operand.length() > 0 && operator != null && operator.length() > 0) {
                                // Stays null when the condition yields no result
                                Boolean conditionResult = null;
                                if (type.equalsIgnoreCase("Location")) {
                                    JSONArray locations = condition.getJSONArray("value");
                                    String currentLocation = data.getLocationType().toString();
                                    
                                    // The value must be a JSON array of names, matched ignoring
                                    // case. Example: current "home" with ["home","work"] gives
                                    // true for "in" and false for "nin". Any other operator leaves
                                    // conditionResult null.
                                    if (currentLocation != null && currentLocation.length() > 0 && locations != null && locations.length() > 0) {
                                        boolean foundMatch = false;
                                        boolean allNotMatch = true;
                                        int j = 0;
                                        while (j < locations.length()) {
                                            String locationValue = locations.getString(j);
                                            if (operator.equalsIgnoreCase("in")) {
                                                if (currentLocation.equalsIgnoreCase(locationValue)) {
                                                    foundMatch = true;
                                                    allNotMatch = true;
                                                    break;
                                                }
                                            } else if (operator.equalsIgnoreCase("nin") && 
                                                currentLocation.equalsIgnoreCase(locationValue)) {
                                                foundMatch = false;
                                                allNotMatch = false;
                                                break;
                                            }
                                            j++;
                                        }
                                        
                                        if (operator.equalsIgnoreCase("in")) {
                                            conditionResult = foundMatch;
                                        } else if (operator.equalsIgnoreCase("nin")) {
                                            conditionResult = allNotMatch;
                                        }
                                    }
                                } else if (type.equalsIgnoreCase("Geo")) {
                                    JSONArray geoValues = condition.getJSONArray("value");
                                    JSONObject geoData = data.getGeoMetricsData();
                                    
                                    // Geo results go straight into matchedConditions, once for
                                    // each geo key equal to the operand ignoring case. If the geo
                                    // data has no such key, nothing is added and the condition
                                    // does not count.
                                    if (geoData != null && geoData.length() > 0) {
                                        Iterator<String> geoKeys = geoData.keys();
                                        if (geoKeys != null && geoKeys.hasNext()) {
                                            while (geoKeys.hasNext()) {
                                                String key = geoKeys.next();
                                                if (key.equalsIgnoreCase(operand)) {
                                                    try {
                                                        // The geo value must be a String. Any other type
                                                        // throws, is caught, and that key adds no result.
                                                        String geoValue = (String) geoData.get(key);
                                                        if (geoValues != null && geoValues.length() > 0 && geoValue != null) {
                                                            boolean foundMatch = false;
                                                            boolean allNotMatch = true;
                                                            int j = 0;
                                                            while (j < geoValues.length()) {
                                                                String valueToMatch = geoValues.getString(j);
                                                                if (operator.equalsIgnoreCase("in")) {
                                                                    if (valueToMatch.equalsIgnoreCase(geoValue)) {
                                                                        foundMatch = true;
                                                                        allNotMatch = true;
                                                                        break;
                                                                    }
                                                                } else if (operator.equalsIgnoreCase("nin") && 
                                                                    valueToMatch.equalsIgnoreCase(geoValue)) {
                                                                    foundMatch = false;
                                                                    allNotMatch = false;
                                                                    break;
                                                                }
                                                                j++;
                                                            }
                                                            
                                                            if (operator.equalsIgnoreCase("in")) {
                                                                matchedConditions.add(foundMatch);
                                                            } else if (operator.equalsIgnoreCase("nin")) {
                                                                matchedConditions.add(allNotMatch);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        }
                                    } else if (geoValues != null && geoValues.length() > 0) {
                                        conditionResult = false;
                                    }
                                } else if (type.equalsIgnoreCase("Network")) {
                                    // The "roaming" operand compares the boolean "value" with
                                    // data.getNetworkStatus(): "eq" passes when they are equal and
                                    // "ne" when they differ. A missing or non-boolean value throws
                                    // and skips the condition.
                                    if (operand.equalsIgnoreCase("roaming")) {
                                        if (operator.equalsIgnoreCase("eq")) {
                                            boolean roamingValue = condition.getBoolean("value");
                                            boolean currentRoaming = data.getNetworkStatus();
                                            conditionResult = currentRoaming == roamingValue;
                                        } else if (operator.equalsIgnoreCase("ne")) {
                                            boolean roamingValue = condition.getBoolean("value");
                                            boolean currentRoaming = data.getNetworkStatus();
                                            conditionResult = currentRoaming != roamingValue;
                                        }
                                    } else if (operand.equalsIgnoreCase("connection")) {
                                        // The "connection" operand matches data.getNetworkType()
                                        // against the value list ignoring case, in the same way as
                                        // the location check. A null network type adds no result.
                                        JSONArray networkValues = condition.getJSONArray("value");
                                        String currentNetwork = data.getNetworkType();
                                        
                                        if (networkValues != null && networkValues.length() > 0 && currentNetwork != null) {
                                            boolean foundMatch = false;
                                            boolean allNotMatch = true;
                                            int j = 0;
                                            while (j < networkValues.length()) {
                                                String valueToMatch = networkValues.getString(j);
                                                if (operator.equalsIgnoreCase("in")) {
                                                    if (valueToMatch.equalsIgnoreCase(currentNetwork)) {
                                                        foundMatch = true;
                                                        allNotMatch = true;
                                                        break;
                                                    }
                                                } else if (operator.equalsIgnoreCase("nin") && 
                                                    valueToMatch.equalsIgnoreCase(currentNetwork)) {
                                                    foundMatch = false;
                                                    allNotMatch = false;
                                                    break;
                                                }
                                                j++;
                                            }
                                            
                                            if (operator.equalsIgnoreCase("in")) {
                                                conditionResult = foundMatch;
                                            } else if (operator.equalsIgnoreCase("nin")) {
                                                conditionResult = allNotMatch;
                                            }
                                        }
                                    }
                                }
                                if (conditionResult != null) {
                                    matchedConditions.add(conditionResult);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    i++;
                }
            }
            
            if (matchedConditions.size() > 0) {
                int matchCount = 0;
                for (Boolean matched : matchedConditions) {
                    if (matched.booleanValue()) {
                        matchCount++;
                    }
                }
                if (matchedConditions.size() == matchCount) {
                    allMatched = true;
                }
            } else {
                allMatched = true;
            }
        } catch (Exception e) {
            allMatched = false;
        }
        return allMatched;
    }

    /**
     * For each condition with a non-empty operand and operator: "process" false counts as a pass;
     * a missing "process" flag with "eq" decides through isKnownKey; "process" true with "eq"
     * requires the state, count, "since" and segment checks all to hold. Operators other than "eq"
     * add nothing. Every counted result must be true, and an array with none counts as a match.
     */
    private boolean evaluateUserRules(JSONArray conditions, String eventName, String eventData) {
        boolean allMatched = false;
        try {
            ArrayList<Boolean> matchedConditions = new ArrayList<>();
            if (conditions != null && conditions.length() > 0) {
                int i = 0;
                while (i < conditions.length()) {
                    try {
                        JSONObject condition = conditions.getJSONObject(i);
                        if (condition != null) {
                            String operand = condition.getString("operand");
                            String operator = condition.getString("operator");
                            if (operand != null && operand.length() > 0 && operator != null && 
                                operator.length() > 0) {
                                // If getBoolean("process") throws because the key is missing or
                                // not a boolean, both flags keep their initial values, so
                                // processFlagMissing stays true and the condition goes on to the
                                // lookup path.
                                boolean processFlagMissing = true;
                                boolean skipCondition = false;
                                
                                try {
                                    if (!condition.getBoolean("process")) {
                                        matchedConditions.add(true);
                                        skipCondition = true;
                                    } else {
                                        processFlagMissing = false;
                                    }
                                } catch (Exception e) {
                                }
                                
                                if (!skipCondition && operator.equalsIgnoreCase("eq")) {
                                    // Read without optBoolean, so a condition whose "value" is
                                    // missing or not a boolean throws here and is left out of the
                                    // tally.
                                    boolean expectedValue = condition.getBoolean("value");
                                    
                                    if (processFlagMissing) {
                                        // Without a "process" flag only the known-key lookup decides
                                        if (expectedValue) {
                                            boolean eventMatched = isKnownKey(operand);
                                            matchedConditions.add(eventMatched);
                                        } else {
                                            boolean eventMatched = !isKnownKey(operand);
                                            matchedConditions.add(eventMatched);
                                        }
                                    } else {
                                        // cstate defaults to false, so an expected value of false
                                        // matches a condition that markEventTriggered has never
                                        // touched.
                                        boolean stateMatched = condition.optBoolean("cstate", false) == expectedValue;
                                        
                                        boolean expected = false;
                                        try {
                                            // scount plus ccount must reach "count". Example:
                                            // count 3, scount 1 and ccount 2 gives 3 >= 3, which
                                            // passes. With no "count" the minimum is 0, and that
                                            // always passes.
                                            int expectedCount = condition.optInt("count", 0);
                                            int actualCount = condition.optInt("scount") + condition.optInt("ccount", 0);
                                            if (actualCount >= expectedCount) {
                                                expected = true;
                                            }
                                        } catch (Exception e) {
                                        }
                                        
                                        boolean sinceMatched = false;
                                        JSONObject sinceConfig = null;
                                        try {
                                            long sinceTime = 0L;
                                            String sinceEvent = "";
                                            // "since.time" is a number of seconds. "since.event"
                                            // names the event condition whose timestamps to use.
                                            // Without a positive time the since check passes
                                            // directly.
                                            sinceConfig = condition.optJSONObject("since");
                                            if (sinceConfig != null && sinceConfig.length() > 0) {
                                                sinceTime = sinceConfig.optInt("time");
                                                sinceEvent = sinceConfig.optString("event", "");
                                            }
                                            
                                            long startTime = 0L;
                                            if (sinceTime > 0) {
                                                long referenceTime = 0L;
                                                // With no since event, this condition's own etime
                                                // and ctime are used. With one, only the first
                                                // stored event condition is consulted, and only if
                                                // its operand equals the named event; otherwise both
                                                // times stay 0.
                                                if (sinceEvent == null || sinceEvent.length() <= 0) {
                                                    startTime = condition.optLong("etime");
                                                    referenceTime = condition.optLong("ctime");
                                                } else {
                                                    try {
                                                        if (this.eventConditions != null && 
                                                            this.eventConditions.length() > 0) {
                                                            JSONObject referenceEvent = this.eventConditions.getJSONObject(0);
                                                            if (referenceEvent != null && 
                                                                referenceEvent.optString("operand").equalsIgnoreCase(sinceEvent)) {
                                                                startTime = referenceEvent.optLong("etime");
                                                                referenceTime = referenceEvent.optLong("ctime");
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        referenceTime = 0L;
                                                    }
                                                }
                                                
                                                // The reference time is tried in order: the
                                                // condition's etime, then its ctime, then the rule's
                                                // startDate. If none is positive, since is not met.
                                                // Elapsed time is in whole seconds, the current time
                                                // divided by 1000 minus the reference; startDate is in
                                                // local wall-clock milliseconds, so it is compared with
                                                // the clock shifted as in canShow. Example: time
                                                // 3600 with ctime set 1,800 seconds ago gives 1800 <
                                                // 3600, not met yet.
                                                if (startTime > 0) {
                                                    if (System.currentTimeMillis() / 1000 - startTime >= sinceTime) {
                                                        sinceMatched = true;
                                                    }
                                                } else if (referenceTime > 0) {
                                                    if (System.currentTimeMillis() / 1000 - referenceTime >= sinceTime) {
                                                        sinceMatched = true;
                                                    }
                                                } else if (startDate > 0) {
                                                    long localNow = System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis());
                                                    if (localNow / 1000 - startDate / 1000 >= sinceTime) {
                                                        sinceMatched = true;
                                                    }
                                                }
                                            } else {
                                                sinceMatched = true;
                                            }
                                        } catch (Exception e) {
                                        }
                                        
                                        boolean segmentMatched = false;
                                        try {
                                            JSONObject segmentConfig = condition.optJSONObject("segment");
                                            JSONObject segmentData = null;
                                            int dataLength = 0;
                                            
                                            // The payload must be a JSON object string. Other text
                                            // throws, which reaches the catch below and fails the
                                            // segment. An empty payload leaves dataLength at 0 and
                                            // segmentData null.
                                            if (eventData != null && eventData.length() > 0) {
                                                segmentData = new JSONObject(eventData);
                                                dataLength = segmentData.length();
                                            }
                                            
                                            // A condition without a "segment" object passes this
                                            // part. A segment with content needs its size, have,
                                            // nhave and check parts to all pass.
                                            if (segmentConfig == null || segmentConfig.length() <= 0) {
                                                segmentMatched = true;
                                            } else {
                                                boolean sizeMatched = false;
                                                boolean haveMatched = false;
                                                boolean nhaveMatched = false;
                                                boolean checkMatched = false;
                                                
                                                try {
                                                    // Compares the number of top-level keys in the
                                                    // payload. Example: payload {"a":1,"b":2} with size
                                                    // {"op":"gte","c":2} gives 2 >= 2, which passes. The
                                                    // switch matches the op case-sensitively, and an
                                                    // unlisted op passes. A missing "op" or "c" throws
                                                    // and leaves sizeMatched false.
                                                    JSONObject sizeConfig = segmentConfig.optJSONObject("size");
                                                    if (sizeConfig != null && sizeConfig.length() > 0) {
                                                        String sizeOp = sizeConfig.getString("op");
                                                        int sizeValue = sizeConfig.getInt("c");
                                                        
                                                        switch (sizeOp) {
                                                            case "eq":
                                                                if (dataLength == sizeValue) {
                                                                    sizeMatched = true;
                                                                }
                                                                break;
                                                            case "neq":
                                                                if (dataLength != sizeValue) {
                                                                    sizeMatched = true;
                                                                }
                                                                break;
                                                            case "lt":
                                                                if (dataLength < sizeValue) {
                                                                    sizeMatched = true;
                                                                }
                                                                break;
                                                            case "lte":
                                                                if (dataLength <= sizeValue) {
                                                                    sizeMatched = true;
                                                                }
                                                                break;
                                                            case "gt":
                                                                if (dataLength > sizeValue) {
                                                                    sizeMatched = true;
                                                                }
                                                                break;
                                                            case "gte":
                                                                if (dataLength >= sizeValue) {
                                                                    sizeMatched = true;
                                                                }
                                                                break;
                                                            default:
                                                                sizeMatched = true;
                                                                break;
                                                        }
                                                    } else {
                                                        sizeMatched = true;
                                                    }
                                                } catch (Exception e) {
                                                }
                                                
                                                try {
                                                    // Every key listed in "have" must be present in the
                                                    // payload. An empty or missing payload fails any
                                                    // non-empty "have" list, and an empty list passes.
                                                    JSONArray haveArray = segmentConfig.optJSONArray("have");
                                                    if (haveArray != null && haveArray.length() > 0) {
                                                        int j = 0;
                                                        boolean allHaveMatch = true;
                                                        while (j < haveArray.length()) {
                                                            boolean hasKey = segmentData != null && dataLength > 0
                                                                    ? segmentData.has((String) haveArray.get(j)) : false;
                                                            if (!hasKey) {
                                                                allHaveMatch = false;
                                                                break;
                                                            }
                                                            j++;
                                                        }
                                                        haveMatched = allHaveMatch;
                                                    } else {
                                                        haveMatched = true;
                                                    }
                                                } catch (Exception e) {
                                                }
                                                
                                                try {
                                                    // None of the keys listed in "nhave" may be present
                                                    // in the payload. With no payload, no key is found,
                                                    // so the list passes.
                                                    JSONArray nhaveArray = segmentConfig.getJSONArray("nhave");
                                                    if (nhaveArray != null && nhaveArray.length() > 0) {
                                                        int j = 0;
                                                        boolean noneHaveMatch = true;
                                                        while (j < nhaveArray.length()) {
                                                            boolean hasKey = segmentData != null && dataLength > 0
                                                                    ? segmentData.has((String) nhaveArray.get(j)) : false;
                                                            if (hasKey) {
                                                                noneHaveMatch = false;
                                                                break;
                                                            }
                                                            j++;
                                                        }
                                                        nhaveMatched = noneHaveMatch;
                                                    } else {
                                                        nhaveMatched = true;
                                                    }
                                                } catch (Exception e) {
                                                }
                                                
                                                try {
                                                    // Each key of "check" must exist in the payload, and
                                                    // compareValues(op, payload value, v) must return
                                                    // true for it. The first missing key or failed
                                                    // comparison stops the loop and fails the check.
                                                    JSONObject checkConfig = segmentConfig.getJSONObject("check");
                                                    if (checkConfig != null && checkConfig.length() > 0) {
                                                        Iterator<String> checkKeys = checkConfig.keys();
                                                        boolean allCheckMatch = true;
                                                        if (checkKeys != null) {
                                                            while (checkKeys.hasNext()) {
                                                                String key = checkKeys.next();
                                                                if (segmentData == null || dataLength <= 0 || !segmentData.has(key)) {
                                                                    allCheckMatch = false;
                                                                    break;
                                                                }
                                                                JSONObject checkCondition = checkConfig.getJSONObject(key);
                                                                if (checkCondition != null) {
                                                                    String checkOp = checkCondition.getString("op");
                                                                    Object checkValue = checkCondition.get("v");
                                                                    if (!compareValues(checkOp, segmentData.get(key), checkValue)) {
                                                                        allCheckMatch = false;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        checkMatched = allCheckMatch;
                                                    } else {
                                                        checkMatched = true;
                                                    }
                                                } catch (Exception e) {
                                                }
                                                
                                                if (sizeMatched && haveMatched && nhaveMatched && checkMatched) {
                                                    segmentMatched = true;
                                                }
                                            }
                                        } catch (Exception e) {
                                            segmentMatched = false;
                                        }
                                        
                                        if (stateMatched && expected && sinceMatched && segmentMatched) {
                                            matchedConditions.add(true);
                                        } else {
                                            matchedConditions.add(false);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    i++;
                }
            }
            
            if (matchedConditions.size() > 0) {
                int matchCount = 0;
                for (Boolean matched : matchedConditions) {
                    if (matched.booleanValue()) {
                        matchCount++;
                    }
                }
                if (matchedConditions.size() == matchCount) {
                    allMatched = true;
                }
            } else {
                allMatched = true;
            }
        } catch (Exception e) {
            allMatched = false;
        }
        return allMatched;
    }

    /**
     * Linear scan of the static AppSessionTracker.sessionEvents array for an entry whose "key"
     * equals the argument ignoring case. An entry without a "key" string throws and ends the scan
     * with false.
     */
    private boolean isKnownKey(String key) {
        try {
            int i = 0;
            while (i < AppSessionTracker.sessionEvents.length()) {
                JSONObject sessionEvent = AppSessionTracker.sessionEvents.getJSONObject(i);
                if (sessionEvent != null && sessionEvent.getString("key").equalsIgnoreCase(key)) {
                    return true;
                }
                i++;
            }
        } catch (Exception e) {
        }
        return false;
    }

    // With inside == true checks that the current time lies in the range, otherwise that it lies outside
    private Boolean isInTimeRange(String timeType, String operator, boolean inside, int currentHour, int startHour, int currentMinute, int currentSecond, int endHour) {
        try {
            if (timeType != null && timeType.length() > 0 && operator != null && operator.length() > 0) {
                if (inside) {
                    if (currentHour >= startHour && currentMinute >= 0 && currentSecond >= 0 && 
                        currentHour <= endHour && (currentHour != endHour || currentMinute <= 0) && currentSecond <= 59) {
                        return true;
                    }
                    return false;
                }
                if (currentHour <= startHour && (currentHour != startHour || currentMinute <= 0) && currentSecond <= 59
                        || currentHour >= endHour && (currentHour != endHour || currentMinute >= 1) && currentSecond >= 0) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Each "time" condition holds an array of "H-H" strings and is checked with "in" as inside;
     * any other operator, "nin" included, is checked as outside. A "custom" condition holds one
     * "H-H" string and is always checked as inside. Other operands add nothing. Every parsed range
     * is collected across all conditions.
     */
    private boolean evaluateTimeRules(JSONArray conditions) {
        boolean anyInRange = false;
        try {
            ArrayList<Boolean> timeMatches = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            int currentMinute = calendar.get(Calendar.MINUTE);
            int currentSecond = calendar.get(Calendar.SECOND);
            
            if (conditions != null && conditions.length() > 0) {
                int i = 0;
                while (i < conditions.length()) {
                    try {
                        JSONObject condition = conditions.getJSONObject(i);
                        if (condition != null) {
                            String operand = condition.getString("operand");
                            String operator = condition.getString("operator");
                            if (operand.equalsIgnoreCase("time")) {
                                JSONArray values = condition.getJSONArray("value");
                                if (values != null && values.length() > 0) {
                                    boolean inside = false;
                                    if (operator.equalsIgnoreCase("in")) {
                                        inside = true;
                                    } else if (operator.equalsIgnoreCase("nin")) {
                                        inside = false;
                                    }
                                    
                                    int j = 0;
                                    while (j < values.length()) {
                                        String timeRange = values.getString(j);
                                        // Example: "9-17" splits into start 9 and end 17. A part
                                        // that is not an integer throws, which drops the rest of
                                        // that condition, while ranges already added are kept.
                                        String[] parts = timeRange.split("-");
                                        if (parts != null && parts.length >= 2) {
                                            int startHour = Integer.parseInt(parts[0]);
                                            int endHour = Integer.parseInt(parts[1]);
                                            Boolean rangeMatch = isInTimeRange(operand, operator, inside, currentHour, startHour, currentMinute, currentSecond, endHour);
                                            timeMatches.add(rangeMatch);
                                        }
                                        j++;
                                    }
                                }
                            } else if (operand.equalsIgnoreCase("custom")) {
                                String timeRange = condition.getString("value");
                                if (timeRange != null && timeRange.length() > 0) {
                                    String[] parts = timeRange.split("-");
                                    if (parts != null && parts.length >= 2) {
                                        int startHour = Integer.parseInt(parts[0]);
                                        int endHour = Integer.parseInt(parts[1]);
                                        Boolean rangeMatch = isInTimeRange(operand, operator, true, currentHour, startHour, currentMinute, currentSecond, endHour);
                                        timeMatches.add(rangeMatch);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    i++;
                }
            }
            
            // A single matching time range is enough
            anyInRange = true;
            // A single true range among all collected ranges is enough. If no range could be
            // parsed, the list is empty and the result stays true.
            if (timeMatches.size() > 0) {
                int matchCount = 0;
                for (Boolean matched : timeMatches) {
                    if (matched.booleanValue()) {
                        matchCount++;
                    }
                }
                if (matchCount <= 0) {
                    anyInRange = false;
                }
            }
        } catch (Exception e) {
            anyInRange = false;
        }
        return anyInRange;
    }

    /**
     * First fills either actualString (the "atrisk" field, the Device category, Competing Apps) or
     * actualValue (App Usage, Custom Vars) from data according to the category. The operator then
     * compares against expectedValue, which is the raw JSON "value". A mismatch of types, or any
     * exception, gives false.
     */
    private boolean matchesCondition(ContextData data, String field, String operator, String type, Object expectedValue) {
        Object actualValue = null;
        try {
            String actualString = null;
            // For the field "atrisk", actualString is set without reading data. A Device lookup
            // below can still replace it, if one finds a string for that field.
            if (field.equalsIgnoreCase("atrisk")) {
                actualString = "True";
            }
            
            if (type.equalsIgnoreCase("Device")) {
                JSONObject deviceData = data.getDeviceMetricsData();
                if (deviceData != null && deviceData.length() > 0) {
                    Iterator<String> keys = deviceData.keys();
                    if (keys != null && keys.hasNext()) {
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key.equalsIgnoreCase(field)) {
                                try {
                                    // Device values must be Strings. Any other type is caught, and
                                    // actualString keeps its previous value.
                                    actualString = (String) deviceData.get(key);
                                } catch (Exception e) {
                                }
                                break;
                            }
                        }
                    }
                }
            }
            
            if (type.equalsIgnoreCase("App Usage")) {
                JSONObject profileData = data.getProfileData();
                if (profileData != null && profileData.length() > 0) {
                    try {
                        Iterator<String> keys = profileData.keys();
                        if (keys != null && keys.hasNext()) {
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if (key.equalsIgnoreCase(field)) {
                                    actualValue = profileData.get(key);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            
            if (type.equalsIgnoreCase("Competing Apps")) {
                String competingApps = data.getCompetingApps();
                if (competingApps != null && competingApps.length() > 0) {
                    actualString = competingApps;
                }
            }
            
            if (type.equalsIgnoreCase("Custom Vars")) {
                // Lookup order is "_" + field, then "_custom_" + field, then field with a leading
                // "_custom_" removed (substring(8) drops those eight characters). Example: for the
                // field "_custom_age" the keys tried are "__custom_age", "_custom__custom_age" and
                // then "age".
                HashMap variables = data.getVariablesData();
                if (variables != null && variables.keySet() != null && variables.keySet().size() > 0) {
                    boolean exactMatch = variables.containsKey("_" + field);
                    boolean customMatch = variables.containsKey("_custom_" + field);
                    String trimmedKey = "";
                    boolean trimmedMatch = false;
                    
                    if (field.startsWith("_custom_")) {
                        trimmedKey = field.substring(8);
                        trimmedMatch = variables.containsKey(trimmedKey);
                    }
                    
                    if (exactMatch || customMatch || trimmedMatch) {
                        if (exactMatch) {
                            actualValue = variables.get("_" + field);
                        } else if (customMatch) {
                            actualValue = variables.get("_custom_" + field);
                        } else if (trimmedMatch) {
                            actualValue = variables.get(trimmedKey);
                        }
                    }
                }
            }
            
            // The value must be an Integer or Long epoch-seconds time; a null value throws and
            // gives false. The threshold is now minus the expected minutes times 60. Example: now
            // 1,000,000 and expected 30 gives 998,200. Field "fs" passes at or after the
            // threshold, field "ls" at or before it, and other fields never pass.
            if (operator.equalsIgnoreCase("minutes")) {
                if (actualValue.getClass() != Integer.class && actualValue.getClass() != Long.class) {
                    return false;
                }
                long actualTime = ((Number) actualValue).longValue();
                Integer expectedTime = (Integer) expectedValue;
                int currentTime = (int)(System.currentTimeMillis() / 1000);
                long thresholdTime = (long) currentTime - expectedTime * 60;
                if (field.equalsIgnoreCase("fs")) {
                    if (actualTime >= thresholdTime) {
                        return true;
                    }
                } else if (field.equalsIgnoreCase("ls") && actualTime <= thresholdTime) {
                    return true;
                }
            } else if (operator.equalsIgnoreCase("hours")) {
                // Same threshold test with hours times 3600, but both values are cast to Integer,
                // so a Long value throws and gives false.
                Integer actualTime = (Integer) actualValue;
                Integer expectedTime = (Integer) expectedValue;
                int currentTime = (int)(System.currentTimeMillis() / 1000);
                long thresholdTime = (long) currentTime - expectedTime * 60 * 60;
                if (field.equalsIgnoreCase("fs")) {
                    if (actualTime >= thresholdTime) {
                        return true;
                    }
                } else if (field.equalsIgnoreCase("ls") && actualTime <= thresholdTime) {
                    return true;
                }
            } else if (operator.equalsIgnoreCase("days")) {
                Integer actualTime = (Integer) actualValue;
                Integer expectedTime = (Integer) expectedValue;
                int currentTime = (int)(System.currentTimeMillis() / 1000);
                // Same test again with days times 86,400 seconds.
                long thresholdTime = (long) currentTime - expectedTime * 60 * 60 * 24;
                if (field.equalsIgnoreCase("fs")) {
                    if (actualTime >= thresholdTime) {
                        return true;
                    }
                } else if (field.equalsIgnoreCase("ls") && actualTime <= thresholdTime) {
                    return true;
                }
            } else if (operator.equalsIgnoreCase("gt")) {
                if (actualValue == null) {
                    return false;
                }
                if (actualValue.getClass() == Integer.class) {
                    Integer actualNum = (Integer) actualValue;
                    Integer expectedNum = (Integer) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum > expectedNum) {
                        return true;
                    }
                } else if (actualValue.getClass() == Long.class) {
                    Long actualNum = (Long) actualValue;
                    Long expectedNum = (Long) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum > expectedNum) {
                        return true;
                    }
                } else if (actualValue.getClass() == Float.class) {
                    Float actualNum = (Float) actualValue;
                    Float expectedNum = (Float) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum > expectedNum) {
                        return true;
                    }
                } else if (actualValue.getClass() == Double.class) {
                    Double actualNum = (Double) actualValue;
                    Double expectedNum = (Double) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum > expectedNum) {
                        return true;
                    }
                }
            } else if (operator.equalsIgnoreCase("lt")) {
                if (actualValue == null) {
                    return false;
                }
                if (actualValue.getClass() == Integer.class) {
                    Integer actualNum = (Integer) actualValue;
                    Integer expectedNum = (Integer) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum < expectedNum) {
                        return true;
                    }
                } else if (actualValue.getClass() == Long.class) {
                    Long actualNum = (Long) actualValue;
                    Long expectedNum = (Long) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum < expectedNum) {
                        return true;
                    }
                } else if (actualValue.getClass() == Float.class) {
                    Float actualNum = (Float) actualValue;
                    Float expectedNum = (Float) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum < expectedNum) {
                        return true;
                    }
                } else if (actualValue.getClass() == Double.class) {
                    Double actualNum = (Double) actualValue;
                    Double expectedNum = (Double) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum < expectedNum) {
                        return true;
                    }
                }
            } else if (operator.equalsIgnoreCase("gte")) {
                if (actualValue == null) {
                    return false;
                }
                if (actualValue.getClass() == Integer.class) {
                    Integer actualNum = (Integer) actualValue;
                    Integer expectedNum = (Integer) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum >= expectedNum) {
                        return true;
                    }
                } else if (actualValue.getClass() == Long.class) {
                    Long actualNum = (Long) actualValue;
                    Long expectedNum = (Long) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum >= expectedNum) {
                        return true;
                    }
                } else if (actualValue.getClass() == Float.class) {
                    Float actualNum = (Float) actualValue;
                    Float expectedNum = (Float) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum >= expectedNum) {
                        return true;
                    }
                } else if (actualValue.getClass() == Double.class) {
                    Double actualNum = (Double) actualValue;
                    Double expectedNum = (Double) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum >= expectedNum) {
                        return true;
                    }
                }
            } else if (operator.equalsIgnoreCase("lte")) {
                if (actualValue == null) {
                    return false;
                }
                if (actualValue.getClass() == Integer.class) {
                    Integer actualNum = (Integer) actualValue;
                    Integer expectedNum = (Integer) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum <= expectedNum) {
                        return true;
                    }
                } else if (actualValue.getClass() == Long.class) {
                    Long actualNum = (Long) actualValue;
                    Long expectedNum = (Long) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum <= expectedNum) {
                        return true;
                    }
                } else if (actualValue.getClass() == Float.class) {
                    Float actualNum = (Float) actualValue;
                    Float expectedNum = (Float) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum <= expectedNum) {
                        return true;
                    }
                } else if (actualValue.getClass() == Double.class) {
                    Double actualNum = (Double) actualValue;
                    Double expectedNum = (Double) expectedValue;
                    if (field.equalsIgnoreCase("tsd")) {
                        expectedNum = expectedNum * 60;
                    }
                    if (actualNum <= expectedNum) {
                        return true;
                    }
                }
            } else if (operator.equalsIgnoreCase("eq")) {
                // actualString, when set, takes priority and is compared ignoring case. Otherwise
                // the comparison follows actualValue's class, and any type outside the listed
                // ones, Boolean for example, falls through to false.
                if (actualString != null) {
                    return ((String) expectedValue).equalsIgnoreCase(actualString);
                }
                if (actualValue != null) {
                    if (actualValue.getClass() == String.class) {
                        return ((String) actualValue).equalsIgnoreCase((String) expectedValue);
                    }
                    if (actualValue.getClass() == Integer.class) {
                        return ((Integer) actualValue).intValue() == ((Integer) expectedValue).intValue();
                    }
                    if (actualValue.getClass() == Long.class) {
                        return ((Long) actualValue).longValue() == ((Long) expectedValue).longValue();
                    }
                    if (actualValue.getClass() == Float.class) {
                        return ((Float) actualValue).floatValue() == ((Float) expectedValue).floatValue();
                    }
                    if (actualValue.getClass() == Double.class) {
                        return ((Double) actualValue).doubleValue() == ((Double) expectedValue).doubleValue();
                    }
                }
            } else if (operator.equalsIgnoreCase("ne")) {
                // Mirrors "eq": a string mismatch ignoring case, or a numeric inequality of the
                // same boxed type, returns true. A null actual value returns false rather than
                // "not equal".
                if (actualString == null) {
                    if (actualValue == null) {
                        return false;
                    }
                    if (actualValue.getClass() == String.class) {
                        return !((String) actualValue).equalsIgnoreCase((String) expectedValue);
                    }
                    if (actualValue.getClass() == Long.class) {
                        if (((Long) actualValue).longValue() != ((Long) expectedValue).longValue()) {
                            return true;
                        }
                    } else if (actualValue.getClass() == Integer.class) {
                        if (((Integer) actualValue).intValue() != ((Integer) expectedValue).intValue()) {
                            return true;
                        }
                    } else if (actualValue.getClass() == Float.class) {
                        if (((Float) actualValue).floatValue() != ((Float) expectedValue).floatValue()) {
                            return true;
                        }
                    } else if (actualValue.getClass() == Double.class
                            && ((Double) actualValue).doubleValue() != ((Double) expectedValue).doubleValue()) {
                        return true;
                    }
                } else if (!((String) expectedValue).equalsIgnoreCase(actualString)) {
                    return true;
                }
            } else if (operator.equalsIgnoreCase("exists")) {
                // Applies only to the field "competingapps.apps.0", with actualString holding the
                // competing-apps JSON array. An expected value of true passes if any listed
                // "package" has a launch intent from the package manager. false passes when none
                // does, and also when the scan throws partway through.
                if (field.equalsIgnoreCase("competingapps.apps.0")) {
                    if ((Boolean) expectedValue) {
                        if (actualString != null && actualString.length() > 0) {
                            JSONArray competitorArray = new JSONArray(actualString);
                            int i = 0;
                            while (i < competitorArray.length()) {
                                JSONObject competitor = competitorArray.getJSONObject(i);
                                Intent launchIntent = ContextApplication.appContext.getPackageManager()
                                    .getLaunchIntentForPackage(competitor.getString("package"));
                                if (launchIntent != null) {
                                    return true;
                                }
                                i++;
                            }
                        }
                    } else {
                        if (actualString != null && actualString.length() > 0) {
                            JSONArray competitorArray = new JSONArray(actualString);
                            int i = 0;
                            try {
                                while (i < competitorArray.length()) {
                                    JSONObject competitor = competitorArray.getJSONObject(i);
                                    Intent launchIntent = ContextApplication.appContext.getPackageManager()
                                        .getLaunchIntentForPackage(competitor.getString("package"));
                                    if (launchIntent != null) {
                                        return false;
                                    }
                                    i++;
                                }
                            } catch (Exception e) {
                            }
                        }
                        return true;
                    }
                }
            } else if (operator.equalsIgnoreCase("in")) {
                // Passes on the first expected item that matches. For "competingapps.apps.id" an
                // item matches when a competitor with that "id" exists and its package has a
                // launch intent. For other fields it matches when it equals actualString ignoring
                // case. An empty expected array falls through to false.
                JSONArray expectedArray = (JSONArray) expectedValue;
                if (expectedArray != null && expectedArray.length() > 0) {
                    boolean foundMatch = false;
                    int i = 0;
                    while (i < expectedArray.length()) {
                        try {
                            String expectedItem = (String) expectedArray.get(i);
                            if (expectedItem != null && expectedItem.length() > 0) {
                                if (field.equalsIgnoreCase("competingapps.apps.id")) {
                                    String packageName = "";
                                    JSONArray competitorArray = new JSONArray(actualString);
                                    boolean found = false;
                                    int j = 0;
                                    while (j < competitorArray.length()) {
                                        JSONObject competitor = competitorArray.getJSONObject(j);
                                        String competitorId = competitor.getString("id");
                                        if (competitorId.equalsIgnoreCase(expectedItem)) {
                                            found = true;
                                            packageName = competitor.getString("package");
                                            break;
                                        }
                                        j++;
                                    }
                                    if (found && packageName != null && packageName.length() > 0) {
                                        Intent launchIntent = ContextApplication.appContext.getPackageManager()
                                            .getLaunchIntentForPackage(packageName);
                                        if (launchIntent != null) {
                                            foundMatch = true;
                                            break;
                                        }
                                    }
                                } else if (actualString != null && expectedItem.equalsIgnoreCase(actualString)) {
                                    foundMatch = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }
                        i++;
                    }
                    return foundMatch;
                }
            } else if (operator.equalsIgnoreCase("nin")) {
                // The reverse of "in": true unless some expected item matches under the same
                // rules. An empty expected array also falls through to false here.
                JSONArray expectedArray = (JSONArray) expectedValue;
                if (expectedArray != null && expectedArray.length() > 0) {
                    boolean allNotMatch = true;
                    int i = 0;
                    while (i < expectedArray.length()) {
                        try {
                            String expectedItem = (String) expectedArray.get(i);
                            if (expectedItem != null && expectedItem.length() > 0) {
                                if (field.equalsIgnoreCase("competingapps.apps.id")) {
                                    String packageName = "";
                                    JSONArray competitorArray = new JSONArray(actualString);
                                    boolean found = false;
                                    int j = 0;
                                    while (j < competitorArray.length()) {
                                        JSONObject competitor = competitorArray.getJSONObject(j);
                                        String competitorId = competitor.getString("id");
                                        if (competitorId.equalsIgnoreCase(expectedItem)) {
                                            found = true;
                                            packageName = competitor.getString("package");
                                            break;
                                        }
                                        j++;
                                    }
                                    if (found && packageName != null && packageName.length() > 0) {
                                        Intent launchIntent = ContextApplication.appContext.getPackageManager()
                                            .getLaunchIntentForPackage(packageName);
                                        if (launchIntent != null) {
                                            allNotMatch = false;
                                            break;
                                        }
                                    }
                                } else if (actualString != null && expectedItem.equalsIgnoreCase(actualString)) {
                                    allNotMatch = false;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }
                        i++;
                    }
                    return allNotMatch;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    private String getTopPackage(Context context) {
        String topPackage = "";
        try {
            // Only the first running task is asked for, and its package is kept whichever app it
            // belongs to; empty if unknown.
            topPackage = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningTasks(1).get(0).topActivity.getPackageName();
        } catch (Exception e) {
        }
        // canShow treats the empty result as "top package unknown" and does not reject the rule
        // for it.
        return topPackage;
    }

    /**
     * Dispatches on the type of expectedValue and casts the payload value to that type. A value of
     * a different type throws and returns false. Boolean and String support only "eq" and "neq",
     * and strings are compared ignoring case. Example: expected Integer 3 with actual Integer 5
     * under "gt" returns true.
     */
    private boolean compareValues(String operator, Object actualValue, Object expectedValue) {
        try {
            if (expectedValue instanceof Integer) {
                if (operator.equalsIgnoreCase("eq") && ((Integer) actualValue).intValue() == ((Integer) expectedValue).intValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("neq") && ((Integer) actualValue).intValue() != ((Integer) expectedValue).intValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("lt") && ((Integer) actualValue).intValue() < ((Integer) expectedValue).intValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("lte") && ((Integer) actualValue).intValue() <= ((Integer) expectedValue).intValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("gt") && ((Integer) actualValue).intValue() > ((Integer) expectedValue).intValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("gte") && ((Integer) actualValue).intValue() >= ((Integer) expectedValue).intValue()) {
                    return true;
                }
            } else if (expectedValue instanceof Float || expectedValue instanceof Double) {
                if (operator.equalsIgnoreCase("eq") && ((Double) actualValue).doubleValue() == ((Double) expectedValue).doubleValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("neq") && ((Double) actualValue).doubleValue() != ((Double) expectedValue).doubleValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("lt") && ((Double) actualValue).doubleValue() < ((Double) expectedValue).doubleValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("lte") && ((Double) actualValue).doubleValue() <= ((Double) expectedValue).doubleValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("gt") && ((Double) actualValue).doubleValue() > ((Double) expectedValue).doubleValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("gte") && ((Double) actualValue).doubleValue() >= ((Double) expectedValue).doubleValue()) {
                    return true;
                }
            } else if (expectedValue instanceof Long) {
                if (operator.equalsIgnoreCase("eq") && ((Long) actualValue).longValue() == ((Long) expectedValue).longValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("neq") && ((Long) actualValue).longValue() != ((Long) expectedValue).longValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("lt") && ((Long) actualValue).longValue() < ((Long) expectedValue).longValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("lte") && ((Long) actualValue).longValue() <= ((Long) expectedValue).longValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("gt") && ((Long) actualValue).longValue() > ((Long) expectedValue).longValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("gte") && ((Long) actualValue).longValue() >= ((Long) expectedValue).longValue()) {
                    return true;
                }
            } else if (expectedValue instanceof Boolean) {
                if (operator.equalsIgnoreCase("eq") && ((Boolean) actualValue).booleanValue() == ((Boolean) expectedValue).booleanValue()) {
                    return true;
                }
                if (operator.equalsIgnoreCase("neq") && ((Boolean) actualValue).booleanValue() != ((Boolean) expectedValue).booleanValue()) {
                    return true;
                }
            } else if (expectedValue instanceof String) {
                if (operator.equalsIgnoreCase("eq") && ((String) actualValue).equalsIgnoreCase((String) expectedValue)) {
                    return true;
                }
                if (operator.equalsIgnoreCase("neq") && !((String) actualValue).equalsIgnoreCase((String) expectedValue)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}
