/*
 * Version-dependency support for a lookup request definition, which reports its lookup expression
 * fragments as its version-tracking owners.
 */
package com.elnovio.bizrules.domain;

import com.google.common.collect.Lists;
import com.elnovio.bizrules.management.RuleVersionDependentImpl;

import entity.RuleLookupRequestDef;
import entity.RuleVersionAware;

import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.domain.RuleVersionDependent;

import org.slf4j.Logger;

public class RuleLookupRequestDefImpl extends RuleVersionDependentImpl<RuleLookupRequestDef> implements RuleVersionDependent {

  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;

  public RuleLookupRequestDefImpl(RuleLookupRequestDef owner) {
    super(owner);
  }


  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    _logger.debug("Fetching current RuleLookupRequestDef version");
    // Copies the fragments into a new list on each call, after writing a debug log line.
    return Lists.newArrayList(getOwner().getLookupExpressionFragments());
  }
}
