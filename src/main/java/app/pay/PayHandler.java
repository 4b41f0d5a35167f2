package app.pay;

import com.alibaba.fastjson.JSON;
import com.telvinex.datingcool.MainActivity;

import java.util.ArrayList;
import java.util.List;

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
        List<String> list = new ArrayList<String>();
        list.add(code == 0 ? "true" : "false");
        list.add("" + orderNo + "");
        String funcUrl = "javascript:window." + callback + "('" + JSON.toJSONString(list) + "')";
        MainActivity.loadUrlOnUiThread(MainActivity.webView, funcUrl);
    }
}
