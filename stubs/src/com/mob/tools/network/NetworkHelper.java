// Stand-in for ShareSDK/MobSDK's NetworkHelper (not the vendor's code): GET, form, multipart, JSON and raw POSTs over HttpURLConnection.
package com.mob.tools.network;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

public class NetworkHelper {
    public static class NetworkTimeOut {
        public int connectionTimeout;
        public int readTimeout;
    }

    public String httpGet(String url, ArrayList<KVPair<String>> params, ArrayList<KVPair<String>> heads, NetworkTimeOut timeout) {
        return request(withQuery(url, params), heads, timeout, null, null);
    }

    /** Form POST; multipart/form-data with the file (name = field, value = path) when one is given. */
    public String httpPost(String url, ArrayList<KVPair<String>> params, KVPair<String> file, ArrayList<KVPair<String>> heads, NetworkTimeOut timeout) {
        if (file == null) return request(url, heads, timeout, "application/x-www-form-urlencoded", bytes(encode(params)));
        String boundary = "----" + UUID.randomUUID();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (params != null) for (KVPair<String> p : params) {
                out.write(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.name + "\"\r\n\r\n" + p.value + "\r\n"));
            }
            File f = new File(file.value);
            out.write(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.name + "\"; filename=\""
                    + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
            try (InputStream in = new FileInputStream(f)) {
                copy(in, out);
            }
            out.write(bytes("\r\n--" + boundary + "--\r\n"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return request(url, heads, timeout, "multipart/form-data; boundary=" + boundary, out.toByteArray());
    }

    public String jsonPost(String url, ArrayList<KVPair<String>> params, ArrayList<KVPair<String>> heads, NetworkTimeOut timeout) {
        JSONObject json = new JSONObject(true);
        if (params != null) for (KVPair<String> p : params) json.put(p.name, p.value);
        return request(url, heads, timeout, "application/json", bytes(json.toJSONString()));
    }

    /** POSTs the part's bytes (params go in the query) and hands the response stream to the callback. */
    public void rawPost(String url, ArrayList<KVPair<String>> params, HTTPPart part, RawNetworkCallback callback, NetworkTimeOut timeout) {
        HttpURLConnection c = null;
        try {
            c = open(withQuery(url, params), null, timeout);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setFixedLengthStreamingMode(part.length());
            try (InputStream in = part.toInputStream(); OutputStream out = c.getOutputStream()) {
                copy(in, out);
            }
            try (InputStream in = c.getInputStream()) {
                callback.onResponse(in);
            }
        } catch (Throwable t) {
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private String request(String url, ArrayList<KVPair<String>> heads, NetworkTimeOut timeout, String contentType, byte[] body) {
        HttpURLConnection c = null;
        try {
            c = open(url, heads, timeout);
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                copy(in, res);
            }
            return res.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private HttpURLConnection open(String url, ArrayList<KVPair<String>> heads, NetworkTimeOut timeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (heads != null) for (KVPair<String> h : heads) c.setRequestProperty(h.name, h.value);
        if (timeout != null) {
            c.setConnectTimeout(timeout.connectionTimeout);
            c.setReadTimeout(timeout.readTimeout);
        }
        return c;
    }

    private static String withQuery(String url, ArrayList<KVPair<String>> params) {
        String q = encode(params);
        return q.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + q;
    }

    private static String encode(ArrayList<KVPair<String>> params) {
        StringBuilder sb = new StringBuilder();
        try {
            if (params != null) for (KVPair<String> p : params) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(p.name, "UTF-8")).append('=').append(URLEncoder.encode(p.value == null ? "" : p.value, "UTF-8"));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
    }
}
