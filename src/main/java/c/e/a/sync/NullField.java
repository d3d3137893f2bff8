/*
 * Represents a field under a key and version that carries no value: getValue always returns null.
 */
package c.e.a.sync;

import org.json.JSONException;
import org.json.JSONObject;

class NullField extends Field {
  public NullField(String key, int version) {
    super(key, version);
  }

  @Override
  public Object getValue() {
    return null;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject jsonObject = super.toJson();
    jsonObject.put("value", null);
    return jsonObject;
  }
}
