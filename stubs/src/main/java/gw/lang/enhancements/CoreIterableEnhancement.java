// Stand-in for the host platform, not module code: block-taking helpers on iterables.
package gw.lang.enhancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import gw.lang.function.IFunction1;
import gw.lang.function.Procedure1;

/**
 * Helpers on iterables that take blocks.
 */
public class CoreIterableEnhancement {

  private CoreIterableEnhancement() {
  }

  /** Calls the block on each element in order. */
  public static void each(Iterable<?> iterable, Procedure1 block) {
    for (Object element : iterable) {
      block.invoke(element);
    }
  }

  /** A new list of the block's results, one per element in order. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static List map(Iterable<?> iterable, IFunction1 block) {
    List result = new ArrayList();
    for (Object element : iterable) {
      result.add(block.invoke(element));
    }
    return result;
  }

  /** A map from the block's result (the key) to the element; throws {@link IllegalStateException} on a repeated key. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static Map partitionUniquely(Iterable<?> iterable, IFunction1 block) {
    Map result = new LinkedHashMap();
    for (Object element : iterable) {
      Object key = block.invoke(element);
      if (result.containsKey(key)) {
        throw new IllegalStateException("Key " + key + " is not unique");
      }
      result.put(key, element);
    }
    return result;
  }
}
