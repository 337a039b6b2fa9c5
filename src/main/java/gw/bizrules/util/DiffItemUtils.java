/*
 * Decides the relative order of two rule diff pairs by the positions that a caller-supplied
 * function gives to each pair's sides. The class is a Gosu class object whose static initializer
 * bootstraps the Manifold runtime when the class loads.
 */
package gw.bizrules.util;

import gw.bizrules.diff.RuleMatchableDiffPair;
import gw.internal.gosu.runtime.GosuRuntimeMethods;
import gw.lang.function.IFunction1;
import gw.lang.reflect.IType;
import gw.lang.reflect.gs.IGosuClassObject;

import manifold.internal.runtime.Bootstrap;

public class DiffItemUtils implements IGosuClassObject {
  static {
    // Runs once when the class loads, before isBefore can be invoked.
    Bootstrap.init();
  }

  // Compares by the left-side position first, then by the right-side position; on a full tie the pair with a left side comes first.
  public static <T> boolean isBefore(RuleMatchableDiffPair<T> p1, RuleMatchableDiffPair<T> p2, IFunction1<Integer, T> order) {
    int pos1, pos2;
    int firstPos1;
    // A pair with no left side is placed by its right side; the order function must return a
    // non-null Integer for the side it is given.
    if ((p1 == null ? (Object) null : p1.getLeft()) != null) {
      firstPos1 = ((Integer) ((IFunction1) order).invoke((p1 == null ? (Object) null : p1.getLeft()))).intValue();
    } else {
      firstPos1 = ((Integer) ((IFunction1) order).invoke((p1 == null ? (Object) null : p1.getRight()))).intValue();
    }
    pos1 = firstPos1;
    int firstPos2;
    if ((p2 == null ? (Object) null : p2.getLeft()) != null) {
      firstPos2 = ((Integer) ((IFunction1) order).invoke((p2 == null ? (Object) null : p2.getLeft()))).intValue();
    } else {
      firstPos2 = ((Integer) ((IFunction1) order).invoke((p2 == null ? (Object) null : p2.getRight()))).intValue();
    }
    pos2 = firstPos2;
    // Example: first positions 3 and 3 tie, so second positions 5 and 2 decide, and p1 is not
    // before p2.
    if (pos1 == pos2) {
      int secondPos1;
      if ((p1 == null ? (Object) null : p1.getRight()) != null) {
        secondPos1 = ((Integer) ((IFunction1) order).invoke((p1 == null ? (Object) null : p1.getRight()))).intValue();
      } else {
        secondPos1 = ((Integer) ((IFunction1) order).invoke((p1 == null ? (Object) null : p1.getLeft()))).intValue();
      }
      pos1 = secondPos1;
      int secondPos2;
      if ((p2 == null ? (Object) null : p2.getRight()) != null) {
        secondPos2 = ((Integer) ((IFunction1) order).invoke((p2 == null ? (Object) null : p2.getRight()))).intValue();
      } else {
        secondPos2 = ((Integer) ((IFunction1) order).invoke((p2 == null ? (Object) null : p2.getLeft()))).intValue();
      }
      pos2 = secondPos2;
      if (pos1 == pos2) {
        // Whenever p1 has a left side, this returns true regardless of p2.
        return (p1 == null ? (Object) null : p1.getLeft()) != null;
      }
    }
    return pos1 < pos2;
  }

  /**
   * Reports the Gosu runtime type of this instance.
   */
  public IType getIntrinsicType() {
    return GosuRuntimeMethods.getType(this);
  }
}
