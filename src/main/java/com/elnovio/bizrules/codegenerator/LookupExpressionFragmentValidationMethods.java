/*
 * Declares the lookup validation entry point: given a rule context, request definition and lookup
 * metadata, it returns error messages grouped by string key, one array per key.
 */
package com.elnovio.bizrules.codegenerator;

import entity.RuleLookupRequestDef;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.plugin.lookup.LookupMetadata;

import java.util.Map;

public interface LookupExpressionFragmentValidationMethods {
  Map<String, String[]> validateLookupExpression(RuleContextDefinitionProvider ruleContext,
                                                 RuleLookupRequestDef ruleLookupRequestDef,
                                                 LookupMetadata lookupMetadata);
}
