/*
 * Registers an existing file in the MediaStore with its name, size and timestamps, then asks the
 * media scanner to scan it. type 0 goes into the video table as 3GPP with the given duration;
 * every other type goes into the image table.
 */
package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

// 把保存的文件登记到相册(type 0 视频, 其他为图片)
public class MediaSaver {

    public static void saveToGallery(Context context, String path, int type, long duration) {
        File file = new File(path);
        long now = System.currentTimeMillis();
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.TITLE, file.getName());
            // MediaStore date columns are in seconds, so the millisecond clock is divided by 1000.
            values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, now / 1000);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            Uri table;
            if (type == 0) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/3gpp");
                values.put(MediaStore.Video.VideoColumns.DURATION, duration);
                table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {
                // The suffix test ignores case, so shot.PNG is stored as image/png. Every other
                // name is taken as JPEG.
                values.put(MediaStore.MediaColumns.MIME_TYPE, path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
                table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            context.getContentResolver().insert(table, values);
        } catch (Exception e) {
            Log.e("MediaSaver", "写入相册失败", e);
        }
        // This is outside the try, so the scan broadcast is sent even when the insert failed.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }
}
