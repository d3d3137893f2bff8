/*
 * Keeps events as JSON lines in one file, capped at queueSize lines, and uploads them in batches.
 * send appends under the instance lock and may start syncEvents. syncEvents reads a snapshot on a
 * single worker thread, posts it, and on a 2xx answer rewrites the file without the events it
 * sent. Every file read and write happens under the lock, so an event kept during an upload
 * survives the rewrite. Events that fail to upload stay in the file for the next try.
 */
package drabefen.core;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BI event sink. Every event is appended at once to a file in the app's files directory, so it
 * outlives the process. syncEvents (and send, once flushIntervalMs has passed) posts the kept
 * events to endpoint and drops them when the server accepted them; with no endpoint they stay in
 * the file.
 */
public class EventSink {
  /**
   * Where events are posted, as {"app_id","user_id","events":[...]}; null keeps them locally.
   */
  public static String endpoint = null;

  /**
   * Used when create gets zero or a negative size, such as -1.
   */
  private static final int DEFAULT_QUEUE_SIZE = 1000;

  private final File file;
  private final String appId;
  private final String userId;
  private final String apiKey;
  private final int queueSize;
  private final long flushIntervalMs;
  private final String logTag;
  /**
   * One worker, so uploads run one after another and each sees the file the previous one left.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Starts at creation, so the first automatic flush comes flushIntervalMs after the sink is made,
   * not at the first event.
   */
  private long lastFlush = System.currentTimeMillis();

  private EventSink(File file, String appId, String userId, String apiKey, int queueSize, long flushIntervalMs, String logTag) {
    this.file = file;
    this.appId = appId;
    this.userId = userId;
    this.apiKey = apiKey;
    this.queueSize = queueSize > 0 ? queueSize : DEFAULT_QUEUE_SIZE;
    this.flushIntervalMs = flushIntervalMs;
    this.logTag = logTag;
  }

  /**
   * @param queueSize most events kept, -1 for the default
   * @param flushIntervalMs least time between two automatic flushes
   */
  public static EventSink create(Context context, String appId, String userId, String apiKey, int queueSize, long flushIntervalMs, String logTag) {
    return new EventSink(new File(context.getApplicationContext().getFilesDir(), "drabefen_bi_events"),
        appId, userId, apiKey, queueSize, flushIntervalMs, logTag);
  }

  /**
   * Keeps one event. Safe on any thread; never throws.
   */
  public void send(JSONObject event) {
    try {
      synchronized (this) {
        List<String> events = readEvents();
        // The file is trimmed before the append so the cap still holds after it. With queueSize 3
        // and five kept lines, subList(3, 5) keeps the newest two, and the append brings the count
        // back to three.
        if (events.size() >= queueSize) {
          // The oldest events give way to the new one.
          events = new ArrayList<>(events.subList(events.size() - queueSize + 1, events.size()));
          writeEvents(events);
        }
        // Opened in append mode, so the ordinary path never rewrites earlier events.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
        // JSONObject.toString escapes newlines, so each event stays on one line, which readEvents
        // relies on.
        writer.write(event.toString() + "\n");
        writer.close();
      }
      Log.d(logTag, "[EventSink] Event kept: " + event.optString("category") + " " + event.optString("type"));

      // Checked outside the lock. syncEvents resets lastFlush, so sends within the interval after
      // a flush do not start another one.
      if (endpoint != null && System.currentTimeMillis() - lastFlush >= flushIntervalMs)
        syncEvents();
    } catch (Throwable e) {
      // Throwable is caught so that a full disk or a malformed file never reaches the caller.
      Log.w(logTag, "[EventSink] Can't keep event. " + e.getMessage());
    }
  }

  /**
   * Posts the kept events now, off the calling thread. Without an endpoint they stay kept.
   */
  public void syncEvents() {
    // Reset even when there is no endpoint, so a manual call also puts off the next automatic one.
    lastFlush = System.currentTimeMillis();
    // Read once, so the post goes to the endpoint set at call time even if it changes before the
    // worker runs.
    final String url = endpoint;
    if (url == null) {
      Log.i(logTag, "[EventSink] No endpoint, events kept locally");
      return;
    }

    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          List<String> events;
          synchronized (EventSink.this) {
            // Only the read is locked; the network call runs unlocked, so send is not held up by
            // it.
            events = readEvents();
          }
          if (events.isEmpty())
            return;

          JSONArray array = new JSONArray();
          // A line that is not valid JSON throws here, and the whole batch stays unsent.
          for (String event : events)
            array.put(new JSONObject(event));
          JSONObject body = new JSONObject();
          body.put("app_id", appId);
          body.put("user_id", userId);
          body.put("events", array);

          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          connection.setConnectTimeout(15000);
          connection.setReadTimeout(30000);
          connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          connection.setRequestProperty("X-Api-Key", apiKey);
          OutputStream out = connection.getOutputStream();
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
          out.close();
          int status = connection.getResponseCode();
          connection.disconnect();
          // Any answer outside 2xx keeps every event for the next sync.
          if (status < 200 || status >= 300) {
            Log.w(logTag, "[EventSink] Events not accepted, status " + status);
            return;
          }

          // Events sent are dropped; those kept meanwhile stay.
          synchronized (EventSink.this) {
            List<String> kept = readEvents();
            // The file is reread because send may have trimmed or appended since the snapshot;
            // countSent finds how many of the leading lines are the sent ones.
            writeEvents(kept.subList(Math.min(countSent(kept, events), kept.size()), kept.size()));
          }
          Log.i(logTag, "[EventSink] Events sent: " + events.size());
        } catch (Exception e) {
          Log.w(logTag, "[EventSink] Can't send events. " + e.getMessage());
        }
      }
    });
  }

  /**
   * Number of leading events of kept that were sent (kept may have lost its oldest ones meanwhile).
   */
  private static int countSent(List<String> kept, List<String> sent) {
    // Tries each suffix of sent, longest first, against the head of kept. Example: sent is [a,b,c]
    // and kept is [b,c,d] after a was trimmed. Start 0 compares [a,b,c] with [b,c,d] and fails;
    // start 1 compares [b,c] with [b,c] and returns 2, so d stays.
    for (int start = 0; start < sent.size(); start++) {
      if (sent.subList(start, sent.size()).equals(kept.subList(0, Math.min(kept.size(), sent.size() - start))))
        return sent.size() - start;
    }
    // No overlap means every sent line was already trimmed away, so nothing is dropped.
    return 0;
  }

  private List<String> readEvents() throws Exception {
    List<String> events = new ArrayList<>();
    if (!file.exists())
      return events;

    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        // Blank lines are skipped, so an empty line never becomes an event.
        if (!line.isEmpty())
          events.add(line);
      }
    } finally {
      reader.close();
    }
    return events;
  }

  private void writeEvents(List<String> events) throws Exception {
    // Overwrites the whole file. Callers hold the lock, because send appends to the same file.
    Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8);
    for (String event : events)
      writer.write(event + "\n");
    writer.close();
  }
}
