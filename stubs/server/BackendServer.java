// Stand-in for the app's back end (not the real server): file upload (multipart POST to any path with
// "upload" -> stored under <folder>/uploads, answers "/uploads/<name>"), and plain GET of files under
// <folder> (update answer app/update.json, packages, images). Run: java stubs/server/BackendServer.java <folder> <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 7012;
        HttpServer server = start(folder, port);
        System.out.println("BackendServer on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + folder.getAbsolutePath());
    }

    public static HttpServer start(File folder, int port) throws IOException {
        Path root = folder.toPath().toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                if ("POST".equals(ex.getRequestMethod()) && path.contains("upload")) upload(ex, root);
                else if ("GET".equals(ex.getRequestMethod())) serve(ex, root, path);
                else send(ex, 405, "method not allowed");
            } catch (Exception e) {
                send(ex, 500, String.valueOf(e));
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static void upload(HttpExchange ex, Path root) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.startsWith("multipart/form-data") || !bm.find()) {
            send(ex, 400, "multipart/form-data expected");
            return;
        }
        // ISO-8859-1 keeps one char per byte, so offsets in the text are offsets in the body
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + bm.group(1);
        int pos = body.indexOf(delimiter);
        while (pos >= 0) {
            int headStart = pos + delimiter.length() + 2;
            int headEnd = body.indexOf("\r\n\r\n", headStart);
            int next = body.indexOf("\r\n" + delimiter, headEnd < 0 ? headStart : headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body.substring(headStart, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (fm.find() && !fm.group(1).isEmpty()) {
                String original = fm.group(1).replaceAll(".*[/\\\\]", "").replaceAll("[^\\w.\\-\\u4e00-\\u9fa5]", "_");
                String name = System.currentTimeMillis() + "-" + original;
                Path uploads = root.resolve("uploads");
                Files.createDirectories(uploads);
                Files.write(uploads.resolve(name), body.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
                send(ex, 200, "/uploads/" + name);
                return;
            }
            pos = next + 2;
        }
        send(ex, 400, "no file part");
    }

    static void serve(HttpExchange ex, Path root, String path) throws IOException {
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, "not found");
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : Files.probeContentType(file);
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
