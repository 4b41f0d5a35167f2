/*
 * Singleton that holds an order number and a page callback name and reports a payment result to
 * the WebView page.
 */
package app.pay;

import com.alibaba.fastjson.JSON;
import com.telvinex.datingcool.MainActivity;

import java.util.Arrays;

/** 支付宝支付: 保存订单号和页面回调, 把支付结果交给页面 */
public class PayHandler {
    public static boolean isOnline = true; // 支付宝环境: true 正式, false 沙箱

    private static PayHandler instance;

    public String orderNo;
    public String callback;

    public static synchronized PayHandler getInstance() {
        if (instance == null) instance = new PayHandler();
        return instance;
    }

    public void handleResult(int code) {
        // Code 0 maps to true and any other code to false. The string concatenation turns a null
        // orderNo into the text null.
        answer(callback, code == 0 ? "true" : "false", "" + orderNo + "");
    }

    /** 把 [state, value] 交给页面回调 window.callback */
    static void answer(String callback, String state, String value) {
        // For callback onPay, state true and order A1, this builds
        // javascript:window.onPay('["true","A1"]').
        String funcUrl = "javascript:window." + callback + "('" + JSON.toJSONString(Arrays.asList(state, value)) + "')";
        MainActivity.loadUrlOnUiThread(MainActivity.webView, funcUrl);
    }
}
