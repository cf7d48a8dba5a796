/*
 * Checks what DeviceInfoBuilder reports about the device and app, using Robolectric's shadow
 * package and location managers to shape the inputs. Helpers set the requested permissions,
 * install a launchable package and enable a network location. The first test fills custom data,
 * interests and competing apps, then reads them back from the payload, the summary and the
 * context. The second feeds unreadable or ineligible values and withholds the location permission,
 * and checks what is dropped.
 */
package velverix.analytics.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import velverix.SdkTestSupport;
import velverix.activitysdk.Api;
import velverix.context.util.CommonPrefs;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoBuilderTest extends SdkTestSupport {

    /** Makes the given permissions the ones the app requests (PackageInfo.requestedPermissions). */
    private static void requestPermissions(Application app, String... names) {
        // Overwrites the list in the package info that the shadow package manager hands back for
        // this app, so the payload's permissions map is built from exactly these names.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = names;
    }

    /** Installs a package with one launcher activity. */
    private static void installLaunchable(Application app, String packageName) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Installing alone does not make the package launchable; the activity and the
        // MAIN/LAUNCHER filter below let a launcher-intent query resolve to it.
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** An enabled network provider with a known location (Robolectric starts it disabled). */
    private static void giveNetworkLocation(Application app) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(12.5);
        location.setLongitude(77.25);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The location's time is now, so it is a fresh fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    @Test
    public void payloadSummaryAndContextCarryDeviceAppDataAndLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Lets the AsyncTask pool go idle before the test writes its preferences, so the builder
        // reads what the test wrote.
        settle();
        app.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE).edit()
                .putString("_device", "Custom Box").putString("_segment", "gold")
                .putString("plan", "pro").putInt("seats", 3).commit();
        CommonPrefs.putString("cacheInterestDataSet", "[\"sports\",\"music\"]", app);
        installLaunchable(app, "com.example.rival");
        // Only com.example.rival is installed, so only its id, c1, is expected in competingapps;
        // com.example.gone is left out.
        CommonPrefs.putString("competingAppLastRecv",
                "[{\"package\":\"com.example.rival\",\"id\":\"c1\"},{\"package\":\"com.example.gone\",\"id\":\"c2\"}]", app);
        // With the fine-location permission granted, the context's where section carries gpsloc;
        // the second test leaves it out.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        giveNetworkLocation(app);

        JSONObject payload = (JSONObject) DeviceInfoBuilder.buildPayload(app, false, false);
        assertEquals("Custom Box", payload.getString("_device"));
        assertEquals("gold", payload.getString("_segment"));
        assertEquals("Android", payload.getString("_os"));
        assertEquals(app.getPackageName(), payload.getString("_app_package"));
        assertEquals("225", payload.getString("_app_code"));
        assertEquals("2.2.5", payload.getString("_app_version"));
        JSONObject custom = payload.getJSONObject("_custom");
        assertEquals(2, custom.length());
        assertEquals("pro", custom.getString("_custom_plan"));
        assertEquals(3, custom.getInt("_custom_seats"));
        // the permissions the manifest requests; the app declares none of its own
        JSONObject perms = payload.getJSONObject("permissions");
        // Five is the number of permissions the test manifest requests.
        assertEquals(5, perms.length());
        assertTrue(perms.getBoolean("INTERNET"));
        assertTrue(perms.getBoolean("ACCESS_FINE_LOCATION"));
        assertEquals("[\"sports\",\"music\"]", payload.getJSONArray("interests").toString());
        assertEquals("[\"c1\"]", payload.getJSONArray("competingapps").toString());

        JSONObject summary = DeviceInfoBuilder.buildDeviceSummary(app);
        assertFalse(Api.getDeviceId(app).isEmpty());
        assertEquals(Api.getDeviceId(app), summary.getString("did"));
        assertEquals(app.getPackageName(), summary.getString("ap"));
        assertEquals("225", summary.getString("ac"));
        // The summary writes the version name with colons, so 2.2.5 appears as 2:2:5.
        assertEquals("2:2:5", summary.getString("ava"));

        JSONObject context = new JSONObject(DeviceInfoBuilder.getContextString(app, false)).getJSONObject("context");
        assertEquals(app.getPackageName(), context.getJSONObject("who").getJSONObject("device").getString("ap"));
        JSONObject gps = context.getJSONObject("where").getJSONObject("gpsloc");
        assertEquals(12.5, gps.getDouble("Lat"), 0.0001);
        assertEquals(77.25, gps.getDouble("Lng"), 0.0001);
    }

    @Test
    public void unreadableOrIneligibleEntriesAreLeftOutAndNoLocationWithoutPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        settle();
        // A requested name is reported as given, without a manifest prefix.
        requestPermissions(app, "RECEIVE_PUSH");
        // A bare word is not a JSON array, so the interests key is left out of the payload
        // altogether.
        CommonPrefs.putString("cacheInterestDataSet", "sports", app);
        CommonPrefs.putString("competingAppLastRecv",
                "[{\"package\":\"\",\"id\":\"c0\"},{\"package\":\"com.example.gone\",\"id\":\"c2\"}]", app);
        giveNetworkLocation(app);

        JSONObject payload = (JSONObject) DeviceInfoBuilder.buildPayload(app, false, false);
        assertEquals(app.getPackageName(), payload.getString("_app_package"));
        assertEquals(0, payload.getJSONObject("_custom").length());
        assertTrue(payload.getJSONObject("permissions").getBoolean("RECEIVE_PUSH"));
        assertFalse(payload.has("interests"));
        assertEquals(0, payload.getJSONArray("competingapps").length());

        JSONObject where = new JSONObject(DeviceInfoBuilder.getContextString(app, false))
                .getJSONObject("context").getJSONObject("where");
        // Without the permission, where still has a location entry but no gpsloc, even though a
        // network location is available.
        assertTrue(where.has("location"));
        assertFalse(where.has("gpsloc"));
    }
}
