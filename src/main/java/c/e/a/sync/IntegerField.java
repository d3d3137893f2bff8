/*
 * Holds an immutable int under a key and version; getValue returns it boxed and toJson adds it as
 * "value" to the base class JSON.
 */
package c.e.a.sync;

import org.json.JSONException;
import org.json.JSONObject;

class IntegerField extends Field {
  public final int value;

  public IntegerField(String key, int version, int value) {
    super(key, version);
    this.value = value;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject jsonObject = super.toJson();
    jsonObject.put("value", value);
    return jsonObject;
  }
}
