/*
 * Contract for rule elements that can rename a symbol using a context definition provider.
 */
package com.elnovio.bizrules.domain;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;

public interface RuleSymbolRenamable {

  void renameSymbol(RuleContextDefinitionProvider contextDefinitionProvider, String oldName, String newName, boolean stringReferenceAssumed);
}
