/*
 * Wraps a JSON object for the schema definition named by FQN and exposes its single Name property
 * through typed accessors. The static factories build instances from JSON text or from an already
 * parsed JsonObject, and they return null for null input.
 */
package jsonschema.gw.bizrules.bizrules.v1_0;

import com.elnovio.pl.json.runtime.JsonWrapperList;

import gw.api.json.JsonDeserializationOptions;
import gw.api.json.JsonObject;
import gw.api.json.JsonParser;
import gw.api.json.JsonValidationResult;
import gw.api.json.JsonWrapper;
import gw.lang.SimplePropertyProcessing;

import java.util.List;

@SimplePropertyProcessing
public class Entity extends JsonWrapper {

  private static final String FQN = "gw.bizrules.bizrules-1.0#/definitions/Entity";

  public Entity() {}

  private Entity(JsonObject jsonObject) {
    super(jsonObject);
  }

  /**
   * Null in gives null out, so parse and parseArray's element mapping pass a missing object
   * through instead of wrapping it.
   */
  public static Entity wrap(JsonObject jsonObject) {
    if (jsonObject == null) {
      return null;
    }
    return new Entity(jsonObject);
  }

  public static String getFullyQualifiedName() {
    return FQN;
  }

  /**
   * A null string returns null without calling the parser; otherwise the text is parsed as one
   * object, with FQN naming the expected definition, and then wrapped.
   */
  public static Entity parse(String json) {
    if (json == null) {
      return null;
    }
    return wrap(JsonParser.OBJECT.parse(json, FQN));
  }

  public static Entity parse(String json, JsonValidationResult jsonValidationResult, JsonDeserializationOptions jsonDeserializationOptions) {
    if (json == null) {
      return null;
    }
    return wrap(JsonParser.OBJECT.parse(json, FQN, jsonValidationResult, jsonDeserializationOptions));
  }

  /**
   * The parsed array goes to JsonWrapperList with wrap as the element mapper, so its elements are
   * seen as Entity objects.
   */
  public static List<Entity> parseArray(String json) {
    if (json == null) {
      return null;
    }
    return new JsonWrapperList<>(JsonParser.OBJECT.parseArray(json, FQN), Entity::wrap);
  }

  public static List<Entity> parseArray(String json, JsonValidationResult jsonValidationResult, JsonDeserializationOptions jsonDeserializationOptions) {
    if (json == null) {
      return null;
    }
    return new JsonWrapperList<>(JsonParser.OBJECT.parseArray(json, FQN, jsonValidationResult, jsonDeserializationOptions), Entity::wrap);
  }

  /**
   * Reads the Name entry of the wrapped object as a String via getTyped; setName writes it back
   * with put.
   */
  public String getName() {
    return getTyped("Name");
  }

  public void setName(String value) {
    put("Name", value);
  }

}
