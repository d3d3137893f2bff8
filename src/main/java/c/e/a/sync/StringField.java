/*
 * Holds an immutable string under a key and version; getValue returns it and toJson adds it as
 * "value" to the base class JSON.
 */
package c.e.a.sync;

import org.json.JSONException;
import org.json.JSONObject;

class StringField extends Field {
  public final String value;

  public StringField(String key, int version, String value) {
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
