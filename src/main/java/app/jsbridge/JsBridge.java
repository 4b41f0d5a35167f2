/*
 * Exposes native device, account, payment, media and UI functions to JavaScript running in the
 * app's WebView. Each bridge method parses its JSON string argument with fastjson, does or starts
 * the work, and returns a JSON array built by successResult or failResult; most methods turn any
 * exception into the failure form. Results that arrive later (payments, location, geocoding,
 * uploads, shakes, dialog buttons) go back to the page as a JavaScript call built around a
 * page-supplied callback name and passed to MainActivity.loadUrlOnUiThread. State is shared
 * through static fields and singletons, so voice calls must run startVoice before cancelVoice or
 * saveVoice.
 */
package app.jsbridge;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.alipay.sdk.app.EnvUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import app.model.UserInfo;
import app.service.DownloadManager;
import app.service.FileUploader;
import app.service.ImageSaver;
import app.service.LocationClient;
import app.service.ResponseCallback;
import app.service.SessionData;
import app.pay.PayHandler;
import app.pay.WxPayHandler;
import app.device.FeedbackPlayer;
import app.device.ImageUtil;
import app.device.Permissions;
import app.device.PrefsHelper;
import app.device.PushNotifyUtil;
import app.device.ScreenRecorder;
import app.device.ShakeDetector;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alipay.sdk.app.PayTask;
import com.mob.MobSDK;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.Address2GeoParam;
import com.tencent.lbssearch.object.result.Address2GeoResultObject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.telvinex.datingcool.MainActivity;
import com.telvinex.datingcool.MainApplication;
import com.telvinex.datingcool.R;
import com.telvinex.zxing.ZxingActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import app.util.PermissionUtil;

/**
 * JavaScript 接口，供 WebView 页面调用本地功能
 */
public class JsBridge {

    /**
     * Used to build dialogs, read preferences and start activities. Several methods cast it to
     * Activity, so those methods return the failure envelope when the bridge was built with a
     * context that is not an activity.
     */
    public Context          context;
    /**
     * Created lazily by startShakeForCP and set back to null by stopShakeForCP, so each start
     * after a stop builds a fresh detector.
     */
    public ShakeDetector    shakeDetector;

    /**
     * Holds the recording start time in milliseconds after startVoice, then is overwritten by
     * cancelVoice with the elapsed time, ending in whole seconds; sendFile reads that seconds
     * value when the upload type is Sound.
     */
    public static long      mPttRecordTime;
    /**
     * Temporary output file created by startVoice; saveVoice uploads it by absolute path, so
     * startVoice must have run before saveVoice.
     */
    public static File      mPttFile;
    /**
     * Static, so one recorder is shared by every bridge instance; null means no recording is
     * active, and cancelVoice releases any existing recorder and resets this to null.
     */
    public static MediaRecorder      mRecorder;

    /**
     * Receives the payment outcome posted by the worker thread in alipay. A Handler built with no
     * arguments is bound to the looper of the thread that constructs this bridge, so handleMessage
     * runs there rather than on the worker thread.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Code 1 is the code alipay's worker posts, with the map returned by payV2 as the
                // message object.
                case 1: {
                    @SuppressWarnings("unchecked")
                    Map<String, String> payResult = (Map<String, String>) msg.obj;
                    String resultInfo = payResult.get("result");
                    String resultStatus = payResult.get("resultStatus");
                    String memo = payResult.get("memo");
                    // 判断resultStatus 为9000则代表支付成功
                    String out_trade_no = PayHandler.getInstance().orderNo;
                    if (TextUtils.equals(resultStatus, "9000")) {
                        PayHandler.getInstance().handleResult(0);
                    } else {
                        // On any status other than 9000 the page's callback receives a list of
                        // false and the order number: for order A1 and callback payDone the URL
                        // becomes javascript:window.payDone('["false","A1"]'). A null order number
                        // becomes the text null through the string concatenation.
                        List<String> list = new ArrayList<String>();
                        list.add("false");
                        list.add(""+out_trade_no+"");
                        String funcUrl = "javascript:window." + PayHandler.getInstance().callback + "('" + JSON.toJSONString(list) + "')";
                        MainActivity.loadUrlOnUiThread(MainActivity.webView, funcUrl);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public JsBridge(Context context) {
        this.context = context;
    }

    /**
     * Adds num1 and num2 from the JSON argument, each defaulting to 0 when absent; a value
     * fastjson cannot cast to a number throws, and the catch returns the failure envelope.
     */
    @JavascriptInterface
    public String add(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);
            double num1 = 0;
            if(data.containsKey("num1")) {
                num1 = TypeUtils.castToDouble(data.get("num1")).doubleValue();
            }
            double num2 = 0;
            if(data.containsKey("num2")) {
                num2 = TypeUtils.castToDouble(data.get("num2")).doubleValue();
            }
            // Building each BigDecimal from Double.toString keeps the short decimal form, so 0.1
            // plus 0.2 returns 0.3 instead of the binary double sum 0.30000000000000004.
            BigDecimal b1 = new BigDecimal(Double.toString(num1));
            BigDecimal b2 = new BigDecimal(Double.toString(num2));
            return successResult(b1.add(b2).doubleValue());
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Same defaults and decimal conversion as add; num1 1.1 and num2 0.2 yield 0.9 rather than the
     * plain double result 0.9000000000000001.
     */
    @JavascriptInterface
    public String sub(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);
            double num1 = 0;
            if(data.containsKey("num1")) {
                num1 = TypeUtils.castToDouble(data.get("num1")).doubleValue();
            }
            double num2 = 0;
            if(data.containsKey("num2")) {
                num2 = TypeUtils.castToDouble(data.get("num2")).doubleValue();
            }
            BigDecimal b1 = new BigDecimal(Double.toString(num1));
            BigDecimal b2 = new BigDecimal(Double.toString(num2));
            return successResult(b1.subtract(b2).doubleValue());
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Multiplies through BigDecimal the same way and converts the exact product back to double, so
     * 1.1 times 3 returns 3.3 instead of 3.3000000000000003.
     */
    @JavascriptInterface
    public String mul(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);
            double num1 = 0;
            if(data.containsKey("num1")) {
                num1 = TypeUtils.castToDouble(data.get("num1")).doubleValue();
            }
            double num2 = 0;
            if(data.containsKey("num2")) {
                num2 = TypeUtils.castToDouble(data.get("num2")).doubleValue();
            }
            BigDecimal b1 = new BigDecimal(Double.toString(num1));
            BigDecimal b2 = new BigDecimal(Double.toString(num2));
            return successResult(b1.multiply(b2).doubleValue());
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Divides num1 by num2, rounding to num3 decimal places with HALF_UP; num3 defaults to 0. For
     * num1 10, num2 3 and num3 2 the result is 3.33; with num3 absent, 2.5 divided by 1 gives 3. A
     * zero divisor makes BigDecimal.divide throw ArithmeticException, which becomes the failure
     * envelope.
     */
    @JavascriptInterface
    public String div(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);
            double num1 = 0;
            if(data.containsKey("num1")) {
                num1 = TypeUtils.castToDouble(data.get("num1")).doubleValue();
            }
            double num2 = 0;
            if(data.containsKey("num2")) {
                num2 = TypeUtils.castToDouble(data.get("num2")).doubleValue();
            }
            int scale = 0;
            if(data.containsKey("num3")) {
                scale = TypeUtils.castToInt(data.get("num3")).intValue();
                // A negative scale is rejected here and caught below, so the page receives the
                // failure envelope instead of a result rounded to the left of the decimal point.
                if (scale < 0) {
                    throw new IllegalArgumentException(
                            "The   scale   must   be   a   positive   integer   or   zero");
                }
            }

            BigDecimal b1 = new BigDecimal(Double.toString(num1));
            BigDecimal b2 = new BigDecimal(Double.toString(num2));
            return successResult(b1.divide(b2, scale, RoundingMode.HALF_UP).doubleValue());
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Collects a device identifier, manufacturer, model, OS release, SDK level, the platform name
     * and the installed version name into a map returned in the success envelope.
     */
    @JavascriptInterface
    @SuppressLint("MissingPermission")
    public String GetAppInfo() {
        try {
            Map<String, String> result = new HashMap<String, String>();

            String[] permissions = new String[]{""};
            // When the permission check passes, Android 10 and later read ANDROID_ID from
            // settings, while earlier versions read the telephony device id; either is stored as
            // mobileSID.
            if (PermissionUtil.checkPermissions(this.context, permissions)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String androidId = Settings.System.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    result.put("mobileSID", androidId);//客户端的机器号
                } else {
                    TelephonyManager telephonyMgr = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                    String imei = telephonyMgr.getDeviceId();
                    result.put("mobileSID", imei);//客户端的机器号
                }
            } else {
                // Without the permission a request is started with request code 1 and this call
                // still succeeds, with mobileSID left blank; the page has to call again after the
                // user grants it to get an identifier.
                PermissionUtil.requestPermissions((Activity)(this.context),"", 1,permissions);
                result.put("mobileSID", "");//客户端的机器号
            }

            result.put("mobileMaker", Build.MANUFACTURER);//客户端的机器号,品牌
            result.put("mobileModel", Build.MODEL);//客户端的机器号,型号
            result.put("mobileOS", Build.VERSION.RELEASE);//Os，系统版本号,系统 SDK 版本
            result.put("", Build.VERSION.SDK);

            result.put("appType", "Android");
            // The version name comes from the package manager entry for this app's own package;
            // any exception here replaces the whole map with the failure envelope.
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            result.put("appVersion", packageInfo.versionName);//客户端的当前版本号
            return successResult(result);
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Codes the connection as 0 for no network, 1 for Wi-Fi only and 2 for mobile only; when Wi-Fi
     * and mobile both report connected the failure envelope is returned. There is no try block
     * here, so an exception from the checks propagates out of the method.
     */
    @JavascriptInterface
    public String GetCurrentNet() {
        if (!PermissionUtil.isNetworkConnected(this.context)) {
            return successResult(0);
        } else if (PermissionUtil.isWifiConnected(this.context) && !PermissionUtil.isMobileConnected(this.context)) {
            return successResult(1);
        } else if (!PermissionUtil.isWifiConnected(this.context) && PermissionUtil.isMobileConnected(this.context)) {
            return successResult(2);
        } else {
            return this.failResult("");
        }
    }

    /**
     * Wraps a locally defined base URL string in the success envelope without any I/O.
     */
    @JavascriptInterface
    public String getServer() {
        String gBaseWebUrl = "";
        return successResult(gBaseWebUrl);
    }

    /**
     * Accepts cuserid, userno, username, identifier and usersig, each defaulting to an empty
     * string when absent. The in-memory user is replaced and all five values are persisted to the
     * sysdata preferences, so autologin can restore them after a restart.
     */
    @JavascriptInterface
    public String login(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);
            String cuserid = "";
            if(data.containsKey("cuserid")) cuserid = data.getString("cuserid");

            String userno = "";
            if(data.containsKey("userno")) userno = data.getString("userno");

            String username = "";
            if(data.containsKey("username")) username = data.getString("username");

            String identifier = "";
            if(data.containsKey("identifier")) identifier = data.getString("identifier");

            String usersig = "";
            if(data.containsKey("usersig")) usersig = data.getString("usersig");

            if (MainApplication.instance.currentUser != null) {
                MainApplication.instance.currentUser = null;
            }
            // Only userId is filled on the new UserInfo; getCurrentUser serializes this object, so
            // the other login fields are kept only in preferences.
            UserInfo userInfo = new UserInfo();
            userInfo.userId = cuserid;
            MainApplication.instance.currentUser = userInfo;

            PrefsHelper spref = new PrefsHelper(this.context, "sysdata");
            spref.put("CUSERID", cuserid);
            spref.put("USERNO", userno);
            spref.put("USERNAME", username);
            spref.put("IDENTIFIER", identifier);
            spref.put("USERSIG", usersig);

            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }
    /**
     * Restores a session only when none is held in memory and a non-empty CUSERID is stored: it
     * rebuilds the login JSON from the stored values and passes it through login, which writes the
     * same values back. The result is success whether or not a session was restored.
     */
    @JavascriptInterface
    public String autologin() {
        try {
            if (MainApplication.instance.currentUser == null) {
                PrefsHelper spref = new PrefsHelper(this.context, "sysdata");
                String cuserid = String.valueOf(spref.get("CUSERID", ""));
                String userno = String.valueOf(spref.get("USERNO", ""));
                String username = String.valueOf(spref.get("USERNAME", ""));
                String identifier = String.valueOf(spref.get("IDENTIFIER", ""));
                String usersig = String.valueOf(spref.get("USERSIG", ""));
                if (!cuserid.isEmpty()) {
                    JSONObject loginInfo = new JSONObject();
                    loginInfo.put("cuserid", cuserid);
                    loginInfo.put("userno", userno);
                    loginInfo.put("username", username);
                    loginInfo.put("identifier", identifier);
                    loginInfo.put("usersig", usersig);
                    this.login(loginInfo.toJSONString());
                }
            }
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Drops the in-memory user and blanks every stored credential key, so a following autologin
     * finds an empty CUSERID and restores nothing.
     */
    @JavascriptInterface
    public String logout() {
        try {
            MainApplication.instance.currentUser = null;
            PrefsHelper spref = new PrefsHelper(this.context, "sysdata");
            spref.put("CUSERID", "");
            spref.put("USERNO", "");
            spref.put("USERNAME", "");
            spref.put("IDENTIFIER", "");
            spref.put("USERSIG", "");
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Shows a three-item chooser and returns success at once, before the user picks; the choice is
     * acted on later in the click listener, using the callback and position saved in WebConfig.
     */
    @JavascriptInterface
    public String PhotoPick(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);
            String position = "";
            if (data.containsKey("position")) position = data.getString("position");
            // The callback is reset before reading so a previous call's callback is not reused
            // when this request omits one; both values live in static WebConfig fields so they
            // outlive this call.
            WebConfig.photoCallback = "";
            if (data.containsKey("callback")) WebConfig.photoCallback = data.getString("callback");
            WebConfig.photoPosition = position;

            final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    // Item 0 takes a photo: with the permissions held it stores the capture intent
                    // in MainActivity.fileChooserIntent and starts it with request code 0,
                    // otherwise it requests permissions with code 4 and takes no photo this time.
                    case 0:
                        String[] permissions = new String[]{"","",""};
                        if (PermissionUtil.checkPermissions(JsBridge.this.context, permissions)) {
                            MainActivity.fileChooserIntent = ImageUtil.createCaptureIntent();
                            ((Activity) (JsBridge.this.context)).startActivityForResult(MainActivity.fileChooserIntent,
                                    0);
                        } else {
                            PermissionUtil.requestPermissions((Activity) (JsBridge.this.context),
                                    "", 4, permissions);
                        }
                        break;
                    // Item 1 opens the gallery picker for external images with request code 1;
                    // this path makes no permission check.
                    case 1:
                        MainActivity.fileChooserIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        ((Activity) (JsBridge.this.context)).startActivityForResult(MainActivity.fileChooserIntent,
                                1);
                        break;
                    // Item 2 reports straight to the saved callback with parameters built by
                    // Permissions.buildParams, without starting any activity.
                    case 2:
                        String funcUrl = "" + WebConfig.photoCallback + "('" + Permissions.buildParams("") + "')";
                        MainActivity.loadUrlOnUiThread(MainActivity.webView, funcUrl);
                        break;
                    }
                }
            };

            builder.setItems(new String[]{"", "", ""}, listener);
            // With cancelable set to false, back presses and outside taps do not close the dialog,
            // so it closes only when an item is chosen.
            builder.setCancelable(false);
            builder.create().show();
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 打开app
     */
    @JavascriptInterface
    public String openApp(String jStr) {
        // The url value is passed to getLaunchIntentForPackage, so it must be a package name. A
        // package with no launch intent shows a toast and still returns success, while a null or
        // empty value shows a toast and returns the failure envelope.
        try {
            JSONObject data = JSON.parseObject(jStr);
            String url = "";
            if (data.containsKey("url")) url = data.getString("url");
            if (url != null && !(url.length() == 0)) {
                Intent packageIntent = MainApplication.instance.getPackageManager().getLaunchIntentForPackage(url);
                if (packageIntent != null) {
                    MainApplication.instance.startActivity(packageIntent);
                } else {
                    Toast.makeText(MainApplication.instance.currentActivity, "在您的手机上未发现，请先下载安装这个APP吧", Toast.LENGTH_LONG).show();
                }
                return successResult("");
            } else {
                Toast.makeText(MainApplication.instance.currentActivity, "", Toast.LENGTH_LONG).show();
                return failResult("");
            }
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 根据输入的网址，生成二维码的图像文件
     *
     * @param jStr json格式的字符串
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String getQrcodeBase64(String jStr) {
        // widthS and heightS arrive as strings, are parsed as doubles and truncated to int, so
        // 200.9 becomes 200; a missing size makes parseDouble throw and the failure envelope is
        // returned. The bitmap is Base64-encoded by ImageUtil and returned as the success value.
        try {
            JSONObject data = JSON.parseObject(jStr);
            String code = data.getString("data");
            String widthStr = data.getString("widthS");
            String heightStr = data.getString("heightS");
            Double width = Double.parseDouble(widthStr);
            Double height = Double.parseDouble(heightStr);
            return successResult(ImageUtil.encodeToBase64(ImageUtil.createQrCode(code, width.intValue(), height.intValue())));
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 根据输入的网址，生成条形码的图像文件
     *
     * @param jStr json格式的字符串
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String getBarcodeBase64(String jStr) {
        // Uses the same parsing and truncation as getQrcodeBase64 but renders a barcode; data
        // 123456 with widthS 300 and heightS 80.5 requests a 300 by 80 image from
        // ImageUtil.createBarcode.
        try {
            JSONObject data = JSON.parseObject(jStr);
            String code = data.getString("data");
            String widthStr = data.getString("widthS");
            String heightStr = data.getString("heightS");
            Double width = Double.parseDouble(widthStr);
            Double height = Double.parseDouble(heightStr);
            return successResult(ImageUtil.encodeToBase64(ImageUtil.createBarcode(code, width.intValue(), height.intValue())));
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 扫描二维码
     *
     * @param jStr json格式的字符串
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String Scan(final String jStr) {
        // Saves the callback in WebConfig.scanCallback, cleared first so an old one is not reused,
        // then launches the scanner only when permissions are held. The scan outcome is not part
        // of this return value, which is success as soon as the scanner starts or the permission
        // request with code 2 is made.
        try {
            final JSONObject data = JSON.parseObject(jStr);
            WebConfig.scanCallback = "";
            if (data.containsKey("callback")) WebConfig.scanCallback = data.getString("callback");
            String[] permissions = new String[]{""};
            if(PermissionUtil.checkPermissions(this.context, permissions)) {
                // IntentIntegrator starts the capture activity for a result on the given activity;
                // the extras lock the orientation, select camera 0 and enable the beep.
                new IntentIntegrator((Activity) this.context)
                        .setCaptureActivity(ZxingActivity.class)
                        .addExtra("SCAN_ORIENTATION_LOCKED", true)
                        .addExtra("SCAN_CAMERA_ID", 0)
                        .addExtra("BEEP_ENABLED", true)
                        .initiateScan();
            } else {
                PermissionUtil.requestPermissions((Activity)(this.context),"", 2, permissions);
            }
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 微信支付
     *
     * @param jStr json格式的字符串
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String wxpay(String jStr) {
        // colorbeanstype holds a second JSON document as a string, parsed again to read the order
        // fields. The call needs a logged-in user and returns success only when WxPayHandler.pay
        // reports that the request was sent.
        try {
            final JSONObject data = JSON.parseObject(jStr);
            String cardbean = data.getString("colorbeanstype");

            String callback = data.getString("callback");

            final JSONObject beans = JSON.parseObject(cardbean);

            UserInfo currentUser = MainApplication.instance.currentUser;
            if (currentUser == null) return failResult("");

            String cuserid = currentUser.userId;

            String type = beans.getString("type");//充值类型
            String out_trade_no = beans.getString("out_trade_no");//商户单号
            String partnerid = beans.getString("partnerid");
            String prepayid = beans.getString("prepayid");
            String wxpaykey = beans.getString("wxpaykey");

            boolean sent = WxPayHandler.getInstance().pay(cuserid,type,out_trade_no,partnerid,prepayid,null,wxpaykey,callback);
            if(sent) {
                return successResult("");
            } else {
                return failResult("");
            }
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 支付宝支付
     *
     * @param jStr json格式的字符串
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String alipay(String jStr) {
        // Parses the nested colorbeanstype JSON, requires a logged-in user, then runs the blocking
        // payV2 call on a new thread so the JavaScript bridge thread is not held. Success here
        // only means the worker was started; the payment outcome arrives through resultHandler.
        try {
            final JSONObject data = JSON.parseObject(jStr);
            String cardbean = data.getString("colorbeanstype");
            String callback = data.getString("callback");

            final JSONObject beans = JSON.parseObject(cardbean);

             if (MainApplication.instance.currentUser == null) return failResult("");

            String type = beans.getString("type");//充值类型
            String out_trade_no = beans.getString("out_trade_no");//商户单号

            final String orderInfo = beans.getString("orderInfo");

            // These must be stored before the worker starts because resultHandler reads them from
            // the singleton when the result message arrives; a second alipay call before then
            // replaces them.
            PayHandler.getInstance().orderNo = out_trade_no;
            PayHandler.getInstance().callback = callback;

            final Context context = this.context;
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    // PayHandler.isOnline chooses the live or sandbox environment, and setEnv runs
                    // before the PayTask is created so the task uses that environment.
                    EnvUtils.EnvEnum alipayEnvMode = PayHandler.isOnline ?
                            EnvUtils.EnvEnum.ONLINE : EnvUtils.EnvEnum.SANDBOX;
                    EnvUtils.setEnv(alipayEnvMode);
                    PayTask alipay = new PayTask((Activity)context);

                    // payV2 blocks until the payment flow ends, which is why this whole block runs
                    // on the worker thread.
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    Log.i("", result.toString());

                    // Code 1 matches the case in resultHandler, which unpacks this result map on
                    // the handler's thread.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    resultHandler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();

            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 微信登录
     *
     * @param jStr json格式的字符串
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String appLoginWx(String jStr) {
        // Stores the page callback on the WxPayHandler singleton and sends an authorization
        // request for the user-info scope. Success only means the request was handed to the
        // handler's api object, and a later call replaces the stored callback.
        try {
            final JSONObject data = JSON.parseObject(jStr);
            String callback = "";

            if (data.containsKey("callback")) callback = data.getString("callback");

            WxPayHandler handler = WxPayHandler.getInstance();
            handler.callback = callback;

            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            handler.api.sendReq(req);

            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 下载安装包
     *
     * @param jStr json格式的字符串
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String downInstall(String jStr) {
        // Starts a background download of downurl, with filename as the display name; installtype
        // 1 marks the install as forced, any other value or none does not. A missing downurl shows
        // a toast and returns the failure envelope.
        try {
            final JSONObject data = JSON.parseObject(jStr);

            String downUrl = "";
            if(data.containsKey("downurl")) downUrl = data.getString("downurl");

            String appName = "";
            if(data.containsKey("filename")) appName = data.getString("filename");

            int forceInstall = 0;
            if(data.containsKey("installtype")) forceInstall = TypeUtils.castToInt(data.get("installtype")).intValue();

            if (downUrl == null || downUrl.length() == 0) {
                Toast.makeText(MainApplication.instance.currentActivity, "接口参数【下载地址】未传入", Toast.LENGTH_LONG).show();
                return failResult("");
            }
            boolean isForceInstall = (forceInstall == 1);

            // Null names are turned into empty strings for both the file name and the notification
            // text, so the concatenation never prints null.
            DownloadManager.getInstance().download(
                    downUrl,
                    appName != null ? appName : "",
                    "正在为您下载" + (appName != null ? appName : "") + "...",
                    isForceInstall);

            Toast.makeText(MainApplication.instance.currentActivity, "正在后台为您下载更新...", Toast.LENGTH_LONG).show();
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 下载图片到相册
     *
     * @param jStr json格式的字符串
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String downloadImg(String jStr) {
        // Saves the image at url to the gallery under a name made from the current time in
        // milliseconds when permissions are held. Otherwise the URL is kept in
        // WebConfig.pendingImageUrl and permissions are requested with code 7, so it survives
        // until the grant result; success is returned in both cases.
        try {
            JSONObject data = JSON.parseObject(jStr);
            String path = data.getString("url");
            String[] permissions = new String[]{"",""};
            if (PermissionUtil.checkPermissions(this.context, permissions)) {
                ImageSaver.save(this.context, path, MainApplication.getAppName(this.context), String.valueOf(System.currentTimeMillis()));
            } else {
                WebConfig.pendingImageUrl = path;
                PermissionUtil.requestPermissions((Activity) (this.context),
                        "", 7, permissions);
            }
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 获取客户端用户信息
     *
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String getCurrentUser() {
        // Returns the in-memory UserInfo serialized by fastjson, or the failure envelope when no
        // user is logged in; there is no try block, so a serialization error propagates out of the
        // method.
        UserInfo currentUser = MainApplication.instance.currentUser;

        if (currentUser == null) return failResult("");
        return successResult(currentUser);
    }

    /**
     * 退出应用
     *
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String exit() {
        // Finishes each tracked activity and then ends the process with System.exit(0), so the
        // JavaScript caller does not normally receive a result.
        try {
            MainApplication app = MainApplication.instance;
            if (app.activities != null && app.activities.size() > 0) {
                for (Activity activity : app.activities) {
                    activity.finish();
                }
            }
            System.exit(0);
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 同应用不同js之间传递参数
     *
     * @param jStr json格式的字符串
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String goUrl(String jStr) {
        // The argument is passed to loadUrlOnUiThread unchanged, so it may be a page URL or a
        // javascript: snippet; unlike most methods here it is not parsed as JSON.
        try {
            MainActivity.loadUrlOnUiThread(MainActivity.webView, jStr);
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * type 0 shows a long toast, 1 a dialog with one button and 2 a dialog with two buttons; any
     * other type shows nothing but still returns success. The callback field is itself a JSON
     * string of button labels and JavaScript function names, and if present but not valid JSON the
     * failure envelope is returned.
     */
    @JavascriptInterface
    public String ToastDialog(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);

            String title = "";
            if(data.containsKey("title")) title = data.getString("title");

            String message = "";
            if(data.containsKey("message")) message = data.getString("message");

            String type = "";//0信息提示，1询问提示yes ,2信息确认yes  ,no
            if(data.containsKey("type")) type = data.getString("type");

            String callback = "";
            if(data.containsKey("callback")) callback = data.getString("callback");
            // An absent callback gives an empty params object, so the button handlers below find
            // no function name and only dismiss the dialog.
            final JSONObject params = callback.isEmpty() ? new JSONObject() : JSON.parseObject(callback);

            if ("0".equals(type)) {
                Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
            } else if ("1".equals(type)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setMessage(message)
                        .setTitle(title)
                        .setPositiveButton(params.containsKey("yesname") ? params.getString("yesname"):"", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The function name stored under yes is followed by () and run in
                                // the WebView: for yes set to onOk the code run is onOk().
                                if(params!=null && !params.isEmpty() && params.containsKey("yes")) {
                                    String funcUrl = "" + params.getString("yes") + "()";
                                    MainActivity.loadUrlOnUiThread(MainActivity.webView, funcUrl);
                                }
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            } else if ("2".equals(type)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setMessage(message)
                        .setTitle(title)
                        .setPositiveButton(params.containsKey("yesname") ? params.getString("yesname"):"", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if(params!=null && !params.isEmpty() && params.containsKey("yes")) {
                                    String funcUrl = "" + params.getString("yes") + "()";
                                    MainActivity.loadUrlOnUiThread(MainActivity.webView, funcUrl);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(params.containsKey("noname") ? params.getString("noname"):"", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if(params!=null && !params.isEmpty() && params.containsKey("")) {
                                        String funcUrl = "" + params.getString("") + "()";
                                        MainActivity.loadUrlOnUiThread(MainActivity.webView, funcUrl);
                                    }
                                    dialog.dismiss();
                                }
                        });
                builder.create().show();
            }
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Writes xyjValue into the userdata preferences under a key read from the argument; both
     * default to empty strings when absent.
     */
    @JavascriptInterface
    public String SetXyjKey(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);

            String key = "";
            if(data.containsKey("")) key = data.getString("");

            String value = "";
            if(data.containsKey("xyjValue")) value = data.getString("xyjValue");

            PrefsHelper spref = new PrefsHelper(this.context, "userdata");
            spref.put(key, value);

            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * hasSend names the userdata preference to read; String.valueOf turns the stored object into
     * text, and a missing entry returns an empty string in the success envelope.
     */
    @JavascriptInterface
    public String getXyjKey(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);

            String hasSend = "";
            if(data.containsKey("hasSend")) hasSend = data.getString("hasSend");

            PrefsHelper spref = new PrefsHelper(this.context, "userdata");
            return successResult(String.valueOf(spref.get(hasSend, "")));
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Returns the stored first-run flag from sysdata as text, defaulting to 1 when nothing has
     * been stored; this method only reads the flag and never writes it.
     */
    @JavascriptInterface
    public String getisFirstRun() {
        try {
            PrefsHelper spref = new PrefsHelper(this.context, "sysdata");
            return successResult(String.valueOf(spref.get("", "1")));
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Records consent by setting USERAUTH to 1 in userdata, reports the granted privacy policy to
     * MobSDK, then requests the full Permissions.permissions set with code 0 from the current
     * activity if any is missing. Success is returned whether or not the user grants them.
     */
    @JavascriptInterface
    public String userAuth() {
        try {
            PrefsHelper spref = new PrefsHelper(this.context, "userdata");
            spref.put("USERAUTH", "1");

            //开启权限
            MobSDK.submitPolicyGrantResult(true, null);

            String[] permissions = Permissions.permissions;

            // The check uses the application context, while the request needs the current activity
            // so the system permission dialog has a window to show in.
            if (!PermissionUtil.checkPermissions(this.context.getApplicationContext(), permissions)) {
                PermissionUtil.requestPermissions(MainApplication.instance.currentActivity, "", 0, permissions);
            }
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Requests a location update through the shared LocationClient, created on first use, after a
     * permission check; permissions are requested with code 5 otherwise. The result is delivered
     * later to the callback saved in WebConfig.locationCallback.
     */
    @JavascriptInterface
    public String CurrentLocation(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);

            String callback = "";
            if(data.containsKey("callback")) callback = data.getString("callback");
            WebConfig.locationCallback = callback;

            String[] permissions = new String[]{"","","",""};
            if (PermissionUtil.checkPermissions(this.context, permissions)) {
                if (LocationClient.instance == null) {
                    LocationClient.instance = new LocationClient(this.context);
                }
                LocationClient.instance.requestLocation(new LocationClient.LocationListener() {
                    @Override
                    public void onLocationChanged(TencentLocation info) {
                        HashMap<String, Object> result = new HashMap<String, Object>();
                        result.put("flag", "true");
                        result.put("latitude", info.getLatitude());
                        result.put("longitude", info.getLongitude());

                        ArrayList<String> addr = new ArrayList<String>();
                        addr.add(info.getAddress());
                        result.put("addr", addr);
                        result.put("country", info.getNation());
                        result.put("province", info.getProvince());
                        result.put("city", info.getCity());
                        result.put("district", info.getDistrict());
                        result.put("street", info.getStreet());
                        String funcUrl = "javascript:" + WebConfig.locationCallback + "('" + JSON.toJSONString(result) + "')";
                        MainActivity.loadUrlOnUiThread(MainActivity.webView, funcUrl);
                    }

                    // Shows the reason code and message in a short toast and sends a map holding
                    // only msg error to the same saved callback.
                    @Override
                    public void onError(int reason, String msg) {
                        Toast.makeText(JsBridge.this.context, "" + reason + ":" + msg + "]", Toast.LENGTH_SHORT).show();

                        HashMap<String, Object> result = new HashMap<String, Object>(10);
                        result.put("msg", "error");
                        String funcUrl = "" + WebConfig.locationCallback + "('" + JSON.toJSONString(result) + "')";
                        MainActivity.loadUrlOnUiThread(MainActivity.webView, funcUrl);
                    }
                });
            } else {
                PermissionUtil.requestPermissions((Activity) (this.context),"", 5, permissions);
            }

            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Geocodes address within city through the search service and returns success once the request
     * is sent. The callback later receives a whole result envelope as a quoted string, such as
     * cb('["true",{"lat":..,"lng":..}]'), or the failure envelope when there is no result or the
     * request fails.
     */
    @JavascriptInterface
    public String address2geo(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);
            String city = data.getString("city");
            String address = data.getString("address");
            final String callback = data.getString("callback");

            TencentSearch tencentSearch = new TencentSearch(context);

            Address2GeoParam address2GeoParam = new Address2GeoParam()
                    .address(address).region(city);

            tencentSearch.address2geo(address2GeoParam, new HttpResponseListener() {

                @Override
                public void onSuccess(int statusCode, final Object response) {
                    ((Activity) JsBridge.this.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Address2GeoResultObject result = (Address2GeoResultObject) response;
                            if (result.result != null) {
                                HashMap<String, Object> json = new HashMap<String, Object>();
                                json.put("lat", result.result.latLng.latitude);
                                json.put("lng", result.result.latLng.longitude);
                                json.put("", result.result.latLng.altitude);

                                String funcUrl = "javascript:" + callback + "('" + successResult(json) + "')";
                                MainActivity.loadUrlOnUiThread(MainActivity.webView, funcUrl);
                            } else {
                                String funcUrl = "" + callback + "('" + failResult("") + "')";
                                MainActivity.loadUrlOnUiThread(MainActivity.webView, funcUrl);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, String message, Throwable error) {
                    String funcUrl = "" + callback + "('" + failResult("") + "')";
                    MainActivity.loadUrlOnUiThread(MainActivity.webView, funcUrl);
                }
            });
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * type LANDSCAPE or PORTRAIT, in any letter case, locks the current activity's orientation on
     * its UI thread; any other value changes nothing and still returns success.
     */
    @JavascriptInterface
    public String setScreenOrientation(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);

            String direction = data.getString("type");

            if ("LANDSCAPE".equalsIgnoreCase(direction)) {
                MainApplication.instance.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainApplication.instance.currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                });
            } else if ("PORTRAIT".equalsIgnoreCase(direction)) {
                MainApplication.instance.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainApplication.instance.currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                });
            }
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * type start, pause, resume or stop, in any letter case, drives the ScreenRecorder singleton;
     * other values do nothing. start requests permissions with code 6 when any is missing, the
     * same code startVoice uses.
     */
    @JavascriptInterface
    public String screenRecorder(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);

            String type = data.getString("type");

            if ("start".equalsIgnoreCase(type)) {
                String[] permissions = new String[]{"","",""};

                if(PermissionUtil.checkPermissions(this.context, permissions)) {
                    ScreenRecorder.getInstance().requestPermission(MainApplication.instance.currentActivity);
                } else {
                    PermissionUtil.requestPermissions((Activity)(this.context),"", 6, permissions);
                }
            } else if ("pause".equalsIgnoreCase(type)) {
                // Pause and resume are sent as messages to the recorder's handler and are skipped
                // when that handler is null.
                Handler handler = ScreenRecorder.getInstance().handler;
                if (handler != null) handler.sendEmptyMessage(ScreenRecorder.Messages.PAUSE);
            } else if ("resume".equalsIgnoreCase(type)) {
                Handler handler = ScreenRecorder.getInstance().handler;
                if (handler != null) handler.sendEmptyMessage(ScreenRecorder.Messages.RESUME);
            } else if ("stop".equalsIgnoreCase(type)) {
                // When started is false, stopRecording is called directly; otherwise a STOP
                // message is put at the front of the handler's queue so it is handled before any
                // messages already waiting.
                ScreenRecorder recorder = ScreenRecorder.getInstance();
                if (!recorder.started.get()) {
                    recorder.stopRecording();
                } else {
                    // 通知停止录屏
                    Message stopRecordMsg = Message.obtain(recorder.handler, ScreenRecorder.Messages.STOP, 0, 0);
                    recorder.handler.sendMessageAtFrontOfQueue(stopRecordMsg);
                }
            }

            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Captures the screen through PermissionUtil when permissions are held, otherwise requests
     * them with code 8; success is returned in both cases.
     */
    @JavascriptInterface
    public String screenCapture() {
        try {
            String[] permissions = new String[]{ "", ""};

            if(PermissionUtil.checkPermissions(this.context, permissions)) {
                PermissionUtil.captureScreen(context);
            } else {
                PermissionUtil.requestPermissions((Activity)(this.context),"", 8, permissions);
            }

            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Copies the str value to the system clipboard as plain text labelled text, using the current
     * activity to get the clipboard service.
     */
    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public String copyToClipboard(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);

            String value = data.getString("str");

            ClipboardManager clipboard = (ClipboardManager) MainApplication.instance.currentActivity.getSystemService(
                    Activity.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", value);
            clipboard.setPrimaryClip(clip);

            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * The color string is read from the key hasSend and parsed with Color.parseColor, which
     * accepts forms like #FF0000 or #80FF0000; a value it cannot parse throws and the failure
     * envelope is returned.
     */
    @JavascriptInterface
    public String setStatusBar(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);

            String color = "";
            if(data.containsKey("hasSend")) color = data.getString("hasSend");


            PermissionUtil.setStatusBarColor(MainApplication.instance.currentActivity, Color.parseColor(color));

            return successResult("");
        } catch (Exception e) {
            return this.failResult("");
        }
    }

    @JavascriptInterface
    public String setStatusBarLightMode(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);
            String str = data.getString("str");
            // For str 1 the two vendor-specific calls are tried in order, and
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is added to the existing flags only when both return
            // false and the device runs Android 6.0 or later; below KitKat nothing happens.
            if ("1".equals(str)) {
                MainApplication.instance.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = MainApplication.instance.currentActivity;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            if (!PermissionUtil.setMiuiLightStatusBar(activity, true) && !PermissionUtil.setFlymeLightStatusBar(activity.getWindow(), true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                                visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                                activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
                            }
                        }
                    }
                });
            } else {
                // Any other str value detects the ROM first and passes a mode to
                // PermissionUtil.setStatusBarLightMode: 1 for the MIUI property match, 2 for
                // Flyme, 3 for stock Android 6.0 or later, and no change otherwise.
                MainApplication.instance.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (PermissionUtil.isRomMatch(new String[]{"", "", "ro.miui.internal.storage"})) {
                            // 小米
                            PermissionUtil.setStatusBarLightMode(MainApplication.instance.currentActivity, 1);
                        } else {
                            boolean isFlyme = false;
                            if (PermissionUtil.isRomMatch(new String[]{})) {
                                isFlyme = true;
                            } else {
                                // Flyme is also detected by reading build.prop under the system
                                // root and checking whether ro.build.display.id contains Flyme;
                                // try-with-resources closes the stream, and a read error is
                                // printed and leaves isFlyme false.
                                try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
                                    Properties prop = new Properties();
                                    prop.load(in);
                                    if (prop.containsKey("ro.build.display.id")) {
                                        String displayId = prop.getProperty("ro.build.display.id");
                                        if (!TextUtils.isEmpty(displayId) && displayId.contains("Flyme")) {
                                            isFlyme = true;
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (isFlyme) {
                                // 魅族
                                PermissionUtil.setStatusBarLightMode(MainApplication.instance.currentActivity, 2);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // android6.0+系统原生
                                PermissionUtil.setStatusBarLightMode(MainApplication.instance.currentActivity, 3);
                            }
                        }
                    }
                });
            }

            return successResult("");
        } catch (Exception e) {
            return this.failResult("");
        }
    }

    /**
     * type 1 shows the status bar by clearing the system UI flags and FLAG_FULLSCREEN; any other
     * value hides it, setting FLAG_FULLSCREEN and, from KitKat on, hiding the navigation bar in
     * sticky immersive mode so a swipe shows the bars only briefly.
     */
    @JavascriptInterface
    public String show2hideStatusBar(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);
            String type = data.getString("type");

            if ("1".equals(type)) {
                MainApplication.instance.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = MainApplication.instance.currentActivity;
                        int sysVersion = Build.VERSION.SDK_INT;
                        if (sysVersion < Build.VERSION_CODES.KITKAT) {
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        } else if (sysVersion >= Build.VERSION_CODES.KITKAT) {
                            int uiFlags = View.SYSTEM_UI_FLAG_VISIBLE;
                            activity.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
                        }
                        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                        // Clearing FLAG_FULLSCREEN on the window attributes is needed besides the
                        // view flags, because the hide branch sets that window flag too.
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        activity.getWindow().setAttributes(attrs);
                    }
                });
            } else {
                MainApplication.instance.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = MainApplication.instance.currentActivity;
                        int sysVersion = Build.VERSION.SDK_INT;
                        if (sysVersion < Build.VERSION_CODES.KITKAT) {
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.GONE);
                        } else if (sysVersion >= Build.VERSION_CODES.KITKAT) {
                            // hide status and navigation bars
                            int uiFlags =  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                            activity.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
                        }
                        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        activity.getWindow().setAttributes(attrs);
                    }
                });
            }
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Creates the detector on first use and replaces its listener on every call, so only the
     * latest callback is notified. Each shake calls the callback with a success envelope around an
     * empty map, as ["true",{}].
     */
    @JavascriptInterface
    public String startShakeForCP(String jStr) {
        try {
            JSONObject data = JSON.parseObject(jStr);
            String callback = "";
            if (data.containsKey("callback")) callback = data.getString("callback");
            if(shakeDetector==null) shakeDetector = new ShakeDetector(context);
            final String finalCallback = callback;
            shakeDetector.listener = new ShakeDetector.ShakeCallback() {
                @Override
                public void onShaked() {

                    HashMap<String, String> result = new HashMap<String, String>();

                    String funcUrl = "javascript:" + finalCallback + "('" + successResult(result) + "')";
                    MainActivity.loadUrlOnUiThread(MainActivity.webView, funcUrl);
                }
            };
            return successResult("");
        } catch (Exception e) {
            return this.failResult("");
        }
    }

    /**
     * Unregisters the detector from its sensor manager and drops it; calling with no active
     * detector still returns success.
     */
    @JavascriptInterface
    public String stopShakeForCP() {
        try {
            if(shakeDetector!=null) {
                shakeDetector.sensorManager.unregisterListener(shakeDetector);
                shakeDetector = null;
            }
            return successResult("");
        } catch (Exception e) {
            return this.failResult("");
        }
    }

    /**
     * Starts an AAC recording in an MPEG-4 container into a new temporary file after a permission
     * check, requesting with code 6 otherwise. A recorder left from an earlier start is reused as
     * is; cancelVoice or saveVoice must be called to stop and release it.
     */
    @JavascriptInterface
    public String startVoice() {
        try {

            String[] permissions = new String[]{"","",""};

            if (PermissionUtil.checkPermissions(this.context, permissions)) {
                File file = new File("record_tmp.mp3");
                if (file.exists()) {
                    Log.d("startVoice", "file exist");
                    file.delete();
                }
                // createTempFile gives a uniquely named file in the default temporary directory,
                // so repeated starts do not overwrite each other's file.
                mPttFile = File.createTempFile("record_tmp","");
                if (mRecorder == null) {
                        // The MediaRecorder calls below must keep this order: source, output
                        // format, output file and encoder, then prepare; calling them out of order
                        // throws IllegalStateException.
                        mRecorder = new MediaRecorder();

                        //设置麦克风，这样就可以使用手机自带的麦克风录制声音了
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        //设置输出为mp4格式
                        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mRecorder.setOutputFile(mPttFile.getAbsolutePath());
                        //录制帧的编码格式，该声音文件的编码格式为AAC
                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                        mRecorder.setPreviewDisplay(null);

                        //准备RECORDER
                        try {
                            mRecorder.prepare();
                        } catch (Exception e) {
                            // A failed prepare releases and clears the recorder so the next start
                            // builds a new one, then rethrows so the outer catch returns the
                            // failure envelope.
                            mRecorder.release();
                            mRecorder = null;
                            throw e;
                        }
                }
                //启动录制
                mPttRecordTime = System.currentTimeMillis();
                // On a recorder error the recording is cancelled, which releases the recorder, and
                // the error code is shown in a toast.
                mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what,int extra) {
                        cancelVoice();
                        Toast.makeText(JsBridge.this.context,"录音发生错误:"+what, Toast.LENGTH_SHORT).show();
                    }
                });
                mRecorder.start();
            } else {
                PermissionUtil.requestPermissions((Activity) (this.context), "", 6, permissions);
            }

            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Stops and releases the recorder, then turns mPttRecordTime into the recording length. With
     * no recorder it returns the failure envelope; an error during stop also releases the recorder
     * and fails.
     */
    @JavascriptInterface
    public String cancelVoice() {
        try {
            if (mRecorder != null) {
                // The error listener is removed first so an error raised during stop does not call
                // back into cancelVoice while the recorder is being torn down.
                mRecorder.setOnErrorListener(null);
                try {
                    mRecorder.stop();
                } catch (IllegalStateException e) {
                    Log.e("cancelVoice", "stop Record error:"+e.getMessage());
                    mRecorder.release();
                    mRecorder = null;
                    return this.failResult("");
                } catch (Exception e) {
                    Log.e("cancelVoice", "stop Record Exception:"+e.getMessage());
                    mRecorder.release();
                    mRecorder = null;
                    return this.failResult("");
                }
                mRecorder.release();
                mRecorder = null;
            } else {
                return this.failResult("");
            }
            // The start time becomes elapsed milliseconds; more than 600000 ms, ten minutes, is
            // rejected. Otherwise the value is cut to whole seconds, so 5400 ms becomes 5.
            mPttRecordTime = System.currentTimeMillis() - mPttRecordTime;
            if (mPttRecordTime > 600 * 1000) {
                Toast.makeText(this.context,"录音时间不能超过10分钟!", Toast.LENGTH_SHORT).show();
                return this.failResult("");
            }
            Log.d("cancelVoice", "time:" + SystemClock.elapsedRealtime());
            mPttRecordTime = mPttRecordTime / 1000;//秒

            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Stops the recording through cancelVoice and reads its envelope; if the first element is
     * false that envelope is returned unchanged, otherwise the temporary file is uploaded with
     * type Sound so the return value carries the duration.
     */
    @JavascriptInterface
    public String saveVoice(String jStr) {
        try {

            JSONObject data = JSON.parseObject(jStr);

            String callback = "";
            if(data.containsKey("callback")) callback = data.getString("callback");

            JSONArray jRespCancel = JSON.parseArray(cancelVoice());
            if (jRespCancel.getString(0).equals("false")) return jRespCancel.toJSONString();

            // mPttFile is set only by startVoice; the upload result reaches callback later through
            // sendFile's listener.
            return sendFile(mPttFile.getAbsolutePath(),"Sound",callback);
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 上传文件
     */
    @JavascriptInterface
    public String sendFile(final String filePath,String type,final String callback) {
        try {
            Log.d("sendFile", "ready send  msg");
            if (!PermissionUtil.isNetworkConnected(this.context)) {
                Toast.makeText(this.context,"网络不可用，请检查网络设置!", Toast.LENGTH_LONG).show();
                return this.failResult("");
            }

            if (filePath.length() == 0) {
                return this.failResult("");
            }

            if (FileUploader.instance == null) {
                FileUploader.instance = new FileUploader();
            }
            // The singleton's listener is replaced on each call, so when uploads overlap only the
            // latest callback and filePath receive results.
            FileUploader.instance.listener = new FileUploader.UploadListener() {
                @Override
                public void onStateChanged(final int state) {
                }
                @Override
                public void onProgress(int progress) {
                }
                @Override
                public void onResult(int result, String absoluteFilePath) {
                    String funcUrl = null;

                    // Result 1 sends ["true",{"serverpath":..,"localpath":..}] to the callback;
                    // any other result sends the parameters built by Permissions.buildParams from
                    // the returned path.
                    if (result == 1) {
                        HashMap<String, Object> fileData = new HashMap<String, Object>();
                        fileData.put("serverpath", absoluteFilePath);
                        fileData.put("localpath", "" + filePath);
                        ArrayList<Object> data = new ArrayList<Object>();
                        data.add("true");
                        data.add(fileData);
                        funcUrl = "javascript:" + callback + "('" + JSON.toJSONString(data) + "')";
                    } else {
                        funcUrl = "" + callback + "('" + Permissions.buildParams(absoluteFilePath) + "')";
                    }
                    MainActivity.loadUrlOnUiThread(MainActivity.webView, funcUrl);
                }
            };
            FileUploader.instance.upload(filePath, "file", "http://203.0.113.10:7012/admin/w/FileUploadController/uploadFileType?type=DFS", null);

            // For type Sound the return value carries the recording length in seconds set by
            // cancelVoice, as ["true",{"time":5}]; other types return a plain success envelope.
            if (type.equals("Sound")) {
                HashMap<String, Object> retData = new HashMap<String, Object>();
                retData.put("time", mPttRecordTime);
                return successResult(retData);
            } else {
                return successResult("");
            }
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 推送通知
     */
    @JavascriptInterface
    public String pushNotify(String jStr) {
        // Posts a local notification with msgtitle, msg and targetUrl, each defaulting to an empty
        // string, using the current activity.
        try {
            JSONObject data = JSON.parseObject(jStr);
            String msgtitle = "";
            if(data.containsKey("msgtitle")) msgtitle = data.getString("msgtitle");
            String msg = "";
            if(data.containsKey("msg")) msg = data.getString("msg");
            String targetUrl = "";
            if(data.containsKey("targetUrl")) targetUrl = data.getString("targetUrl");

            PushNotifyUtil.sendNotification(msgtitle,msg, MainApplication.instance.currentActivity,targetUrl);

            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }

    }

    /**
     * 提示音与震动：1 提示音，2 震动，3 两者
     */
    @JavascriptInterface
    public String playBeep2Vibrate(String jStr) {
        // type 1 plays only the beep, 2 only vibrates, 3 does both, and any other value, including
        // a missing type, does neither. For type 4 the outer test passes, neither 2 nor 3 matches,
        // so playBeep becomes false and vibrate stays false.
        try {
            JSONObject data = JSON.parseObject(jStr);
            String type = data.getString("type");
            boolean playBeep = true;
            boolean vibrate = false;
            if (!"1".equals(type)) {
                if ("2".equals(type)) {
                    playBeep = false;
                    vibrate = true;
                } else if (!"3".equals(type)) {
                    playBeep = false;
                } else {
                    vibrate = true;
                }
            }
            FeedbackPlayer.create(playBeep, vibrate, MainApplication.instance.currentActivity).play();
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Accepts its three arguments and returns success without acting on them.
     */
    @JavascriptInterface
    public String Display(String jStr,String module,String callback) {
        try {
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Returns success without acting on the argument.
     */
    @JavascriptInterface
    public String setNavbarVisiable(String jStr) {
        try {
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 更新app
     *
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String AppUpdate() {
        // Builds a SessionData and sends a request to its apiUrl, handled by ResponseCallback;
        // success only means the request was issued.
        try {
            SessionData currentSession = new SessionData(this.context,true);
            PermissionUtil.sendRequest(currentSession.apiUrl, new ResponseCallback(currentSession));

            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Returns the success envelope without doing any work.
     */
    @JavascriptInterface
    public String Getappurl() {
        try {
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 返回上一页面(没有值)
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String GoBack() {
        // Delegates navigation back to PermissionUtil.goBack and reports success when that does
        // not throw.
        try {
            PermissionUtil.goBack();
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 获取缓存
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String getCatchSize() {
        // Returns the cache size text computed by PermissionUtil for the application context.
        try {
            String cacheSize = PermissionUtil.getCacheSize(MainApplication.instance.getApplicationContext());
            return successResult(cacheSize);
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 清空应用缓存文件
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String clearCatche() {
        // Clears the application caches through PermissionUtil; the application context is used so
        // the call does not depend on the current activity.
        try {
            PermissionUtil.clearCache(MainApplication.instance.getApplicationContext());
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * dp2px
     * @return json格式的字符串结果
     */
    @JavascriptInterface
    public String dp2px(String jStr) {
        // The argument is a bare number string, not JSON. applyDimension multiplies by the display
        // density and the cast truncates, so 10 dp at density 2.75 gives 27.5 and returns 27; text
        // that is not a number throws and yields the failure envelope.
        try {
            jStr = jStr.replace("","");

            int pixelX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,Float.parseFloat(jStr),this.context.getResources().getDisplayMetrics());
            return successResult(pixelX);
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Returns success without acting on the argument.
     */
    @JavascriptInterface
    public String setTab(String jStr) {
        try {
            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * 分享消息
     */
    @JavascriptInterface
    public String shareMsg(String jStr) {
        // Opens the share panel with the given title, link, text and image; results come back as
        // calls to fixed functions on window.JsInterace rather than to a page-supplied callback.
        try {
            JSONObject data = JSON.parseObject(jStr);

            String shareUrl = "";
            if(data.containsKey("shareUrl")) shareUrl = data.getString("shareUrl");

            String sharemsgTitle = "";
            if(data.containsKey("sharemsgTitle")) sharemsgTitle = data.getString("sharemsgTitle");

            String sharemsgText = "";
            if(data.containsKey("sharemsgText")) sharemsgText = data.getString("sharemsgText");

            String shareimgPath = "";
            if(data.containsKey("shareimgPath")) shareimgPath = data.getString("shareimgPath");

            OnekeyShare oks = new OnekeyShare();
            if (sharemsgTitle != null) {
                oks.setTitle(sharemsgTitle);
            }
            if (shareUrl != null) {
                oks.setTitleUrl(shareUrl); // 标题的超链接
                oks.setUrl(shareUrl);
                oks.setSiteUrl(shareUrl);
            }

            if (sharemsgText != null) {
                oks.setText(sharemsgText);
            }
            if (shareimgPath != null) {
                if (shareimgPath.contains("http://") || shareimgPath.contains("https://")) oks.setImageUrl(shareimgPath);
                else oks.setImagePath(shareimgPath);
            }

            oks.setSite(this.context.getString(R.string.app_name));
            final String shareImagePath = shareimgPath;
            final String shareTitle = sharemsgTitle;
            final String shareContent = sharemsgText;
            oks.setCustomerLogo(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.more),"", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    if (shareImagePath != null && !shareImagePath.equals("")) {
                        File file = new File(shareImagePath);
                        if (file.exists() && file.isFile()) {
                            emailIntent.setType("image/*");
                            Uri u = Uri.fromFile(file);
                            emailIntent.putExtra(Intent.EXTRA_STREAM, u);
                        } else {
                            emailIntent.setType("text/plain");
                        }
                    } else {
                        emailIntent.setType("text/plain");
                    }
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                    // activity.
                    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // 目标应用选择对话框的标题
                    JsBridge.this.context.startActivity(Intent.createChooser(emailIntent, ""));
                }
            });

			// Each share outcome calls a fixed function name on the page: shareerrorback,
			// sharesuccessback or sharecancleback.
			oks.setCallback(new PlatformActionListener() {

						@Override
						public void onError(Platform platform, int action, Throwable error) {
							MainActivity.loadUrlOnUiThread(MainActivity.webView, "javascript:window.JsInterace.shareerrorback()");
						}

						@Override
						public void onComplete(Platform platform, int action,
								HashMap<String, Object> res) {
							MainActivity.loadUrlOnUiThread(MainActivity.webView, "javascript:window.JsInterace.sharesuccessback()");
						}

						@Override
						public void onCancel(Platform platform, int action) {
							MainActivity.loadUrlOnUiThread(MainActivity.webView, "javascript:window.JsInterace.sharecancleback()");
						}
			});

            oks.show(this.context);

            return successResult("");
        } catch (Exception ex) {
            return this.failResult("");
        }
    }

    /**
     * Every failure is a two-element JSON array of the text false and the error string:
     * failResult("x") gives ["false","x"], and callers such as saveVoice read the first element to
     * tell failure from success.
     */
    public final String failResult(String err) {
        List<String> rData = new ArrayList<String>();
        rData.add("false");
        rData.add(err);
        return JSON.toJSONString(rData);
    }

    /**
     * The success form is the text true followed by the value serialized by fastjson:
     * successResult(3.0) gives ["true",3.0], and a map becomes a JSON object in the second slot.
     */
    public final String successResult(Object obj) {
        List<Object> rData = new ArrayList<Object>();
        rData.add("true");
        rData.add(obj);
        return JSON.toJSONString(rData);
    }

}
