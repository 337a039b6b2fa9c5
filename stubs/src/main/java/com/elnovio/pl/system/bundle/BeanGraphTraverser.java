// Stand-in for the host platform, not module code: walks the graph of beans reachable from a root bean.
package com.elnovio.pl.system.bundle;

import entity.KeyableBean;
import gw.entity.IArrayPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

/**
 * Walks, breadth first from a root bean, the beans reachable through foreign keys, one-to-ones and arrays, going
 * only through beans of the included types (the root included when it is of one), and calls {@link #traversed} once
 * for each.
 */
public abstract class BeanGraphTraverser {

  private final KeyableBean _root;

  protected BeanGraphTraverser(KeyableBean root) {
    _root = root;
  }

  /** Called once for each bean reached. */
  protected abstract void traversed(KeyableBean bean);

  /** Walks the beans of the given types (or their subtypes) reachable from the root. */
  public void traverseIncluding(IEntityType[] includedTypes) {
    Set<KeyableBean> visited = new HashSet<>();
    Queue<KeyableBean> queue = new ArrayDeque<>();
    if (isIncluded(_root, includedTypes)) {
      visited.add(_root);
      queue.add(_root);
    }
    while (!queue.isEmpty()) {
      KeyableBean bean = queue.poll();
      traversed(bean);
      for (IEntityPropertyInfo property : bean.getIntrinsicType().getTypeInfo_Entity().getProperties()) {
        if (property instanceof IArrayPropertyInfo) {
          for (Object element : (Object[]) bean.getFieldValue(property)) {
            reach((KeyableBean) element, includedTypes, visited, queue);
          }
        } else if (property instanceof ILinkPropertyInfo) {
          Object target = bean.getFieldValue(property);
          if (target instanceof KeyableBean) {
            reach((KeyableBean) target, includedTypes, visited, queue);
          }
        }
      }
    }
  }

  private static void reach(KeyableBean bean, IEntityType[] includedTypes, Set<KeyableBean> visited,
                            Queue<KeyableBean> queue) {
    if (isIncluded(bean, includedTypes) && visited.add(bean)) {
      queue.add(bean);
    }
  }

  private static boolean isIncluded(KeyableBean bean, IEntityType[] includedTypes) {
    for (IEntityType type : includedTypes) {
      if (type.getBackingClass().isInstance(bean)) {
        return true;
      }
    }
    return false;
  }
}
