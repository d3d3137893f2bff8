/*
 * Holds an immutable long under a key and version; getValue returns it boxed and toJson adds it as
 * "value" to the base class JSON.
 */
package c.e.a.sync;

import org.json.JSONException;
import org.json.JSONObject;

class LongField extends Field {

  public final long value;

  public LongField(String key, int version, long value) {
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
