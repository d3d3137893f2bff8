package drabefen.core.log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OperationLog {
  public static class LogEntry {
    final String timestamp;
    final String level;
    final String message;

    public LogEntry(String level, String message) {
      this.level = level;
      this.message = message;
      this.timestamp = timestampFormat.format(new Date());
    }
  }

  private static final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

  /**
   * Set by markFailed and never cleared.
   */
  private boolean failed = false;

  public boolean synced = false;

  final ArrayList<LogEntry> entries;
  public final String operationId;

  public OperationLog(String syncRoot) {
    entries = new ArrayList<>();
    // Every log starts with a "SyncRoot: <syncRoot>" entry, so entries is never empty.
    entries.add(new LogEntry("INFO", "SyncRoot: " + syncRoot));

    this.operationId = UUID.randomUUID().toString();
  }

  public void addEntry(LogEntry entry) {
    entries.add(entry);
  }

  public void markFailed() {
    failed = true;
  }

  public boolean isFailed() {
    return failed;
  }

  /**
   * Combine log entries into single json. Message field will be split into chunks of {@code sizeLimit}.
   *
   * @param sizeLimit Limit chunks to be around this size
   * @return Json object with message field split into chunks
   * @throws JSONException in case Json can't be processed
   */
  public JSONObject toChunkedJson(int sizeLimit) throws JSONException {
    int chunkIndex = 0;
    String messages = "";
    JSONObject log = new JSONObject();
    log.put("operation_id", operationId);

    for (LogEntry entry : entries) {
      // A chunk is closed only after it has reached sizeLimit, so it can pass the limit by up to
      // one entry. For example, with sizeLimit 100, a 90-character chunk plus a 50-character entry
      // gives a 140-character chunk.
      if (messages.length() >= sizeLimit){
        log.put("messages_" + chunkIndex, messages);
        chunkIndex++;
        messages = "";
      }

      messages += String.format("[%s] [%s] %s\n", entry.timestamp, entry.level, entry.message);
    }

    // The last chunk is always written, even if it is empty. Keys run messages_0, messages_1, and
    // so on.
    log.put("messages_" + chunkIndex, messages);

    return log;
  }

}
