/*
 * Ties a deployed tag to its single rule version. Decides whether a change to the tag should count
 * as changing that version.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.bizrules.management.RuleVersionDependentImpl;
import com.elnovio.commons.entity.BeanStatus;

import entity.DeployedRuleTag;
import entity.RuleVersionAware;

import gw.bizrules.domain.RuleVersionDependent;

import java.util.Collections;

public class DeployedRuleTagImpl extends RuleVersionDependentImpl<DeployedRuleTag> implements RuleVersionDependent {

  public DeployedRuleTagImpl(DeployedRuleTag owner) {
    super(owner);
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return Collections.singleton(getOwner().getRuleVersion());
  }

  @Override
  protected boolean doesChangeMutateRuleVersion(BeanStatus operation) {
    if(operation.isInsert()) {
      //Do not mutate version on insertion of deployed tag (e.g. deploy a rule)
      return false;
    }
    // Reads the importing flag as it was before this change. If it was true, the change comes from
    // an import and leaves the version alone; a null value counts as false.
    Boolean wasImporting = (Boolean) getOwner().getOriginalValue(DeployedRuleTag.IMPORTING_PROP.get());
    if(Boolean.TRUE.equals(wasImporting)) {
      return false;
    }
    return super.doesChangeMutateRuleVersion(operation);
  }
}
