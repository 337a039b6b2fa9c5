/*
 * Version-dependency support for a lookup parameter definition, whose only version-tracking owner
 * is the lookup request definition it belongs to.
 */
package com.elnovio.bizrules.domain;

import com.google.common.collect.Lists;
import com.elnovio.bizrules.management.RuleVersionDependentImpl;

import entity.RuleLookupParameterDef;
import entity.RuleVersionAware;

import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.domain.RuleVersionDependent;

import org.slf4j.Logger;

public class RuleLookupParameterDefImpl extends RuleVersionDependentImpl<RuleLookupParameterDef> implements RuleVersionDependent {

  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;

  public RuleLookupParameterDefImpl(RuleLookupParameterDef owner) {
    super(owner);
  }


  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    _logger.debug("Fetching current RuleLookupParameterDef version");
    // Builds a new single-element list on each call, after writing a debug log line.
    return Lists.newArrayList(getOwner().getRuleLookupRequestDef());
  }
}
