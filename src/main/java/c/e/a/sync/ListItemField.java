/*
 * Holds one string of a list under a key and version; toJson adds it as "value" and tags the base
 * class JSON with "_type_" "ListItem", which plain StringField does not.
 */
package c.e.a.sync;

import org.json.JSONException;
import org.json.JSONObject;

class ListItemField extends Field {
  private final String value;

  public ListItemField(String key, int version, String value) {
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
    jsonObject.put("_type_", "ListItem");
    return jsonObject;
  }
}
