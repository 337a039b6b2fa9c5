// Stand-in for the host platform, not module code: base of typed wrappers over a JsonObject.
package gw.api.json;

import com.elnovio.pl.json.runtime.JsonWrapperList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Base of the typed wrappers generated from a JSON schema: reads and writes properties of the
 * wrapped {@link JsonObject}.
 */
public abstract class JsonWrapper {
  private final JsonObject _object;

  protected JsonWrapper() {
    this(new JsonObject());
  }

  protected JsonWrapper(JsonObject object) {
    _object = object;
  }

  public JsonObject getBackingObject() {
    return _object;
  }

  @SuppressWarnings("unchecked")
  protected <T> T getTyped(String key) {
    return (T) _object.get(key);
  }

  protected void put(String key, Object value) {
    _object.put(key, value);
  }

  @SuppressWarnings("unchecked")
  protected <T> List<T> getWrappedList(String key, Function<JsonObject, T> wrap) {
    List<JsonObject> list = (List<JsonObject>) _object.get(key);
    return list == null ? null : new JsonWrapperList<>(list, wrap);
  }

  protected void putWrappedList(String key, List<? extends JsonWrapper> value) {
    if (value == null) {
      _object.put(key, null);
      return;
    }
    List<JsonObject> list = new ArrayList<>();
    for (JsonWrapper wrapper : value) {
      list.add(wrapper == null ? null : wrapper.getBackingObject());
    }
    _object.put(key, list);
  }

  @SuppressWarnings("unchecked")
  protected void addToListHelper(String key, JsonWrapper value) {
    List<Object> list = (List<Object>) _object.get(key);
    if (list == null) {
      list = new ArrayList<>();
      _object.put(key, list);
    }
    list.add(value == null ? null : value.getBackingObject());
  }

  /**
   * Writes the wrapped object as JSON text, as the REST layer sends it.
   */
  public String toJson() {
    return _object.toJson();
  }

  @Override
  public String toString() {
    return toJson();
  }
}
