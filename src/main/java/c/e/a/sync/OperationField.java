/*
 * Describes an increment or decrement applied to a field; it carries the operand, the action and
 * an etag, and toJson tags the base class JSON with "_type_" "Operation".
 */
package c.e.a.sync;

import org.json.JSONException;
import org.json.JSONObject;

class OperationField extends Field {
  public enum Action {
    Increment, Decrement
  }

  public final Object value;
  public final Action action;
  public final String etag;

  public OperationField(String key, int version, Object value, Action action, String etag) {
    super(key, version);
    this.action = action;
    this.etag = etag;
    this.value = value;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject jsonObject = super.toJson();
    jsonObject.put("_type_", "Operation");
    jsonObject.put("etag", etag);
    jsonObject.put("value", value);
    // Increment is written as "inc" and Decrement as "dec"; a null action makes this switch throw
    // NullPointerException.
    switch (action) {
      case Increment:
        jsonObject.put("action", "inc");
        break;
      case Decrement:
        jsonObject.put("action", "dec");
        break;
    }

    return jsonObject;
  }
}
