// Stand-in for the host platform, not module code: parses JSON text into JsonObjects.
package gw.api.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses JSON text into {@link JsonObject}s. The schema name is not checked: no schemas are
 * loaded here.
 */
public class JsonParser {

  public static final JsonParser OBJECT = new JsonParser();

  public JsonObject parse(String json, String fullyQualifiedName) {
    return (JsonObject) fromJsonValue(new JSONObject(json));
  }

  public JsonObject parse(String json, String fullyQualifiedName, JsonValidationResult validationResult,
                          JsonDeserializationOptions options) {
    try {
      return parse(json, fullyQualifiedName);
    } catch (JSONException e) {
      if (validationResult == null) {
        throw e;
      }
      validationResult.addError(e.getMessage());
      return null;
    }
  }

  public List<JsonObject> parseArray(String json, String fullyQualifiedName) {
    JSONArray array = new JSONArray(json);
    List<JsonObject> result = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      result.add((JsonObject) fromJsonValue(array.get(i)));
    }
    return result;
  }

  public List<JsonObject> parseArray(String json, String fullyQualifiedName, JsonValidationResult validationResult,
                                     JsonDeserializationOptions options) {
    try {
      return parseArray(json, fullyQualifiedName);
    } catch (JSONException | ClassCastException e) {
      if (validationResult == null) {
        throw e;
      }
      validationResult.addError(e.getMessage());
      return null;
    }
  }

  private static Object fromJsonValue(Object value) {
    if (value == JSONObject.NULL) {
      return null;
    }
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      JsonObject result = new JsonObject();
      for (String key : object.keySet()) {
        result.put(key, fromJsonValue(object.get(key)));
      }
      return result;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> result = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        result.add(fromJsonValue(array.get(i)));
      }
      return result;
    }
    return value;
  }
}
