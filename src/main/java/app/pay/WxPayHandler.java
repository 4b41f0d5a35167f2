/*
 * Singleton around the WeChat open SDK. The private constructor creates and registers the API
 * once, pay() signs and sends a payment request, and results reach the page through
 * PayHandler.answer. pay() stores orderNo and callback on the instance, and onPayResult and the
 * login handler read those fields later, so a second pay() before the first result replaces them.
 */
package app.pay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.telvinex.datingcool.MainApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** 微信支付与微信登录: 发起请求, 把结果交给页面回调 */
public class WxPayHandler {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private static WxPayHandler instance;

    public IWXAPI api;
    public String orderNo;
    public String callback;

    // what == 2: 微信登录授权码 (obj) 交给页面回调
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Uses the current callback field, which pay() sets. Any other message code is
            // ignored.
            if (msg.what == 2) PayHandler.answer(callback, "true", (String) msg.obj);
        }
    };

    private WxPayHandler() {
        api = WXAPIFactory.createWXAPI(MainApplication.instance, APP_ID, true);
        api.registerApp(APP_ID);
    }

    public static synchronized WxPayHandler getInstance() {
        if (instance == null) instance = new WxPayHandler();
        return instance;
    }

    public boolean pay(String cuserid, String type, String orderNo, String partnerId, String prepayId,
                       String nonceStr, String wxpaykey, String callback) {
        Log.d(".WxPayHandler", "pay user=" + cuserid + " type=" + type + " order=" + orderNo);
        this.orderNo = orderNo;
        this.callback = callback;

        PayReq req = new PayReq();
        req.appId = APP_ID;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        // A missing nonce is replaced by a random UUID without dashes, which is 32 hex characters.
        req.nonceStr = nonceStr != null ? nonceStr : UUID.randomUUID().toString().replace("-", "");
        // The timestamp is in whole seconds.
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);

        // 签名: 参数按名排序 key=value&..., 末尾 &key=商户密钥, MD5 大写
        Map<String, String> fields = new TreeMap<String, String>();
        fields.put("appid", req.appId);
        fields.put("noncestr", req.nonceStr);
        fields.put("package", req.packageValue);
        fields.put("partnerid", req.partnerId);
        fields.put("prepayid", req.prepayId);
        fields.put("timestamp", req.timeStamp);
        StringBuilder sb = new StringBuilder();
        // TreeMap iterates keys in natural order, giving
        // appid=..&noncestr=..&package=..&partnerid=..&prepayid=..&timestamp=..& before the key
        // part is appended.
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        sb.append("key=").append(wxpaykey);
        req.sign = md5(sb.toString());

        // Returns whether the SDK accepted the request for sending. The payment outcome is not
        // part of this return value.
        return api.sendReq(req);
    }

    // 与 PayHandler.handleResult 相同: [true/false, 订单号]; 失败文字由 WXPayEntryActivity 回传
    public void onPayResult(int code) {
        PayHandler.answer(callback, code == 0 ? "true" : "false", orderNo);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // %02X prints a byte as its unsigned value in two uppercase digits, e.g. -1 becomes
            // FF, so the digest is always 32 characters.
            for (byte b : digest) hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
