/*
 * Represents a named storage place with an optional temperature, converts it to and from JSON, and
 * defines value equality on both fields. The JSON readers report parse failures through BiReporter
 * and return null, while parseLenient also accepts a bare name string.
 */
package app.medication;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.BiReporter;
import org.apache.commons.lang3.StringUtils;

public class MedicineStorage {
    private String name;
    private Integer temperature;
    public MedicineStorage(String name, Integer temperature) {
        // The stored name is the argument with surrounding whitespace trimmed; an empty argument
        // throws IllegalArgumentException.
        this.name = name.trim();
        if (StringUtils.isEmpty(name)) throw new IllegalArgumentException("Medicine storage name is empty");
        this.temperature = temperature;
    }
    public static MedicineStorage fromJsonString(String data) {
        try {
            return fromJson(new JSONObject(data));
        } catch (JSONException e) {
            BiReporter.sendErrorWithThrowable("medicine_storage", "deserialize_from_string", e);
            return null;
        }
    }
    public static MedicineStorage fromJson(JSONObject data) {
        try {
            // temperature is optional and becomes null when the key is absent; a missing name
            // makes getString throw, which is reported and gives null.
            Integer temperature = data.has("temperature") ? data.getInt("temperature") : null;
            return new MedicineStorage(data.getString("name"), temperature);
        } catch (JSONException e) {
            BiReporter.sendErrorWithThrowable("medicine_storage", "deserialize", e);
            return null;
        }
    }
    // Accepts either a JSON object or a plain storage name.
    public static MedicineStorage parseLenient(String data) {
        try {
            // Valid JSON without a name still yields null, because fromJson catches its own
            // JSONException; only text that fails to parse, such as Fridge, becomes a storage
            // named by that text with no temperature.
            if (StringUtils.isEmpty(data)) return null;
            return fromJson(new JSONObject(data));
        } catch (JSONException e) {
            return new MedicineStorage(data, null);
        }
    }

    public String getName() {
        return name;
    }

    public Integer getTemperature() {
        return temperature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || MedicineStorage.class != o.getClass()) return false;
        MedicineStorage that = (MedicineStorage) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(temperature, that.temperature);
    }
    public JSONObject toJson() {
        try {
            JSONObject result = new JSONObject();
            result.put("name", this.name);
            // With a null temperature, org.json's put drops the key, so fromJson later reads the
            // temperature back as null.
            result.put("temperature", this.temperature);
            return result;
        } catch (JSONException e) {
            BiReporter.sendErrorWithThrowable("medicine_storage", "serialize", e);
            return null;
        }
    }

    @Override
    public int hashCode() {

        return Objects.hash(name, temperature);
    }

    @Override
    public String toString() {
        // Example: name Fridge with temperature 4 prints as Fridge, 4°; without a temperature only
        // the name is shown.
        return temperature != null ? name + ", " + temperature + "°" : name;
    }
}
