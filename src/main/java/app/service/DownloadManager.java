/*
 * Downloads an APK on a background thread, then either opens the installer right away or posts a
 * notification that opens it when tapped. download() names the file, starts the thread, and
 * returns to the main Handler for every toast and for install(). fetch() is also used by
 * ImageSaver as a plain GET-to-file download.
 */
package app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.device.PushNotifyUtil;

import com.telvinex.datingcool.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 后台下载安装包，完成后立即安装（force）或通过通知栏安装 */
public class DownloadManager {

    private static DownloadManager instance;
    /**
     * Main-thread Handler. Toasts and the installer intent are posted here because the download
     * runs on a plain Thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized DownloadManager getInstance() {
        if (instance == null) instance = new DownloadManager();
        return instance;
    }

    public void download(final String url, String fileName, final String message, final boolean force) {
        final Context ctx = MainApplication.instance;
        main.post(() -> Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show());
        // Null or empty gives update.apk, app gives app.apk, and app.apk is kept as is.
        String name = fileName == null || fileName.isEmpty() ? "update.apk"
                : fileName.endsWith(".apk") ? fileName : fileName + ".apk";
        final File file = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        new Thread(() -> {
            try {
                // Creates the app-specific downloads folder if needed before the file is written.
                file.getParentFile().mkdirs();
                fetch(url, file);
                main.post(() -> install(ctx, file, message, force));
            } catch (Exception e) {
                Log.e("DownloadManager", "download failed: " + url, e);
                main.post(() -> Toast.makeText(ctx, "下载失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /** GET url into file; a non-2xx answer is an IOException. */
    static void fetch(String url, File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        int code = conn.getResponseCode();
        // The status is checked before the output file is opened, so a non-2xx answer creates no
        // file.
        if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        conn.disconnect();
    }

    private void install(Context ctx, File file, String message, boolean force) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file),
                "application/vnd.android.package-archive");
        // NEW_TASK is needed because ctx is the application, not an Activity. The read grant lets
        // the installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (force) {
            ctx.startActivity(intent);
            return;
        }
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification id is the hash of the file name, so a second download under the same
        // name replaces the earlier notification.
        Notification notification = PushNotifyUtil.createNotificationBuilder(
                MainApplication.getAppName(ctx), "下载完成，点击安装 " + file.getName(), ctx)
                .setContentIntent(pi).build();
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(file.getName().hashCode(), notification);
    }
}
