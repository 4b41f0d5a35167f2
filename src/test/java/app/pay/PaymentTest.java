/*
 * Drives the bridge's WeChat pay, Alipay and WeChat login calls inside a Robolectric MainActivity
 * and checks what the page is told. Each test builds the activity, takes the bridge registered on
 * the shared WebView, and reads the last evaluated script after idling the main looper to see the
 * page callback. Outgoing WeChat calls are caught by swapping WxPayHandler's api for a proxy that
 * stores the request in sent. Replies come in through wx, which routes a bundle through the SDK
 * message channel into an entry activity. tearDown puts back the api, the online flag and the
 * Alipay environment because they live in shared static state that outlives one test.
 */
package app.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import app.jsbridge.JsBridge;
import com.alipay.sdk.app.EnvUtils;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.modelpay.*;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.telvinex.datingcool.MainActivity;
import com.telvinex.datingcool.wxapi.*;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * F and T are the bridge's JSON-array answers for a refused and an accepted call, each with an
     * empty message.
     */
    static final String F = "[\"false\",\"\"]", T = "[\"true\",\"\"]";
    Application app = RuntimeEnvironment.getApplication();
    JsBridge bridge;
    IWXAPI api;
    Object sent;

    @Before
    public void setUp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        bridge = (JsBridge) shadowOf(MainActivity.webView).getJavascriptInterface("JsBridge");
        // The real api is kept here so tearDown can restore it after fakeApi has replaced it on
        // the shared handler.
        api = WxPayHandler.getInstance().api;
    }

    @After
    public void tearDown() {
        WxPayHandler.getInstance().api = api;
        PayHandler.isOnline = true;
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
    }

    String page() {
        // Callbacks are posted to the main looper, so it has to be idled before the last evaluated
        // script holds the answer.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(MainActivity.webView).getLastEvaluatedJavascript();
    }

    String next() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    void fakeApi() {
        // Whatever IWXAPI method is called, the proxy stores its first argument in sent and
        // returns whether that argument is non-null, so a send of a real request reports success.
        WxPayHandler.getInstance().api = (IWXAPI) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (p, m, a) -> (sent = a[0]) != null);
    }

    // delivers a bundle to an entry activity the way WeChat sends it
    Activity wx(Class<? extends Activity> c, Bundle b) {
        // The bundle gets the token key, and the Args name this app and the entry class so the
        // channel targets that activity; the intent it starts is then used to build and set up the
        // entry activity.
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args g = new MMessageActV2.Args();
        g.targetPkgName = app.getPackageName();
        g.targetClassName = c.getName();
        g.content = "weixin://";
        g.bundle = b;
        assertTrue(MMessageActV2.send(app, g));
        return Robolectric.buildActivity(c, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void wxpaySendsSignedPayReq() throws Exception {
        String req = "{colorbeanstype:\"{partnerid:'P1',prepayid:'W1',wxpaykey:'K',out_trade_no:'O1',type:'1'}\",callback:'cb'}";
        // The call is refused before login, and still refused after login while the real api is in
        // place; only with the proxy does it answer T.
        assertEquals(F, bridge.wxpay(req));
        bridge.login("{cuserid:'u1'}");
        assertEquals(F, bridge.wxpay(req));
        fakeApi();
        assertEquals(T, bridge.wxpay(req));
        PayReq r = (PayReq) sent;
        assertTrue(r.checkArgs());
        // The timestamp is in seconds and must lie within a minute of now.
        assertTrue(Math.abs(Long.parseLong(r.timeStamp) - System.currentTimeMillis() / 1000) < 60);
        // The expected sign is the MD5 of the key-sorted parameter string with the wxpaykey
        // appended as key, in uppercase hex; %032X pads the leading zeros that BigInteger would
        // drop.
        String s = "appid=YOUR_WECHAT_APP_ID&noncestr=" + r.nonceStr + "&package=Sign=WXPay&partnerid=P1&prepayid=W1&timestamp="
                + r.timeStamp + "&key=K";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        assertEquals(String.format("%032X", new BigInteger(1, md5)), r.sign);
        assertEquals("O1", WxPayHandler.getInstance().orderNo);
        assertEquals("cb", WxPayHandler.getInstance().callback);
    }

    @Test
    public void payEntryAnswersPage() {
        // Order number and callback are set directly, as a successful wxpay call leaves them.
        WxPayHandler.getInstance().orderNo = "O1";
        WxPayHandler.getInstance().callback = "cb";
        PayResp r = new PayResp();
        Bundle b = new Bundle();
        r.toBundle(b);
        wx(WXPayEntryActivity.class, b);
        assertEquals(MainActivity.class.getName(), next());
        // A fresh PayResp has errCode 0, which answers true with the order number; errCode -1
        // answers false with a message that names the order.
        assertEquals("window.cb('[\"true\",\"O1\"]')", page());
        r.errCode = -1;
        r.toBundle(b);
        wx(WXPayEntryActivity.class, b);
        assertEquals("window.cb('[\"false\",\"订单[O1]未支付成功，请联系客服确认\"]')", page());
    }

    @Test
    public void alipayRunsPayTaskAndAnswers() throws Exception {
        String req = "{colorbeanstype:\"{out_trade_no:'A1',orderInfo:'x=1'}\",callback:'cb'}";
        assertEquals(F, bridge.alipay(req));
        bridge.login("{cuserid:'u1'}");
        // With isOnline false the Alipay SDK is switched to its sandbox environment, checked below
        // through EnvUtils.isSandBox.
        PayHandler.isOnline = false;
        assertEquals(T, bridge.alipay(req));
        String s = null;
        // The pay task runs on another thread, so the page is polled up to 250 times at 20 ms,
        // about five seconds; without a real service result it answers false with the order
        // number.
        for (int i = 0; i < 250 && s == null; i++) {
            Thread.sleep(20);
            s = page();
        }
        assertEquals("window.cb('[\"false\",\"A1\"]')", s);
        assertTrue(EnvUtils.isSandBox());
        // A message with what 1 and resultStatus 9000 posted to resultHandler is the success path,
        // answering true with the order number.
        bridge.resultHandler.obtainMessage(1, Map.of("resultStatus", "9000")).sendToTarget();
        assertEquals("window.cb('[\"true\",\"A1\"]')", page());
    }

    @Test
    public void wxLoginAnswersAuthCode() {
        fakeApi();
        assertEquals(T, bridge.appLoginWx("{callback:'cb'}"));
        // The login request asks for the snsapi_userinfo scope, and the returned auth code is
        // passed to the page unchanged.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent).scope);
        SendAuth.Resp r = new SendAuth.Resp();
        r.code = "C0DE";
        Bundle b = new Bundle();
        r.toBundle(b);
        wx(WXEntryActivity.class, b);
        assertEquals(MainActivity.class.getName(), next());
        assertEquals("window.cb('[\"true\",\"C0DE\"]')", page());
    }

    @Test
    public void wxEntryShowsExtInfoAndOpensApp() {
        ShowMessageFromWX.Req s = new ShowMessageFromWX.Req();
        // The extInfo of a shown app message appears as a toast, while a GetMessageFromWX request
        // only reopens MainActivity.
        s.message = new WXMediaMessage(new WXAppExtendObject("ext", (String) null));
        Bundle b = new Bundle();
        s.toBundle(b);
        wx(WXEntryActivity.class, b);
        assertEquals("ext", ShadowToast.getTextOfLatestToast());
        b = new Bundle();
        new GetMessageFromWX.Req().toBundle(b);
        wx(WXEntryActivity.class, b);
        assertEquals(MainActivity.class.getName(), next());
    }
}
