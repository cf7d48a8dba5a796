/*
 * Checks how PushManager's registration stores push tokens and the app version in CommonPrefs
 * under Robolectric. Each registration is followed by settle() so its background work ends before
 * the prefs are read. The first test pins three cases: empty stored tokens are filled, tokens
 * equal apart from case are left as stored, and a stored version other than the current one forces
 * both tokens to be written again. The second removes the manifest meta-data so token fetches
 * fail, and checks that the cached interest data stays empty.
 */
package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.SdkTestSupport;
import velverix.context.util.CommonPrefs;
import velverix.core.constants.SdkEnums;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest extends SdkTestSupport {

    /**
     * Requests both token kinds with false as the second argument, then waits so the asserts read
     * finished results.
     */
    private static void register(Application app) throws Exception {
        PushManager.getInstance(app).requestRegistration(SdkEnums.RegistrationType.All, false);
        settle();
    }

    @Test
    public void registrationStoresBothTokensOnceAndRefreshesThemForANewVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Lets work already queued end first, so it cannot write the keys after they are emptied
        // below.
        settle();
        CommonPrefs.putString("lastGCMRegisterId", "", app);
        CommonPrefs.putString("lastFCMRegisterId", "", app);

        register(app);
        String gcm = InstanceID.getInstance(app).getToken("sender-1234", "GCM");
        String fcm = FirebaseInstanceId.getInstance().getToken("sender-1234", "FCM");
        assertFalse(gcm.isEmpty());
        // Distinct tokens show each key got its own fetch, not one value copied to both.
        assertNotEquals(gcm, fcm);
        assertEquals(gcm, CommonPrefs.getString("lastGCMRegisterId", app));
        assertEquals(fcm, CommonPrefs.getString("lastFCMRegisterId", app));
        int version = PushManager.getAppVersionCode(app);
        assertEquals(225, version);
        assertEquals(version, CommonPrefs.getInt("lastPushAppVersion", app));

        // stored tokens of this version: the same tokens (compared ignoring case) are not rewritten
        CommonPrefs.putString("lastGCMRegisterId", gcm.toUpperCase(), app);
        CommonPrefs.putString("lastFCMRegisterId", fcm.toUpperCase(), app);
        // Had the tokens been rewritten, the stored values would be lower case again.
        register(app);
        assertEquals(gcm.toUpperCase(), CommonPrefs.getString("lastGCMRegisterId", app));
        assertEquals(fcm.toUpperCase(), CommonPrefs.getString("lastFCMRegisterId", app));

        // tokens saved under another app version are fetched and saved again
        CommonPrefs.putInt("lastPushAppVersion", version - 1, app);
        // A stored version one lower makes the saved tokens stale, so the fetched values replace
        // the upper-case ones.
        register(app);
        assertEquals(gcm, CommonPrefs.getString("lastGCMRegisterId", app));
        assertEquals(fcm, CommonPrefs.getString("lastFCMRegisterId", app));
        assertEquals(version, CommonPrefs.getInt("lastPushAppVersion", app));
    }

    @Test
    public void aFailedTokenFetchIsAnErrorAndSendsNoDeviceUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        settle();
        CommonPrefs.putString("cacheInterestDataSet", "", app);
        // Without the manifest's meta-data the sender id cannot be read, so both fetches throw.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        PushManager.getInstance(app).requestRegistration(SdkEnums.RegistrationType.All, true);
        settle();
        // The key, emptied above, staying empty is what shows no device upload followed the failed
        // fetches.
        assertEquals("", CommonPrefs.getString("cacheInterestDataSet", app));
    }
}
