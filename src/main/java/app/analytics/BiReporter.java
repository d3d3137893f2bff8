/*
 * Builds analytics events as JSON objects and hands them to a shared EventSink. Each public send
 * method puts a "category" and, for most of them, a "type" and "subtype", then copies the caller's
 * fields on top. It then passes the object to attachAppInfoAndSend, which adds the version and
 * emulator fields and calls the sink. init must run before any send, because every event reads the
 * sink, version and emulator values it stores. A JSONException while building is logged and that
 * event is dropped. Throwables become text through getStackTraceText and buildErrorMessage.
 */
package app.analytics;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import drabefen.core.EventSink;
import drabefen.core.log.OperationLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BiReporter
{
    /**
     * Null until init stores it; attachAppInfoAndSend calls it for every event.
     */
    private static EventSink sink;

    /**
     * Detected once in init and attached to every event as "emulator".
     */
    private static boolean emulator;
    public static int appVersionCode;
    public static String appVersionName;

    /**
     * properties must be non-null and are copied after category and type, so a "type" key in
     * properties replaces code.
     */
    public static void sendContribution(String code, HashMap<String, Object> properties) {
        try {
            JSONObject eventMapping = new JSONObject();
            eventMapping.put("category", "contribution");
            eventMapping.put("type", code);
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                eventMapping.put(entry.getKey(), entry.getValue());
            }

            attachAppInfoAndSend(eventMapping);
        } catch (JSONException ex) {
            Log.e("acmeware.medicine_chest", "[BIUtils] BI error", ex);
        }
    }

    /**
     * Returns the full, untruncated trace; only buildErrorMessage caps its length.
     */
    public static String getStackTraceText(Throwable exception)
    {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        exception.printStackTrace(printWriter);

        // For a VolleyError, appends the status from its networkResponse, or a note when that field
        // is null.
        if (exception instanceof VolleyError)
        {
            NetworkResponse response = ((VolleyError)exception).networkResponse;
            if (response != null)
            {
                printWriter.format("\n\nStatus Code: %d", response.statusCode);
            }
            else
            {
                printWriter.write("\n\nNo response for network request");
            }
        }

        return stringWriter.toString();
    }

    /**
     * Joins the message (null becomes empty) and the first 1000 trace characters, adding "..."
     * when the trace was longer. Example: message "timeout" and a 2500-character trace give
     * "timeout\r\n\r\nDetails: " plus 1000 characters plus "...". A 300-character trace is kept
     * whole with no dots.
     */
    private static String buildErrorMessage(Throwable e)
    {
        String message = e.getMessage();
        message = (message == null) ? "" : message;

        // The blank-line separator is added only for a non-empty message, so an empty message
        // yields text that starts directly with "Details: ".
        message = "".equals(message) ? message : message + "\r\n\r\n";

        String details = getStackTraceText(e);
        int detailsLength = Math.min(1000, details.length());

        message += "Details: " + details.substring(0, detailsLength) + (details.length() > detailsLength ? "..." : "");

        return message;
    }

    public static EventSink getSink()
    {
        return sink;
    }

    /**
     * Must be called before any send method, since those read the sink and version values set
     * here.
     */
    public static void init(EventSink sink, int versionCode, String versionName) {
        BiReporter.sink = sink;
        emulator = AppUtils.isEmulator();

        appVersionCode = versionCode;
        appVersionName = versionName;
    }

    public static void sendConversion(String type, String subtype)
    {
        sendConversionWithData(type, subtype, new HashMap<String, Object>());
    }

    /**
     * data is copied last, so its keys can replace category, type or subtype.
     */
    public static void sendConversionWithData(String type, String subtype, HashMap<String, Object> data)
    {
        try
        {
            JSONObject eventMapping = new JSONObject();
            eventMapping.put("category", "conversion");
            eventMapping.put("type", type);
            eventMapping.put("subtype", subtype);

            for(Map.Entry<String, Object> entry : data.entrySet())
            {
                eventMapping.put(entry.getKey(), entry.getValue());
            }

            attachAppInfoAndSend(eventMapping);
        }
        catch (JSONException ex)
        {
            Log.e("acmeware.medicine_chest", "[BIUtils] BI error", ex);
        }
    }

    public static void sendError(String type, String subtype, String message)
    {
        try
        {
            JSONObject eventMapping = new JSONObject();
            eventMapping.put("category", "error");
            eventMapping.put("type", type);
            eventMapping.put("subtype", subtype);
            eventMapping.put("error_message", message);

            attachAppInfoAndSend(eventMapping);
        }
        catch (JSONException ex)
        {
            Log.e("acmeware.medicine_chest", "[BIUtils] BI error", ex);
        }
    }

    /**
     * With a null throwable, subtype doubles as the message. Otherwise error_message is capped at
     * 1000 trace characters while error_details holds the full trace. Unlike
     * sendTimingWithErrorData, no isReportable filter is applied.
     */
    public static void sendErrorWithThrowable(String type, String subtype, Throwable e)
    {
        try
        {
            JSONObject eventMapping = new JSONObject();
            eventMapping.put("category", "error");
            eventMapping.put("type", type);
            eventMapping.put("subtype", subtype);

            if (e != null)
            {
                eventMapping.put("error_message", buildErrorMessage(e));
                eventMapping.put("error_details", getStackTraceText(e));
            }
            else
            {
                eventMapping.put("error_message", subtype);
            }

            attachAppInfoAndSend(eventMapping);
        }
        catch (JSONException ex)
        {
            Log.e("acmeware.medicine_chest", "[BIUtils] BI error", ex);
        }
    }

    public static void sendErrorWithData(String type, String subtype, HashMap<String, Object> data)
    {
        try
        {
            JSONObject eventMapping = new JSONObject();
            eventMapping.put("category", "error");
            eventMapping.put("type", type);
            eventMapping.put("subtype", subtype);
            // A default that a data entry named "error_message" replaces.
            eventMapping.put("error_message", subtype);

            for(Map.Entry<String, Object> entry : data.entrySet())
            {
                eventMapping.put(entry.getKey(), entry.getValue());
            }

            attachAppInfoAndSend(eventMapping);
        }
        catch (JSONException ex)
        {
            Log.e("acmeware.medicine_chest", "[BIUtils] BI error", ex);
        }
    }

    /**
     * Uses "n/a" as the subtype and no extra data.
     */
    public static void sendTiming(String type, long timeStart)
    {
        sendTimingWithData(type, "n/a", timeStart, new HashMap<String, Object>());
    }

    public static void sendTimingWithError(String type, String subtype, long timeStart, Throwable exception)
    {
        sendTimingWithErrorData(type, subtype, timeStart, new HashMap<String, Object>(), exception);
    }

    /**
     * timeStart must come from System.nanoTime. Integer division turns nanoseconds into whole
     * milliseconds. Example: start 1_000_000_000 and end 1_250_400_000 give 250_400_000 ns, which
     * is 250 ms.
     */
    public static void sendTimingWithData(String type, String subtype, long timeStart, HashMap<String, Object> data)
    {
        try
        {
            long timeEnd = System.nanoTime();
            long delta = (timeEnd - timeStart) / 1_000_000;

            JSONObject eventMapping = new JSONObject();
            eventMapping.put("category", "stats");
            eventMapping.put("type", type);
            eventMapping.put("subtype", subtype);
            eventMapping.put("execution_time", delta);

            for (Map.Entry<String, Object> entry : data.entrySet()) {
                eventMapping.put(entry.getKey(), entry.getValue());
            }

            attachAppInfoAndSend(eventMapping);
        }
        catch (JSONException ex)
        {
            Log.e("acmeware.medicine_chest", "[BIUtils] BI error", ex);
        }
    }

    /**
     * A non-reportable exception drops the whole timing event, not just its error fields.
     * Reportable ones add error_message and error_details into the caller's own data map before
     * sending. A null exception sends a plain timing event.
     */
    public static void sendTimingWithErrorData(String type, String subtype, long timeStart, HashMap<String, Object> data, Throwable exception)
    {
        if (exception != null)
        {
            if (!isReportable(exception))
            {
                return;
            }

            data.put("error_message", buildErrorMessage(exception));
            data.put("error_details", getStackTraceText(exception));
        }

        sendTimingWithData(type, subtype, timeStart, data);
    }

    public static void sendUserState(HashMap<String, Object> data)
    {
        try
        {
            JSONObject eventMapping = new JSONObject();
            eventMapping.put("category", "user_state");

            for(Map.Entry<String, Object> entry : data.entrySet())
            {
                eventMapping.put(entry.getKey(), entry.getValue());
            }

            attachAppInfoAndSend(eventMapping);
        }
        catch (JSONException ex)
        {
            Log.e("acmeware.medicine_chest", "[BIUtils] BI error", ex);
        }
    }

    /**
     * A log is sent only while its synced flag is false. The flag is set before the JSON is built,
     * so a JSONException afterwards still leaves the log marked as synced.
     */
    public static void sendBatchLogs(String type, String subtype, OperationLog batchLogs)
    {
        try
        {
            if (batchLogs.synced)
            {
                return;
            }

            batchLogs.synced = true;
            // Category, type and subtype are put onto the object returned here, replacing any
            // same-named keys it holds.
            JSONObject eventMapping = batchLogs.toChunkedJson(16000);
            eventMapping.put("category", "batch_logs");
            eventMapping.put("type", type);
            eventMapping.put("subtype", subtype);

            attachAppInfoAndSend(eventMapping);
        }
        catch (JSONException ex)
        {
            Log.e("acmeware.medicine_chest", "[BIUtils] BI error", ex);
        }
    }

    /**
     * These three keys are put last, so they override same-named keys from caller data.
     * JSONException propagates to the calling send method, which logs it.
     */
    private static void attachAppInfoAndSend(JSONObject eventMapping) throws JSONException
    {
        eventMapping.put("app_version", appVersionCode);
        eventMapping.put("app_version_name", appVersionName);
        eventMapping.put("emulator", emulator);
        sink.send(eventMapping);
    }

    /**
     * Returns false for UnknownHostException, ConnectException, or a message containing
     * "storageQuotaExceeded". Only the exception itself is checked, so a wrapper whose cause is an
     * UnknownHostException still counts as reportable.
     */
    private static boolean isReportable(Throwable exception)
    {
        return !(exception instanceof UnknownHostException) && !(exception instanceof ConnectException) &&
               (exception.getMessage() == null || !exception.getMessage().contains("storageQuotaExceeded"));
    }
}
