/*
 * Uploads one file as a multipart/form-data POST on a background thread and reports to an
 * UploadListener on the main thread. The listener gets state 1 when the upload starts, a
 * percentage each time it changes, then one result. The body is built by hand: a text part for
 * each param, the file part header, the file bytes and a closing boundary. Its exact length is
 * declared before sending. serverUrl lets a system property redirect the request to another
 * server.
 */
package app.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** 文件上传：multipart/form-data POST，结果在主线程回调 listener */
public class FileUploader {

    public static FileUploader instance;
    public UploadListener listener;

    /**
     * Every callback runs on the main thread. onResult gets 1 with the trimmed response body on
     * success, or 0 with the local file path on any failure.
     */
    public interface UploadListener {
        void onStateChanged(int state);
        void onProgress(int progress);
        void onResult(int result, String path);
    }

    /** app.server 系统属性（如 http://127.0.0.1:7012）替换 url 的 scheme://host:port */
    public static String serverUrl(String url) {
        String server = System.getProperty("app.server");
        if (server == null || server.isEmpty() || url == null) return url;
        // The pattern removes the scheme, the :// and the authority up to the first /, ? or #.
        // Only the path, query and fragment are appended to the property value. Without the
        // property, the url is returned unchanged.
        return server + url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", "");
    }

    public void upload(final String filePath, final String field, final String url, final Map<String, String> params) {
        // The listener is captured now, so replacing listener later does not redirect this
        // upload's callbacks. It must be set before upload() is called.
        final UploadListener l = listener;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                main.post(() -> l.onStateChanged(1));
                String serverPath = null;
                try {
                    File file = new File(filePath);
                    if (!file.isFile()) throw new java.io.FileNotFoundException(filePath);
                    String boundary = "----upload" + System.currentTimeMillis();
                    StringBuilder head = new StringBuilder();
                    if (params != null) {
                        for (Map.Entry<String, String> e : params.entrySet()) {
                            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                                    .append(e.getKey()).append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
                        }
                    }
                    head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field)
                            .append("\"; filename=\"").append(file.getName())
                            .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
                    byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

                    HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    // Fixed-length streaming needs the exact byte count. If the header, the file
                    // or the trailer ends up a different size than counted here, the request
                    // fails.
                    conn.setFixedLengthStreamingMode((long) start.length + file.length() + end.length);
                    long total = file.length(), sent = 0;
                    int last = -1;
                    try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(file)) {
                        out.write(start);
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            sent += n;
                            // sent and total are longs, so sent * 100 does not overflow for large
                            // files. An empty file never enters this loop, so there is no division
                            // by a total of 0.
                            final int percent = (int) (sent * 100 / total);
                            // Only changed percentages are posted, e.g. a 1 MiB file read in 8 KiB
                            // chunks takes 128 reads but gives at most 101 posts, for 0 to 100.
                            if (percent != last) {
                                last = percent;
                                main.post(() -> l.onProgress(percent));
                            }
                        }
                        out.write(end);
                    }
                    int code = conn.getResponseCode();
                    if (code >= 200 && code < 300) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        try (InputStream in = conn.getInputStream()) {
                            byte[] buf = new byte[4096];
                            int n;
                            while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
                        }
                        // The whole trimmed body is taken as the server-side path. A non-2xx
                        // status leaves serverPath null, which is reported as a failure.
                        serverPath = body.toString("UTF-8").trim();
                    } else {
                        Log.e("FileUploader", "upload failed, HTTP " + code);
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e("FileUploader", "upload failed: " + filePath, e);
                }
                final String answer = serverPath;
                main.post(() -> {
                    if (answer != null) l.onResult(1, answer);
                    else l.onResult(0, filePath);
                });
            }
        }).start();
    }
}
