/*
 * Static helpers with no shared state, covering permissions, network state, the launcher badge,
 * sizes, one-frame screen capture, status bar styling, a background GET and the cache folders.
 * captureScreen only asks for capture consent; takeScreenshot takes an already granted
 * MediaProjection and stops it after one frame. sendRequest delivers its body to
 * ResponseCallback.onResponse on the main thread. getCacheSize and clearCache share the recursive
 * file walkers.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.web.GoBackTask;
import app.device.MediaSaver;
import app.service.ResponseCallback;

import com.google.zxing.BarcodeFormat;
import com.telvinex.datingcool.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

// 权限、网络、状态栏、截屏、缓存等工具方法
public class PermissionUtil {

    /**
     * Stops at the first permission not granted. An empty array returns true.
     */
    public static boolean checkPermissions(Context context, String[] perms) {
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The toast is shown before the system dialog. The answer arrives in the activity's
     * onRequestPermissionsResult with requestCode.
     */
    public static void requestPermissions(Activity activity, String message, int requestCode, String[] perms) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        return isTypeConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isTypeConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Same rule as isNetworkConnected, but for one network type such as TYPE_WIFI or TYPE_MOBILE.
     */
    private static boolean isTypeConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    // 桌面图标角标
    public static void setBadgeCount(Context context, int count) {
        // The launcher activity's class name goes into the broadcast. Without a launch intent or
        // its component, nothing is sent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    /**
     * Divides by 1024 until the value is under 1024 or GB is reached, e.g. 1536 gives 1.50KB and
     * 1048576 gives 1.00MB. Larger sizes stay in GB, so 2 TiB prints 2048.00GB. Locale.US keeps
     * the decimal separator a dot.
     */
    public static String formatSize(double bytes) {
        String[] units = {"B", "KB", "MB", "GB"};
        int i = 0;
        while (bytes >= 1024 && i < units.length - 1) {
            bytes /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f%s", bytes, units[i]);
    }

    // 请求截屏授权
    public static void captureScreen(Context context) {
        // context must be an Activity because of the cast. The consent result comes back to its
        // onActivityResult with request code 2.
        MediaProjectionManager mpm = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ((Activity) context).startActivityForResult(mpm.createScreenCaptureIntent(), 2);
    }

    // 截取一帧屏幕保存为PNG; filePath是.png文件或目录(相对目录在Pictures下)
    public static void takeScreenshot(final Context context, final MediaProjection projection, String filePath) {
        File pics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // For example, shots gives Pictures/shots/<timestamp>.png and a/b.png gives
        // Pictures/a/b.png. An empty path means Pictures itself.
        File dir = TextUtils.isEmpty(filePath) ? pics : filePath.startsWith("/") ? new File(filePath) : new File(pics, filePath);
        // Only a name ending in .png is taken as the file. Any other name, even x.jpg, is treated
        // as a folder and gets a timestamped file inside it.
        final File file = dir.getName().endsWith(".png") ? dir
                : new File(dir, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".png");
        // The folders are created now because FileOutputStream does not create missing parents.
        file.getParentFile().mkdirs();

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        final int w = metrics.widthPixels, h = metrics.heightPixels;
        // One RGBA buffer at the real display size, system bars included. maxImages 1 is enough
        // because only the first frame is used.
        final ImageReader reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 1);
        // A one-element holder, so the listener, which is created first, can release the display
        // that is only created at the end of this method.
        final VirtualDisplay[] display = new VirtualDisplay[1];
        Handler handler = new Handler(Looper.getMainLooper());
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader r) {
                // The listener unhooks itself at once so later mirrored frames are not handled
                // again.
                r.setOnImageAvailableListener(null, null);
                try (Image image = r.acquireLatestImage()) {
                    if (image != null) {
                        Image.Plane plane = image.getPlanes()[0];
                        ByteBuffer buffer = plane.getBuffer();
                        int pixelStride = plane.getPixelStride();
                        // Rows can be wider than the image, e.g. w 1080, pixelStride 4 and
                        // rowStride 4352 give 32 bytes of padding. The bitmap is then 1080 + 8 =
                        // 1088 pixels wide to match the buffer, and the crop below cuts it back to
                        // 1080.
                        int padding = plane.getRowStride() - pixelStride * w;
                        Bitmap bmp = Bitmap.createBitmap(w + padding / pixelStride, h, Bitmap.Config.ARGB_8888);
                        bmp.copyPixelsFromBuffer(buffer);
                        Bitmap out = Bitmap.createBitmap(bmp, 0, 0, w, h);
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            out.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        }
                        MediaSaver.saveToGallery(context, file.getAbsolutePath(), 1, 0);
                    }
                } catch (Exception e) {
                    Log.e("PermissionUtil", "截屏保存失败", e);
                } finally {
                    // Runs whether or not saving worked, so the display, the reader and the
                    // projection are all freed after one frame. The stopped projection cannot be
                    // used again.
                    if (display[0] != null) display[0].release();
                    reader.close();
                    projection.stop();
                }
            }
        }, handler);
        // Android 14起创建虚拟屏前须注册回调
        projection.registerCallback(new MediaProjection.Callback() {}, handler);
        // Created last, after the listener is registered, so the first mirrored frame is not
        // missed.
        display[0] = projection.createVirtualDisplay("Screenshot", w, h, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // Translucent status must be cleared and system bar background drawing enabled, or
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    // 小米状态栏深色图标
    public static boolean setMiuiLightStatusBar(Activity activity, boolean dark) {
        try {
            Window window = activity.getWindow();
            // Looks up a vendor-specific layout flag by reflection. Where the class does not
            // exist, the exception path returns false.
            Class<?> lp = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int flag = lp.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(null);
            // setExtraFlags takes a value and a mask: dark sets the flag bit, false clears it, and
            // other extra flags stay unchanged.
            window.getClass().getMethod("setExtraFlags", int.class, int.class).invoke(window, dark ? flag : 0, flag);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 魅族状态栏深色图标
    public static boolean setFlymeLightStatusBar(Window window, boolean dark) {
        if (window == null) {
            return false;
        }
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Both fields are vendor-specific and private, hence setAccessible. Any reflection
            // failure returns false.
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            // Only the dark-icon bit is toggled; the other bits of meizuFlags are kept.
            meizuFlags.setInt(lp, dark ? value | bit : value & ~bit);
            // Changing lp has no effect until it is written back to the window.
            window.setAttributes(lp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isRomMatch(String[] keys) {
        // Reads build.prop from the system root. Returns true when any of the keys is present, and
        // false for an empty array or when the file cannot be read.
        try (InputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            Properties prop = new Properties();
            prop.load(in);
            for (String key : keys) {
                if (prop.containsKey(key)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.e("PermissionUtil", "读取build.prop失败", e);
        }
        return false;
    }

    // 1 小米, 2 魅族, 3 原生: 恢复浅色状态栏图标
    public static void setStatusBarLightMode(Activity activity, int type) {
        if (type == 1) {
            setMiuiLightStatusBar(activity, false);
        } else if (type == 2) {
            setFlymeLightStatusBar(activity.getWindow(), false);
        } else if (type == 3) {
            View decor = activity.getWindow().getDecorView();
            // Clearing SYSTEM_UI_FLAG_LIGHT_STATUS_BAR keeps every other visibility flag and
            // switches to light icons. A type other than 1, 2 or 3 does nothing.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    // 后台GET, 结果(失败为null)回到主线程
    public static void sendRequest(final String url, final ResponseCallback cb) {
        // cb.onResponse runs exactly once, on the main thread. The body is null on network errors,
        // timeouts or a non-2xx status.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    int code = conn.getResponseCode();
                    if (code >= 200 && code < 300) {
                        try (InputStream in = conn.getInputStream()) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buf = new byte[4096];
                            int n;
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                            // The body is always decoded as UTF-8, whatever charset the server
                            // declares.
                            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
                        }
                    }
                } catch (Exception e) {
                    Log.e("PermissionUtil", "请求失败", e);
                } finally {
                    if (conn != null) conn.disconnect();
                }
                final String result = body;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResponse(result);
                    }
                });
            }
        }).start();
    }

    public static void goBack() {
        // Requires a non-null currentActivity. GoBackTask runs on that activity's UI thread.
        MainApplication.instance.currentActivity.runOnUiThread(new GoBackTask());
    }

    public static String getCacheSize(Context context) {
        // Sums the internal and external caches. The external one is skipped when
        // getExternalCacheDir returns null, as it does when that storage is unavailable.
        long size = folderSize(context.getCacheDir());
        if (context.getExternalCacheDir() != null) {
            size += folderSize(context.getExternalCacheDir());
        }
        return formatSize(size);
    }

    public static void clearCache(Context context) {
        // Deletes everything inside both cache folders but leaves the folders themselves.
        deleteContents(context.getCacheDir());
        if (context.getExternalCacheDir() != null) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    private static long folderSize(File f) {
        // listFiles returns null for a plain file, so a file counts its own length, and a null or
        // unlistable folder counts 0. Folders sum their children recursively.
        File[] files = f == null ? null : f.listFiles();
        if (files == null) {
            return f != null && f.isFile() ? f.length() : 0;
        }
        long size = 0;
        for (File c : files) {
            size += folderSize(c);
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File c : files) {
            // Children are emptied first because File.delete does not remove a non-empty folder.
            deleteContents(c);
            c.delete();
        }
    }

    public static boolean containsFormat(Collection<BarcodeFormat> formats, BarcodeFormat format) {
        // A null collection counts as not containing the format.
        return formats != null && formats.contains(format);
    }
}
