package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import entity.ExpressionFragment;

/**
 * This interfaces acts as delegates for domain methods. It has access to
 * all entities and it is meant to have other entities "glued" as a "method".
 * This is a descendant of our expression fragment, which basically is the root
 * of the public/internal expression fragment hierarchy.
 */
@EntityInterface(InterfaceVisibility.DOMAIN)
public interface ExpressionFragmentDomainMethods extends RulesCascadingRemovable, RuleSymbolRenamable {

  /**
   * Merges the given fragment (which must be of the same type as this) into this fragment
   * if it's of the same type as this fragment, otherwise completely replaces this fragment
   * with the given fragment.  If otherFrag is of the same type as this, this fragment will
   * be updated to reflect any changes made to otherFrag, and otherFrag will be removed.
   * If otherFrag is of a different type than this, it will simple replace this one in
   * the context where this is used, and this one will be removed.
   *
   * @return The fragment that was used to replace this one -- either the given fragment or
   *         this one (if another fragment was merged into it)
   */
  ExpressionFragment mergeOrReplace(ExpressionFragment otherFrag);

  /**
   * Returns whether this expression fragment is functionally identical to the given one.
   */
  boolean equalsTo(ExpressionFragment otherFrag);

}
