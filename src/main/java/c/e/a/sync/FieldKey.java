/*
 * Pairs a key with a version and serializes them as a JSON object with "key" and "version"
 * entries.
 */
package c.e.a.sync;

import org.json.JSONException;
import org.json.JSONObject;

class FieldKey {
  public final String key;
  public final int version;

  public FieldKey(String key, int version) {
    this.key = key;
    this.version = version;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    // Putting a null key removes the mapping, so the "key" entry is left out.
    json.put("key", key);
    json.put("version", version);
    return json;
  }
}
