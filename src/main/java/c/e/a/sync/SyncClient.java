/*
 * Keeps a local SQLite copy of each sync root's remote fields and talks to the sync server through
 * a Volley request queue, exposing each server call as an RxJava Observable. sync is the main
 * path. It resolves the caller's criteria against the stored fields into fields to push, pushes
 * them with pushFields, then re-reads remote states through SyncFinisher and returns a SyncQuery
 * of outdated values, conflicts and large fields. Values received during sync and import land in
 * the temp table first. commitTempFields copies them into the remote fields table, and the next
 * sync clears that root's temp rows before it starts. Each request gets the shared headers and a
 * randomized retry policy, and the helper classes of this package read appId, user, purchaseToken,
 * installationId and requestQueue directly.
 */
package c.e.a.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.cloud.core.RequestQueueFactory;
import drabefen.core.RetryPolicy;
import drabefen.core.UserIdProvider;
import drabefen.core.log.OperationLog;
import drabefen.core.log.SyncLogger;
import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;

import sync.error.InvalidSubscriptionException;
import sync.error.SyncRootAccessException;
import sync.error.SyncRootNotFoundException;
import sync.model.Criterion;
import sync.model.KeyGroup;
import sync.model.NullCriterion;
import sync.model.ObservedCriterion;
import sync.model.SyncNode;
import sync.model.SyncQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for Sync API.
 */
public class SyncClient {

  /**
   * Shared source for the random request ids and for the jitter applied to retry intervals.
   */
  private final Random random = new Random();
  /**
   * Passed unchanged to each RetryPolicy built by retryPolicy().
   */
  private final int[] retryDelays = {15000, 30000, 60000};
  /**
   * Base retry intervals; retryPolicy() scales each one by a random factor for every request.
   */
  private final int[] retryIntervals = {10000, 30000};
  /**
   * Base of every request URL; runs and tests may point it at another server.
   */
  public static String baseUrl = "https://sync.backend.example/v1";
  /**
   * Package-private, like user, purchaseToken, installationId and requestQueue, because the
   * request and task classes of this package read it directly.
   */
  String appId;
  String user;
  String purchaseToken;
  private String apiKey;
  private String appVersion;
  String installationId;
  private Context context;
  RequestQueue requestQueue;
  private String remoteFieldsTable;
  private String tempRemoteFieldsTable;
  private String conflictFieldsTable;
  private String metaTable;
  private SyncDatabaseHelper dbHelper;
  private SQLiteDatabase database;

  /**
   * Creates a sync client.
   */
  public SyncClient(final Context context, String appId, final String appVersion,
                    String user, String purchaseToken,
                    String apiKey, int queueSize, String installationId) {
    this.context = context;
    this.appId = appId;
    this.appVersion = appVersion;
    this.user = user;
    this.purchaseToken = purchaseToken;
    this.apiKey = apiKey;
    this.installationId = installationId;

    // Names are fixed before dbHelper is built, because SyncDatabaseHelper.onCreate and onUpgrade
    // read these fields to create the tables.
    remoteFieldsTable = "RemoteFields_" + appId;
    tempRemoteFieldsTable = "TempRemoteFields_" + appId;
    conflictFieldsTable = "ConflictFields_" + appId;
    metaTable = "Meta_" + appId;

    dbHelper = new SyncDatabaseHelper(context.getApplicationContext());
    // getWritableDatabase opens the database on the calling thread and runs onCreate or onUpgrade
    // when the file is new or at an older version.
    database = dbHelper.getWritableDatabase();
    // Every request of this client goes through this queue; queueSize and installationId are
    // handed to RequestQueueFactory as given.
    requestQueue = RequestQueueFactory.create(context.getApplicationContext(), queueSize, installationId);
  }

  /**
   * Called at the start of sync, so temp rows left by an earlier sync or import of this root are
   * not committed together with the new ones.
   */
  private void clearTempFields(String syncRoot) {
    database.delete(tempRemoteFieldsTable,
        "SyncRoot" + "=" + DatabaseUtils.sqlEscapeString(syncRoot), null);
  }

  /**
   * Builds a row for the field tables. Data holds the whole field as JSON, which readField parses
   * back. Key and SyncRoot form the primary key, so an insert with CONFLICT_REPLACE overwrites the
   * earlier row of that key.
   */
  private ContentValues toContentValues(String syncRoot, Field item) throws JSONException {
    ContentValues values = new ContentValues();
    values.put("Key", item.key);
    values.put("SyncRoot", syncRoot);
    values.put("Version", item.version);
    values.put("Data", item.toJson().toString());
    return values;
  }

  /**
   * Reverses toContentValues by parsing only the Data column with Field.fromJson; the Key and
   * Version columns are not read here.
   */
  private Field readField(Cursor cursor) throws JSONException {
    return Field.fromJson(new JSONObject(
        cursor.getString(cursor.getColumnIndex("Data"))
    ));
  }

  /**
   * The request is sent only when the Observable is subscribed, once per subscription; the stream
   * emits the field and then completes.
   */
  final rx.Observable<Field> fetchLargeField(final String syncRoot, final String key, final OperationLog log) {
    return rx.Observable.<Field>create(new LargeFieldFetch(this, log, key, syncRoot), rx.Emitter.BackpressureMode.BUFFER);
  }

  /**
   * Returns the field stored for a key in the given table, or null when no row matches. The
   * primary key on Key and SyncRoot allows at most one match.
   */
  private Field queryField(String syncRoot, String key, String tableName) throws JSONException {
    Cursor cursor = database.rawQuery(
        String.format("SELECT * FROM %s WHERE %s=%s AND %s=%s",
            tableName,
            "SyncRoot",
            DatabaseUtils.sqlEscapeString(syncRoot),
            "Key",
            DatabaseUtils.sqlEscapeString(key)
        ), null);
    Field result = null;
    if (cursor.moveToFirst()) {
      result = readField(cursor);
    }
    cursor.close();
    return result;
  }

  /**
   * Maps each key to its stored remote field for the root. sync uses the map as its pending set,
   * and resolveField removes every key the caller still provides.
   */
  private HashMap<String, Field> queryFieldsMap(String syncRoot) throws JSONException {
    Cursor cursor = database.rawQuery(
        String.format("SELECT * FROM %s WHERE %s=%s",
            remoteFieldsTable,
            "SyncRoot",
            DatabaseUtils.sqlEscapeString(syncRoot)
        ), null);

    HashMap<String, Field> map = new HashMap<>();
    while (cursor.moveToNext()) {
      Field item = readField(cursor);
      map.put(item.key, item);
    }
    cursor.close();

    return map;
  }

  private FieldKey readState(Cursor cursor) {
    return new FieldKey(
        cursor.getString(cursor.getColumnIndex("Key")),
        cursor.getInt(cursor.getColumnIndex("Version")));
  }

  /**
   * Collects the key and version of each stored remote field of the root; fetchRemoteStates sends
   * them as the local versions. The array is sized from getCount, so each row fills one slot.
   */
  private FieldKey[] queryStates(String syncRoot) {
    Cursor cursor = database.rawQuery(
        String.format("SELECT * FROM %s WHERE %s=%s",
            remoteFieldsTable,
            "SyncRoot",
            DatabaseUtils.sqlEscapeString(syncRoot)
        ), null);

    FieldKey[] states = new FieldKey[cursor.getCount()];
    int i = 0;
    while (cursor.moveToNext()) {
      states[i] = readState(cursor);
      i++;
    }
    cursor.close();
    return states;
  }

  /**
   * The Users column holds the JSON array of strings written by saveUsers; a malformed value
   * throws JSONException.
   */
  private KeyGroup readUsers(Cursor cursor) throws JSONException {
    JSONArray items = new JSONArray(cursor.getString(cursor.getColumnIndex("Users")));
    ArrayList<String> users = new ArrayList<>(items.length());
    for (int i = 0; i < items.length(); i++) {
      users.add(items.getString(i));
    }
    return new KeyGroup(
        cursor.getString(cursor.getColumnIndex("Owner")),
        users
    );
  }

  /**
   * 404, 403 and 402 in e.networkResponse.statusCode become exceptions that name syncRoot. Any other
   * code, or a null e.networkResponse, is passed on as e itself.
   */
  static void handleError(VolleyError e, rx.Emitter<?> emitter, String syncRoot) {
    // Volley leaves networkResponse null when no HTTP response arrived, for example on a timeout.
    if (e.networkResponse != null) {
      if (e.networkResponse.statusCode == 404) {
        emitter.onError(new SyncRootNotFoundException(syncRoot));
        return;
      }
      if (e.networkResponse.statusCode == 403) {
        emitter.onError(new SyncRootAccessException(syncRoot));
        return;
      }
      if (e.networkResponse.statusCode == 402) {
        emitter.onError(new InvalidSubscriptionException(syncRoot));
        return;
      }
    }
    emitter.onError(e);
  }


  /**
   * CONFLICT_REPLACE keeps one row per key and root, so a key that conflicts again does not add a
   * second row.
   */
  final void insertConflict(String syncRoot, String key) {
    ContentValues values = new ContentValues();
    values.put("SyncRoot", syncRoot);
    values.put("Key", key);
    database.insertWithOnConflict(conflictFieldsTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * Writes to the committed remote table; only commitTempFields calls it.
   */
  private void insertField(String syncRoot, Field item) throws JSONException {
    ContentValues values = toContentValues(syncRoot, item);
    database.insertWithOnConflict(remoteFieldsTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * Stages a field received from the server; commitTempFields later copies the staged rows into
   * the remote table.
   */
  final void insertTempField(String syncRoot, Field item) throws JSONException {
    ContentValues values = toContentValues(syncRoot, item);
    database.insertWithOnConflict(tempRemoteFieldsTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * The parse helpers go through toString, so a boxed number or numeric text can be read; a
   * non-numeric value throws NumberFormatException.
   */
  private static double parseDouble(Object object) {
    return Double.parseDouble(object.toString());
  }

  private static int parseInt(Object object) {
    return Integer.parseInt(object.toString());
  }

  private static long parseLong(Object object) {
    return Long.parseLong(object.toString());
  }

  /**
   * Turns one caller criterion into the fields to push, removing from pending every key it
   * accounts for; sync treats the keys left in pending as removed by the caller. Tree nodes
   * recurse into their entries, while unchanged or large values yield nothing.
   */
  private rx.Observable<Field> resolveField(final String syncRoot, final Criterion criterion,
                                     final HashMap<String, Field> pending, final OperationLog log) {

    if (criterion.value instanceof SyncNode) {
      final SyncNode node = (SyncNode) criterion.value;

      //Special case for lists. Firstly we must create item and than insert inner values.
      //Keep order in mind.
      if (node.getVersion() == null) {
        //Such item doesn't exist in remote
        Field item = pending.remove(node.getKey());
        // A stored entry under the node's key is reused for its version; otherwise -1 is used, the
        // version also given below to fields not yet stored.
        if (item == null) {
          item = new ListItemField(criterion.key, -1, "");
        }
        SyncLogger.debug(log, installationId, "Inserting item to list: " + node.getKey());
        // The children are resolved only after insertListItem emits the server's id and it is set
        // on the node. concat subscribes to the child observables one after another, keeping entry
        // order.
        return insertListItem(syncRoot, item, log).flatMap(new rx.functions.Func1<Integer, rx.Observable<Field>>() {
          @Override
          public rx.Observable<Field> call(Integer version) {
            node.setVersion(version);
            ArrayList<rx.Observable<Field>> observables = new ArrayList<>();
            for (Criterion child : node.entries()) {
              observables.add(resolveField(syncRoot, child, pending, log));
            }
            SyncLogger.debug(log, installationId,
                String.format("Inserted item %s with id %d to list. New observables %d",
                    node.getKey(), node.getVersion(), observables.size()));
            return rx.Observable.concat(observables);
          }
        });
      }

      // An existing node removes only its own key from pending; its entries are resolved at once.
      pending.remove(node.getKey());
      ArrayList<rx.Observable<Field>> observables = new ArrayList<>();
      for (Criterion child : node.entries()) {
        observables.add(resolveField(syncRoot, child, pending, log));
      }
      return rx.Observable.concat(observables);
    }

    // Removing the key keeps it out of the removed set, and no field is pushed for it.
    if (criterion instanceof NullCriterion) {
      pending.remove(criterion.key);
      return rx.Observable.empty();
    }

    Field item = pending.remove(criterion.key);

    //New field was added
    if (item == null) {
      // A key absent from storage is pushed at version -1 with the criterion's value.
      return rx.Observable.<Field>just(Field.create(criterion.key, -1, criterion.value));
    }


    if ((criterion instanceof ObservedCriterion) || criterion.matches(item.getValue())) {
      //Large field or unchanged value: nothing to push
      return rx.Observable.empty();
    }

    SyncLogger.debug(log, installationId, String.format("Value changed: '%s' vs '%s'", criterion.value, item.getValue()));

    //Use operations if field is marked and value is not null
    if (criterion.useOperation && criterion.value != null && item.getValue() != null) {

      String requestId = String.valueOf(Math.abs(random.nextInt()));
      SyncLogger.debug(log, installationId, "Use operation for frequently changing field");
      OperationField.Action action = OperationField.Action.Increment;
      Number value;

      // The delta is the new value minus the stored value. Example: criterion 7 over stored 5
      // gives Increment by 2, and 5 over 7 gives Increment by -2. The type of criterion.value
      // picks the arithmetic, and any other type fails the stream.
      if (criterion.value instanceof Integer) {
        value = parseInt(criterion.value) - parseInt(item.getValue());
      } else if (criterion.value instanceof Long) {
        value = parseLong(criterion.value) - parseLong(item.getValue());
      } else if (criterion.value instanceof Double) {
        value = parseDouble(criterion.value) - parseDouble(item.getValue());
      } else {
        return rx.Observable.<Field>error(new Exception("Operation is not supported for type " + item.getClass().getName()));
      }
      return rx.Observable.<Field>just(new OperationField(item.key, item.version, value, action, requestId));
    } else {
      // Without an operation, the whole new value is pushed at the stored version.
      return rx.Observable.<Field>just(Field.create(criterion.key, item.version, criterion.value));
    }
  }

  /**
   * Result of one push: the conflicted keys from the server, the values this push sent, the fields
   * the server updated, and the large fields that RemoteFieldMerger finds later. It is an inner
   * class, so it is created as syncClient.new SyncDiff.
   */
  class SyncDiff {
    public final Collection<String> conflicts;
    public final Collection<Criterion> largeFields;
    public final Collection<Field> updated;
    public final HashMap<String, Criterion> valuesByKey = new HashMap<>();


    SyncDiff(String syncRoot, Collection<String> conflicts, Collection<Field> pushed,
             Collection<Criterion> largeFields, Collection<Field> updated) {
      this.conflicts = conflicts;
      this.largeFields = largeFields;
      this.updated = updated;

      // Indexes the pushed fields by key, which is what RemoteFieldMerger compares remote values
      // against. A large field is indexed as an ObservedCriterion over its largeValue; other
      // fields as a Criterion with their value.
      for (Field item : pushed) {
        if (item instanceof LargeField) {
          valuesByKey.put(item.key, new ObservedCriterion(item.key, ((LargeField) item).largeValue));
        } else {
          valuesByKey.put(item.key, new Criterion(item.key, item.getValue(), null));
        }
      }
    }

    /**
     * Adds another diff's conflicts, values and updated fields into this one; for a key present in
     * both, the other diff's value wins. The collections are changed in place, so they must be
     * modifiable.
     */
    public void merge(SyncClient.SyncDiff other) {
      conflicts.addAll(other.conflicts);
      valuesByKey.putAll(other.valuesByKey);
      updated.addAll(other.updated);
    }

    /**
     * Builds a log line of updated, conflicted and large keys; the updated and large lists end
     * with a trailing comma.
     */
    public String describe() {
      String updatedKeys = "";
      for (Field field : updated) {
        updatedKeys += field.key + ",";
      }
      String largeKeys = "";
      for (Criterion criterion : largeFields) {
        largeKeys += criterion.key + ",";
      }

      return String.format("Updated: %s, Conflicted: %s, Large: %s", updatedKeys, TextUtils.join(",", conflicts), largeKeys);
    }
  }

  //region Helpers

  final rx.Observable<SyncDiff> pushFields(final String syncRoot, final Collection<Field> fields,
                                   final OperationLog log, final Callback<Triplet> progressCallback) {

    // Only logs, including whether the caller is on the main thread, and wraps a FieldsPush;
    // nothing is sent until subscription.
    SyncLogger.info(log, installationId, "Starting push fields (" + fields.size() + ") in "
        + syncRoot + " in main thread: " + (Looper.myLooper() == Looper.getMainLooper()));

    return rx.Observable.create(new FieldsPush(this, log, fields, progressCallback, syncRoot), rx.Emitter.BackpressureMode.BUFFER);
  }


  /**
   * Sends the root's local key versions and lets RemoteStatesListener emit the returned fields on
   * the given emitter. It takes the emitter instead of returning an Observable, so
   * RemoteStatesTask can call it again with the next continuation token and keep every page on one
   * stream. Failures at every stage go to that same emitter.
   */
  final void fetchRemoteStates(final String syncRoot, boolean fetchLargeFields,
                               final rx.Emitter<Field> emitter, String continuationToken, OperationLog log,
                               Callback<Triplet> callback) {

    try {
      SyncLogger.info(log, installationId, String.format("Request for update of remote states for syncroot %s with continuation token %s", syncRoot, continuationToken));
      FieldKey[] fieldKeys = queryStates(syncRoot);
      String url = String.format("%s/%s/%s", baseUrl, this.appId, syncRoot);
      JSONObject request = new JSONObject();
      JSONArray states = new JSONArray();
      String localVersions = "Local versions: ";
      for (FieldKey fieldKey : fieldKeys) {
        states.put(fieldKey.toJson());
        localVersions += String.format("%s: %d. ", fieldKey.key, fieldKey.version);
      }
      SyncLogger.debug(log, installationId, localVersions);
      request.put("states", states);
      request.put("user", this.user);
      request.put("purchase_token", this.purchaseToken);
      // The first page goes without a token, since fetchRemoteStatesObservable passes null.
      if (continuationToken != null) {
        request.put("continuation_token", continuationToken);
      }
      Request<JSONObject> httpRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.PUT, url, request,
          new RemoteStatesListener(this, log, syncRoot, fetchLargeFields, emitter, callback),
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError exception) {
              handleError(exception, emitter, syncRoot);
            }
          }) {
        @Override
        public Map<String, String> getHeaders() {
          // Sent as a PUT with a JSON body; the override header marks it as a GET for the server.
          Map<String, String> map = headers();
          //Override the request method with GET
          map.put("X-HTTP-Method-Override", "GET");
          return map;
        }
      };

      httpRequest.setRetryPolicy(retryPolicy());
      requestQueue.add(httpRequest);
    } catch (Exception e) {
      emitter.onError(e);
    }
  }

  /**
   * Starts fetchRemoteStates from the first page for each subscription; items emitted before the
   * subscriber requests them are buffered.
   */
  final rx.Observable<Field> fetchRemoteStatesObservable(final String syncRoot, final boolean fetchLargeFields,
                                                  final OperationLog log, final Callback<Triplet> callback) {
    return rx.Observable.create(new rx.functions.Action1<rx.Emitter<Field>>() {
      @Override
      public void call(rx.Emitter<Field> emitter) {
        fetchRemoteStates(syncRoot, fetchLargeFields, emitter, null, log, callback);
      }
    }, rx.Emitter.BackpressureMode.BUFFER);
  }

  /**
   * Stores a root's owner and user list as one meta row, replacing any earlier row for that root.
   * Every entry must be a string so readUsers can read them back; otherwise nothing is written and
   * JSONException is thrown.
   */
  final void saveUsers(String syncRoot, String owner, JSONArray users) throws JSONException {
    //Ensure users are string
    for (int i = 0; i < users.length(); i++) {
      if (!(users.get(i) instanceof String)) {
        throw new JSONException("All users should be a string");
      }
    }

    ContentValues values = new ContentValues();
    values.put("SyncRoot", syncRoot);
    values.put("Owner", owner);
    values.put("Users", users.toString());
    database.insertWithOnConflict(metaTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * Creates one list item on the server and emits the id taken from the first element of
   * inserted_ids; resolveField stores it as the node's version. A conflict in the response is only
   * logged. An empty inserted_ids array throws and ends the stream with onError.
   */
  private rx.Observable<Integer> insertListItem(final String syncRoot, final Field item,
                                        final OperationLog log) {
    return rx.Observable.create(new rx.functions.Action1<rx.Emitter<Integer>>() {
      @Override
      public void call(final rx.Emitter<Integer> emitter) {
        try {

          SyncLogger.info(log, installationId, "Inserting item to list: " + item.key);

          String requestId = String.valueOf(Math.abs(random.nextInt()));
          // The item is sent again as a ListItemField with a fresh random request id, keeping its
          // key and version.
          Field field = new ListItemField(item.key, item.version, requestId);

          String url = String.format("%s/%s/%s", baseUrl, appId, syncRoot);
          JSONObject request = new JSONObject();
          JSONArray array = new JSONArray();
          array.put(field.toJson());
          request.put("data", array);
          request.put("user", user);
          request.put("purchase_token", purchaseToken);

          Request<JSONObject> httpRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.PUT, url, request,
              new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {

                  new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                      try {
                        JSONArray jsonArray = response.getJSONArray("conflicted_keys");
                        if (jsonArray.length() > 0) {
                          SyncLogger.error(log, installationId, String.format("Unexpected conflict on insert list item %s: %s", item.key, jsonArray.toString()));
                        }
                        jsonArray = response.getJSONArray("inserted_ids");
                        SyncLogger.info(log, installationId, String.format("List item %s inserted: %d", item.key, jsonArray.getInt(0)));
                        emitter.onNext(jsonArray.getInt(0));
                        emitter.onCompleted();
                      } catch (Exception e) {
                        emitter.onError(e);
                      }
                      return null;
                    }
                  }.execute();
                }
              },
              new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError exception) {
                  handleError(exception, emitter, syncRoot);
                }
              }) {
            @Override
            public Map<String, String> getHeaders() {
              return headers();
            }
          };

          httpRequest.setRetryPolicy(retryPolicy());
          requestQueue.add(httpRequest);
        } catch (Exception e) {
          emitter.onError(e);
        }
      }
    }, rx.Emitter.BackpressureMode.BUFFER);
  }

  /**
   * Returns a new mutable map on every call, so request classes can add a method-override header
   * without affecting other requests.
   */
  final HashMap<String, String> headers() {
    HashMap<String, String> map = new HashMap<>();
    map.put("X-Api-Key", apiKey);
    map.put("X-App-Version", appVersion);
    // The installation id header comes from UserIdProvider, which is given the stored
    // installationId.
    map.put("X-Installation-Id", UserIdProvider.getUserId(this.context, installationId));
    return map;
  }

  /**
   * Each base interval is multiplied by a factor in [0.5, 1.5), so 10000 becomes 5000 to 14999 and
   * 30000 becomes 15000 to 44999; the delays are passed unchanged. A new policy is built for each
   * request.
   */
  final RetryPolicy retryPolicy() {
    final int[] intervals = new int[retryIntervals.length];
    for (int i = 0; i < retryIntervals.length; i++) {
      intervals[i] = (int) (retryIntervals[i] * (random.nextDouble() + 0.5));
    }

    return new RetryPolicy(retryDelays, intervals, installationId);
  }

  /**
   * Opens the Syncer database at schema version 2 and creates this client's four tables, whose
   * names carry the client's appId.
   */
  private class SyncDatabaseHelper extends SQLiteOpenHelper {

    public SyncDatabaseHelper(Context context) {
      super(context, "Syncer", null, 2);
    }

    private String createConflictTableSql(final String tableName) {
      return "CREATE TABLE "
          + tableName + "( "
          + "Key" + " TEXT, "
          + "SyncRoot" + " TEXT, "
          + String.format("PRIMARY KEY (%s, %s))",
          "Key",
          "SyncRoot");
    }

    private String createMetaTableSql(final String tableName) {
      return "CREATE TABLE "
          + tableName + "( "
          + "Owner" + " TEXT, "
          + "Users" + " TEXT, "
          + "SyncRoot" + " TEXT PRIMARY KEY)";
    }

    private String createFieldTableSql(final String tableName) {
      return "CREATE TABLE "
          + tableName + "( "
          + "Key" + " TEXT, "
          + "SyncRoot" + " TEXT, "
          + "Version" + " INTEGER, "
          + "Data" + " TEXT, "
          + String.format("PRIMARY KEY (%s, %s))",
          "Key",
          "SyncRoot");
    }

    /**
     * The field and temp tables share the schema of createFieldTableSql. Conflict rows hold only
     * Key and SyncRoot, and meta rows are keyed by SyncRoot alone.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      //Create remote fields table
      db.execSQL(createFieldTableSql(remoteFieldsTable));
      db.execSQL(createFieldTableSql(tempRemoteFieldsTable));
      db.execSQL(createConflictTableSql(conflictFieldsTable));
      db.execSQL(createMetaTableSql(metaTable));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Upgrading from version 1 adds only the temp table, with the same columns and key as
      // createFieldTableSql.
      if (oldVersion == 1) {
        db.execSQL("CREATE TABLE "
            + tempRemoteFieldsTable + "( "
            + "Key" + " TEXT, "
            + "SyncRoot" + " TEXT, "
            + "Version" + " INTEGER, "
            + "Data" + " TEXT, "
            + String.format("PRIMARY KEY (%s, %s))",
            "Key",
            "SyncRoot"));
      }
    }
  }

  //endregion

  //region Public API

  public void clearAll() {
    // Deletes every row of this client's four tables, for all roots; changeOwner calls it after a
    // successful owner change.
    database.delete(remoteFieldsTable, null, null);
    database.delete(tempRemoteFieldsTable, null, null);
    database.delete(conflictFieldsTable, null, null);
    database.delete(metaTable, null, null);
  }

  /**
   * Does local cleanup. Remove all information about particular SyncRoot
   */
  public void clearSyncRoot(String syncRoot) {
    database.delete(remoteFieldsTable, "SyncRoot" + "=" + DatabaseUtils.sqlEscapeString(syncRoot), null);
    database.delete(tempRemoteFieldsTable, "SyncRoot" + "=" + DatabaseUtils.sqlEscapeString(syncRoot), null);
    database.delete(conflictFieldsTable, "SyncRoot" + "=" + DatabaseUtils.sqlEscapeString(syncRoot), null);
    database.delete(metaTable, "SyncRoot" + "=" + DatabaseUtils.sqlEscapeString(syncRoot), null);
  }

  /**
   * Removes locally saved temp field if it has a value
   */
  public boolean removeTempField(String syncRoot, String key) throws JSONException {
    // Returns true only when a staged row with a non-null value existed and was deleted. A staged
    // null value is kept, and false is returned.
    Field field = queryField(syncRoot, key, tempRemoteFieldsTable);
    if (field != null && field.getValue() != null) {
      return database.delete(tempRemoteFieldsTable,
          String.format("%s=%s AND %s=%s",
              "SyncRoot", DatabaseUtils.sqlEscapeString(syncRoot),
              "Key", DatabaseUtils.sqlEscapeString(key)), null) > 0;
    }
    return false;
  }


  /**
   * Deletes the root on the server only; local rows stay until clearSyncRoot is called. On success
   * the stream completes without items.
   */
  public rx.Observable<String> deleteSyncRoot(String syncRoot) {
    return rx.Observable.create(new SyncRootDelete(this, syncRoot), rx.Emitter.BackpressureMode.BUFFER);
  }

  /**
   * Returns keys of fields for which a conflict was detected
   */
  public Collection<String> getConflictKeys(final String syncRoot) {
    // Reads the rows that insertConflict wrote during pushes; clearConflicts removes them.
    Cursor cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s",
            conflictFieldsTable, "SyncRoot",
            DatabaseUtils.sqlEscapeString(syncRoot)
        ), null
    );

    ArrayList<String> keys = new ArrayList<>();
    while (cursor.moveToNext()) {
      keys.add(cursor.getString(cursor.getColumnIndex("Key")));
    }
    cursor.close();
    return keys;
  }

  /**
   * Returns locally saved field value
   */
  public Object getFieldValue(String syncRoot, String fieldKey) throws JSONException {
    // Reads the committed remote table, not the temp table, so values fetched during a sync show
    // up here only after commitTempFields.
    Field field = queryField(syncRoot, fieldKey, remoteFieldsTable);
    return field == null ? null : field.getValue();
  }

  /**
   * Returns saved list of users by syncroot
   */
  public KeyGroup getUsers(String syncRoot) throws JSONException {
    Cursor cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s",
            metaTable, "SyncRoot",
            DatabaseUtils.sqlEscapeString(syncRoot)
        ), null
    );

    KeyGroup keyGroup = null;
    // Null when saveUsers never stored a row for this root.
    if (cursor.moveToFirst()) {
      keyGroup = readUsers(cursor);
    }
    cursor.close();
    return keyGroup;
  }

  /**
   * Retrieves all available syncroots for client
   */
  public rx.Observable<Collection<String>> fetchSyncRoots(boolean byOwner) {
    return rx.Observable.<Collection<String>>create(new SyncRootsFetch(this, byOwner), rx.Emitter.BackpressureMode.BUFFER);
  }

  /**
   * Loads all remote fields to local storage. Use this method during import process.
   *
   * @param callback Progress callback
   */
  public rx.Observable<Criterion> importField(final String syncRoot, final OperationLog log, final Callback<Triplet> callback) {

    SyncLogger.info(log, installationId, "Starting import of " + syncRoot + " in main thread: "
        + (Looper.myLooper() == Looper.getMainLooper()));

    // Fetches every page of remote states with large values resolved, and maps each field to a
    // Criterion holding its value. The fields are staged in the temp table along the way and need
    // commitTempFields to persist.
    return fetchRemoteStatesObservable(syncRoot, true, log, callback)
        .map(new rx.functions.Func1<Field, Criterion>() {
          @Override
          public Criterion call(Field field) {
            return new Criterion(field.key, field.getValue(), null);
          }
        });
  }

  /**
   * Requests the sync root of the current owner
   */
  public rx.Observable<String> getOwner() {
    return getOwner(null);
  }


  /**
   * Requests the sync root of the current owner; a non-empty userId is appended to the request URL
   */
  public rx.Observable<String> getOwner(String userId) {
    return rx.Observable.create(new OwnerFetch(this, userId), rx.Emitter.BackpressureMode.BUFFER);
  }

  /**
   * @return True if there is conflict in any of syncroots.
   */
  public boolean hasConflicts() {
    // Counts conflict rows across all roots.
    return DatabaseUtils.queryNumEntries(database, conflictFieldsTable) > 0;
  }

  /**
   * Clear and reset conflict state for particular syncroot.
   */
  public void clearConflicts(String syncRoot) {
    database.delete(conflictFieldsTable,
        "SyncRoot" + "=" + DatabaseUtils.sqlEscapeString(syncRoot), null);
  }

  /**
   * Performs synchronisation.
   *
   * @param syncRoot         Synchronisation root key
   * @param values           Values to synchronise
   * @param log              Simple log
   * @param progressCallback Progress callback
   */
  public rx.Observable<SyncQuery> sync(final String syncRoot, Collection<Criterion> values, final OperationLog log,
                               final Callback<Triplet> progressCallback) throws JSONException {

    // Progress runs as steps 0 to 4 of 5 across this method, SyncFinisher and
    // SortAndBuildFunction. FieldsPush, PushResponseTask and RemoteStatesTask report their own
    // counts on the same callback in between.
    progressCallback.onResult(new Triplet(null, 0, 5));
    SyncLogger.info(log, installationId, "Starting sync for " + syncRoot + " in main thread: "
        + (Looper.myLooper() == Looper.getMainLooper()));

    // Staged rows of an earlier run are cleared before this run stages new ones.
    clearTempFields(syncRoot);

    // pushed starts as every stored field of the root. resolveField removes each key the caller
    // still mentions, so what remains once all field observables finish is what the caller
    // dropped.
    final HashMap<String, Field> pushed = queryFieldsMap(syncRoot);
    ArrayList<rx.Observable<Field>> fields = new ArrayList<>();
    String diff = "Processing fields. ";
    for (Criterion criterion : values) {
      diff += String.format("[%s] %s: %s. ",
          criterion.getClass().getSimpleName(),
          criterion.key,
          (criterion instanceof ObservedCriterion) ? "<large_value>" : criterion.value);
      // The returned observables are cold; apart from keys removed from pushed right away, their
      // work, such as list-item inserts, starts only when concat subscribes to them.
      fields.add(resolveField(syncRoot, criterion, pushed, log));
    }
    SyncLogger.debug(log, installationId, diff);
    SyncLogger.info(log, installationId, "Total async tasks: " + fields.size());

    progressCallback.onResult(new Triplet(null, 1, 5));

    //Collect results from all asynchronous operations.
    return rx.Observable.concat(fields).reduce(new ArrayList<Field>(), new rx.functions.Func2() {
      @Override
      public Object call(Object objects, Object field) {
        ((ArrayList<Field>) objects).add((Field) field);
        return objects;
      }
    }).flatMap(new rx.functions.Func1<ArrayList<Field>, rx.Observable<SyncDiff>>() {
      @Override
      public rx.Observable<SyncDiff> call(ArrayList<Field> items) {

        SyncLogger.info(log, installationId, String.format("Ready to push. Income fields: %d, removed fields: %d",
            items.size(),
            pushed.size()));

        String description = "Removed fields state. ";
        // Each dropped key is pushed as a deletion unless it was already deleted; a large field
        // with length 0, or a plain field with a null value, is skipped. Example: stored a=3 and
        // b=null, and the caller gives neither. a is pushed as a NullField at its version, and b
        // is ignored.
        for (Field field : pushed.values()) {
          if (field instanceof LargeField) {
            if (((LargeField) field).length == 0) {
              description += "Ignore previously removed large field " + field.key + ". ";
            } else {
              description += "Large field " + field.key + " was removed, push it. ";
              items.add(new LargeField(field.key, field.version, 0L));
            }
          } else if (field.getValue() == null) {
            description += "Ignore previously removed field " + field.key + ". ";
          } else {
            description += "Field " + field.key + " was removed, push it. ";
            items.add(new NullField(field.key, field.version));
          }
        }
        SyncLogger.debug(log, installationId, description);
        progressCallback.onResult(new Triplet(null, 2, 5));
        return pushFields(syncRoot, items, log, progressCallback);
      }
    }).flatMap(new SyncFinisher(this, progressCallback, syncRoot, log));
  }

  /**
   * Fetches the given large fields from the server.
   */
  public rx.Observable<Criterion> syncLargeFields(final String syncRoot, final Collection<Criterion> values, final OperationLog log, final Callback<Triplet> callback) {
    SyncLogger.info(log, installationId, "Starting sync of large fields (" + values.size() + ") in "
        + syncRoot + " in main thread: " + (Looper.myLooper() == Looper.getMainLooper()));

    // An empty input returns an Observable that completes at once, with no progress report.
    if (values.size() == 0) {
      return rx.Observable.from(Collections.<Criterion>emptyList());
    }

    callback.onResult(new Triplet(null, 0, values.size()));

    ArrayList<rx.Observable<Field>> fields = new ArrayList<>();
    for (Criterion criterion : values) {
      fields.add(fetchLargeField(syncRoot, criterion.key, log));
    }

    // The fetches run one at a time through concat. counter is incremented before reporting, so
    // the first of three received fields reports 1 of 3.
    final Integer[] counter = new Integer[]{0};
    return rx.Observable.concat(fields).map(new rx.functions.Func1<Field, Criterion>() {
      @Override
      public Criterion call(Field field) {
        try {
          SyncLogger.info(log, installationId, "Received field " + field.key);
          callback.onResult(new Triplet(null, ++counter[0], values.size()));
          return new Criterion(field.key, field.getValue(), null);
        } catch (Exception e) {
          // Exceptions are wrapped in RuntimeException so they leave map and reach the subscriber
          // as onError.
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Updates list of users for particular syncroot.
   */
  public rx.Observable<Void> updateUsers(final String syncRoot, final String invitedUser, final String removedUser) {
    return rx.Observable.create(new rx.functions.Action1<rx.Emitter<Void>>() {
      @Override
      public void call(final rx.Emitter<Void> emitter) {
        try {
          String url = String.format("%s/%s/%s/users", baseUrl, appId, syncRoot);
          JSONObject request = new JSONObject();
          request.put("user", user);
          request.put("purchase_token", purchaseToken);
          JSONArray array = new JSONArray();
          // A null invited or removed user sends an empty array for that side.
          if (invitedUser != null) {
            array.put(invitedUser);
          }
          request.put("invited_users", array);
          array = new JSONArray();
          if (removedUser != null) {
            array.put(removedUser);
          }
          request.put("removed_users", array);

          Request<JSONObject> httpRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.PUT, url, request,
              new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                  new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                      try {
                        // The server's owner and users replace the stored meta row; a response
                        // without them ends the stream with onError.
                        SyncClient.this.saveUsers(syncRoot, response.getString("owner"), response.getJSONArray("users"));
                        emitter.onNext(null);
                        emitter.onCompleted();
                      } catch (JSONException e) {
                        emitter.onError(e);
                      }
                      return null;
                    }
                  }.execute();
                }
              },
              new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError exception) {
                  handleError(exception, emitter, syncRoot);
                }
              }) {
            @Override
            public Map<String, String> getHeaders() {
              return headers();
            }
          };

          httpRequest.setRetryPolicy(retryPolicy());
          requestQueue.add(httpRequest);
        } catch (Exception e) {
          emitter.onError(e);
        }
      }
    }, rx.Emitter.BackpressureMode.BUFFER);
  }

  /**
   * Changes owner of user data storage and clears all local data on success.
   */
  public rx.Observable<Void> changeOwner(final String newOwner) {
    return rx.Observable.create(new rx.functions.Action1<rx.Emitter<Void>>() {
      @Override
      public void call(final rx.Emitter<Void> emitter) {
        try {
          String url = String.format("%s/%s/change_owner", baseUrl, appId);
          JSONObject request = new JSONObject();
          request.put("owner", user);
          request.put("new_owner", newOwner);
          request.put("purchase_token", purchaseToken);
          Request<JSONObject> httpRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.PUT, url, request,
              new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                  new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                      // Local data of every root is wiped only after the server accepts the
                      // change; on failure nothing local is touched.
                      SyncClient.this.clearAll();
                      emitter.onNext(null);
                      emitter.onCompleted();
                      return null;
                    }
                  }.execute();
                }
              },
              new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError exception) {
                  handleError(exception, emitter, "");
                }
              }) {
            @Override
            public Map<String, String> getHeaders() {
              return headers();
            }
          };

          httpRequest.setRetryPolicy(retryPolicy());
          requestQueue.add(httpRequest);
        } catch (Exception e) {
          emitter.onError(e);
        }
      }
    }, rx.Emitter.BackpressureMode.BUFFER);
  }

  /**
   * Copies all temp fields of the sync root into the remote fields table. Temp fields are populated during sync
   * and import.
   */
  public void commitTempFields(String syncRoot) throws JSONException {
    // Rows are copied with CONFLICT_REPLACE, so a staged field overwrites the committed row of the
    // same key. The temp rows are not deleted here; the next sync of the root clears them.
    Cursor cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s",
            tempRemoteFieldsTable, "SyncRoot",
            DatabaseUtils.sqlEscapeString(syncRoot)
        ), null
    );
    while (cursor.moveToNext()) {
      insertField(syncRoot, readField(cursor));
    }
    cursor.close();
  }

  //endregion
}
