package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drabefen.medicinechest.R;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks cached file paths with their registration times as one JSON string in default shared
 * preferences, and deletes entries older than three days.
 */
public class CacheCleanupManager
{
    public static void registerCachedPath(String path, Context context) throws JSONException
    {
        // Get application properties
        SharedPreferences appProperties = PreferenceManager.getDefaultSharedPreferences(context);
        // Get information about cached values
        String cleanupManagerDataKey = context.getString(R.string.key_cache_cleanup_manager_data);
        // Missing data defaults to an empty values array, so the first registration needs no
        // setup.
        String cleanupManagerData = appProperties.getString(cleanupManagerDataKey, "{\"values\" : []}");
        // Format information in JSON
        JSONObject cleanupManagerDataJson = new JSONObject(cleanupManagerData);
        JSONArray cleanupManagerDataJsonArray = cleanupManagerDataJson.getJSONArray("values");

        // Add path and registration date to the cached values
        JSONObject cleanupManagerDataJsonObjectCurrent = new JSONObject();
        // Duplicate paths are not merged; each call appends another entry with its own timestamp.
        cleanupManagerDataJsonObjectCurrent.put("path", path);
        cleanupManagerDataJsonObjectCurrent.put("date", new Date().getTime());

        cleanupManagerDataJsonArray.put(cleanupManagerDataJsonObjectCurrent);

        // Save changed information about stored values in preferences
        appProperties.edit().putString(cleanupManagerDataKey, cleanupManagerDataJson.toString()).apply();
    }

    public static void cleanupExpiredCache(Context context) throws JSONException
    {
        // Get application properties
        SharedPreferences appProperties = PreferenceManager.getDefaultSharedPreferences(context);
        // Get information about cached values
        String cleanupManagerDataKey = context.getString(R.string.key_cache_cleanup_manager_data);
        String cleanupManagerData = appProperties.getString(cleanupManagerDataKey, "{\"values\" : []}");

        JSONObject cleanupManagerDataJson = new JSONObject(cleanupManagerData);
        JSONArray cleanupManagerDataJsonArray = cleanupManagerDataJson.getJSONArray("values");

        Date currentDate = new Date();
        // 3 days = 259,200,000 ms, which fits in int before widening to long.
        final long threeDaysMillis = 3 * 24 * 60 * 60 * 1000; // 3 days

        JSONArray newCleanupManagerDataJsonArray = new JSONArray();
        for (int i = 0; i < cleanupManagerDataJsonArray.length(); i++)
        {
            JSONObject stateJsonObjectCurrent = cleanupManagerDataJsonArray.getJSONObject(i);

            Date stateCurrentDate = new Date(stateJsonObjectCurrent.getLong("date"));
            // Strictly greater, so an entry exactly three days old is kept until the next run.
            if (currentDate.getTime() - stateCurrentDate.getTime() > threeDaysMillis)
            {
                // Remove cache path if it was created more than 3 days ago
                File rootFile = new File(stateJsonObjectCurrent.getString("path"));
                // The entry is dropped whether or not delete succeeds; File.delete removes only a
                // file or an empty directory.
                rootFile.delete();
            }
            else
            {
                // Keep path if it's there less than 3 days
                newCleanupManagerDataJsonArray.put(stateJsonObjectCurrent);
            }
        }

        // Replaces the array so that only unexpired entries are saved back.
        cleanupManagerDataJson.put("values", newCleanupManagerDataJsonArray);

        // Save changed information about stored values in preferences
        appProperties.edit().putString(cleanupManagerDataKey, cleanupManagerDataJson.toString()).apply();
    }
}
