package gw.bizrules;

import gw.lang.reflect.IType;

import java.util.Map;
import java.util.Set;

import typekey.RuleContextDefinitionKey;

/**
 * The metadata behind ContextObjects.  It defines what a ContextObject should return for symbol/variable information.
 * Registration occurs in {@link BizRulesComponentMapper#registerTriggeringPoint(TriggeringPointKey, IRuleContextDefinition...)}.
 */
public interface IRuleContextDefinition
{
  /**
   * BizRulesComponentMapper treats this key as the identity. Two different instances with the same
   * key cannot both be registered.
   */
  RuleContextDefinitionKey getKey();

  /**
   * RuleContextDefinitionBase returns these in sorted order.
   */
  Set<String> getSymbolNames();

  /**
   * RuleContextDefinitionBase returns null for an unknown name.
   */
  IType getSymbolType( String symbolName );

  /**
   * @return variables associated with the context, only refreshed on plugin load, not synced to Rule.
   */
  Set<String> getVariableNames();

  /**
   * @param variableName The name of the variable to get the type for, as seen by the rule syntax
   * @return the IType of variableName if found
   */
  IType getVariableType( String variableName );

  /**
   * @return Map of variable types by variable names, only refreshed on plugin load, not synced to Rule.
   */
  Map<String, Map<String, IType>> getVariableTypesByName();

  /**
   * @return all symbol and variable names sorted.
   */
  Set<String> getSymbolAndVariableNames();

  /**
   * Adds a Variable for compilation and runtime context evaluation
   * @param id The term to map the variable to, should be unique.
   * @param variable a name as seen in Business Rules to refer to it
   * @param type a IType instance
   */
  void addVariable(String id, String variable, IType type);

  /**
   * Removes a Variable for compilation and runtime context evaluation
   * @param id The term to map the variable to, should be unique.
   */
  void removeVariable(String id);

  /**
   * @return A copy of this IRuleContextDefinition for genContexts, do not change _symbolTypesByName or _variableTypesByName
   */
  IRuleContextDefinition copyRuleContextDefinition();
}
