/*
 * Robolectric tests of bridge calls that drive device services: notifications and their receiver,
 * beep and vibration, shake detection, screen capture and recording through
 * MediaProjectionService, location, geocoding and the permission grant. Each test calls the
 * JsBridge instance taken from the WebView, then checks the shadow services and the script or URL
 * the WebView received. web() runs the main looper before reading the shadow, because bridge
 * answers are posted there.
 */
package app.device;

import static android.app.Activity.RESULT_OK;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import androidx.appcompat.app.AlertDialog;
import app.jsbridge.JsBridge;
import app.service.LocationClient;
import com.alibaba.fastjson.JSON;
import com.mob.MobSDK;
import com.tencent.map.geolocation.TencentLocation;
import com.telvinex.datingcool.*;
import com.telvinex.network.NotificationBroadcastReceiver;
import com.telvinex.service.MediaProjectionService;
import java.lang.reflect.Proxy;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * The bridge's success answer with an empty payload.
     */
    static final String OK = "[\"true\",\"\"]";
    Application app;
    MainActivity act;
    JsBridge js;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = (JsBridge) web().getJavascriptInterface("JsBridge");
    }

    ShadowWebView web() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(MainActivity.webView);
    }

    int tones() {
        return ShadowToneGenerator.getPlayedTones().size();
    }

    @Test
    public void pushNotifyPostsAndReceiverHandlesTapAndDismissal() {
        // Static notifier state survives between tests, so it is cleared first.
        PushNotifyUtil.notificationManager = null;
        PushNotifyUtil.notificationCount = 0;
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        assertEquals(OK, js.pushNotify("{\"msgtitle\":\"T\",\"msg\":\"M\",\"targetUrl\":\"https://example.test/x\"}"));
        Notification n = nm.getAllNotifications().get(0);
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals("channel_id", n.getChannelId());
        // The first notification also broadcasts a badge count of one.
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(1, badge.getIntExtra("badge_count", 0));
        // Tapping sends the content intent: it loads the target URL, starts MainActivity and
        // resets the count; the delete intent then resets a count of 4 to 0.
        new NotificationBroadcastReceiver().onReceive(app, shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("https://example.test/x", web().getLastLoadedUrl());
        assertEquals(MainActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, PushNotifyUtil.notificationCount);
        PushNotifyUtil.notificationCount = 4;
        new NotificationBroadcastReceiver().onReceive(app, shadowOf(n.deleteIntent).getSavedIntent());
        assertEquals(0, PushNotifyUtil.notificationCount);
        js.pushNotify("{\"targetUrl\":\"https://example.test/y\"}");
        // The two notifications keep their own target URLs, x and y, so the second did not
        // overwrite the first's content intent.
        assertEquals(2, nm.getAllNotifications().stream().map(m -> shadowOf(m.contentIntent).getSavedIntent().getStringExtra("TARGETURL")).distinct().count());
        // With notifications disabled a dialog appears instead, and its positive button opens the
        // app's notification settings.
        nm.setNotificationsEnabled(false);
        js.pushNotify("{}");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        web();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(act).getNextStartedActivity().getAction());
    }

    @Test
    public void playBeep2VibrateBeepsVibratesBothOrNeither() {
        ShadowVibrator v = shadowOf(app.getSystemService(Vibrator.class));
        js.playBeep2Vibrate("{\"type\":\"0\"}");
        assertEquals(0, tones());
        assertFalse(v.isVibrating());
        assertEquals(OK, js.playBeep2Vibrate("{\"type\":\"1\"}"));
        assertEquals(1, tones());
        assertFalse(v.isVibrating());
        js.playBeep2Vibrate("{\"type\":\"2\"}");
        assertEquals(1, tones());
        assertTrue(v.isVibrating());
        assertEquals(200, v.getMilliseconds());
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertFalse(v.isVibrating());
        js.playBeep2Vibrate("{\"type\":\"3\"}");
        assertEquals(2, tones());
        assertTrue(v.isVibrating());
    }

    @Test
    public void shakePastThresholdBeepsVibratesAndAnswersUntilStopped() throws Exception {
        ShadowSensorManager sm = shadowOf(app.getSystemService(SensorManager.class));
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sm.addSensor(acc);
        assertEquals(OK, js.startShakeForCP("{\"callback\":\"onShake\"}"));
        assertTrue(sm.hasListener(js.shakeDetector, acc));
        // Readings of 1, 3000 and 3001 arrive 100 ms apart: 1 plays no tone, 3000 plays one, and
        // 3001 adds none.
        for (float x : new float[] {1, 3000, 3001}) {
            Thread.sleep(100);
            sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {x, 0, 0}).build());
            assertEquals(x == 1 ? 0 : 1, tones());
        }
        // The shake answer goes to the callback named in startShakeForCP.
        assertEquals("onShake('[\"true\",{}]')", web().getLastEvaluatedJavascript());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(OK, js.stopShakeForCP());
        assertTrue(sm.getListeners().isEmpty());
        js.startShakeForCP("{}");
        assertTrue(sm.hasListener(js.shakeDetector, acc));
        // A second activity's detector is unregistered when that activity is destroyed.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().jsBridge.startShakeForCP("{}");
        ShakeDetector d = c.get().jsBridge.shakeDetector;
        c.destroy();
        assertFalse(sm.hasListener(d));
    }

    @Test
    public void screenCaptureAndRecorderStartMediaProjectionService() {
        shadowOf(app).grantPermissions("");
        ScreenRecorder.instance = null;
        ShadowActivity sa = shadowOf(act);
        String[] titles = {"截屏通知", "录屏通知"};
        // Code 2 is screenCapture and code 3 the recorder's start; each asks for a result with
        // that code, and returning RESULT_OK routes it through onActivityResult to the service.
        for (int code = 2; code <= 3; code++) {
            assertEquals(OK, code == 2 ? js.screenCapture() : js.screenRecorder("{\"type\":\"start\"}"));
            ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
            assertEquals(code, r.requestCode);
            sa.receiveResult(r.intent, RESULT_OK, new Intent("granted"));
            Intent svc = sa.getNextStartedService();
            assertEquals(MediaProjectionService.class.getName(), svc.getComponent().getClassName());
            assertEquals(code, svc.getIntExtra("requestCode", 0));
            assertEquals(RESULT_OK, svc.getIntExtra("resultCode", 0));
            assertEquals("granted", ((Intent) svc.getParcelableExtra("data")).getAction());
            assertEquals(MainApplication.getAppName(act), svc.getStringExtra("filePath"));
            MediaProjectionService s = Robolectric.buildService(MediaProjectionService.class, svc).create().startCommand(0, 1).get();
            // Each code leads the service to a foreground notification with its own expected
            // title.
            assertEquals(titles[code - 2], shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        }
        // A start with a null intent returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(MediaProjectionService.class).create().get().onStartCommand(null, 0, 2));
        for (String t : new String[] {"pause", "resume", "stop"}) {
            assertEquals(OK, js.screenRecorder("{\"type\":\"" + t + "\"}"));
        }
        // After pause, resume and stop the recorder's started flag is false.
        assertFalse(ScreenRecorder.getInstance().started.get());
    }

    @Test
    public void currentLocationAnswersFixOrError() {
        shadowOf(app).grantPermissions("");
        LocationClient.instance = null;
        assertEquals(OK, js.CurrentLocation("{\"callback\":\"loc\"}"));
        // A proxy location: double getters return 22.5 for latitude and 113.9 otherwise, and every
        // other method returns its own name, so each string field in the answer shows which getter
        // filled it, e.g. city is "getCity".
        TencentLocation fix = (TencentLocation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {TencentLocation.class}, (p, m, a) -> m.getReturnType() == double.class
                        ? (m.getName().equals("getLatitude") ? 22.5 : 113.9) : m.getName());
        LocationClient.instance.onLocationChanged(fix, 0, "");
        String s = web().getLastEvaluatedJavascript();
        assertTrue(s.startsWith("loc('"));
        assertEquals(JSON.parseObject("{\"flag\":\"true\",\"latitude\":22.5,\"longitude\":113.9,\"addr\":[\"getAddress\"],"
                + "\"country\":\"getNation\",\"province\":\"getProvince\",\"city\":\"getCity\",\"district\":\"getDistrict\","
                + "\"street\":\"getStreet\"}"), JSON.parseObject(s.substring(5, s.length() - 2)));
        // A nonzero error code sends an error object to the callback through loadUrl and shows the
        // code and reason in a toast.
        LocationClient.instance.onLocationChanged(fix, 4, "bad");
        assertEquals("loc('{\"msg\":\"error\"}')", web().getLastLoadedUrl());
        assertEquals("4:bad]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void address2geoAnswersFailureToCallback() {
        // The call itself answers OK; the failure answer reaches the "geo" callback through the
        // WebView.
        assertEquals(OK, js.address2geo("{\"city\":\"c\",\"address\":\"a\",\"callback\":\"geo\"}"));
        assertEquals("geo('[\"false\",\"\"]')", web().getLastLoadedUrl());
    }

    @Test
    public void userAuthStoresGrantAndAsksForMissingPermissions() {
        // With every permission granted, userAuth requests nothing, stores USERAUTH as "1" and
        // sets MobSDK.policyGranted; denying permissions[2] makes it request the whole list.
        MobSDK.policyGranted = null;
        shadowOf(app).grantPermissions(Permissions.permissions);
        assertEquals(OK, js.userAuth());
        assertNull(shadowOf(act).getLastRequestedPermission());
        assertEquals("1", app.getSharedPreferences("userdata", 0).getString("USERAUTH", null));
        assertTrue(MobSDK.policyGranted);
        shadowOf(app).denyPermissions(Permissions.permissions[2]);
        js.userAuth();
        assertArrayEquals(Permissions.permissions, shadowOf(act).getLastRequestedPermission().requestedPermissions);
    }
}
