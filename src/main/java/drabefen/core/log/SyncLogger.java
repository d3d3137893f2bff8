/*
 * Records each message in an OperationLog at a given level and echoes it to the Android log only
 * while DebugFlags.enabled is set.
 */
package drabefen.core.log;

import android.util.Log;

import drabefen.core.DebugFlags;

public class SyncLogger {
  public static void info(OperationLog log, String logTag, String message) {
    log.addEntry(new OperationLog.LogEntry("INFO", message));

    if (DebugFlags.enabled)
      Log.i(logTag, message);
  }

  public static void debug(OperationLog log, String logTag, String message) {
    log.addEntry(new OperationLog.LogEntry("DEBUG", message));

    if (DebugFlags.enabled)
      Log.d(logTag, message);
  }

  public static void error(OperationLog log, String logTag, String message) {
    log.addEntry(new OperationLog.LogEntry("ERROR", message));
    // An error entry also flags the whole operation as failed.
    log.markFailed();

    if (DebugFlags.enabled)
      Log.e(logTag, message);
  }
}
