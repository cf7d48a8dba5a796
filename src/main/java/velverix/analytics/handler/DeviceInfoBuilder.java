package velverix.analytics.handler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.context.info.BatteryInfo;
import velverix.context.info.NetworkInfo2;
import velverix.context.util.CommonPrefs;
import velverix.context.util.DeviceInfo;

public class DeviceInfoBuilder {

    /**
     * Builds the full device and app profile. It returns the JSON text when asString is true
     * (URL-encoded only if urlEncode is set) and the JSONObject otherwise. A failure in an
     * optional section leaves that section out. A JSONException in the base fields stops filling
     * the rest but still returns what was built so far.
     */
    public static Object buildPayload(Context context, boolean urlEncode, boolean asString) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("_device", getDeviceModel());
            payload.put("_os", getPlatform());
            payload.put("_os_version", getOsVersion());
            payload.put("_carrier", getCarrierName(context));
            payload.put("_resolution", getResolution(context));
            payload.put("_locale", getLocale());
            // The offset from UTC is in seconds at the current instant, including daylight saving.
            // For example, UTC+5:30 gives 19800.
            payload.put("_tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
            payload.put("_app_version", getAppVersion(context));
            payload.put("_app_code", getAppCode(context));
            payload.put("_app_package", getAppPackage(context));

            JSONObject custom = new JSONObject();
            SharedPreferences customPrefs = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
            Map<String, ?> keys = customPrefs.getAll();
            if (keys != null && keys.entrySet() != null && keys.entrySet().size() > 0) {
                for (Map.Entry<String, ?> entry : keys.entrySet()) {
                    // Keys starting with "_" go to the top level and can replace built-in fields
                    // such as _device. Other keys are nested under _custom, so "plan" becomes
                    // _custom._custom_plan.
                    if (entry.getKey().startsWith("_"))
                        payload.put(entry.getKey(), entry.getValue());
                    else
                        custom.put("_custom_" + entry.getKey(), entry.getValue());
                }
            }
            payload.put("_custom", custom);

            String gcmRegId = CommonPrefs.getString("lastGCMRegisterId", context);
            if (gcmRegId != null && gcmRegId.length() > 0) payload.put("gcmid", gcmRegId);

            String fcmRegId = CommonPrefs.getString("lastFCMRegisterId", context);
            if (fcmRegId != null && fcmRegId.length() > 0) payload.put("fcmid", fcmRegId);


            JSONObject perms = new JSONObject();
            try {
                // PackageInfo.requestedPermissions lists the permissions this app requests, not the
                // ones it declares.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (packageInfo != null && packageInfo.requestedPermissions != null && packageInfo.requestedPermissions.length > 0) {
                    for (String permName : packageInfo.requestedPermissions) {
                        // Only the part after the last dot is kept, so "android.permission.CAMERA"
                        // becomes "CAMERA". A name with no dot is kept whole.
                        int dotIndex = permName.lastIndexOf(".");
                        perms.put(permName.substring(dotIndex + 1), true);
                    }
                }
            } catch (Exception e) {
            }

            payload.put("permissions", perms);

            try {
                String userInfoCache = CommonPrefs.getString("cacheUserInfoDataSet", context);
                if (userInfoCache != null && userInfoCache.length() > 0) {
                    payload.put("userinfo", new JSONObject(userInfoCache));
                }
            } catch (Exception e) {
            }

            try {
                String cacheInterestDataSet = CommonPrefs.getString("cacheInterestDataSet", context);
                if (cacheInterestDataSet != null && cacheInterestDataSet.length() > 0) {
                    payload.put("interests", new JSONArray(cacheInterestDataSet));
                }
            } catch (Exception e) {
            }

            try {
                JSONArray eligibleCompetingApps = new JSONArray();
                String storedCompetingApps = CommonPrefs.getString("competingAppLastRecv", context);
                if (storedCompetingApps != null && storedCompetingApps.length() > 0) {
                    // Each entry needs "package" and "id", because getString throws on a missing
                    // key. That exception abandons the whole list and competingapps is left out.
                    JSONArray arr = new JSONArray(storedCompetingApps);
                    if (arr != null && arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            if (obj != null) {
                                String pName = obj.getString("package");
                                if (pName != null && pName.length() > 0) {
                                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pName);
                                    // An app counts only if its package has a launch intent on
                                    // this device.
                                    if (launchIntent != null) {
                                        String idVal = obj.getString("id");
                                        if (idVal != null && idVal.length() > 0) {
                                            eligibleCompetingApps.put(idVal);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The key is written whenever the stored list is non-empty, even if no app
                    // qualified.
                    payload.put("competingapps", eligibleCompetingApps);
                }
            } catch (Exception e) {
            }

            try {
                long lastHeartBeat = CommonPrefs.getLong("lastHeartBeatEpoch", context);
                long now = System.currentTimeMillis();
                if (lastHeartBeat > 0) {
                    long distance = now - lastHeartBeat;
                    // The window is 4 h × 60 × 60 × 1000 = 14,400,000 ms. A stored time in the
                    // future gives a negative distance and still counts as inside it.
                    long hbInterval = 4 * 60 * 60 * 1000L;
                    if (distance < hbInterval) {
                        // The value sent is the current time in seconds, not the stored
                        // heartbeat time.
                        payload.put("hb", System.currentTimeMillis() / 1000);
                    }
                }
            } catch (Exception e) {
            }

        } catch (JSONException e) {
        }
        String payloadStr = payload.toString();
        if (urlEncode) {
            try {
                // If encoding fails, the unencoded JSON text is returned.
                payloadStr = URLEncoder.encode(payloadStr, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        if (asString)
            return payloadStr;
        else
            return payload;
    }

    public static String getPlatform() {
        return "Android";
    }

    /**
     * If the window service or display cannot be read, the result is "0x0".
     */
    public static String getResolution(Context c) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        } catch (Exception e) {
        }
        return displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
    }

    /**
     * The "context" key is added only when the built object has at least one key. "_tz" is always
     * attempted.
     */
    public static String getContextString(Context context, boolean encode) {
        JSONObject json = new JSONObject();
        JSONObject contextData = buildContextData(context);

        try {
            if (contextData != null && contextData.keys().hasNext())
                json.put("context", contextData);
            json.put("_tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
        } catch (Exception e) {
        }

        String dataStr = "";

        try {
            dataStr = json.toString();
            if (encode) {
                dataStr = URLEncoder.encode(dataStr, "UTF-8");
            }
        } catch (Exception e) {
        }

        return dataStr;
    }

    /**
     * Splits on single spaces. Empty parts from repeated spaces are kept, so the spacing survives.
     * Only each first letter changes, so "my carrier" becomes "My Carrier" and "en_US" becomes
     * "En_US".
     */
    public static String capitalizeWords(String w) {
        if (w != null && w.length() > 0) {
            try {
                String[] parts = w.split(" ");
                if (parts != null && parts.length > 0) {
                    StringBuilder sb = new StringBuilder("");
                    for (int i = 0; i < parts.length; i++) {
                        String part = parts[i];
                        if (part.length() > 0) {
                            sb.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
                        }
                        if (part.length() > 1) {
                            sb.append(part.substring(1));
                        }
                        if (i != parts.length - 1) {
                            sb.append(" ");
                        }
                    }
                    return sb.toString();
                }
            } catch (Exception e) {
            }
        }
        return w;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The operator name is used when it is non-empty. Otherwise the SIM checks only read the same
     * name again. Any exception, including a refused permission, gives "No Sim".
     */
    public static String getCarrierName(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName = "No Sim";
            try {
                carrierName = manager.getNetworkOperatorName();
                if (carrierName != null && carrierName.length() > 0) {
                    return capitalizeWords(carrierName);
                }
            } catch (Exception e) {
            }
            if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String simSerial = manager.getSimSerialNumber();
                if (simSerial != null && simSerial.length() > 0) {
                    carrierName = manager.getNetworkOperatorName();
                    if (carrierName != null && carrierName.length() > 0) {
                        return capitalizeWords(carrierName);
                    } else {
                        carrierName = "No Sim";
                    }
                } else {
                    carrierName = "No Sim";
                }
            } else {
                carrierName = "No Sim";
            }
            return capitalizeWords(carrierName);
        } catch (Exception e) {
            return "No Sim";
        }
    }

    /**
     * Dots become colons behind an "a", so "10.1" becomes "a10:1".
     */
    public static String getPlatformVersionTag() {
        String osVersion = Build.VERSION.RELEASE;
        try {
            osVersion = osVersion.replaceAll("\\.", ":");
        } catch (Exception e) {
        }
        osVersion = "a" + osVersion;
        return osVersion;
    }

    /**
     * If the package is not found, this falls back to "1.0". A null versionName is returned as
     * null.
     */
    public static String getAppVersion(Context context) {
        try {
            return context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "1.0";
    }

    public static String getDeviceModel() {
        return capitalizeWords(Build.MANUFACTURER + " " + Build.MODEL);
    }

    /**
     * Same substitution as getPlatformVersionTag without the prefix, so "2.3.1" becomes "2:3:1".
     */
    public static String getAppVersionEncoded(Context context) {
        String appVersion = "1.0";
        try {
            appVersion = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
            if (appVersion != null && appVersion.length() > 0) {
                appVersion = appVersion.replaceAll("\\.", ":");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appVersion;
    }

    public static String getLocale() {
        Locale locale = Locale.getDefault();
        // An empty country leaves a trailing underscore, for example "en_".
        return capitalizeWords(locale.getLanguage() + "_" + locale.getCountry());
    }

    public static String getAppCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // "0" when the package cannot be found.
        return "" + versionCode;
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static String getAppPackage(Context context) {
        try {
            return context.getPackageName();
        } catch (Exception e) {
        }
        return "1.0";
    }

    /**
     * Same base fields and custom-key split as buildPayload, without the push ids, permissions or
     * cached user data.
     */
    public static JSONObject buildDeviceInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("_device", getDeviceModel());
            json.put("_os", getPlatform());
            json.put("_os_version", getOsVersion());
            json.put("_carrier", getCarrierName(context));
            json.put("_resolution", getResolution(context));
            json.put("_locale", getLocale());
            json.put("_tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
            json.put("_app_version", getAppVersion(context));
            json.put("_app_code", getAppCode(context));
            json.put("_app_package", getAppPackage(context));

            JSONObject custom = new JSONObject();
            SharedPreferences customPrefs = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
            Map<String, ?> keys = customPrefs.getAll();
            if (keys != null && keys.entrySet() != null && keys.entrySet().size() > 0) {
                for (Map.Entry<String, ?> entry : keys.entrySet()) {
                    if (entry.getKey().startsWith("_"))
                        json.put(entry.getKey(), entry.getValue());
                    else
                        custom.put("_custom_" + entry.getKey(), entry.getValue());
                }
            }
            json.put("_custom", custom);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Unlike buildDeviceInfo, this includes "context", puts the "_custom_" keys at the top level,
     * and always URL-encodes.
     */
    public static String buildEncodedPayload(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("_device", getDeviceModel());
            json.put("_os", getPlatform());
            json.put("_os_version", getOsVersion());
            json.put("_carrier", getCarrierName(context));
            json.put("_resolution", getResolution(context));
            json.put("_locale", getLocale());
            json.put("_tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
            json.put("_app_version", getAppVersion(context));
            json.put("_app_code", getAppCode(context));
            json.put("_app_package", getAppPackage(context));
            try {
                json.put("context", buildContextData(context));
            } catch (JSONException e1) {
            }
            SharedPreferences customPrefs = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
            Map<String, ?> keys = customPrefs.getAll();
            if (keys != null && keys.entrySet() != null && keys.entrySet().size() > 0) {
                for (Map.Entry<String, ?> entry : keys.entrySet()) {
                    if (entry.getKey().startsWith("_"))
                        json.put(entry.getKey(), entry.getValue());
                    else
                        json.put("_custom_" + entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
        }
        String encoded = json.toString();
        try {
            encoded = URLEncoder.encode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return encoded;
    }

    public static JSONObject buildDeviceSummary(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("did", Api.getDeviceId(context));
            json.put("d", DeviceInfoBuilder.getDeviceModel());
            json.put("p", DeviceInfoBuilder.getPlatform());
            json.put("pv", DeviceInfoBuilder.getOsVersion());
            json.put("pva", DeviceInfoBuilder.getPlatformVersionTag());
            json.put("c", DeviceInfoBuilder.getCarrierName(context));
            json.put("r", DeviceInfoBuilder.getResolution(context));
            json.put("cc", DeviceInfoBuilder.getCountryCode());
            json.put("l", DeviceInfoBuilder.getLocale());
            json.put("tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
            json.put("av", DeviceInfoBuilder.getAppVersion(context));
            json.put("ava", DeviceInfoBuilder.getAppVersionEncoded(context));
            json.put("ac", DeviceInfoBuilder.getAppCode(context));
            json.put("ap", DeviceInfoBuilder.getAppPackage(context));

            // Memory and storage go in as the values DeviceInfo returns, while buildContextData
            // stores the same figures as strings.
            json.put("rf", DeviceInfo.getMemoryKb(0, context));
            json.put("rt", DeviceInfo.getMemoryKb(1, context));
            json.put("sif", DeviceInfo.getAvailableStorageKb(true));
            json.put("sit", DeviceInfo.getTotalStorageKb(true));
            json.put("sef", DeviceInfo.getAvailableStorageKb(false));
            json.put("set", DeviceInfo.getTotalStorageKb(false));
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * Play services location support is detected by loading its class by name. Only then are
     * location updates requested, on every call, and "gpsloc" added. Each section has its own try,
     * so one failure leaves the others in place.
     */
    private static JSONObject buildContextData(Context context) {

        JSONObject location = null;
        JSONObject rootContext = new JSONObject();
        boolean playServicesLocationSupported = false;
        try {
            Class locationListener = Class.forName("com.google.android.gms.location.LocationListener");
            if (locationListener.getSimpleName().equals("LocationListener")) {
                playServicesLocationSupported = true;
            }
        } catch (Exception e) {
            playServicesLocationSupported = false;
        }

        if (playServicesLocationSupported) {
            try {
                LocationHelper.requestLocationUpdates(context);
            } catch (Exception e) {
            }
        }

        try {
            JSONObject who = new JSONObject();
            try {
                JSONObject device = new JSONObject();
                device.put("d", DeviceInfoBuilder.getDeviceModel());
                device.put("p", DeviceInfoBuilder.getPlatform());
                device.put("pv", DeviceInfoBuilder.getOsVersion());
                // The version text and its integer form are separate literals and have to be
                // changed together.
                device.put("sdkv", "SDK_v2.2.5");
                device.put("sdkiv", 225);
                device.put("c", DeviceInfoBuilder.getCarrierName(context));
                device.put("r", DeviceInfoBuilder.getResolution(context));
                device.put("cc", DeviceInfoBuilder.getCountryCode());
                device.put("l", DeviceInfoBuilder.getLocale());
                device.put("av", DeviceInfoBuilder.getAppVersion(context));
                device.put("ac", DeviceInfoBuilder.getAppCode(context));
                device.put("ap", DeviceInfoBuilder.getAppPackage(context));
                who.put("device", device);
            } catch (Exception e) {
            }
            try {
                JSONObject ram = new JSONObject();
                ram.put("f", "" + DeviceInfo.getMemoryKb(0, context));
                ram.put("t", "" + DeviceInfo.getMemoryKb(1, context));
                who.put("ram", ram);
            } catch (Exception e) {
            }
            try {
                JSONObject battery = BatteryInfo.getBatteryJson(context);
                if (battery != null) {
                    who.put("battery", battery);
                }
            } catch (Exception e) {
            }
            try {
                JSONObject space = new JSONObject();
                space.put("i_f", "" + DeviceInfo.getAvailableStorageKb(true));
                space.put("i_t", "" + DeviceInfo.getTotalStorageKb(true));
                space.put("e_f", "" + DeviceInfo.getAvailableStorageKb(false));
                space.put("e_t", "" + DeviceInfo.getTotalStorageKb(false));
                who.put("space", space);
            } catch (Exception e) {
            }
            try {
                JSONObject network = NetworkInfo2.getNetworkJson(context);
                if (network != null) {
                    who.put("network", network);
                }
            } catch (Exception e) {
            }
            try {
                String refName = CommonPrefs.getString("profileAttributionInfo", context);
                if (refName != null && refName.length() > 0) {
                    who.put("refname", refName);
                }
            } catch (Exception e) {
            }

            rootContext.put("who", who);
        } catch (Exception e) {
        }
        try {
            JSONObject when = new JSONObject();
            when.put("timestamp", System.currentTimeMillis() / 1000);
            rootContext.put("when", when);
        } catch (Exception e) {
        }
        try {
            JSONObject where = new JSONObject();
            ContextSdk contextSdk = new ContextSdk(context);
            // If contextData is null, the geo lookups fail quietly. getLocationType then throws a
            // non-JSON exception that skips the whole "where" section.
            ContextData contextData = contextSdk.getCurrentContext();
            try {
                JSONObject geo = new JSONObject();
                try {
                    geo.put("cty", contextData.getGeoMetricsData().get("cty"));
                } catch (Exception ex) {
                }
                try {
                    geo.put("cc", contextData.getGeoMetricsData().get("cc"));
                } catch (Exception ex) {
                }
                where.put("geo", geo);
            } catch (JSONException ex) {
            }

            try {
                JSONObject locationData = new JSONObject();
                locationData.put("place", contextData.getLocationType().toString());
                where.put("location", locationData);
            } catch (JSONException e2) {
            }

            if (playServicesLocationSupported) {
                try {
                    location = LocationHelper.buildLocationJson(context);
                    if (location != null && location.length() > 0) {
                        where.put("gpsloc", location);
                    }
                } catch (Exception e1) {
                }
            }

            rootContext.put("where", where);
        } catch (Exception e) {
        }
        try {
            JSONObject what = new JSONObject();
            // "what" is always sent as an empty object.
            rootContext.put("what", what);
        } catch (Exception e) {
        }
        return rootContext;
    }
}
