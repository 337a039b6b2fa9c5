package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import entity.RuleVersion;

import java.util.List;

/**
 * Domain methods of a rule version. A version may have several parents, and one of them is its
 * audit trail parent.
 */
@EntityInterface(InterfaceVisibility.DOMAIN)
public interface RuleVersionDomainMethods {

  String getGlobalVersionID();

  /**
   *
   * @return true if the rule version can be edited.
   */
  boolean isEditable();

  /**
   *
   * @return all versions to which this rule version belongs.
   */
  List<RuleVersion> getParents();


  void addParent(RuleVersion parent, boolean moveAuditTrailParentHere);


  /**
   *
   * @return The version corresponding to the audit trail.
   *
   * Defined as the maximal length path from this version to the root.
   */
  RuleVersion getAuditTrailParent();

}
