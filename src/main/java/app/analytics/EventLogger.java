/*
 * Static entry points for events, numeric values, warnings and errors keyed by a category or tag,
 * plus flush. Only logValue takes a number, as a double.
 */
package app.analytics;

/**
 * Logging hooks; all calls are currently no-ops.
 */
@SuppressWarnings("WeakerAccess")
public class EventLogger
{
    public static void logEvent(String category, String message)
    {
    }

    public static void logValue(String category, String message, double value)
    {
    }

    public static void logWarning(String tag, String message)
    {
    }

    public static void logError(String tag, String message)
    {
    }

    public static void flush()
    {
        // Do nothing.
    }
}
