// Stand-in for the host platform, not module code: a JSON object as an ordered map.
package gw.api.json;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON object: an insertion-ordered map of property names to values (String, Number, Boolean,
 * JsonObject, List or null).
 */
public class JsonObject extends LinkedHashMap<String, Object> {

  public JsonObject() {
  }

  public JsonObject(Map<String, ?> values) {
    super(values);
  }

  /**
   * Writes this object as JSON text.
   */
  public String toJson() {
    return toJsonValue(this).toString();
  }

  @Override
  public String toString() {
    return toJson();
  }

  static Object toJsonValue(Object value) {
    if (value == null) {
      return JSONObject.NULL;
    }
    if (value instanceof Map) {
      JSONObject object = new JSONObject();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
      }
      return object;
    }
    if (value instanceof List) {
      JSONArray array = new JSONArray();
      for (Object element : (List<?>) value) {
        array.put(toJsonValue(element));
      }
      return array;
    }
    if (value instanceof JsonWrapper) {
      return toJsonValue(((JsonWrapper) value).getBackingObject());
    }
    return value;
  }
}
