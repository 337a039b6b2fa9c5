/*
 * Version-dependency support for a lookup value definition, whose only version-tracking owner is
 * its lookup request definition.
 */
package com.elnovio.bizrules.domain;

import com.google.common.collect.Lists;
import com.elnovio.bizrules.management.RuleVersionDependentImpl;

import entity.RuleLookupValueDef;
import entity.RuleVersionAware;

import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.domain.RuleVersionDependent;

import org.slf4j.Logger;

public class RuleLookupValueDefImpl extends RuleVersionDependentImpl<RuleLookupValueDef> implements RuleVersionDependent {

  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;

  public RuleLookupValueDefImpl(RuleLookupValueDef owner) {
    super(owner);
  }


  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    _logger.debug("Fetching current RuleValueDef version");
    // Builds a new single-element list per call; the debug message is logged each time.
    return Lists.newArrayList(getOwner().getRuleLookupRequestDef());
  }
}
