/*
 * Robolectric tests of JsBridge methods that answer directly with a two-item JSON array whose
 * first item is "true" or "false". Each test builds MainActivity and takes the bridge from its
 * WebView. j() turns single quotes into double quotes so JSON arguments stay readable, and last()
 * runs the main looper before returning the WebView's last loaded URL, where posted callbacks
 * land.
 */
package app.jsbridge;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.net.NetworkInfo.DetailedState.*;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static app.util.PermissionUtil.formatSize;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.telvinex.datingcool.MainActivity;
import com.telvinex.datingcool.MainApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
    /**
     * Failure answer with an empty payload.
     */
    static final String OK = "[\"true\",\"\"]", NO = "[\"false\",\"\"]";
    MainActivity act;
    JsBridge js;

    @Before
    public void start() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = (JsBridge) shadowOf(MainActivity.webView).getJavascriptInterface("JsBridge");
    }

    static String j(String s) {
        return s.replace('\'', '"');
    }

    static String last() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }

    @Test
    public void decimalArithmetic() {
        // 0.1 + 0.2 comes back as exactly 0.3, so the sums are not plain double arithmetic.
        assertEquals("[\"true\",0.3]", js.add(j("{'num1':0.1,'num2':0.2}")));
        assertEquals("[\"true\",0.2]", js.sub(j("{'num1':0.3,'num2':0.1}")));
        assertEquals("[\"true\",3.3]", js.mul(j("{'num1':1.1,'num2':3}")));
        // num3 sets the decimal places: 2/3 to two places gives 0.67, while 5/2 with no num3 comes
        // back as 3.0 (2.5 rounded up); a zero divisor or a negative num3 gives NO.
        assertEquals("[\"true\",0.67]", js.div(j("{'num1':2,'num2':3,'num3':2}")));
        assertEquals("[\"true\",3.0]", js.div(j("{'num1':5,'num2':2}")));
        assertEquals(NO, js.div(j("{'num1':1,'num2':0}")));
        assertEquals(NO, js.div(j("{'num1':1,'num2':3,'num3':-1}")));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void deviceAndAppFacts() {
        shadowOf(act.getApplication()).grantPermissions("");
        var info = JSON.parseArray(js.GetAppInfo()).getJSONObject(1);
        assertEquals("Android", info.get("appType"));
        assertEquals("1.0", info.get("appVersion"));
        // xhdpi means a density of 2, so 10 dp gives 20 px; text that is not a number gives NO.
        assertEquals("[\"true\",20]", js.dp2px("10"));
        assertEquals(NO, js.dp2px("ten"));
        for (String s : new String[] {js.getServer(), js.Getappurl(), js.Display("", "", ""), js.setNavbarVisiable(""), js.setTab("")}) {
            assertEquals(OK, s);
        }
    }

    /**
     * A connected or disconnected NetworkInfo of the given type.
     */
    static NetworkInfo net(int type, boolean on) {
        return ShadowNetworkInfo.newInstance(on ? CONNECTED : DISCONNECTED, type, 0, true, on);
    }

    void nets(boolean wifi, boolean mobile) {
        var cm = shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setNetworkInfo(TYPE_WIFI, net(TYPE_WIFI, wifi));
        cm.setNetworkInfo(TYPE_MOBILE, net(TYPE_MOBILE, mobile));
        // The active network is wifi when wifi is on, mobile when only mobile is on, and null when
        // neither is.
        cm.setActiveNetworkInfo(wifi || mobile ? net(wifi ? TYPE_WIFI : TYPE_MOBILE, true) : null);
    }

    @Test
    public void currentNetworkKinds() {
        nets(false, false);
        // Answers 0 with no network, 1 for wifi and 2 for mobile; with both marked connected the
        // call fails.
        assertEquals("[\"true\",0]", js.GetCurrentNet());
        nets(true, false);
        assertEquals("[\"true\",1]", js.GetCurrentNet());
        nets(false, true);
        assertEquals("[\"true\",2]", js.GetCurrentNet());
        nets(true, true);
        assertEquals(NO, js.GetCurrentNet());
    }

    @Test
    public void signedInUser() {
        // login keeps the user id in memory and the name in sysdata preferences; autologin
        // rebuilds currentUser from storage, and after logout clears CUSERID to "" it leaves
        // currentUser null.
        assertEquals(OK, js.login(j("{'cuserid':'u7','username':'Ann'}")));
        assertEquals("[\"true\",{\"userId\":\"u7\"}]", js.getCurrentUser());
        assertEquals("Ann", act.getSharedPreferences("sysdata", 0).getString("USERNAME", null));
        MainApplication.instance.currentUser = null;
        assertEquals(OK, js.autologin());
        assertEquals("u7", MainApplication.instance.currentUser.userId);
        assertEquals(OK, js.logout());
        assertEquals(NO, js.getCurrentUser());
        assertEquals("", act.getSharedPreferences("sysdata", 0).getString("CUSERID", null));
        js.autologin();
        assertNull(MainApplication.instance.currentUser);
    }

    @Test
    public void storedValues() {
        // The first-run value is "1" when nothing is stored, and a stored "0" is returned as is.
        assertEquals("[\"true\",\"1\"]", js.getisFirstRun());
        act.getSharedPreferences("sysdata", 0).edit().putString("", "0").commit();
        assertEquals("[\"true\",\"0\"]", js.getisFirstRun());
        assertEquals(OK, js.SetXyjKey(j("{'':'k','xyjValue':'v'}")));
        assertEquals("v", act.getSharedPreferences("userdata", 0).getString("k", null));
        // The value stored in userdata preferences is read back by getXyjKey, which takes its key
        // from the hasSend field.
        assertEquals("[\"true\",\"v\"]", js.getXyjKey(j("{'hasSend':'k'}")));
    }

    @Test
    public void windowAndStatusBar() {
        js.copyToClipboard(j("{'str':'hi'}"));
        ClipboardManager cb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi", cb.getPrimaryClip().getItemAt(0).getText());
        js.setScreenOrientation(j("{'type':'landscape'}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
        // "#FF0000" parses to opaque red, 0xFFFF0000; text that does not parse as a colour gives
        // NO.
        assertEquals(OK, js.setStatusBar(j("{'hasSend':'#FF0000'}")));
        assertEquals(0xFFFF0000, act.getWindow().getStatusBarColor());
        assertEquals(NO, js.setStatusBar(j("{'hasSend':'red!'}")));
        View decor = act.getWindow().getDecorView();
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // "1" sets the light status bar flag and "0" clears it.
        js.setStatusBarLightMode(j("{'str':'1'}"));
        assertEquals(light, decor.getSystemUiVisibility() & light);
        js.setStatusBarLightMode(j("{'str':'0'}"));
        assertEquals(0, decor.getSystemUiVisibility() & light);
        // Type 0 adds FLAG_FULLSCREEN and type 1 clears it; a repeated type 1 leaves it cleared.
        js.show2hideStatusBar(j("{'type':'0'}"));
        assertEquals(FLAG_FULLSCREEN, act.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
        for (int i = 0; i < 2; i++) {
            js.show2hideStatusBar(j("{'type':'1'}"));
            assertEquals(0, act.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
        }
    }

    @Test
    public void openAppAndGoUrl() {
        var app = shadowOf(act.getApplication());
        // This app's own package launches MainActivity; an unknown package still answers OK but
        // only shows a toast, and an empty url gives NO.
        assertEquals(OK, js.openApp(j("{'url':'" + act.getPackageName() + "'}")));
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertEquals(OK, js.openApp(j("{'url':'no.such.app'}")));
        assertEquals("在您的手机上未发现，请先下载安装这个APP吧", ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());
        assertEquals(NO, js.openApp(j("{'url':''}")));
        assertEquals(OK, js.goUrl("http://127.0.0.1/next"));
        assertEquals("http://127.0.0.1/next", last());
    }

    @Test
    public void toastDialog() {
        assertEquals(OK, js.ToastDialog(j("{'type':'0','message':'m0'}")));
        assertEquals("m0", ShadowToast.getTextOfLatestToast());
        // Types 1 and 2 show an alert; only type 2 shows a negative button, and the positive
        // button shows yesname, runs the function named in yes, e.g. "y1()", and closes the
        // dialog.
        for (String t : new String[] {"1", "2"}) {
            String cb = j("{'yes':'y" + t + "','yesname':'OK','noname':'No'}");
            js.ToastDialog(j("{'type':'" + t + "','message':'M','callback':") + JSON.toJSONString(cb) + "}");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("M", shadowOf(d).getMessage());
            assertEquals(t.equals("2"), d.getButton(BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
            var yes = d.getButton(BUTTON_POSITIVE);
            assertEquals("OK", yes.getText());
            yes.performClick();
            assertEquals("y" + t + "()", last());
            assertFalse(d.isShowing());
        }
        // Without a callback the dialog is still shown.
        assertEquals(OK, js.ToastDialog(j("{'type':'1','message':'no callback'}")));
        assertEquals("no callback", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void cacheSizeAndClear() throws Exception {
        Context c = act.getApplicationContext();
        // 1536 bytes in a nested internal cache folder plus 512 in the external cache make 2048
        // bytes, "2.00KB"; clearCatche empties both, giving "0.00B".
        File sub = new File(c.getCacheDir(), "d");
        sub.mkdirs();
        Files.write(new File(sub, "a").toPath(), new byte[1536]);
        Files.write(new File(c.getExternalCacheDir(), "b").toPath(), new byte[512]);
        assertEquals("[\"true\",\"2.00KB\"]", js.getCatchSize());
        assertEquals(OK, js.clearCatche());
        assertEquals("[\"true\",\"0.00B\"]", js.getCatchSize());
    }

    @Test
    public void formatSizeUnits() {
        // Each step up divides by 1024: 1023 stays in B, and 2 << 40 bytes shows as 2048.00GB
        // because GB is the largest unit.
        assertEquals("1023.00B", formatSize(1023));
        assertEquals("1.00KB", formatSize(1024));
        assertEquals("1.50MB", formatSize(1.5 * 1024 * 1024));
        assertEquals("2048.00GB", formatSize(2L << 40));
    }
}
