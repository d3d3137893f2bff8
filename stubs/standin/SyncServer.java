/*
 * Keeps sync roots in memory behind a loopback HTTP server; handle refuses bodies over 1 MiB,
 * reads an empty body as {}, and runs route under the server's lock, mapping a Refusal to its
 * code, bad JSON to 400 and other runtime errors to 500. Every caller call records whether that
 * account's token is valid, and open checks app, membership and the owner's last recorded state.
 * Fields sit in a TreeMap so a state fetch resumes after the token key: 120 changed fields come as
 * 50, 50 and 20, exactly 50 as one page without a token. A repeated etag or list request id
 * changes nothing.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small stand-in for the kit sync server, which can't be had, written from the app's client
 * code (c.e.a.sync.SyncClient and its request classes). Plain HTTP on 127.0.0.1, state in memory.
 *
 * <p>Under {base}/{app}, method plus X-HTTP-Method-Override pick the call:
 * POST = create root, POST+GET = list roots, PUT /change_owner = change owner,
 * POST+DELETE /{root} = delete root, PUT+GET /{root} = fetch states (paged), PUT /{root} = push
 * fields and insert list items, PUT+GET /{root}/large_fields = fetch one large value,
 * PUT /{root}/users = invite and remove users.
 *
 * <p>Every answer is a JSON object. Refusals: 404 unknown root, 403 caller is not the owner or an
 * invited user (or not the owner where only the owner may act), 402 the root's owner (or, for
 * creating a root and changing owner, the caller) has no valid subscription, 413 request body too
 * large, 400 anything malformed. A subscription is valid when the purchase_token is
 * "c7dfd47c_" + the account; the server remembers each account's state from its last request, so
 * invited users sync on the owner's subscription.
 */
public final class SyncServer {
  private static final String PREMIUM_PREFIX = "c7dfd47c_";
  /** Fields per page of the state fetch. */
  private static final int PAGE = 50;
  private static final int MAX_BODY = 1 << 20;

  /** One sync root. Fields are kept sorted by key, the order the state fetch must send. */
  private static final class Root {
    final String app;
    String owner;
    final Set<String> users = new LinkedHashSet<>();
    final TreeMap<String, JSONObject> fields = new TreeMap<>();
    final Map<String, String> largeValues = new HashMap<>();
    /** key + " " + etag of every applied operation. */
    final Set<String> etags = new HashSet<>();
    /** list key + " " + request id of every list insert, to its item id. */
    final Map<String, Integer> insertedIds = new HashMap<>();

    Root(String app, String owner) {
      this.app = app;
      this.owner = owner;
    }
  }

  /** Ends a request with an error status. */
  private static final class Refusal extends Exception {
    final int code;

    Refusal(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  private final HttpServer http;
  private final Random random = new Random();
  private final Map<String, Root> roots = new LinkedHashMap<>();
  private final Map<String, Boolean> subscribed = new HashMap<>();

  private SyncServer(HttpServer http) {
    this.http = http;
  }

  public static SyncServer start() {
    try {
      HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      SyncServer server = new SyncServer(http);
      http.createContext("/", server::handle);
      http.start();
      return server;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1";
  }

  public void stop() {
    http.stop(0);
  }

  /**
   * The stored field as the state fetch sends it, plus "value" for a large field; null when the
   * root or key is unknown.
   */
  public synchronized JSONObject field(String root, String key) throws JSONException {
    Root r = roots.get(root);
    JSONObject field = r == null ? null : r.fields.get(key);
    return field == null ? null : new JSONObject(field.toString()).putOpt("value", r.largeValues.get(key));
  }

  /** {"owner":…, "users":[…]} of the root, or null when it does not exist. */
  public synchronized JSONObject group(String root) throws JSONException {
    Root r = roots.get(root);
    return r == null ? null : group(r);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int code = 200;
    JSONObject answer;
    try {
      byte[] body = exchange.getRequestBody().readAllBytes();
      if (body.length > MAX_BODY) {
        throw new Refusal(413, "request too large");
      }
      String path = exchange.getRequestURI().getPath();
      if (!path.startsWith("/v1/")) {
        throw new Refusal(400, "no such endpoint: " + path);
      }
      String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
      String method = exchange.getRequestMethod() + (override == null ? "" : "+" + override);
      JSONObject request = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
      synchronized (this) {
        answer = route(method, path.substring(4).split("/"), request);
      }
    } catch (Refusal e) {
      code = e.code;
      answer = error(e.getMessage());
    } catch (JSONException e) {
      code = 400;
      answer = error(e.getMessage());
    } catch (RuntimeException e) {
      code = 500;
      answer = error(e.toString());
    }
    Exchanges.send(exchange, code, answer.toString());
  }

  private static JSONObject error(String message) {
    try {
      return new JSONObject().put("error", String.valueOf(message));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private JSONObject route(String method, String[] path, JSONObject request) throws Refusal, JSONException {
    String app = path[0];
    if (path.length == 1 && method.equals("POST")) {
      return createRoot(app, request);
    }
    if (path.length == 1 && method.equals("POST+GET")) {
      return listRoots(app, request);
    }
    if (path.length == 2 && path[1].equals("change_owner") && method.equals("PUT")) {
      return changeOwner(app, request);
    }
    if (path.length == 2 && method.equals("POST+DELETE")) {
      open(app, path[1], caller(request, "owner"), true);
      roots.remove(path[1]);
      return new JSONObject();
    }
    if (path.length == 2 && method.equals("PUT+GET")) {
      return states(open(app, path[1], caller(request, "user"), false), request);
    }
    if (path.length == 2 && method.equals("PUT")) {
      return push(open(app, path[1], caller(request, "user"), false), request.getJSONArray("data"));
    }
    if (path.length == 3 && path[2].equals("large_fields") && method.equals("PUT+GET")) {
      return largeField(open(app, path[1], caller(request, "user"), false), request.getString("key"));
    }
    if (path.length == 3 && path[2].equals("users") && method.equals("PUT")) {
      String user = caller(request, "user");
      return updateUsers(open(app, path[1], user, false), user, request);
    }
    throw new Refusal(400, "no such endpoint: " + method + " " + String.join("/", path));
  }

  /** The account named by the body, whose subscription state is noted from its token. */
  private String caller(JSONObject request, String name) throws Refusal {
    String account = request.optString(name);
    if (account.isEmpty()) {
      throw new Refusal(400, "missing " + name);
    }
    subscribed.put(account, request.optString("purchase_token").equals(PREMIUM_PREFIX + account));
    return account;
  }

  private void requireSubscription(String account) throws Refusal {
    if (!subscribed.getOrDefault(account, false)) {
      throw new Refusal(402, "no valid subscription for " + account);
    }
  }

  private Root open(String app, String key, String account, boolean ownerOnly) throws Refusal {
    Root root = roots.get(key);
    if (root == null || !root.app.equals(app)) {
      throw new Refusal(404, "no sync root " + key);
    }
    if (!account.equals(root.owner) && (ownerOnly || !root.users.contains(account))) {
      throw new Refusal(403, account + " may not use sync root " + key);
    }
    requireSubscription(root.owner);
    return root;
  }

  private static JSONObject group(Root root) throws JSONException {
    return new JSONObject().put("owner", root.owner).put("users", new JSONArray(root.users));
  }

  private JSONObject createRoot(String app, JSONObject request) throws Refusal, JSONException {
    String owner = caller(request, "owner");
    requireSubscription(owner);
    // Base 36 has no "_", so a key never clashes with "change_owner".
    String key;
    do {
      key = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    } while (roots.containsKey(key));
    roots.put(key, new Root(app, owner));
    return new JSONObject().put("sync_root", key);
  }

  /** With "owner": the roots it owns; with "user": those it owns or is invited to. */
  private JSONObject listRoots(String app, JSONObject request) throws Refusal, JSONException {
    boolean byOwner = request.has("owner");
    String account = caller(request, byOwner ? "owner" : "user");
    JSONArray keys = new JSONArray();
    for (Map.Entry<String, Root> entry : roots.entrySet()) {
      Root root = entry.getValue();
      if (root.app.equals(app) && (account.equals(root.owner) || !byOwner && root.users.contains(account))) {
        keys.put(entry.getKey());
      }
    }
    return new JSONObject().put("sync_roots", keys);
  }

  /** Hands every root the caller owns in this app to new_owner. */
  private JSONObject changeOwner(String app, JSONObject request) throws Refusal, JSONException {
    String owner = caller(request, "owner");
    requireSubscription(owner);
    String newOwner = request.getString("new_owner");
    for (Root root : roots.values()) {
      if (root.app.equals(app) && root.owner.equals(owner)) {
        root.owner = newOwner;
        root.users.remove(newOwner);
      }
    }
    return new JSONObject();
  }

  /**
   * Every field whose key was not sent or whose version differs from the sent one, by key, one
   * page at a time. The continuation token is the last key of the previous page.
   */
  private static JSONObject states(Root root, JSONObject request) throws JSONException {
    JSONArray states = request.getJSONArray("states");
    Map<String, Integer> known = new HashMap<>();
    for (int i = 0; i < states.length(); i++) {
      known.put(states.getJSONObject(i).getString("key"), states.getJSONObject(i).getInt("version"));
    }
    String token = request.optString("continuation_token");
    JSONArray diff = new JSONArray();
    JSONObject answer = group(root);
    String last = null;
    for (JSONObject field : (token.isEmpty() ? root.fields : root.fields.tailMap(token, false)).values()) {
      Integer version = known.get(field.getString("key"));
      if (version != null && version == field.getInt("version")) {
        continue;
      }
      if (diff.length() == PAGE) {
        answer.put("next_continuation_token", last);
        break;
      }
      diff.put(field.toString());
      last = field.getString("key");
    }
    return answer.put("diff", diff);
  }

  /**
   * Plain, null and large fields are stored when their version is the stored one (-1 for a new
   * key), else reported conflicted. Operations add to the stored number whatever the version, once
   * per etag. List items take the next id of their list.
   */
  private static JSONObject push(Root root, JSONArray data) throws Refusal, JSONException {
    JSONArray conflicts = new JSONArray();
    JSONArray updated = new JSONArray();
    JSONArray inserted = new JSONArray();
    for (int i = 0; i < data.length(); i++) {
      JSONObject field = data.getJSONObject(i);
      String key = field.getString("key");
      JSONObject stored = root.fields.get(key);
      Object value = field.isNull("value") ? null : field.get("value");
      String type = field.getString("_type_");
      switch (type) {
        case "Field":
        case "LargeField":
          if (field.getInt("version") != (stored == null ? -1 : stored.getInt("version"))) {
            conflicts.put(key);
            break;
          }
          root.largeValues.remove(key);
          if (type.equals("Field")) {
            put(root, key, type, value);
          } else {
            // A removed large field comes with length 0 and no value.
            put(root, key, type, null).put("length", field.optLong("length"));
            if (value != null) {
              root.largeValues.put(key, value.toString());
            }
          }
          break;
        case "Operation":
          Object current = stored == null || stored.isNull("value") ? 0 : stored.get("value");
          if (!(current instanceof Number) || !(value instanceof Number)) {
            conflicts.put(key);
          } else {
            if (root.etags.add(key + " " + field.getString("etag"))) {
              put(root, key, "Field", add((Number) current, (Number) value, "dec".equals(field.optString("action"))));
            }
            updated.put(root.fields.get(key));
          }
          break;
        case "ListItem":
          inserted.put(insertListItem(root, key, String.valueOf(value)));
          break;
        default:
          throw new Refusal(400, "unknown field type in " + field);
      }
    }
    return new JSONObject().put("conflicted_keys", conflicts).put("updated_fields", updated)
        .put("inserted_ids", inserted);
  }

  /** Stores a field one version above the stored one (0 for a new key). */
  private static JSONObject put(Root root, String key, String type, Object value) throws JSONException {
    JSONObject stored = root.fields.get(key);
    JSONObject field = new JSONObject().put("_type_", type).put("key", key)
        .put("version", stored == null ? 0 : stored.getInt("version") + 1).putOpt("value", value);
    root.fields.put(key, field);
    return field;
  }

  private static Object add(Number a, Number b, boolean subtract) {
    if ((a instanceof Integer || a instanceof Long) && (b instanceof Integer || b instanceof Long)) {
      long sum = subtract ? a.longValue() - b.longValue() : a.longValue() + b.longValue();
      return sum == (int) sum ? (Object) (int) sum : (Object) sum;
    }
    return subtract ? a.doubleValue() - b.doubleValue() : a.doubleValue() + b.doubleValue();
  }

  /**
   * The list key holds the next free id. The new item "list/id" holds the request id; a repeated
   * request id gets its first id back and changes nothing.
   */
  private static int insertListItem(Root root, String list, String requestId) throws JSONException {
    Integer id = root.insertedIds.get(list + " " + requestId);
    if (id == null) {
      JSONObject counter = root.fields.get(list);
      id = counter == null || counter.isNull("value") ? 0 : counter.getInt("value");
      put(root, list, "Field", id + 1);
      put(root, list + "/" + id, "Field", requestId);
      root.insertedIds.put(list + " " + requestId, id);
    }
    return id;
  }

  private static JSONObject largeField(Root root, String key) throws JSONException {
    JSONObject stored = root.fields.get(key);
    return new JSONObject()
        .put("value", root.largeValues.containsKey(key) ? root.largeValues.get(key) : JSONObject.NULL)
        .put("version", stored == null ? -1 : stored.getInt("version"))
        .put("length", stored == null ? 0 : stored.optLong("length"));
  }

  /** Any member may invite; only the owner may remove. The owner is never among the users. */
  private static JSONObject updateUsers(Root root, String user, JSONObject request) throws Refusal, JSONException {
    JSONArray invited = request.getJSONArray("invited_users");
    JSONArray removed = request.getJSONArray("removed_users");
    if (removed.length() > 0 && !user.equals(root.owner)) {
      throw new Refusal(403, user + " may not remove users");
    }
    for (int i = 0; i < invited.length(); i++) {
      if (!invited.getString(i).equals(root.owner)) {
        root.users.add(invited.getString(i));
      }
    }
    for (int i = 0; i < removed.length(); i++) {
      root.users.remove(removed.getString(i));
    }
    return group(root);
  }
}
