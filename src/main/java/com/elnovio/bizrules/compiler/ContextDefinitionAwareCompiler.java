package com.elnovio.bizrules.compiler;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;

import gw.bizrules.BizRulesComponentMapper;
import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.parser.IParsedElement;
import gw.lang.parser.ISymbolTable;
import gw.lang.parser.StandardSymbolTable;
import gw.lang.parser.exceptions.ParseResultsException;

import java.util.Set;

/**
 * Compiles rule text against a symbol table derived from the current context definition provider,
 * built on first use and cached.
 */
public class ContextDefinitionAwareCompiler {

  private final BizRulesCompiler _compiler;
  private RuleContextDefinitionProvider _contextDefinitionProvider;
  private ISymbolTable _symbolTable;

  /**
   * Starts without a provider, so symbol lookups use a plain StandardSymbolTable and the name sets
   * are empty until a provider is set.
   */
  public ContextDefinitionAwareCompiler() {
    this(BizRulesDependencies.getBizRulesCompiler(), null);
  }

  @VisibleForTesting
  public ContextDefinitionAwareCompiler(BizRulesCompiler compiler, RuleContextDefinitionProvider contextDefinitionProvider) {
    _compiler = compiler;
    _contextDefinitionProvider = contextDefinitionProvider;
  }

  /**
   * Parses and compiles a rule string.
   *
   * @param text One or more rule expressions/statements
   * @return A parsed expression or a statement list
   */
  public IParsedElement compile(String text) throws ParseResultsException {
    return _compiler.parseCode(getSymbolTable(), text).getParsedElement();
  }

  /**
   * @param contextDefinitionProvider a new {@link RuleContextDefinitionProvider}
   */
  public void setRuleContextDefinitionProvider(RuleContextDefinitionProvider contextDefinitionProvider) {
    // Null is ignored and the current provider kept. A new provider drops the cached symbol table
    // so the next compile rebuilds it from that provider.
    if (contextDefinitionProvider != null) {
      _contextDefinitionProvider = contextDefinitionProvider;
      _symbolTable = null;
    }
  }

  /**
   * @return the current {@link RuleContextDefinitionProvider}
   */
  public RuleContextDefinitionProvider getRuleContextDefinitionProvider() {
    return _contextDefinitionProvider;
  }

  /**
   * @return a set of names representing data model element, context-specific functions, and rule variables
   */
  public Set<String> getContextSymbolNames() {
    // Without a provider this returns an empty set rather than null.
    return (_contextDefinitionProvider == null) ? ImmutableSet.of() : _contextDefinitionProvider.get().getSymbolAndVariableNames();
  }

  /**
   * @return a set of names representing "rule variables" which is defined in BizRules context definition within the scope of the compiler
   */
  public Set<String> getRuleVariableNames() {
    return (_contextDefinitionProvider == null) ? ImmutableSet.of() : _contextDefinitionProvider.get().getVariableNames();
  }

  @VisibleForTesting
  public BizRulesComponentMapper getBizRulesComponentMapper() {
    return BizRulesDependencies.getBizRulesComponentMapper();
  }

  public BizRulesCompiler getBizRulesCompiler() {
    return _compiler;
  }

  /**
   * Built once and reused until setRuleContextDefinitionProvider clears it. The provider's get()
   * is called only at build time.
   */
  public ISymbolTable getSymbolTable() {
    if (_symbolTable == null) {
      if (_contextDefinitionProvider == null) {
        _symbolTable = new StandardSymbolTable();
      } else {
        _symbolTable = constructCompileTimeSymbolTable(_contextDefinitionProvider.get());
      }
    }
    return _symbolTable;
  }

  private ISymbolTable constructCompileTimeSymbolTable(IRuleContextDefinition contextDefinition) {
    return _compiler.constructCompileTimeSymbolTable(contextDefinition);
  }
}
