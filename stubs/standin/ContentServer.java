/*
 * Every .json file of the directory is read into memory when the server is built, and an
 * unlistable directory or bad JSON fails start(). Requests are then answered from that map on an
 * ephemeral loopback port. handle() takes a path of three or four segments, finds the file by kind
 * and name, checks the schema and version, and pages the content through page(). Bad numbers come
 * back as 400.
 */
package standin;

// A small stand-in for the content service (medicine catalogues and instructions), which can't be had;
// written from the app's client code (MedicineDatabaseClient, MedicineInstructionsClient).
// It serves the data files of one directory, each "<kind>_<name>.json" = {"version":int,"content":[...]},
// e.g. medicine_database_grls.json. All GET, relative to baseUrl():
//   <kind>/<schema>/<name>                            -> {"version":int}
//   <kind>/<schema>/<name>/<version>                  -> {"content":[all items]}
//   <kind>/<schema>/<name>/<version>?from=N&limit=L   -> {"from":N,"length":k,"total_length":T,"content":[items N..N+k-1]}
// schema: v2 for medicine_database, v1 for medicine_instructions. Any other path or version: 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static standin.Exchanges.error;
import static standin.Exchanges.query;
import static standin.Exchanges.send;

public final class ContentServer {
    private static final Map<String, String> SCHEMAS = Map.of("medicine_database", "v2", "medicine_instructions", "v1");

    private final Map<String, JSONObject> files = new HashMap<>();
    private final HttpServer server;

    private ContentServer(File dir) throws IOException {
        File[] list = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (list == null) throw new FileNotFoundException(dir.getAbsolutePath());
        for (File file : list) {
            try {
                files.put(file.getName().replaceFirst("\\.json$", ""),
                        new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                throw new IOException(file + ": " + e.getMessage(), e);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the files of stubs/standin/content (relative to the working directory, /work/main under Maven). */
    public static ContentServer start() throws IOException {
        return start(new File("stubs/standin/content"));
    }

    public static ContentServer start(File dir) throws IOException {
        return new ContentServer(dir);
    }

    /** "http://127.0.0.1:<port>", without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The data file served, by file name without ".json" (e.g. "medicine_database_grls"); null if none. */
    public JSONObject file(String name) {
        return files.get(name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        JSONObject file = (path.length == 3 || path.length == 4) && path[1].equals(SCHEMAS.get(path[0]))
                ? files.get(path[0] + "_" + path[2]) : null;
        try {
            if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, error("method not allowed"));
            } else if (file == null || path.length == 4 && !path[3].equals(String.valueOf(file.getInt("version")))) {
                send(exchange, 404, error("not found"));
            } else if (path.length == 3) {
                send(exchange, 200, new JSONObject().put("version", file.getInt("version")).toString());
            } else {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                send(exchange, 200, !query.containsKey("limit") ? new JSONObject().put("content", file.getJSONArray("content")).toString()
                        : page(file.getJSONArray("content"), Integer.parseInt(query.getOrDefault("from", "0")),
                                Integer.parseInt(query.get("limit"))).toString());
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, error(e.getMessage()));
        }
    }

    private static JSONObject page(JSONArray all, int from, int limit) throws JSONException {
        if (from < 0 || limit <= 0) throw new IllegalArgumentException("bad page: from " + from + ", limit " + limit);
        JSONArray content = new JSONArray();
        for (int i = from; i < all.length() && i - from < limit; i++) content.put(all.get(i));
        return new JSONObject().put("from", from).put("length", content.length())
                .put("total_length", all.length()).put("content", content);
    }
}
