package c.e.a.sync;

import org.json.JSONException;
import org.json.JSONObject;

import sync.model.ObservedCriterion;

/**
 * Built either from a value source for sending, or from a length only when read from JSON.
 */
class LargeField extends Field {
  public final Long length;

  ObservedCriterion.ValueSource largeValue;

  /**
   * Creates a field backed by a value source.
   *
   * @param key
   * @param version
   * @param value   source of the field value
   */
  public LargeField(String key, int version, ObservedCriterion.ValueSource value) {
    super(key, version);
    largeValue = value;
    // length stays null here. toJson computes it from the value instead.
    length = null;
  }

  /**
   * Used to deserialize field from json
   *
   * @param key
   * @param version
   * @param length
   */
  public LargeField(String key, int version, long length) {
    super(key, version);
    // largeValue stays null, so getValue returns null.
    this.length = length;
  }

  @Override
  public Object getValue() {
    return largeValue != null ? largeValue.getValue() : null;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject jsonObject = super.toJson();
    jsonObject.put("_type_", "LargeField");

    if (largeValue != null) {
      // The value is fetched once so that "value" and "length" agree.
      String value = largeValue.getValue();
      jsonObject.put("value", value);
      // A null value is a removal, sent with length 0.
      jsonObject.put("length", value == null ? 0 : value.length());
    } else
      jsonObject.put("length", length);

    return jsonObject;
  }
}
