package gw.bizrules;

import entity.Rule;

import typekey.RuleActionKey;

/**
 * This is a single command definition from the {@link entity.Rule} being executed.  Values that were entered
 * by the user get passed to the command to use during execution.
 */
public interface IRuleCommand
{
  RuleActionKey getRuleActionKey();

  Rule getRule();

  <T> T getValue( String commandParameterName );
}
