/*
 * Exercises bridge calls that talk to a local HTTP backend: photo pick with upload, file send,
 * voice recording, image download, package install and update check. setUp writes fixture files
 * into a temporary folder, starts a server, loaded by class name, with that folder as its root on
 * a free port, and points the app at it through the app.server system property before MainActivity
 * is built. Background jobs post their answers back through the main looper, so tests wait with
 * await, which sleeps and idles the looper until a condition holds. tearDown stops the server and
 * clears the property so each test runs against its own server.
 */
package app.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.device.ImageUtil;
import app.jsbridge.JsBridge;
import app.jsbridge.WebConfig;

import com.sun.net.httpserver.HttpServer;
import com.telvinex.datingcool.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    /**
     * OK and NO are the bridge's immediate answers for an accepted and a refused call.
     */
    static final String OK = "[\"true\",\"\"]", NO = "[\"false\",\"\"]";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    HttpServer server;
    String base;
    Application app = RuntimeEnvironment.getApplication();
    MainActivity act;
    JsBridge bridge;
    ShadowWebView web;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its path strategies in a static cache keyed by authority; clearing it
        // stops a strategy built in an earlier test from being reused.
        java.lang.reflect.Field c = FileProvider.class.getDeclaredField("sCache");
        c.setAccessible(true);
        ((java.util.Map<?, ?>) c.get(null)).clear();
        File root = tmp.getRoot();
        new File(root, "app").mkdir();
        // These fixtures have known bytes that the download tests compare after saving: pkg.apk
        // for install and update, pic.png for downloadImg.
        Files.write(new File(root, "app/pkg.apk").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(root, "pic.png").toPath(), new byte[]{4, 5});
        // Port 0 lets the system choose a free port, which is read back from the server address to
        // build base.
        server = (HttpServer) Class.forName("BackendServer").getMethod("start", File.class, int.class).invoke(null, root, 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("app.server", base);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(MainActivity.webView);
        bridge = (JsBridge) web.getJavascriptInterface("JsBridge");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("app.server");
    }

    static void await(BooleanSupplier c) throws Exception {
        // 250 tries of 20 ms give about five seconds; the final assert fails the test if the
        // condition is still false then.
        for (int i = 0; i < 250 && !c.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(c.getAsBoolean());
    }

    boolean js(String start, String part) {
        // Matching by prefix and substring lets answers with generated parts, such as upload
        // paths, be checked in part; an empty start matches any script.
        String s = web.getLastEvaluatedJavascript();
        return s != null && s.startsWith(start) && s.contains(part);
    }

    @Test
    public void photoPickCameraPhotoIsUploadedGalleryOpensCancelAnswersFalse() throws Exception {
        shadowOf(app).grantPermissions("");
        assertEquals(OK, bridge.PhotoPick("{\"callback\":\"cb\"}"));
        // Item 0 is the camera: it starts an image capture with request code 0, and the test
        // writes the capture file itself before returning RESULT_OK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult cam = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(0, cam.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        Files.write(new File(ImageUtil.capturePath).toPath(), "jpg".getBytes());
        shadowOf(act).receiveResult(cam.intent, Activity.RESULT_OK, null);
        // The answer carries a server path under /uploads/ and the local capture path, and the
        // single file in the uploads folder holds the captured bytes.
        await(() -> js("cb('[\"true\",{", "\"serverpath\":\"/uploads/") && js("", ImageUtil.capturePath));
        assertArrayEquals("jpg".getBytes(), Files.readAllBytes(new File(tmp.getRoot(), "uploads").listFiles()[0].toPath()));
        bridge.PhotoPick("{\"callback\":\"cb\"}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Item 1 opens the gallery with request code 1, and item 2 cancels; the cancel answer
        // arrives as a loaded URL rather than an evaluated script.
        assertEquals(1, shadowOf(act).getNextStartedActivityForResult().requestCode);
        bridge.PhotoPick("{\"callback\":\"cb\"}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(getMainLooper()).idle();
        assertEquals("cb('" + NO + "')", web.getLastLoadedUrl());
    }

    @Test
    public void sendFileRefusesEmptyPathOrNoNetworkAndReportsMissingFileAndFailedUpload() throws Exception {
        // An empty path is refused at once, while a missing file is accepted and then answers
        // false with that path.
        assertEquals(NO, bridge.sendFile("", "Image", "cb"));
        assertEquals(OK, bridge.sendFile("/none.jpg", "Image", "cb"));
        await(() -> "cb('[\"false\",\"/none.jpg\"]')".equals(web.getLastLoadedUrl()));
        String f = tmp.newFile("a.jpg").getPath();
        // Port 1 has no listener, so the upload fails and the callback gets false with the file
        // path.
        System.setProperty("app.server", "http://127.0.0.1:1");
        bridge.sendFile(f, "Image", "cb");
        await(() -> ("cb('[\"false\",\"" + f + "\"]')").equals(web.getLastLoadedUrl()));
        // With no active network the call is refused before any upload starts.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(NO, bridge.sendFile(f, "Image", "cb"));
    }

    @Test
    public void voiceRecordsAndUploadsWithTimeButRefusesOverTenMinutes() throws Exception {
        shadowOf(app).grantPermissions("");
        JsBridge.mRecorder = null;
        assertEquals(OK, bridge.startVoice());
        // Moving the start time back 3000 ms makes saveVoice report a length of 3 whole seconds.
        JsBridge.mPttRecordTime -= 3000;
        assertEquals("[\"true\",{\"time\":3}]", bridge.saveVoice("{\"callback\":\"vb\"}"));
        await(() -> js("vb('[\"true\",{", "/uploads/") && js("", JsBridge.mPttFile.getPath()));
        assertEquals(OK, bridge.startVoice());
        // 601,000 ms since start is over ten minutes, and cancelVoice then answers NO.
        JsBridge.mPttRecordTime = System.currentTimeMillis() - 601_000;
        assertEquals(NO, bridge.cancelVoice());
    }

    @Test
    public void downloadImgWaitsForPermissionRequest7ThenSavesIntoAppFolder() throws Exception {
        String url = base + "/pic.png";
        bridge.downloadImg("{\"url\":\"" + url + "\"}");
        // Until permission is granted, the URL is held in WebConfig.pendingImageUrl; the result
        // for request code 7 with both grants set to 0 resumes the download.
        assertEquals(url, WebConfig.pendingImageUrl);
        shadowOf(app).grantPermissions("");
        act.onRequestPermissionsResult(7, new String[]{"", ""}, new int[]{0, 0});
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Datingcool");
        // After the toast, the app folder under Pictures holds exactly one file with the served
        // bytes, and a media scanner broadcast names that file's path.
        await(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(saved[0].toPath()));
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved[0].getPath(), scan.getData().getPath());
    }

    @Test
    public void downInstallNeedsAddressThenOpensInstallerAtOnce() throws Exception {
        // Without downurl the call answers NO and shows a toast; with it, installtype 1 opens the
        // installer as soon as the download finishes.
        assertEquals(NO, bridge.downInstall("{}"));
        assertEquals("接口参数【下载地址】未传入", ShadowToast.getTextOfLatestToast());
        assertEquals(OK, bridge.downInstall("{\"downurl\":\"" + base + "/app/pkg.apk\",\"filename\":\"pkg\",\"installtype\":1}"));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The installer gets a content URI from the app's FileProvider and the APK MIME type, and
        // the file is saved in the app's external Downloads folder as filename plus .apk.
        assertTrue(i.getDataString().startsWith("content://com.telvinex.datingcool.fileprovider/"));
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(
                new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "pkg.apk").toPath()));
    }

    @Test
    public void updateCheckAtStartDownloadsNewerManualSaysUpToDateOrFailed() throws Exception {
        File answer = new File(tmp.getRoot(), "app/update.json");
        Files.writeString(answer.toPath(), "{\"version\":2,\"downurl\":\"" + base
                + "/app/pkg.apk\",\"filename\":\"pkg\",\"installtype\":0}");
        // Both flags are reset so the progress-100 callback runs the startup update check again.
        MainActivity.startupChecked = false;
        MainActivity.hasPendingUrl = false;
        web.getWebChromeClient().onProgressChanged(MainActivity.webView, 100);
        // idleFor advances the main looper a second so delayed tasks run; a newer version with
        // installtype 0 downloads in the background and shows one notification.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> shadowOf(app.getSystemService(NotificationManager.class)).size() == 1);
        // A version that is not newer gives the up-to-date toast, and an unparseable answer gives
        // the failure toast.
        Files.writeString(answer.toPath(), "{\"version\":1}");
        assertEquals(OK, bridge.AppUpdate());
        await(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        Files.writeString(answer.toPath(), "oops");
        bridge.AppUpdate();
        await(() -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
