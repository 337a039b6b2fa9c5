package gw.bizrules;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimap;

import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;

import gw.lang.reflect.IType;
import gw.util.Pair;

import java.util.Map;

import typekey.RuleActionKey;

/**
 * An interface to represent the code that will be executed by an {@link entity.RuleCommandDefinition}.  Actions are registered in
 * {@link BizRulesComponentMapper#registerAction(IRuleAction)}.
 */
public interface IRuleAction
{
  /**
   * Must be unique across actions. registerAction throws for a second action with the same key.
   */
  RuleActionKey getKey();

  Map<String, CommandParameterDefinition> getCommandParameterDefinitions();

  void execute( IRuleCommand command );

  String describe( RuleCommandDefinition definition );

  /**
   * By default returns an empty immutable multimap, so no messages are reported.
   */
  default Multimap<String, String> validateCommandDefinition( Map<String, Pair<RuleCommandParameter, IType>> parameterAndTypes ){
    return ImmutableListMultimap.<String, String>builder().build();
  }
}
