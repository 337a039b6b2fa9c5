/*
 * Holds an ordered list of child expression fragments reached through join records. They are kept
 * in a BeanArrayList built from the owner, its elements property and the join order number.
 * Reading, comparing and renaming all walk that ordered list and delegate to each child. Merging
 * aligns two lists by position: it merges matched children, drops this list's surplus joins and
 * takes over the other's surplus joins. Removal cascades to the children before the owner itself.
 */
package com.elnovio.bizrules.domain;

import com.google.common.collect.Lists;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.commons.metadata.collections.BeanArrayList;

import entity.ExpressionFragment;
import entity.ListExpressionFragment;
import entity.ListExpressionFragmentJoin;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.ArrayList;
import java.util.List;

public class ListExpressionFragmentImpl extends ExpressionFragmentImpl<ListExpressionFragment> implements ListExpressionFragmentDomainMethods {

  /**
   * Created once in the constructor and returned as is by getOrderedJoinElements, so callers
   * adding or removing joins work on this same list.
   */
  private final BeanArrayList<ListExpressionFragmentJoin> _listExpressionFragmentJoinBeanArrayList;

  public ListExpressionFragmentImpl(ListExpressionFragment owner) {
    super(owner);
    _listExpressionFragmentJoinBeanArrayList = new BeanArrayList<>(
            owner,
            ListExpressionFragment.ELEMENTS_PROP.get(),
            ListExpressionFragmentJoin.ORDERNUMBER_PROP.get());
  }

  @Override
  public List<ExpressionFragment> getOrderedElements() {
    final List<ListExpressionFragmentJoin> sortedJoins = getOrderedJoinElements();
    // Guava Lists.transform returns a lazy view that maps each join to its fragment at access
    // time, so later join changes show through without copying.
    return Lists.transform(sortedJoins, ListExpressionFragmentJoin::getExpressionFragment);
  }

  @Override
  public void removeAndCascade() {
    // Child fragments and their joins are removed first, then this fragment itself.
    for (ListExpressionFragmentJoin join : getOrderedJoinElements()) {
      join.getExpressionFragment().removeAndCascade();
      join.remove();
    }
    super.removeAndCascade();
  }

  @Override
  public void merge(ListExpressionFragment other) {
    // Both lists are copied into ArrayLists so the loops below can index and shrink them while the
    // underlying joins are removed or reattached.
    List<ListExpressionFragmentJoin> otherElements = new ArrayList<>(InternalMethods.asListExpressionFragmentInternal(other).getOrderedJoinElements());
    List<ListExpressionFragmentJoin> thisElements = new ArrayList<>(getOrderedJoinElements());
    // toReplace counts the pairs matched by position. toDeleteOrAdd is positive when this list is
    // longer and negative when the other is. For 5 here and 2 there, toReplace is 2 and
    // toDeleteOrAdd is 3.
    int toReplace = Math.min(thisElements.size(), otherElements.size());
    int toDeleteOrAdd = thisElements.size() - otherElements.size();
    for (int i = 0; i < toReplace; i++) {
      ListExpressionFragmentJoin otherElement = otherElements.get(i);
      ListExpressionFragmentJoin thisElement = thisElements.get(i);
      // The matched child decides through mergeOrReplace whether it absorbs the other child. The
      // result is set back on this join, and the other's join is then removed.
      ExpressionFragment newFrag = thisElement.getExpressionFragment().mergeOrReplace(otherElement.getExpressionFragment());
      thisElement.setExpressionFragment(newFrag);
      otherElement.remove();
    }
    // Runs only when this list is longer. Each pass removes the element now at index toReplace,
    // because the local copy shifts down. With 5 and 2 it runs three times, removing this list's
    // original entries 2, 3 and 4 together with their fragments.
    for (int i = toReplace; i < toReplace + toDeleteOrAdd; i++) {
      ListExpressionFragmentJoin lastElement = thisElements.get(toReplace);
      lastElement.getExpressionFragment().removeAndCascade();
      lastElement.remove();
      thisElements.remove(toReplace);
    }
    // Runs only when the other list is longer. For 3 here and 5 there it takes indices 3 and 4 and
    // moves those joins under this owner instead of copying them.
    for (int i = toReplace; i < toReplace - toDeleteOrAdd; i++) {
      ListExpressionFragmentJoin otherElement = otherElements.get(i);
      otherElement.setListExpressionFragment(getOwner());
      thisElements.add(otherElement);
    }
  }

  @Override
  public List<ListExpressionFragmentJoin> getOrderedJoinElements() {
    return _listExpressionFragmentJoinBeanArrayList;
  }

  @Override
  public void renameSymbol(RuleContextDefinitionProvider ctx, String oldSymbol, String newSymbol, boolean renameTriggeredBySelf) {
    // Children always get false for renameTriggeredBySelf, whatever this call received.
    for (ExpressionFragment element : getOwner().getOrderedElements()) {
      element.renameSymbol(ctx, oldSymbol, newSymbol, false);
    }
  }

  @Override
  public boolean equalsTo(ExpressionFragment other) {
    // Equal only when the other is also a list fragment of the same size whose children match
    // pairwise, in order, by equalsTo. Two empty lists are equal.
    if (other instanceof ListExpressionFragment) {
      List<ExpressionFragment> myElements = getOrderedElements();
      List<ExpressionFragment> otherElements = ((ListExpressionFragment) other).getOrderedElements();
      if (myElements.size() == otherElements.size()) {
        for (int i = 0; i < myElements.size(); i++) {
          if (!myElements.get(i).equalsTo(otherElements.get(i))) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }
}
