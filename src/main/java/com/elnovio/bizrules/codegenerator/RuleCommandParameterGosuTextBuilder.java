/*
 * Validates one command parameter of a rule command definition and passes it to a graph visitor.
 * `validate` first checks the parameter's expression fragment and stops at its errors. It then
 * finds the action through the parent definition's action key and accepts parameters the action
 * does not define. A required parameter with an empty expression gets one error, and anything else
 * goes to the type validator. An expression is empty only when the fragment both counts as empty
 * for validation and reports itself empty.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.annotations.VisibleForTesting;
import com.elnovio._generated.entity.ExpressionFragmentInternal;
import com.elnovio.bizrules.compiler.ContextDefinitionAwareCompiler;
import com.elnovio.bizrules.domain.RuleCommandParameterDomainMethods;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.bizrules.validator.RuleTypeValidator;

import entity.RuleCommandParameter;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.CommandParameterDefinition;
import gw.bizrules.IRuleAction;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.Collections;
import java.util.List;

public class RuleCommandParameterGosuTextBuilder extends GosuTextBuilderBase<RuleCommandParameter> implements RuleCommandParameterDomainMethods
{

  private final RuleCommandParameter _parameter;
  private final RuleTypeValidator _ruleTypeValidator;

  public RuleCommandParameterGosuTextBuilder(RuleCommandParameter command)
  {
    // This default constructor creates its own type validator; the constructor below lets tests
    // supply one.
    this(command, new RuleTypeValidator(new ContextDefinitionAwareCompiler()));
  }

  @VisibleForTesting
  public RuleCommandParameterGosuTextBuilder(RuleCommandParameter command, RuleTypeValidator validator)
  {
    _parameter = command;
    _ruleTypeValidator = validator;
  }

  @Override
  public RuleCommandParameter getBean()
  {
    return _parameter;
  }

  @Override
  protected GosuTextBuilder getInternal(RuleCommandParameter ruleCommandParameter)
  {
    return InternalMethods.asRuleCommandParameterInternal(ruleCommandParameter);
  }

  @Override
  public boolean isEmpty()
  {
    return isExpressionEmpty(InternalMethods.asExpressionFragmentInternal(_parameter.getExpression()));
  }

  @Override
  public void accept(RuleGraphVisitor text)
  {
    text.visit(getBean());
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider)
  {
    // The guard keeps `getGosuText` from generating code when debug logging is off.
    if (BizRulesLoggerCategory.BIZRULES_VALIDATION.isDebugEnabled())
      BizRulesLoggerCategory.BIZRULES_VALIDATION.debug("Command parameter \"{}\" code: [{}]", _parameter.getParameterName(), getGosuText());

    final ExpressionFragmentInternal expressionInternal = InternalMethods.asExpressionFragmentInternal(_parameter.getExpression());
    {
      // Expression errors short-circuit, so the required and type checks only see an expression
      // that validated on its own.
      List<String> errors = expressionInternal.validate(ruleContextDefinitionProvider);
      if (errors.size() > 0)
        return errors;
    }

    // validate empties
    IRuleAction action = BizRulesDependencies.getBizRulesComponentMapper().getRuleAction(_parameter.getRuleCommandDefinition().getRuleActionKey());
    CommandParameterDefinition commandParameterDef = action.getCommandParameterDefinitions().get(_parameter.getParameterName());
    
    if (commandParameterDef == null)  // ignore parameters the action does not define
    {
      return Collections.emptyList();
    }
    else if (commandParameterDef.isRequired() && isExpressionEmpty(expressionInternal))
    {
      // An empty optional parameter is not rejected here and still goes through type validation.
      return Collections.singletonList(DisplayKey.get("BizRules.Validation.EmptyThing"));
    }

    // Reached only for a defined parameter whose expression is non-empty, or is empty but
    // optional.
    return _ruleTypeValidator.validateType(_parameter, ruleContextDefinitionProvider);
  }

  // Empty only if the fragment counts as empty for validation and is itself empty
  private boolean isExpressionEmpty(ExpressionFragmentInternal fragment)
  {
    return fragment.countsAsEmptyForValidation() && fragment.isEmpty();
  }
}
