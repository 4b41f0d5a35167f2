/*
 * Checks the bridge's share flow and the HTTP request helpers of the share SDK package against a
 * local server. share calls shareMsg, idles the looper and clicks the only item of the dialog it
 * opens; the chosen entry starts a system chooser that sent unpacks, and the page learns the
 * outcome through success, error or cancel scripts. serve starts a server on a free port that
 * records each request's method, query, content type, X-H header and body in got and answers "ok".
 * Later tests compare got entry by entry, so the order of calls matters, and the static
 * ShareSDK.apiEvents list is cleared before counting.
 */
package cn.sharesdk;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.jsbridge.JsBridge;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.a.b_2;
import com.mob.tools.network.*;
import com.sun.net.httpserver.HttpServer;
import com.telvinex.datingcool.MainActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    HttpServer server;
    /**
     * got holds one line per request in arrival order, with "null" where a query or header is
     * absent.
     */
    List<String> got = new ArrayList<>();

    @After
    public void stop() {
        // Only tests that call serve create a server, so the share test leaves it null.
        if (server != null) server.stop(0);
    }

    String share(String img) {
        JsBridge js = (JsBridge) shadowOf(MainActivity.webView).getJavascriptInterface("JsBridge");
        assertEquals("[\"true\",\"\"]", js.shareMsg("{\"shareUrl\":\"http://s/u\",\"sharemsgTitle\":\"T\",\"sharemsgText\":\"X\",\"shareimgPath\":\"" + img + "\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is expected to offer one entry, which is clicked at index 0.
        assertEquals(1, d.getListView().getCount());
        shadowOf(d).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(MainActivity.webView).getLastEvaluatedJavascript();
    }

    Intent sent(MainActivity act) {
        Intent c = shadowOf(act).getNextStartedActivity();
        assertEquals(ACTION_CHOOSER, c.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, which carries the subject and
        // text.
        Intent i = c.getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_SEND, i.getAction());
        assertEquals("T", i.getStringExtra(EXTRA_SUBJECT));
        assertEquals("X", i.getStringExtra(EXTRA_TEXT));
        return i;
    }

    @Test
    public void shareMsgChooserMoreAndCallbacks() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        File f = File.createTempFile("img", ".png");
        assertEquals("window.JsInterace.sharesuccessback()", share(f.getPath()));
        Intent i = sent(act);
        assertEquals("image/*", i.getType());
        assertEquals(Uri.fromFile(f), i.getParcelableExtra(EXTRA_STREAM));
        // A remote URL, a path with no file and an empty path all fall back to text/plain with no
        // stream.
        for (String img : new String[] {"https://s/a.png", f.getPath() + "x", ""}) {
            share(img);
            i = sent(act);
            assertEquals("text/plain", i.getType());
            assertNull(i.getExtras().get(EXTRA_STREAM));
        }
        // With checkActivities(true) Robolectric throws when no activity resolves the intent, so
        // the chooser start fails and the error script runs.
        shadowOf(act.getApplication()).checkActivities(true);
        // no app takes the share: the entry throws
        assertEquals("window.JsInterace.shareerrorback()", share(""));
        shadowOf(act.getApplication()).checkActivities(false);
        share("");
        // Cancelling the dialog instead of choosing an item leads to the cancel script.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.JsInterace.sharecancleback()", shadowOf(MainActivity.webView).getLastEvaluatedJavascript());
    }

    String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            got.add(x.getRequestMethod() + " " + x.getRequestURI().getQuery() + " " + x.getRequestHeaders().getFirst("Content-Type")
                    + " " + x.getRequestHeaders().getFirst("X-H") + " " + new String(x.getRequestBody().readAllBytes()));
            // The length 2 matches the "ok" body.
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("ok".getBytes());
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/p";
    }

    static ArrayList<KVPair<String>> kv(String k, String v) {
        return new ArrayList<>(List.of(new KVPair<>(k, v)));
    }

    @Test
    public void requestFormsReachServer() throws Exception {
        String u = serve();
        b_2 b = b_2.a();
        File f = File.createTempFile("upl", ".txt");
        Files.writeString(f.toPath(), "FILE");
        NetworkHelper.NetworkTimeOut t = new NetworkHelper.NetworkTimeOut();
        t.connectionTimeout = t.readTimeout = 5000;
        String[] raw = new String[1];
        ShareSDK.apiEvents.clear();
        // Each request carries a name and a code, which are expected in ShareSDK.apiEvents as
        // name:code in call order.
        assertEquals("ok", b.a(u, kv("k", "v w"), "g", 1));
        assertEquals("ok", b.b(u, kv("k", "v"), "f", 2));
        assertEquals("ok", b.a(u, kv("k", "v"), new KVPair<>("file", f.getPath()), "m", 3));
        assertEquals("ok", b.b(u, kv("k", "v"), kv("X-H", "h"), t, "j", 4));
        // The raw-body request hands the response stream to the callback, so the body is read from
        // raw instead of a return value.
        b.a(u, kv("k", "v"), new HTTPPart("RAW".getBytes()), in -> raw[0] = new String(in.readAllBytes()), "r", 5);
        assertEquals("ok", raw[0]);
        // The first request is a GET whose query encodes the space as +; later lines expect a form
        // post, a multipart post with a boundary carrying field and file parts, a JSON body with
        // the X-H header, and raw bytes as octet-stream with the pairs in the query.
        assertEquals("GET k=v+w null null ", got.get(0));
        assertEquals("POST null application/x-www-form-urlencoded null k=v", got.get(1));
        assertTrue(got.get(2), got.get(2).matches("(?s)POST null multipart/form-data; boundary=\\S+ null .*name=\"k\"\r\n\r\nv\r\n"
                + ".*name=\"file\"; filename=\"" + f.getName() + "\".*\r\n\r\nFILE\r\n.*"));
        assertEquals("POST null application/json h {\"k\":\"v\"}", got.get(3));
        assertEquals("POST k=v application/octet-stream null RAW", got.get(4));
        assertEquals(List.of("g:1", "f:2", "m:3", "j:4", "r:5"), ShareSDK.apiEvents);
    }

    @Test
    public void apiEventOnlyWithTypeAndPositiveCode() throws Exception {
        String u = serve();
        ShareSDK.apiEvents.clear();
        // All five requests reach the server, but an event is recorded only for a non-empty name
        // with a positive code, here just e:1.
        b_2.a().a(u, null, "", 5);
        b_2.a().a(u, null, null, 5);
        b_2.a().a(u, null, "e", 0);
        b_2.a().a(u, null, "e", -1);
        b_2.a().a(u, null, "e", 1);
        assertEquals(List.of("e:1"), ShareSDK.apiEvents);
        assertEquals(5, got.size());
    }
}
