/*
 * Holds an immutable double under a key and version, boxed by getValue and added as "value" by
 * toJson.
 */
package c.e.a.sync;

import org.json.JSONException;
import org.json.JSONObject;

class DoubleField extends Field {

  public final double value;

  public DoubleField(String key, int version, double value) {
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
    // org.json rejects NaN and infinite doubles, so such a value makes this put throw
    // JSONException.
    jsonObject.put("value", value);
    return jsonObject;
  }
}
