/*
 * Decides where each link clicked in the web view goes. Known app schemes such as tel and sms are
 * handed to an outside app through an ACTION_VIEW intent. Other non-web schemes are dropped. http,
 * https and file URLs are loaded in the same view, and the back button is shown or hidden to
 * match. A loading dialog, if set, is closed on a network error.
 */
package app.core.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.telvinex.datingcool.MainActivity;
import com.telvinex.datingcool.MainApplication;

public class UrlWebViewClient extends WebViewClient {

    /**
     * The field is static, so it is shared by all instances. It is filled from the view's URL on
     * the first navigation that finds it empty.
     */
    public static String firstUrl = "";
    public Dialog loadingDialog = null;

    // 接收网络错误
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

        super.onReceivedError(view, request, error);

        if (loadingDialog == null) {
            return;
        }
        loadingDialog.dismiss();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String viewUrl = "";
        // Matching uses contains and is case sensitive, which is why both lower and upper case
        // forms are listed.
        String[] phoneList = new String[]{"tel:", "TEL:", "sms:", "SMS:", "qqmap", "QQMAP:", "androidamap", "ANDROIDAMAP:",
                "bdapp:", "BDAPP:", "loongpayapp:"};

        if (0 == firstUrl.length()) firstUrl = view.getUrl(); //获取第一个页面地址

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewUrl = request.getUrl().toString();
        } else {
            viewUrl = request.toString();
        }

        // Any URL that is not http, https or file never loads in the web view. If it matches no
        // listed scheme, it is still swallowed by the return true below.
        if (!viewUrl.startsWith("http://") && !viewUrl.startsWith("HTTP://") &&
                !viewUrl.startsWith("https://") && !viewUrl.startsWith("HTTPS://") && !viewUrl.startsWith("file:///")) {
            for (String v : phoneList) {
                if (viewUrl.contains(v)) {
                    try {
                        // If no installed app can take the intent, startActivity throws. The catch
                        // then shows a toast on the UI thread.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl));
                        ((Activity) MainApplication.instance.context).startActivity(intent);
                    } catch (Exception e) {
                        ((Activity) MainApplication.instance.context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainApplication.instance.context, "未检测到您安装了该应用", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return true;
                }
            }
            return true;
        }

        // http:// https:// file:/// 在webview里打开
        view.loadUrl(viewUrl);
        // Blank pages and local files count as the start of navigation, so the back button is
        // hidden for them.
        if (viewUrl.toLowerCase().startsWith("about:blank") || viewUrl.toLowerCase().startsWith("file:///")) {
            MainActivity.setBackVisible(false);
        } else {
            MainActivity.setBackVisible(true);
        }
        // The URL was already loaded by hand above, so true tells the WebView not to load it a
        // second time.
        return true;
    }
}
