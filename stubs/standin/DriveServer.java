/*
 * File resources, contents and open uploads live in memory maps behind one synchronized handle(),
 * so requests are served one at a time. files.create gives ids "f" plus a counter that upload ids
 * also use. A resumable upload collects its chunks in order until the declared total has arrived,
 * and then the bytes become the file's content.
 */
package standin;

// A small stand-in for the Google Drive v3 API, which can't be had; written from the app's client code
// (GoogleDriveClient / BackupPreferenceActivity) and from what the Drive client library sends
// (Drive.Builder#setRootUrl(baseUrl() + "/")). Folders and files are kept with their content:
//   GET  /drive/v3/files?q=...               files.list; q: terms "field = 'text'", "field = word" and "'id' in parents"
//                                            joined by "and" -> {"kind":"drive#fileList","files":[...]}
//   POST /drive/v3/files                     files.create (metadata only) -> the new file resource
//   PATCH /upload/drive/v3/files/{id}?uploadType=resumable    files.update with media: starts a resumable upload
//                                            (the library sends POST + X-HTTP-Method-Override) -> Location header
//   PUT  <Location>                          content, whole or in chunks (Content-Range) -> 308 + Range until complete,
//                                            then the file resource
// Request bodies may be gzip-encoded (the library does so). Fields filters (fields=) are not applied.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static standin.Exchanges.query;
import static standin.Exchanges.send;

public final class DriveServer {
    private static final String QUOTED = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern TERM = Pattern.compile(
            "\\G\\s*(?:(\\w+)\\s*=\\s*(?:" + QUOTED + "|(\\w+))|" + QUOTED + "\\s+in\\s+parents)\\s*(?:and\\b|$)");
    private static final String UPLOAD = "/upload/drive/v3/files/";
    private static final Pattern RANGE = Pattern.compile("bytes (?:(\\d+)-\\d+|\\*)/(\\d+|\\*)");

    private record Upload(String fileId, ByteArrayOutputStream data) {}

    private final Map<String, JSONObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int lastId;
    private final HttpServer server;

    private DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DriveServer start() throws IOException {
        return new DriveServer();
    }

    /** "http://127.0.0.1:<port>", without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every folder and file resource (id, name, mimeType, parents, ...), in creation order. */
    public synchronized List<JSONObject> files() {
        return new ArrayList<>(files.values());
    }

    /** The content last uploaded to a file; null if none. */
    public synchronized byte[] content(String fileId) {
        return contents.get(fileId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String fileId = path.startsWith(UPLOAD) ? path.substring(UPLOAD.length()) : null;
        try {
            if (path.equals("/drive/v3/files") && method.equals("GET")) {
                Predicate<JSONObject> q = parse(query.get("q"));
                JSONArray found = new JSONArray();
                for (JSONObject file : files.values()) if (q.test(file)) found.put(file);
                send(exchange, 200, new JSONObject().put("kind", "drive#fileList").put("files", found).toString());
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                JSONObject body = new JSONObject(new String(read(exchange), StandardCharsets.UTF_8));
                JSONObject file = new JSONObject().put("kind", "drive#file").put("id", "f" + ++lastId)
                        .put("name", body.optString("name", "Untitled"))
                        .put("mimeType", body.optString("mimeType", "application/octet-stream"))
                        .put("parents", body.optJSONArray("parents") != null ? body.getJSONArray("parents") : new JSONArray().put("root"))
                        .put("trashed", false);
                files.put(file.getString("id"), file);
                send(exchange, 200, file.toString());
            } else if (fileId == null) {
                send(exchange, 404, error(404, "Not found: " + path));
            } else if (!files.containsKey(fileId)) {
                send(exchange, 404, error(404, "File not found: " + fileId + "."));
            } else if (method.equals("PATCH") && "resumable".equals(query.get("uploadType")) && !query.containsKey("upload_id")) {
                byte[] metadata = read(exchange);
                if (metadata.length > 0) {
                    JSONObject patch = new JSONObject(new String(metadata, StandardCharsets.UTF_8));
                    for (Iterator<String> keys = patch.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Every metadata key is copied onto the resource, parents included; Drive
                        // v3 itself refuses a direct parents change in an update and moves files
                        // with addParents and removeParents.
                        files.get(fileId).put(key, patch.get(key));
                    }
                }
                String uploadId = String.valueOf(++lastId);
                uploads.put(uploadId, new Upload(fileId, new ByteArrayOutputStream()));
                exchange.getResponseHeaders().set("Location", baseUrl() + path + "?uploadType=resumable&upload_id=" + uploadId);
                exchange.sendResponseHeaders(200, -1);
            } else if (method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
                Upload upload = uploads.get(query.get("upload_id"));
                byte[] chunk = read(exchange);
                Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
                if (!range.matches()) throw new IllegalArgumentException("bad Content-Range");
                if (range.group(1) != null && Long.parseLong(range.group(1)) == upload.data.size()) upload.data.write(chunk);
                if (!range.group(2).equals("*") && Long.parseLong(range.group(2)) == upload.data.size()) {
                    uploads.remove(query.get("upload_id"));
                    contents.put(upload.fileId, upload.data.toByteArray());
                    send(exchange, 200, files.get(upload.fileId).toString());
                } else {
                    if (upload.data.size() > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
                    exchange.sendResponseHeaders(308, -1);
                }
            } else {
                send(exchange, 400, error(400, "Unsupported request: " + method + " " + exchange.getRequestURI()));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, error(400, String.valueOf(e.getMessage())));
        }
        exchange.close();
    }

    /** A files.list query as a test on file resources; throws on terms it does not know. */
    private static Predicate<JSONObject> parse(String q) {
        // Only "=" comparisons and "in parents" joined by "and" are understood here; queries that
        // Drive v3 accepts with contains, !=, or, not or parentheses get a 400 from this stub.
        Predicate<JSONObject> all = file -> true;
        Matcher m = TERM.matcher(q != null ? q : "");
        for (int end = 0; q != null && end < q.length(); end = m.end()) {
            if (!m.find()) throw new IllegalArgumentException("Invalid Value: " + q);
            String field = m.group(1);
            String value = m.group(2) != null ? unescape(m.group(2)) : m.group(3);
            String parent = m.group(4) != null ? unescape(m.group(4)) : null;
            all = all.and(file -> parent != null ? hasParent(file, parent)
                    : file.has(field) && String.valueOf(file.opt(field)).equals(value));
        }
        return all;
    }

    private static boolean hasParent(JSONObject file, String parent) {
        JSONArray parents = file.optJSONArray("parents");
        for (int i = 0; parents != null && i < parents.length(); i++) if (parent.equals(parents.optString(i))) return true;
        return false;
    }

    private static String unescape(String quoted) {
        return quoted.replaceAll("\\\\(.)", "$1");
    }

    /** The request body, gunzipped if need be. */
    private static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    /** An error body in Drive's shape, which the library turns into a GoogleJsonResponseException. */
    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}";
    }
}
