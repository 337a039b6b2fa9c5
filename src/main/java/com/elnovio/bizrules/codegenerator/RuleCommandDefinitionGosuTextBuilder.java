/*
 * Validates a rule command definition against the rule action named by its key, and passes the
 * entity to a graph visitor. `validate` first calls `validate` on each command parameter, then
 * calls `validateCommandDefinition` and flattens its multimap into "key : message" strings.
 * `validateCommandDefinition` looks up the action and compares the parameter names given with the
 * names the action defines. Only when no required name is missing and no name is unknown does it
 * build a map from name to (parameter, expression type) and run the action's own validation. Every
 * multimap it returns is unmodifiable, and general errors sit under a null key.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.IRuleAction;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;
import gw.util.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class RuleCommandDefinitionGosuTextBuilder
    extends GosuTextBuilderBase<RuleCommandDefinition>
    implements RuleCommandDefinitionValidationMethods
{

  /**
   * The command definition entity that this builder validates and hands to visitors.
   */
  private final RuleCommandDefinition _definition;

  public RuleCommandDefinitionGosuTextBuilder(RuleCommandDefinition definition)
  {
    _definition = definition;
  }

  @Override
  public RuleCommandDefinition getBean()
  {
    return _definition;
  }

  @Override
  protected GosuTextBuilder getInternal(RuleCommandDefinition ruleCommandDefinition)
  {
    return InternalMethods.asRuleCommandDefinitionInternal(ruleCommandDefinition);
  }

  @Override
  public boolean isEmpty()
  {
    // A command definition has no notion of emptiness here, so any call throws instead of
    // returning a value.
    throw new UnsupportedOperationException();
  }

  @Override
  public void accept(RuleGraphVisitor text)
  {
    text.visit(_definition);
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider)
  {
    BizRulesLoggerCategory.BIZRULES_VALIDATION.debug("Command definition with key \"{}\"",
      _definition.getRuleActionKey());

    // Validate each parameter expression
    Arrays.stream(_definition.getRuleCommandParameters())
      .forEach((param) -> (InternalMethods.asRuleCommandParameterInternal(param)).validate(ruleContextDefinitionProvider));

    Multimap<String, String> errors = validateCommandDefinition();
    if (!errors.isEmpty())
    {
      // Each message is prefixed by its key, and null-keyed messages get a generic label. For
      // example, key "limit" with message "bad type" becomes "limit : bad type", while a
      // null-keyed message becomes the localized CommandDefinition label, " : ", then the message.
      return errors.asMap().entrySet().stream()
        .flatMap(e -> e.getValue().stream().map(s -> (e.getKey() == null ?
          DisplayKey.get("BizRules.Validation.CommandDefinition") :
          e.getKey()) + " : " + s)
        )
        .collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  @Override
  public Multimap<String, String> validateCommandDefinition()
  {
    Multimap<String, String> multimap = HashMultimap.create();
    // Without an action key there is nothing to look up, so only the EmptyThing error is returned,
    // under the null key.
    if (_definition.getRuleActionKey() == null)
    {
      return singletonNullKeyUnmodifiableMultimap(DisplayKey.get("BizRules.Validation.EmptyThing"));
    }

    IRuleAction action = BizRulesDependencies.getBizRulesComponentMapper().getRuleAction(_definition.getRuleActionKey());
    // Duplicate parameter names collapse into one entry here, so duplicates are neither missing
    // nor unknown.
    Set<String> commandParameters = Sets.newHashSet(Iterables.transform(Arrays.asList(_definition.getRuleCommandParameters()),
      parameter -> ((RuleCommandParameter) parameter).getParameterName()));

    Set<String> definedParameters = action.getCommandParameterDefinitions().keySet();

    String missingError = null;
    // Missing means defined by the action but not supplied, and only required ones become an
    // error. For example, defined {a (required), b (optional)} and given {b} gives missing {a}, so
    // the message lists "a"; given {a} instead, the missing {b} is optional and no error results.
    Set<String> missingKeys = new LinkedHashSet<>(Sets.difference(definedParameters, commandParameters));
    if (!missingKeys.isEmpty())
    {
      List<String> requiredMissingKeys = missingKeys.stream()
        .filter((missingKey) -> action.getCommandParameterDefinitions().get(missingKey).isRequired())
        .collect(Collectors.toList());
      if (!requiredMissingKeys.isEmpty())
      {
        missingError = DisplayKey.get("BizRules.Validation.MissingCommandDefinitionParameters",
          StringUtils.join(requiredMissingKeys.iterator(), ", "));
      }
    }

    String unknownError = null;
    // Unknown means supplied but not defined by the action, and every such name is listed in one
    // message.
    Set<String> unknownKeys = ImmutableSet.copyOf(Sets.difference(commandParameters, definedParameters));
    if (!unknownKeys.isEmpty())
    {
      unknownError = DisplayKey.get("BizRules.Validation.UnknownCommandDefinitionParameters",
        StringUtils.join(unknownKeys.iterator(), ", "));
    }

    // The action's own validation runs only once the parameter names match; if two parameters
    // share a name, the first one is kept.
    if (missingError == null && unknownError == null)
    {
      // Each parameter is paired with the type of its expression, keyed by parameter name.
      Map<String, Pair<RuleCommandParameter, IType>> typeMap =
        Arrays.stream(_definition.getRuleCommandParameters())
          .map(parameter -> new Pair<>(parameter, InternalMethods.asExpressionFragmentInternal(parameter.getExpression()).getExpressionType()))
          .collect(Collectors.toMap(pair -> pair.getFirst().getParameterName(), pair -> pair, (first, second) -> first));

      Multimap<String, String> actionValidationResults = action.validateCommandDefinition(typeMap);
      // The action's results keep the keys the action chose, so they are not forced under the null
      // key.
      multimap.putAll(actionValidationResults);

      return Multimaps.unmodifiableMultimap(multimap);
    }
    else
    {
      // One or both of the missing and unknown messages are reported together under the null key;
      // the null one is skipped.
      return singletonNullKeyUnmodifiableMultimap(missingError, unknownError);
    }
  }


  /**
   * Collects the non-null messages under a null key. Because a HashMultimap is used, identical
   * messages collapse into one.
   */
  private Multimap<String, String> singletonNullKeyUnmodifiableMultimap(String... errors)
  {
    Multimap<String, String> multimap = HashMultimap.create();
    for (String error : errors)
    {
      if (error != null)
      {
        multimap.put(null, error); // all errors go under a single null key
      }
    }
    return Multimaps.unmodifiableMultimap(multimap);
  }

}
