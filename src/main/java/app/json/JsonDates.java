/*
 * Stores a Date in a JSONObject as epoch milliseconds and reads it back.
 */
package app.json;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDates {
	public static Date readDate(JSONObject json, String key) {
		// A missing key gives -1, so absent and negative times both read back as null.
		long time = json.optLong(key, -1);

		if (time >= 0)
			return new Date(time);

		return null;
	}

	public static void writeDate(Date date, JSONObject json, String key) throws JSONException {
		if (date != null)
			json.put(key, date.getTime());
	}
}
