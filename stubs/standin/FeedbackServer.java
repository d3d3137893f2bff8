/*
 * Runs a loopback HTTP server on a free port with one synchronized handler that routes by method
 * and path-segment count; the synchronized accessors therefore see whole updates and get copies of
 * the lists. The owner and app segments are not used: chats are keyed by device alone and polls by
 * version plus device. A chat GET clamps its tag to the chat's size, so tag 5 on a 3-entry chat
 * returns no entries and tag "3". Malformed JSON or a bad tag answers 400, any other path 404, and
 * answerNoContent is never undone.
 */
package standin;

// A small stand-in for the feedback / poll service and for an analytics event sink, which can't be had;
// written from the app's client code (com.drabefen.polli.network.PolliClient; the events endpoint is the
// one drabefen.core.EventSink posts to when an endpoint is set). Paths relative to baseUrl():
//   POST /v2/feedback/{owner}/{app}/{device}        {"Text":s,"FromUser":b} -> appended to the device's chat; answers the entry
//   GET  /v2/feedback/{owner}/{app}/{device}/{tag}  -> {"Tag":t,"Entries":[entries after tag]} ("null" = from the start),
//                                                      or 204 No Content after answerNoContent()
//   PUT  /v1/poll/{owner}/{app}/{version}/{device}  {answers} -> stored; answers {}
//   POST /v1/events                                 {"events":[event...]} -> stored; answers {"accepted":n}
// A chat is kept per device id; the tag is the number of entries the client has seen.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static standin.Exchanges.error;
import static standin.Exchanges.send;

public final class FeedbackServer {
    private final Map<String, List<JSONObject>> chats = new HashMap<>();
    private final Map<String, JSONObject> polls = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final HttpServer server;
    private boolean noContent;

    private FeedbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static FeedbackServer start() throws IOException {
        return new FeedbackServer();
    }

    /** "http://127.0.0.1:<port>", without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The device's chat, oldest first: feedback sent by the app and replies added by reply(). */
    public synchronized List<JSONObject> chat(String device) {
        return new ArrayList<>(chats.getOrDefault(device, List.of()));
    }

    /** Adds a developer reply ({"Text":text,"FromUser":false}) to the device's chat. */
    public synchronized void reply(String device, String text) {
        try {
            chats.computeIfAbsent(device, d -> new ArrayList<>()).add(new JSONObject().put("Text", text).put("FromUser", false));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From now on a chat request is answered 204 No Content, which the app's client takes as nothing new. */
    public synchronized void answerNoContent() {
        noContent = true;
    }

    /** The poll answers the device sent for an app version; null if none. */
    public synchronized JSONObject pollAnswers(String version, String device) {
        return polls.get(version + "/" + device);
    }

    /** Every analytics event received, in arrival order. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        try {
            if (path.length == 5 && path[0].equals("v2") && path[1].equals("feedback") && method.equals("POST")) {
                JSONObject body = new JSONObject(read(exchange));
                JSONObject entry = new JSONObject().put("Text", body.getString("Text")).put("FromUser", body.optBoolean("FromUser", true));
                chats.computeIfAbsent(path[4], d -> new ArrayList<>()).add(entry);
                send(exchange, 200, entry.toString());
            } else if (noContent && path.length == 6 && path[0].equals("v2") && path[1].equals("feedback") && method.equals("GET")) {
                send(exchange, 204, "");
            } else if (path.length == 6 && path[0].equals("v2") && path[1].equals("feedback") && method.equals("GET")) {
                List<JSONObject> chat = chats.getOrDefault(path[4], List.of());
                int seen = path[5].equals("null") ? 0 : Math.min(Integer.parseInt(path[5]), chat.size());
                send(exchange, 200, new JSONObject().put("Tag", String.valueOf(chat.size()))
                        .put("Entries", new JSONArray(chat.subList(seen, chat.size()))).toString());
            } else if (path.length == 6 && path[0].equals("v1") && path[1].equals("poll") && method.equals("PUT")) {
                polls.put(path[4] + "/" + path[5], new JSONObject(read(exchange)));
                send(exchange, 200, "{}");
            } else if (path.length == 2 && path[0].equals("v1") && path[1].equals("events") && method.equals("POST")) {
                JSONArray received = new JSONObject(read(exchange)).getJSONArray("events");
                for (int i = 0; i < received.length(); i++) events.add(received.getJSONObject(i));
                send(exchange, 200, new JSONObject().put("accepted", received.length()).toString());
            } else {
                send(exchange, 404, error("not found"));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, error(e.getMessage()));
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
