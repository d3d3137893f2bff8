/*
 * Converts a storage place, a name with an optional temperature, to and from JSON. Parse or build
 * errors are reported and give null instead of being thrown.
 */
package app.medicine.dao;

import app.analytics.BiReporter;
import app.medication.MedicineStorage;

import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.lang3.StringUtils;

public class MedicineStorageDao {

    /**
     * A null or empty string returns null without a report. Only text that fails to parse as a
     * JSON object is reported.
     */
    public static MedicineStorage fromJsonString(String json) {
        if( StringUtils.isEmpty(json) ) {
            return null;
        }

        try {
            return fromJson(new JSONObject(json));
        } catch( JSONException e ) {
            BiReporter.sendErrorWithThrowable("medicine_storage_dao", "deserialize_from_string", e);
            return null;
        }
    }

    public static MedicineStorage fromJson(JSONObject json) {
        try {
            // temperature is optional, so a missing key becomes null. name is required: without it
            // getString throws, and the method returns null.
            Integer temperature = json.has("temperature") ? json.getInt("temperature") : null;
            return new MedicineStorage(json.getString("name"), temperature);
        } catch( JSONException e ) {
            BiReporter.sendErrorWithThrowable("medicine_storage_dao", "deserialize", e);
            return null;
        }
    }

    public static JSONObject toJson(MedicineStorage storage) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", storage.getName());
            json.put("temperature", storage.getTemperature());

            return json;
        } catch( JSONException e ) {
            BiReporter.sendErrorWithThrowable("medicine_storage_dao", "serialize", e);
            return null;
        }
    }

}
