package velverix.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;

import velverix.SdkTestSupport;
import velverix.activitysdk.Api;
import velverix.activitysdk.RegisterDeviceTask;
import velverix.analytics.handler.ContextHolder;
import velverix.analytics.handler.EventSender2;
import velverix.analytics.recording.WindowCallbackWrapper;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.rules.CacheDatabase;
import velverix.context.rules.CacheDatabase.CacheTable;
import velverix.context.rules.CachedApiCall;
import velverix.context.util.CommonPrefs;
import velverix.core.constants.SdkEnums;
import velverix.core.network.HttpClient;
import velverix.ruleengine.pushmanager.PushManager;
import velverix.ruleengine.sync.CampaignResponseTask;
import velverix.ruleengine.sync.RuleEngineScheduler;

/**
 * The SDK's jobs against the stand-in server. The application starts the SDK before a test runs,
 * while nothing listens, so each test first lets that start's calls fail and end, then starts the
 * server and drives the job itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerJobsTest extends SdkTestSupport {
    private static final String APP_KEY = "com.velverix.analytics.appkey";

    @Rule
    public TemporaryFolder cdn = new TemporaryFolder();

    private Application app;
    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        quiet();
        server = new SdkServer(cdn.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the server, waiting while another test process holds port 443. */
    private void startServer() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                server.start();
                return;
            } catch (BindException e) {
                if (tries > 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Waits until the thread pool and the main looper both have nothing left to do. */
    private static void quiet() throws Exception {
        do {
            settle();
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    private List<CachedApiCall> cachedCalls(SdkEnums.ApiCallType.ApiCallName name) {
        List<CachedApiCall> calls = new ArrayList<>();
        for (CachedApiCall call : CacheDatabase.getInstance(app).query(CacheTable.ECachedApiCallsTbl, 0, "")) {
            if (call.getApiCallName() == name.getCode()) {
                calls.add(call);
            }
        }
        return calls;
    }

    private List<String> ids(CacheTable table) throws Exception {
        List<String> ids = new ArrayList<>();
        for (CachedApiCall row : CacheDatabase.getInstance(app).query(table, 0, "")) {
            ids.add(new JSONObject(row.getData()).getString("_id"));
        }
        return ids;
    }

    private void register() throws Exception {
        new RegisterDeviceTask(app, Api.getInstance()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        quiet();
    }

    /** The requests of this install: another test process's SDK may reach the server too. */
    private List<Map<String, String>> mine(List<Map<String, String>> requests) {
        List<Map<String, String>> own = new ArrayList<>();
        for (Map<String, String> request : requests) {
            if (Api.getDeviceId(app).equals(request.get("device_id"))) {
                own.add(request);
            }
        }
        return own;
    }

    private static JSONObject event(Map<String, String> request) throws Exception {
        return new JSONArray(request.get("events")).getJSONObject(0);
    }

    private static Notification notification(Application app, String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void registrationIsCachedOnceUntilTheServerAnswers() throws Exception {
        // The start's registration found no server: cached, not registered, metadata still kept.
        assertEquals(1, cachedCalls(SdkEnums.ApiCallType.ApiCallName.FRST_INITIALIZE_API).size());
        assertFalse(Api.isDeviceRegistered(app));
        assertFalse(CommonPrefs.getString("lastDeviceMetaDataSaved", app).isEmpty());
        register();
        assertEquals(1, cachedCalls(SdkEnums.ApiCallType.ApiCallName.FRST_INITIALIZE_API).size());

        startServer();
        Api.getInstance().sync();
        quiet();
        assertTrue(cachedCalls(SdkEnums.ApiCallType.ApiCallName.FRST_INITIALIZE_API).isEmpty());
        assertEquals(1, mine(server.getInitializeRequests()).size());

        // Without an app key the server refuses: the request is cached, and stays after the
        // replay that follows.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = info.applicationInfo.metaData;
        metaData.putString(APP_KEY, "");
        register();
        assertFalse(Api.isDeviceRegistered(app));
        List<CachedApiCall> refused = cachedCalls(SdkEnums.ApiCallType.ApiCallName.FRST_INITIALIZE_API);
        assertEquals(1, refused.size());
        assertTrue(refused.get(0).getData().startsWith("app_key=&"));

        metaData.putString(APP_KEY, "test-app-key");
        register();
        assertTrue(Api.isDeviceRegistered(app));
        String answer = new HttpClient(app).request("https://api.sdkcore.example/i/V1/initialize?",
                "app_key=k&device_id=" + Api.getDeviceId(app), true);
        assertEquals(new JSONObject(answer).getString("user_id"), Api.getUserId(app));

        // A task made without the Api object still syncs and uploads the device at its end.
        int uploads = mine(server.getDeviceRequests()).size();
        new RegisterDeviceTask(true, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor("device upload", () -> mine(server.getDeviceRequests()).size() == uploads + 1);
    }

    @Test
    public void registrationWithoutADeviceIdWaitsForIt() throws Exception {
        for (CachedApiCall call : cachedCalls(SdkEnums.ApiCallType.ApiCallName.FRST_INITIALIZE_API)) {
            CacheDatabase.getInstance(app).deleteItem(call);
        }
        CommonPrefs.putString("deviceUniqueId", "", app);
        register();
        // No request was built, so nothing is cached; the retry a second later caches the real one.
        assertTrue(cachedCalls(SdkEnums.ApiCallType.ApiCallName.FRST_INITIALIZE_API).isEmpty());
        CommonPrefs.putString("deviceUniqueId", "device-1", app);
        waitFor("retried registration", () -> cachedCalls(SdkEnums.ApiCallType.ApiCallName.FRST_INITIALIZE_API).size() == 1);
        assertTrue(cachedCalls(SdkEnums.ApiCallType.ApiCallName.FRST_INITIALIZE_API).get(0).getData().contains("device_id=device-1&"));
    }

    @Test
    public void eventsAndSessionsReachTheServerAndWaitWhileItIsDown() throws Exception {
        startServer();
        EventSender2.postMapEvent("evt_map", "cmp1", Collections.singletonMap("color", "red"));
        long started = System.currentTimeMillis();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(1100);
        controller.pause().stop();
        long elapsed = (System.currentTimeMillis() - started) / 1000;
        waitFor("session end", () -> keys(mine(server.getEventRequests())).contains("Session_End"));
        waitFor("map event", () -> keys(mine(server.getEventRequests())).contains("evt_map"));

        Map<String, String> start = request(mine(server.getEventRequests()), "Session_Start");
        assertEquals("1", start.get("begin_session"));
        assertEquals("test-app-key", start.get("app_key"));
        assertEquals(Api.getDeviceId(app), start.get("device_id"));
        Map<String, String> end = request(mine(server.getEventRequests()), "Session_End");
        assertEquals("1", end.get("end_session"));
        int duration = Integer.parseInt(end.get("session_duration"));
        assertTrue(duration + " of " + elapsed, duration >= 1 && duration <= elapsed);
        JSONObject mapEvent = event(request(mine(server.getEventRequests()), "evt_map"));
        assertEquals("cmp1", mapEvent.getString("campid"));
        assertEquals("red", mapEvent.getJSONObject("segmentation").getString("color"));

        // Sent while the server is down, events stay queued and go out in order on the next flush.
        final ContextHolder queue = new ContextHolder(app);
        waitFor("all sent", () -> queue.getRequests().isEmpty());
        server.stop();
        EventSender2.postIntEvent("evt_1", "app", 1);
        waitFor("first queued", () -> queue.getRequests().size() == 1);
        EventSender2.postIntEvent("evt_2", "app", 1);
        waitFor("second queued", () -> queue.getRequests().size() == 2);
        final int before = mine(server.getEventRequests()).size();
        startServer();
        EventSender2.postIntEvent("evt_3", "app", 1);
        waitFor("queue flushed", () -> queue.getRequests().isEmpty()
                && keys(mine(server.getEventRequests())).contains("evt_3"));
        List<Map<String, String>> all = mine(server.getEventRequests());
        assertEquals(Arrays.asList("evt_1", "evt_2", "evt_3"), keys(all.subList(before, all.size())));
    }

    private static List<String> keys(List<Map<String, String>> requests) throws Exception {
        List<String> keys = new ArrayList<>();
        for (Map<String, String> request : requests) {
            if (request.containsKey("events")) {
                keys.add(event(request).getString("key"));
            }
        }
        return keys;
    }

    private static Map<String, String> request(List<Map<String, String>> requests, String key) throws Exception {
        for (Map<String, String> request : requests) {
            if (request.containsKey("events") && event(request).getString("key").equals(key)) {
                return request;
            }
        }
        throw new AssertionError("no request for " + key);
    }

    private static JSONObject campaign(String id, String type, long st) throws Exception {
        return new JSONObject().put("_id", id).put("t", type).put("st", st).put("data", new JSONObject().put("title", id));
    }

    @Test
    public void syncStoresCampaignsListsAndSettingsAndShowsTheTimedPush() throws Exception {
        // The start's sync ran while the device was unregistered; the next one, registered, runs.
        CommonPrefs.putBoolean("deviceFirstRegister", true, app);
        startServer();
        JSONObject push = campaign("p1", "PUSH", 120).put("allweek", true).put("allday", true)
                .put("data", new JSONObject().put("title", "Sale").put("text", "Today only"));
        server.setCampaigns(new JSONArray().put(push).put(campaign("i1", "IN-APP", 300))
                .put(campaign("r1", "RATING", 250)).put(campaign("s1", "SURVEY", 200))
                .put(campaign("f1", "FEEDBACK", 100))
                // Without a type the entry is skipped, its "st" with it.
                .put(new JSONObject().put("_id", "bad").put("st", 999)));
        server.setAtRisk(new JSONArray().put(campaign("a1", "IN-APP", 0)).put(campaign("a2", "IN-APP", 0)));
        server.setFunnel(new JSONArray().put(new JSONObject().put("_id", "u1")));
        server.setSettings(new JSONObject().put("videoSessionRecordState", true)
                .put("videoSessionRecordQuality", "mid").put("pushGlobalDiffTime", 60000));
        new RuleEngineScheduler(app).start();
        waitFor("timed push", () -> notification(app, "Sale") != null);
        quiet();

        assertEquals("-1", mine(server.getCombineRequests()).get(0).get("lastCampaignPullTime"));
        assertEquals(Arrays.asList("p1"), ids(CacheTable.EAppPushCmpTbl));
        assertEquals(Arrays.asList("i1"), ids(CacheTable.EAppInAppCmpTbl));
        assertEquals(Arrays.asList("r1"), ids(CacheTable.EAppRatingCmpTbl));
        assertEquals(Arrays.asList("s1"), ids(CacheTable.EAppSurveyCmpTbl));
        assertEquals(Arrays.asList("f1"), ids(CacheTable.EAppFeedbackCmpTbl));
        assertEquals(Arrays.asList("a1", "a2"), ids(CacheTable.EAppAtRiskCmpTbl));
        assertEquals(Arrays.asList("u1"), ids(CacheTable.EAppFunnelCmpTbl));
        assertEquals(300, CommonPrefs.getLong("lastCampaignPullTime", app));
        assertEquals("mid", CommonPrefs.getString("videoSessionRecordQuality", app));
        assertEquals(60000, CommonPrefs.getLong("pushGlobalDiffTime", app));
        assertEquals("Today only", notification(app, "Sale").extras.getString(Notification.EXTRA_TEXT));

        server.setCampaigns(new JSONArray().put(campaign("i1", "IN-APP", 400).put("d", false)
                .put("data", new JSONObject().put("title", "New")))
                .put(campaign("r1", "RATING", 50).put("d", true)));
        server.setAtRisk(new JSONArray().put(campaign("a3", "IN-APP", 0)));
        server.setFunnel(new JSONArray());
        new RuleEngineScheduler(app).start();
        waitFor("second sync", () -> CommonPrefs.getLong("lastCampaignPullTime", app) == 400);
        quiet();
        assertEquals("300", mine(server.getCombineRequests()).get(1).get("lastCampaignPullTime"));
        List<CachedApiCall> inApp = CacheDatabase.getInstance(app).query(CacheTable.EAppInAppCmpTbl, 0, "");
        assertEquals(1, inApp.size());
        assertEquals("New", new JSONObject(inApp.get(0).getData()).getJSONObject("data").getString("title"));
        assertTrue(ids(CacheTable.EAppRatingCmpTbl).isEmpty());
        assertEquals(Arrays.asList("a3"), ids(CacheTable.EAppAtRiskCmpTbl));
        assertTrue(ids(CacheTable.EAppFunnelCmpTbl).isEmpty());

        // The recording setting makes a resumed activity's window recorded.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(activity.getWindow().getCallback() instanceof WindowCallbackWrapper);
    }

    private void writePng(String path, int width, int height) throws Exception {
        File file = new File(cdn.getRoot(), path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void cachePush(String id, JSONObject data) throws Exception {
        CachedApiCall row = new CachedApiCall();
        row.setTableName(CacheTable.EAppPushCmpTbl.toString());
        row.setType(1L);
        row.setData(new JSONObject().put("_id", id).put("t", "PUSH").put("allweek", true).put("allday", true)
                .put("data", data).toString());
        CacheDatabase.getInstance(app).insert(row);
    }

    @Test
    public void pushImagesComeFromTheCdnAndAMissingOneBlocksTheShow() throws Exception {
        startServer();
        writePng("img/small.png", 16, 16);
        writePng("img/big.png", 64, 32);
        // A relative path is resolved against the CDN base; the big picture is given whole.
        cachePush("p-img", new JSONObject().put("title", "With images").put("ni", "/img/small.png")
                .put("eni", "https://cdn.campaign.example/img/big.png"));
        cachePush("p-missing", new JSONObject().put("title", "Missing").put("ni", "/img/none.png"));
        new TimeTickReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
        waitFor("push shown", () -> notification(app, "With images") != null);
        quiet();

        Notification shown = notification(app, "With images");
        Icon large = shown.getLargeIcon();
        assertEquals(16, large.getBitmap().getWidth());
        Bitmap picture = shown.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(64, picture.getWidth());
        assertEquals(32, picture.getHeight());
        assertNull(notification(app, "Missing"));
    }

    @Test
    public void responsesReachTheServerOrWaitInTheCacheForSync() throws Exception {
        CommonPrefs.putBoolean("deviceFirstRegister", true, app);
        startServer();
        new CampaignResponseTask(app, new ArrayList<>(Arrays.asList("c1", "c2")),
                SdkEnums.CampaignEvent.Type.CmpTypeRated, "4").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        quiet();
        JSONArray rated = new JSONObject(mine(server.getResponseRequests()).get(0).get("args")).getJSONArray("data");
        assertEquals(2, rated.length());
        assertEquals("c2", rated.getJSONObject(1).getString("campid"));
        JSONObject answer = rated.getJSONObject(0).getJSONArray("response").getJSONObject(0);
        assertEquals("4", answer.getString("value"));
        assertEquals(1000, answer.getInt("qid"));
        assertTrue(cachedCalls(SdkEnums.ApiCallType.ApiCallName.CMP_REPORTAPI).isEmpty());

        server.stop();
        JSONArray survey = new JSONArray().put(new JSONObject().put("campid", "s1").put("response",
                new JSONArray().put(new JSONObject().put("qid", "q1").put("value", "blue").put("extra", ""))));
        new CampaignResponseTask(app, new ArrayList<>(Arrays.asList("s1")),
                SdkEnums.CampaignEvent.Type.CmpTypeSurveyed, survey).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        quiet();
        assertEquals(1, cachedCalls(SdkEnums.ApiCallType.ApiCallName.CMP_REPORTAPI).size());

        startServer();
        Api.getInstance().sync();
        quiet();
        assertTrue(cachedCalls(SdkEnums.ApiCallType.ApiCallName.CMP_REPORTAPI).isEmpty());
        assertEquals(2, mine(server.getResponseRequests()).size());
        JSONArray replayed = new JSONObject(mine(server.getResponseRequests()).get(1).get("args")).getJSONArray("data");
        assertEquals(survey.toString(), replayed.toString());
    }

    @Test
    public void deviceUploadCarriesTokensPermissionsAndInterests() throws Exception {
        // A token kept from an older app version is not trusted: a fresh one is fetched.
        CommonPrefs.putString("lastFCMRegisterId", "stale-token", app);
        CommonPrefs.putInt("lastPushAppVersion", 1, app);
        PackageInfo music = new PackageInfo();
        music.packageName = "com.yg.billboard.top";
        shadowOf(app.getPackageManager()).installPackage(music);
        startServer();

        PushManager.getInstance(app).requestRegistration(SdkEnums.RegistrationType.All, false);
        waitFor("device uploads", () -> mine(server.getDeviceRequests()).size() == 2);
        quiet();
        // The two providers finish in either order; the later upload carries both tokens.
        JSONObject metrics = null;
        for (Map<String, String> request : mine(server.getDeviceRequests())) {
            JSONObject m = new JSONObject(request.get("metrics"));
            if (m.has("gcmid") && m.has("fcmid")) {
                metrics = m;
            }
        }
        assertNotNull(metrics);
        assertEquals(InstanceID.getInstance(app).getToken("sender-1234", "GCM"), metrics.getString("gcmid"));
        assertEquals(FirebaseInstanceId.getInstance().getToken("sender-1234", "FCM"), metrics.getString("fcmid"));
        assertTrue(metrics.getJSONObject("permissions").getBoolean("RECEIVE_BOOT_COMPLETED"));
        assertEquals(new JSONArray().put("MusicLover").toString(), metrics.getJSONArray("interests").toString());
        assertEquals("test-app-key", mine(server.getDeviceRequests()).get(0).get("app_key"));
    }
}
