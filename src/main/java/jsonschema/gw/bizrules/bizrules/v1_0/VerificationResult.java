/*
 * Wraps a JSON object for the VerificationResult schema definition, which holds three lists of
 * Entity objects: Modifications, SourceAdditions and TargetAdditions. The static wrap and parse
 * methods build instances the same way Entity does and return null for null input. Each list has a
 * getter that maps stored elements through Entity.wrap, a setter that replaces the whole list, and
 * an add method that appends one element.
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
public class VerificationResult extends JsonWrapper {

  private static final String FQN = "gw.bizrules.bizrules-1.0#/definitions/VerificationResult";

  public VerificationResult() {}

  private VerificationResult(JsonObject jsonObject) {
    super(jsonObject);
  }

  /**
   * Null in gives null out, so a missing object is never wrapped into an empty result.
   */
  public static VerificationResult wrap(JsonObject jsonObject) {
    if (jsonObject == null) {
      return null;
    }
    return new VerificationResult(jsonObject);
  }

  public static String getFullyQualifiedName() {
    return FQN;
  }

  public static VerificationResult parse(String json) {
    if (json == null) {
      return null;
    }
    return wrap(JsonParser.OBJECT.parse(json, FQN));
  }

  /**
   * Works like the one-argument parse, but also hands the caller's validation result and
   * deserialization options to the parser along with FQN.
   */
  public static VerificationResult parse(String json, JsonValidationResult jsonValidationResult, JsonDeserializationOptions jsonDeserializationOptions) {
    if (json == null) {
      return null;
    }
    return wrap(JsonParser.OBJECT.parse(json, FQN, jsonValidationResult, jsonDeserializationOptions));
  }

  public static List<VerificationResult> parseArray(String json) {
    if (json == null) {
      return null;
    }
    return new JsonWrapperList<>(JsonParser.OBJECT.parseArray(json, FQN), VerificationResult::wrap);
  }

  public static List<VerificationResult> parseArray(String json, JsonValidationResult jsonValidationResult, JsonDeserializationOptions jsonDeserializationOptions) {
    if (json == null) {
      return null;
    }
    return new JsonWrapperList<>(JsonParser.OBJECT.parseArray(json, FQN, jsonValidationResult, jsonDeserializationOptions), VerificationResult::wrap);
  }

  /**
   * Each call builds the list through getWrappedList with Entity.wrap as the mapper, so elements
   * come back as Entity wrappers over the stored objects.
   */
  public List<Entity> getModifications() {
    return getWrappedList("Modifications", Entity::wrap);
  }

  public void setModifications(List<Entity> value) {
    putWrappedList("Modifications", value);
  }

  /**
   * Appends one entity through addToListHelper rather than replacing the list as setModifications
   * does.
   */
  public void addToModifications(Entity value) {
    addToListHelper("Modifications", value);
  }

  public List<Entity> getSourceAdditions() {
    return getWrappedList("SourceAdditions", Entity::wrap);
  }

  public void setSourceAdditions(List<Entity> value) {
    putWrappedList("SourceAdditions", value);
  }

  public void addToSourceAdditions(Entity value) {
    addToListHelper("SourceAdditions", value);
  }

  public List<Entity> getTargetAdditions() {
    return getWrappedList("TargetAdditions", Entity::wrap);
  }

  public void setTargetAdditions(List<Entity> value) {
    putWrappedList("TargetAdditions", value);
  }

  public void addToTargetAdditions(Entity value) {
    addToListHelper("TargetAdditions", value);
  }

}
