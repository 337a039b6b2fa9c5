// Stand-in for the host platform, not module code: a list view wrapping each JsonObject.
package com.elnovio.pl.json.runtime;

import gw.api.json.JsonObject;

import java.util.AbstractList;
import java.util.List;
import java.util.function.Function;

/**
 * A read-only list view that wraps each element of a list of {@link JsonObject}s on access.
 */
public class JsonWrapperList<T> extends AbstractList<T> {
  private final List<JsonObject> _objects;
  private final Function<JsonObject, T> _wrap;

  public JsonWrapperList(List<JsonObject> objects, Function<JsonObject, T> wrap) {
    _objects = objects;
    _wrap = wrap;
  }

  @Override
  public T get(int index) {
    return _wrap.apply(_objects.get(index));
  }

  @Override
  public int size() {
    return _objects.size();
  }
}
