/*
 * Identifies an item within a kit and converts it to and from JSON with the keys item_id and
 * kit_id. fromJson returns null and reports to BiReporter when the text does not parse or lacks
 * either key. Equality compares both ids.
 */
package app.medication;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.BiReporter;

public class KitItemId {
	public final int itemId;
	public final int kitId;

	public KitItemId(int itemId, int kitId) {
		this.itemId = itemId;
		this.kitId = kitId;
	}

	public static KitItemId fromJson(String text) {
		try {
			JSONObject json = new JSONObject(text);
			return new KitItemId(json.getInt("item_id"), json.getInt("kit_id"));
		} catch (JSONException e) {
			BiReporter.sendErrorWithThrowable("json", "full_item_id", e);
			return null;
		}
	}

	public String toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("kit_id", kitId);
			json.put("item_id", itemId);
			return json.toString();
		} catch (JSONException e) {
			BiReporter.sendErrorWithThrowable("json", "full_item_id", e);
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		// Any subclass of KitItemId also counts as equal when both ids match.
		if (!KitItemId.class.isAssignableFrom(o.getClass())) return false;

		KitItemId other = (KitItemId) o;
		return this.itemId == other.itemId && this.kitId == other.kitId;
	}

	@Override
	public int hashCode() {
		// OR-ing the ids keeps equal objects on equal hashes but collides often: (1, 2) and (3, 0)
		// both hash to 3.
		int hash = this.itemId;
		hash |= this.kitId;
		return hash;
	}

	@Override
	public String toString() {
		return String.format("Kit: %d, Item: %d", kitId, itemId);
	}
}
