/*
 * Holds an immutable boolean under a key and version; getValue returns it boxed and toJson adds it
 * as "value" to the base class JSON.
 */
package c.e.a.sync;

import org.json.JSONException;
import org.json.JSONObject;

class BooleanField extends Field {
  public final boolean value;

  public BooleanField(String key, int version, boolean value) {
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
