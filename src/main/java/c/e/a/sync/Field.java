/*
 * Turns versioned key/value sync fields into JSON and back. create picks a subclass from a Java
 * value, and toJson writes the common keys. fromJson rebuilds a field first from the "_type_"
 * marker, then from whether "value" is null, then from the Java type of "value". Key and version
 * survive a round trip. A LargeField comes back holding only its length, and other types come back
 * as the plain subclass that matches their value.
 */
package c.e.a.sync;

import org.json.JSONException;
import org.json.JSONObject;

import sync.model.ObservedCriterion;

/**
 * Base for versioned key/value fields. toJson writes "_type_", key and version, and subclasses add
 * "value" and may replace "_type_".
 */
public abstract class Field {
  public final String key;
  public final int version;

  public Field(String key, int version) {
    this.key = key;
    this.version = version;
  }

  public abstract Object getValue();

  public JSONObject toJson() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("_type_", "Field");
    jsonObject.put("key", key);
    jsonObject.put("version", version);
    return jsonObject;
  }

  public static Field fromJson(JSONObject field) throws JSONException {
    // This check must come first. A LargeField read from JSON may have no "value" key, and isNull
    // would then turn it into a NullField. Only the length is kept.
    if (field.getString("_type_").equals("LargeField")) {
      // getLong throws JSONException when "length" is missing, so a LargeField's JSON must carry
      // it.
      return new LargeField(field.getString("key"), field.getInt("version"), field.getLong("length"));
    }

    // isNull is true both for a missing key and for JSON null.
    if (field.isNull("value"))
      return new NullField(field.getString("key"), field.getInt("version"));

    // Never null here, because isNull above already handled both a missing key and JSON null.
    Object value = field.get("value");

    // All other fields are restored by the runtime type of "value". "ListItem" and "Operation"
    // types therefore come back as plain fields of that value type.
    if (value instanceof Long) {
      return new LongField(field.getString("key"), field.getInt("version"), field.getLong("value"));
    } else if (value instanceof Integer) {
      return new IntegerField(field.getString("key"), field.getInt("version"), field.getInt("value"));
    } else if (value instanceof Boolean) {
      return new BooleanField(field.getString("key"), field.getInt("version"), field.getBoolean("value"));
    } else if (value instanceof String) {
      return new StringField(field.getString("key"), field.getInt("version"), field.getString("value"));
    } else if (value instanceof Double) {
      return new DoubleField(field.getString("key"), field.getInt("version"), field.getDouble("value"));
    } else
      throw new JSONException(String.format("Unexpected field value type: %s for json: %s", value.getClass().getName(), field.toString()));
  }

  /**
   * Picks the subclass from the Java type of value. It never produces ListItemField or
   * OperationField, and unknown types throw.
   */
  public static Field create(String key, int version, Object value) {
    // ValueSource is checked before the boxed types. A Float, Short or any other class reaches the
    // RuntimeException below.
    if (value == null)
      return new NullField(key, version);
    else if (value instanceof ObservedCriterion.ValueSource)
      return new LargeField(key, version, (ObservedCriterion.ValueSource) value);
    else if (value instanceof Long)
      return new LongField(key, version, (Long) value);
    else if (value instanceof Integer)
      return new IntegerField(key, version, (Integer) value);
    else if (value instanceof Boolean)
      return new BooleanField(key, version, (Boolean) value);
    else if (value instanceof String)
      return new StringField(key, version, (String) value);
    else if (value instanceof Double)
      return new DoubleField(key, version, (Double) value);
    else
      throw new RuntimeException("unexpected field value type: " + value.getClass().getName());
  }
}
