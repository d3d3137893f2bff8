package drabefen.core;

/**
 * Debug switches shared by the sync code.
 */
public class DebugFlags {
  /**
   * When set, SyncLogger copies each sync log line to logcat.
   */
  public static boolean enabled = false;
}
