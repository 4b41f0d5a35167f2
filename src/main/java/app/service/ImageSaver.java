package app.service;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.device.MediaSaver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 下载网络图片到相册（图片目录下的子文件夹） */
public class ImageSaver {

    public static void save(final Context ctx, final String url, final String folder, final String name) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File file = null;
            try {
                String last = new URL(url).getPath();
                last = last.substring(last.lastIndexOf('/') + 1);
                String ext = last.lastIndexOf('.') > 0 ? last.substring(last.lastIndexOf('.')) : ".jpg";
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
                dir.mkdirs();
                file = new File(dir, name + ext);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e("ImageSaver", "save failed: " + url, e);
                file = null;
            }
            final File saved = file;
            main.post(() -> {
                if (saved != null) {
                    try {
                        MediaSaver.saveToGallery(ctx, saved.getAbsolutePath(), 1, 0);
                        Toast.makeText(ctx, "图片已保存到相册", Toast.LENGTH_SHORT).show();
                        return;
                    } catch (Exception e) {
                        Log.e("ImageSaver", "gallery failed", e);
                    }
                }
                Toast.makeText(ctx, "图片保存失败", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }
}
