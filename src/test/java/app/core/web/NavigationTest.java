/*
 * Robolectric tests of navigation in MainActivity: the back key, the back button and the bridge's
 * GoBack; link routing in UrlWebViewClient; the switch from splash to WebView with its one-time
 * startup check; and the pending URL. setUp starts a local HTTP server on a free port, points the
 * "app.server" system property at it, and counts its requests in hits, so the startup request can
 * be seen. MainActivity's static flags are reset before each activity is built, because static
 * state outlives the previous test's activity.
 */
package app.core.web;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.jsbridge.JsBridge;

import com.sun.net.httpserver.HttpServer;
import com.telvinex.datingcool.MainActivity;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    MainActivity activity;
    WebView wv;
    ShadowWebView sw;
    HttpServer server;
    /**
     * An array so the server's lambda can increment it.
     */
    int[] hits = {0};

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; every request gets an empty 204 reply.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            hits[0]++;
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        server.start();
        System.setProperty("app.server", "http://127.0.0.1:" + server.getAddress().getPort());
        MainActivity.hasPendingUrl = false;
        MainActivity.pendingUrl = "";
        MainActivity.startupChecked = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        wv = MainActivity.webView;
        sw = shadowOf(wv);
    }

    @After
    public void tearDown() {
        System.clearProperty("app.server");
        server.stop(0);
    }

    void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    boolean backShown() {
        return MainActivity.backButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Builds a minimal main-frame request with a user gesture and calls shouldOverrideUrlLoading
     * directly; true means the client handled the link itself.
     */
    boolean open(String url) {
        return new UrlWebViewClient().shouldOverrideUrlLoading(wv, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return null; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    @Test
    public void backKeyButtonAndBridgeGoBack() {
        // With home plus two pages in history, the back key steps to /1 and keeps the back button
        // shown; the bridge's GoBack then reaches home after the main looper runs, which hides the
        // button.
        String home = wv.getUrl();
        sw.pushEntryToHistory(home);
        sw.pushEntryToHistory("https://a.test/1");
        sw.pushEntryToHistory("https://a.test/2");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
        assertEquals("https://a.test/1", wv.getUrl());
        assertTrue(backShown());
        assertEquals("[\"true\",\"\"]", ((JsBridge) sw.getJavascriptInterface("JsBridge")).GoBack());
        idle(0);
        assertEquals(home, wv.getUrl());
        assertFalse(backShown());
        // local page: the page script goes back
        MainActivity.setBackVisible(true);
        MainActivity.backButton.performClick();
        assertEquals("window.JsInterace.vue_back()", sw.getLastEvaluatedJavascript());
        assertFalse(backShown());
        // Only the key and the bridge called goBack; the button click on the local page ran the
        // page's script instead, so the count stays at two.
        assertEquals(2, sw.getGoBackInvocations());
    }

    @Test
    public void linksStayInWebViewOrGoToApps() {
        assertTrue(open("https://a.test/x"));
        assertEquals("https://a.test/x", sw.getLastLoadedUrl());
        assertTrue(backShown());
        assertTrue(open("file:///android_asset/p.html"));
        assertEquals("file:///android_asset/p.html", sw.getLastLoadedUrl());
        assertFalse(backShown());
        assertTrue(open("tel:123"));
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("tel:123", i.getDataString());
        assertTrue(open("weixin://pay"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("file:///android_asset/p.html", sw.getLastLoadedUrl());
        // Makes startActivity fail when no activity resolves the intent, so the sms: link reaches
        // the not-installed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(open("sms:123"));
        assertEquals("未检测到您安装了该应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstPageShowsWebViewAndChecksUpdateOnce() throws Exception {
        WebChromeClient c = sw.getWebChromeClient();
        // Progress 80 never switches pages; after progress 100 the switch lands between 900 ms and
        // 1000 ms.
        c.onProgressChanged(wv, 80);
        idle(2000);
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        c.onProgressChanged(wv, 100);
        idle(900);
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        idle(100);
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        assertTrue(MainActivity.startupChecked);
        // The startup request is made off the main thread, so this polls up to 250 times 20 ms,
        // about 5 seconds, for the first server hit.
        for (int n = 0; n < 250 && hits[0] == 0; n++) Thread.sleep(20);
        // A second full load after going back to page 0 switches pages again, but the server count
        // stays at one, so the check runs only once.
        MainActivity.viewPager.setCurrentItem(0);
        c.onProgressChanged(wv, 100);
        idle(1000);
        Thread.sleep(300);
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        assertEquals(1, hits[0]);
    }

    @Test
    public void pendingUrlLoadsAfterFirstPage() {
        // A null WebView makes loadUrlOnUiThread park the address; the real WebView is restored
        // before progress is reported.
        MainActivity.webView = null;
        MainActivity.loadUrlOnUiThread(MainActivity.webView, "https://a.test/p");
        MainActivity.webView = wv;
        assertTrue(MainActivity.hasPendingUrl);
        sw.getWebChromeClient().onProgressChanged(wv, 100);
        idle(1000);
        assertEquals("https://a.test/p", sw.getLastLoadedUrl());
        assertFalse(MainActivity.hasPendingUrl);
        assertEquals("", MainActivity.pendingUrl);
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        assertFalse(MainActivity.startupChecked);
    }
}
