/*
 * Immutable diff entry holding a left element, a right element and their DiffType. ADD entries
 * have no left element and REMOVE entries have no right element.
 */
package gw.bizrules.diff;

import gw.pl.util.diff.lcs.DiffType;

public class RuleMatchableDiffPair<T> {
  private final T _left;
  private final T _right;
  private final DiffType _type;
  
  public RuleMatchableDiffPair(T left, T right, DiffType type){
    assert (left != null || right != null);
    _left = left;
    _right = right;
    _type = type;
  }
  
  public DiffType getDiffType(){
    return _type;
  }
  
  public T getLeft(){
    return _left;
  }
  
  public T getRight(){
    return _right;
  }
}
