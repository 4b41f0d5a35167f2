/*
 * Handles the body of an update check. It compares the server's version with the installed
 * versionCode and, when the server's is higher, starts DownloadManager with the given URL, name
 * and install type; installtype 1 means install at once. Messages for a failure or for no update
 * appear only when session.manual is set.
 */
package app.service;

import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** 读取更新接口的应答：有新版本时下载安装包 */
public class ResponseCallback {

    public SessionData session;

    public ResponseCallback(SessionData session) {
        this.session = session;
    }

    public void onResponse(String body) {
        JSONObject data = null;
        int current = 0;
        try {
            data = JSON.parseObject(body);
            current = session.context.getPackageManager().getPackageInfo(session.context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e("ResponseCallback", "update check failed", e);
            data = null;
        }
        // A parse failure and a failure to read the installed version both end here, because data
        // is reset to null in the catch.
        if (data == null) {
            if (session.manual) Toast.makeText(session.context, "检查更新失败", Toast.LENGTH_SHORT).show();
            return;
        }
        if (data.getIntValue("version") > current) {
            String appName = data.getString("filename");
            DownloadManager.getInstance().download(
                    data.getString("downurl"),
                    appName != null ? appName : "",
                    "正在为您下载" + (appName != null ? appName : "") + "...",
                    data.getIntValue("installtype") == 1);
        } else if (session.manual) {
            Toast.makeText(session.context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
        }
    }
}
