/*
 * Downloads an image URL on a background thread into a named folder under the public Pictures
 * directory. Then, on the main thread, it registers the file with MediaSaver as an image and shows
 * a toast.
 */
package app.service;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.device.MediaSaver;

import java.io.File;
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
                // The extension comes from the last path segment: photo.png keeps .png. A segment
                // with no dot, or only a leading dot such as .png, falls back to .jpg.
                String ext = last.lastIndexOf('.') > 0 ? last.substring(last.lastIndexOf('.')) : ".jpg";
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
                dir.mkdirs();
                file = new File(dir, name + ext);
                DownloadManager.fetch(url, file);
            } catch (Exception e) {
                Log.e("ImageSaver", "save failed: " + url, e);
                // Any failure, including a non-2xx answer from fetch, leads to the failure toast.
                file = null;
            }
            final File saved = file;
            main.post(() -> {
                if (saved != null) {
                    MediaSaver.saveToGallery(ctx, saved.getAbsolutePath(), 1, 0);
                    Toast.makeText(ctx, "图片已保存到相册", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ctx, "图片保存失败", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
}
