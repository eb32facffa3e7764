/*
 * Stand-in for Google Drive's v3 REST service, which can't be reached here. This is a stand-in,
 * not Google's server: a small HTTP server on 127.0.0.1 (a free port) that keeps its files in a
 * folder and answers the calls the app's Drive client makes: files.list (name query, createdTime
 * order), files.create with a resumable upload, files.get with alt=media (ranged downloads) and
 * files.delete. Requests must carry a bearer token, as the Drive client always sends one.
 * Point the app at it with the system property "gunsafe.drive.rootUrl" = getRootUrl().
 */
package localdrive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Keeps each file's record in an in-memory map keyed by id and its bytes in folder/id, and serves
 * them through one loopback HttpServer context whose handler routes by path and method. put is
 * used both by direct callers and by finished uploads; its createdTime values are spaced at least
 * 1000 ms apart, so they differ from the times Google's service would give. An upload takes two
 * requests: the POST records a pending name under an upload id, and the PUT to the returned
 * Location consumes it.
 */
public class DriveServer {
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOADS = "/upload/drive/v3/files";
    private static final Pattern NAME_QUERY = Pattern.compile("name\\s*=\\s*'([^']*)'");
    private static final Pattern NAME_FIELD = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** One stored file: its content is folder/id. */
    public static class StoredFile {
        public final String id;
        public final String name;
        public final long createdTime;

        StoredFile(String id, String name, long createdTime) {
            this.id = id;
            this.name = name;
            this.createdTime = createdTime;
        }
    }

    private final File folder;
    private final HttpServer server;
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, String> pendingUploads = new HashMap<>();
    private long lastCreatedTime;

    private DriveServer(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server that keeps its files in the folder. */
    public static DriveServer start(File folder) throws IOException {
        return new DriveServer(folder);
    }

    /** The root URL for the Drive client (Drive.Builder.setRootUrl). */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored files, oldest first. */
    public synchronized List<StoredFile> list() {
        List<StoredFile> result = new ArrayList<>(files.values());
        result.sort(Comparator.comparingLong(f -> f.createdTime));
        return result;
    }

    public byte[] content(String id) throws IOException {
        return Files.readAllBytes(new File(folder, id).toPath());
    }

    /** Stores a file as if it had been uploaded now. */
    public synchronized StoredFile put(String name, byte[] content) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        Files.write(new File(folder, id).toPath(), content);
        // Distinct, increasing times, so "newest" is well defined however fast files come.
        lastCreatedTime = Math.max(System.currentTimeMillis(), lastCreatedTime + 1000);
        StoredFile file = new StoredFile(id, name, lastCreatedTime);
        files.put(id, file);
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any value after "Bearer " is accepted here, whereas Google's service validates the
            // token and answers 401 for one it rejects.
            if (auth == null || !auth.startsWith("Bearer ")) {
                send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path.equals(FILES) && method.equals("GET")) {
                listFiles(exchange, query);
            } else if (path.equals(UPLOADS) && method.equals("POST")) {
                startUpload(exchange);
            } else if (path.equals(UPLOADS) && method.equals("PUT")) {
                finishUpload(exchange, query.get("upload_id"));
            } else if (path.startsWith(FILES + "/") && method.equals("GET")) {
                // Every GET on a file id returns the content, with or without alt=media, whereas
                // Google's service returns the file's metadata as JSON unless alt=media is given.
                download(exchange, path.substring(FILES.length() + 1));
            } else if (path.startsWith(FILES + "/") && method.equals("DELETE")) {
                delete(exchange, path.substring(FILES.length() + 1));
            } else {
                send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
            }
        } finally {
            exchange.close();
        }
    }

    private void listFiles(HttpExchange exchange, Map<String, String> query) throws IOException {
        String q = query.get("q");
        Matcher nameMatch = q == null ? null : NAME_QUERY.matcher(q);
        // Only a name = '...' term of q is honoured and any other terms are ignored. Every match
        // comes back in one response with no paging, whereas Google's service applies the whole
        // query and pages its results.
        String name = nameMatch != null && nameMatch.find() ? nameMatch.group(1) : null;
        List<StoredFile> result = new ArrayList<>();
        for (StoredFile file : list()) {
            if (name == null || name.equals(file.name)) {
                result.add(file);
            }
        }
        String orderBy = query.get("orderBy");
        if (orderBy != null && orderBy.startsWith("createdTime") && orderBy.endsWith("desc")) {
            result.sort(Comparator.comparingLong((StoredFile f) -> f.createdTime).reversed());
        }
        StringBuilder json = new StringBuilder("{\"files\":[");
        for (int i = 0; i < result.size(); i++) {
            json.append(i == 0 ? "" : ",").append(toJson(result.get(i)));
        }
        send(exchange, 200, json.append("]}").toString());
    }

    /** A resumable upload's first request holds the metadata; the answer says where to PUT. */
    private void startUpload(HttpExchange exchange) throws IOException {
        String metadata = new String(body(exchange), StandardCharsets.UTF_8);
        Matcher nameMatch = NAME_FIELD.matcher(metadata);
        String name = nameMatch.find() ? nameMatch.group(1) : "Untitled";
        String uploadId = UUID.randomUUID().toString();
        synchronized (this) {
            pendingUploads.put(uploadId, name);
        }
        exchange.getResponseHeaders().set("Location", getRootUrl() + UPLOADS.substring(1)
                + "?uploadType=resumable&upload_id=" + uploadId);
        send(exchange, 200, "");
    }

    private void finishUpload(HttpExchange exchange, String uploadId) throws IOException {
        String name;
        synchronized (this) {
            name = pendingUploads.remove(uploadId);
        }
        if (name == null) {
            send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Upload not found\"}}");
            return;
        }
        send(exchange, 200, toJson(put(name, body(exchange))));
    }

    private void download(HttpExchange exchange, String id) throws IOException {
        synchronized (this) {
            if (!files.containsKey(id)) {
                send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
                return;
            }
        }
        byte[] content = content(id);
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher rangeMatch = range == null ? null : RANGE.matcher(range);
        if (rangeMatch == null || !rangeMatch.matches()) {
            send(exchange, 200, content);
            return;
        }
        int first = Integer.parseInt(rangeMatch.group(1));
        int last = rangeMatch.group(2).isEmpty() ? content.length - 1
                : Math.min(Integer.parseInt(rangeMatch.group(2)), content.length - 1);
        byte[] part = new byte[Math.max(0, last - first + 1)];
        System.arraycopy(content, first, part, 0, part.length);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        send(exchange, 206, part);
    }

    private void delete(HttpExchange exchange, String id) throws IOException {
        boolean removed;
        synchronized (this) {
            removed = files.remove(id) != null;
        }
        if (!removed) {
            send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
            return;
        }
        new File(folder, id).delete();
        exchange.sendResponseHeaders(204, -1);
    }

    private static String toJson(StoredFile file) {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "{\"kind\":\"drive#file\",\"id\":\"" + file.id + "\",\"name\":\"" + file.name.replace("\"", "\\\"")
                + "\",\"createdTime\":\"" + rfc3339.format(new Date(file.createdTime)) + "\"}";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** The request's body; the Drive client gzips what it sends unless told not to. */
    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
