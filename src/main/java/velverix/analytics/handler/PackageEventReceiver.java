package velverix.analytics.handler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.counthandler.DataBackupReceiver;
import velverix.context.rules.CacheDatabase;
import velverix.context.rules.CachedApiCall;
import velverix.context.util.DeviceInfo;
import velverix.context.util.WatchServerHelper;

/**
 * Records package install and remove broadcasts as CacheDatabase rows, and decides whether a
 * feedback campaign should run now or later.
 */
public class PackageEventReceiver extends BroadcastReceiver {

    Context receiverContext;

    /**
     * Three outcomes: a campaign active now starts the watch server with a feedback URL; otherwise
     * a campaign starting later stops the server and sets an alarm for its start; otherwise the
     * server is just stopped.
     */
    public static void showFeedbackForm(Context context) {
        try {
            long currentTime = System.currentTimeMillis();

            //looking for current or next matching campaign
            List<CachedApiCall> feedbackCampaigns = null;
            try {
                //getting a list of campaigns
                feedbackCampaigns = CacheDatabase.getInstance(context).query(CacheDatabase.CacheTable.EAppFeedbackCmpTbl, 0, "");
            } catch (Exception e) {
            }
            if (feedbackCampaigns != null && feedbackCampaigns.size() > 0) {
                try {
                    // Sorting ascending by "sd" makes both searches below pick the
                    // earliest-starting match. When "sd" cannot be read, that side compares as 0.
                    Collections.sort(feedbackCampaigns, new Comparator<CachedApiCall>() {
                        @Override
                        public int compare(CachedApiCall lhs, CachedApiCall rhs) {
                            long lhsStart = 0L, rhsStart = 0L;
                            try {
                                lhsStart = new JSONObject(lhs.getData()).getLong("sd");
                                rhsStart = new JSONObject(rhs.getData()).getLong("sd");
                            } catch (Exception e) {
                            }
                            if (lhsStart > rhsStart)
                                return 1;
                            else if (lhsStart < rhsStart)
                                return -1;
                            return 0;
                        }
                    });
                } catch (Exception e) {
                }

                long nextCampaignStart = 0L;
                JSONObject matchedCampaign = null;
                boolean foundCurrentCampaign = false;
                try {
                    for (CachedApiCall cachedCampaign : feedbackCampaigns) {
                        try {
                            JSONObject campaign = new JSONObject(cachedCampaign.getData());
                            // a campaign with tid "xxxxx" matches regardless of its dates
                            if (!campaign.optString("tid").equalsIgnoreCase("xxxxx")) {
                                long startDate = campaign.getLong("sd");
                                long endDate = campaign.getLong("ed");
                                // The window is inclusive and in milliseconds, matching
                                // currentTimeMillis. With sd=1000 and ed=2000, now=2000 matches
                                // and now=2001 is skipped.
                                if (currentTime > endDate || currentTime < startDate) {
                                    continue;
                                }
                            }
                            matchedCampaign = campaign;//current matching campaign
                            foundCurrentCampaign = true;
                            break;
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    if (!foundCurrentCampaign) { //next matching campaign
                        // This takes the earliest campaign whose start is now or later and whose
                        // end is not before its start. Its start is kept for the alarm.
                        for (CachedApiCall cachedCampaign : feedbackCampaigns) {
                            try {
                                JSONObject campaign = new JSONObject(cachedCampaign.getData());
                                long startDate = campaign.getLong("sd");
                                long endDate = campaign.getLong("ed");

                                if (startDate >= currentTime && endDate >= startDate) {
                                    matchedCampaign = campaign;//next matching campaign
                                    nextCampaignStart = startDate;
                                    break;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                }

                if (foundCurrentCampaign) {

                    String app_key = "";
                    String api_key = "";
                    String app_id = "";
                    try {
                        Bundle bundle = null;
                        try {
                            // If any key is absent, its value becomes null and is concatenated
                            // into the URL as the text "null"; a failure here leaves the remaining
                            // values as "".
                            bundle = DeviceInfo.getApplicationInfo(context).metaData;
                            app_key = bundle.getString("com.velverix.analytics.appkey");
                            api_key = bundle.getString("com.velverix.analytics.apikey");
                            app_id = bundle.getString("com.velverix.analytics.appid");
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                        return;
                    }

                    String app_v_name = "";
                    int app_v_code = 0;
                    try {
                        try {
                            app_v_name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                            // If the package lookup fails, the version code falls back to 0. The
                            // name keeps whatever was read before the failure.
                            app_v_code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        } catch (Exception e) {
                            app_v_code = 0;
                        }

                        String campaignTid = "";
                        try {
                            // A campaign without "tid" or "_id" contributes an empty value to the
                            // URL.
                            campaignTid = matchedCampaign.getString("tid");
                        } catch (JSONException e) {
                        }
                        String campaignId = "";
                        try {
                            campaignId = matchedCampaign.getString("_id");
                        } catch (JSONException e) {
                        }

                        String feedbackUrl = "https://a.analytics.example/feedbackform?&app_id=" + app_id + "&api_key=" + api_key + "&app_key=" + app_key + "&tid=" + URLEncoder.encode(campaignTid, "UTF-8") + "&did=" + Api.getDeviceId(context) + "&cid=" + URLEncoder.encode(campaignId, "UTF-8") + "&v_code=" + app_v_code + "&v_name=" + URLEncoder.encode("" + app_v_name, "UTF-8") + "&childAppId="+ContextSdk.getChildId(context);

                        feedbackUrl = feedbackUrl + "&sdk_version=SDK_v2.2.5";
                        feedbackUrl = feedbackUrl + "&sdk_i_version=225";
                        feedbackUrl = feedbackUrl + "&message_id="+DeviceInfo.generateUniqueId();
                        DeviceInfo.logDebug("Setup FeedBack url : "+feedbackUrl);
                        WatchServerHelper.startWatchServer(context, feedbackUrl);

                    } catch (Exception ex) {

                    }
                } else {
                    if (matchedCampaign != null) {
                        WatchServerHelper.killWatchProcess();//stop possible running server
                        //schedule Next campaign
                        Intent scheduleDataBackup = new Intent(context, DataBackupReceiver.class);
                        // The alarm fires DataBackupReceiver with this action at the next
                        // campaign's start. RTC_WAKEUP takes wall-clock milliseconds and wakes the
                        // device.
                        scheduleDataBackup.setAction("android.intent.action.BOOT_COMPLETED");

                        // With request code 0 and flags 0, a later call yields an equal
                        // PendingIntent, and AlarmManager.set then replaces the earlier alarm
                        // instead of adding another.
                        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, scheduleDataBackup, 0);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, nextCampaignStart, alarmIntent); //on next matching date
                    } else {
                        WatchServerHelper.killWatchProcess();//stop possible running server
                    }
                }
            } else {
                WatchServerHelper.killWatchProcess();//stop possible running server
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context the broadcast delivers is kept in a field so the cache database calls below
        // use it.
        receiverContext = context;
        String packageName = "";
        try {
            try {
                // For package broadcasts the data URI is "package:<name>", so the scheme-specific
                // part is the bare package name. Without data, the empty name is stored.
                packageName = intent.getData().getEncodedSchemeSpecificPart();
            } catch (Exception e) {
            }
            DeviceInfo.logDebug("Analytics got I/U event : " + packageName + " , " + intent.getAction());
            // An update sends remove then add with EXTRA_REPLACING set; neither is recorded.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                return;
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                CacheDatabase cacheDB = CacheDatabase.getInstance(receiverContext);
                CachedApiCall installEventCache = new CachedApiCall();
                installEventCache.setPackageName(packageName);
                installEventCache.setEventType("install");
                // Install and remove rows are stamped in epoch seconds, not the milliseconds the
                // campaign dates use.
                installEventCache.setTimestamp(System.currentTimeMillis() / 1000L);
                cacheDB.insert(installEventCache);
            } else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
                CacheDatabase cacheDB = CacheDatabase.getInstance(receiverContext);
                CachedApiCall removeEventCache = new CachedApiCall();
                removeEventCache.setPackageName(packageName);
                removeEventCache.setEventType("remove");
                removeEventCache.setTimestamp(System.currentTimeMillis() / 1000L);
                cacheDB.insert(removeEventCache);
            }
        } catch (Exception e) {
        }
    }
}
