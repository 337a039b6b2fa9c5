/*
 * Keeps the registry the business-rules engine reads: which context keys each triggering point
 * supports, the context definition for each key, the action for each key, and a permission
 * provider. init creates the one instance and stores it in BizRulesDependencies, and getInstance
 * reads it back from there. start takes all triggering points, actions and the provider from
 * IBizRulesPlugin and passes them through the same register methods that other callers use, so
 * duplicates are rejected the same way. stop empties all state so that start can fill it again;
 * the lookup methods only read the maps.
 */
package gw.bizrules;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.pl.system.dependency.Startable;

import gw.plugin.Plugins;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import typekey.RuleActionKey;
import typekey.RuleContextDefinitionKey;
import typekey.TriggeringPointKey;

public class BizRulesComponentMapper implements Startable
{
  /**
   * Maps each triggering point to a set of context keys; a key appears here only after
   * registerTriggeringPoint has accepted every context listed for it.
   */
  private final HashMultimap<TriggeringPointKey, RuleContextDefinitionKey> _triggeringPointContextMap = HashMultimap.create();
  /**
   * Shared across triggering points: each key holds one definition, which is reused when several
   * triggering points list the same context object.
   */
  private final Map<RuleContextDefinitionKey, IRuleContextDefinition> _ruleContextMap = new HashMap<>();
  private final Map<RuleActionKey, IRuleAction> _ruleActionMap = new HashMap<>();
  private IRulePermissionProvider _permissionProvider;

  public static void init()
  {
    BizRulesDependencies.setBizRulesComponentMapper(new BizRulesComponentMapper());
  }

  /**
   * If you have a reference to this object cached somewhere, you may fetch it
   * from {@link BizRulesDependencies} later at any time with the following:
   *
   * {@code BizRulesDependencies.getBizRulesComponentMapper();}
   */
  public static BizRulesComponentMapper getInstance() {
    return BizRulesDependencies.getBizRulesComponentMapper();
  }

  /**
   * Private, so init is the only place in the shown code that creates an instance.
   */
  private BizRulesComponentMapper()
  {
  }

  /**
   * Called from {@link Startable}
   */
  @Override
  public void start() throws Exception
  {
    // Calling start a second time without stop throws, because the first triggering point found is
    // already registered.
    IBizRulesPlugin bizRulesPlugin = Plugins.get(IBizRulesPlugin.class);

    Map<TriggeringPointKey, IRuleContextDefinition[]> triggeringPointKeyListMap = bizRulesPlugin.getTriggeringPointMap();
    for(Map.Entry<TriggeringPointKey, IRuleContextDefinition[]> triggeringPointKeyListEntry : triggeringPointKeyListMap.entrySet())
    {
      registerTriggeringPoint(triggeringPointKeyListEntry.getKey(), triggeringPointKeyListEntry.getValue());
    }

    for(IRuleAction action : bizRulesPlugin.getRuleActions())
    {
      registerAction(action);
    }

    _permissionProvider = bizRulesPlugin.getRulePermissionProvider();
  }

  @Override
  public void stop() throws Exception
  {
    _triggeringPointContextMap.clear();
    _ruleContextMap.clear();
    _ruleActionMap.clear();
    _permissionProvider = null;
  }

  /**
   * Registers a {@link TriggeringPointKey} with one or more {@link IRuleContextDefinition}s
   * @param triggeringPointKey a {@link TriggeringPointKey} to register with the BizRules Engine
   * @param contextDefinitions one or more {@link IRuleContextDefinition} associated with the triggering point
   */
  public void registerTriggeringPoint( TriggeringPointKey triggeringPointKey, IRuleContextDefinition... contextDefinitions )
  {
    if( triggeringPointKey == null )
    {
      throw new IllegalArgumentException( "Cannot register a null triggering point key" );
    }

    if( contextDefinitions == null || contextDefinitions.length == 0 )
    {
      throw new IllegalArgumentException( "Cannot register a triggering point with no context definition(s)" );
    }

    // Checked before any context is looked at, so registering the same triggering point twice
    // fails even when the second call lists different contexts.
    if( _triggeringPointContextMap.containsKey( triggeringPointKey ) )
    {
      throw new IllegalArgumentException( String.format( "TriggeringPoint '%s' has already been registered", triggeringPointKey ) );
    }

    Set<RuleContextDefinitionKey> contextsForTrigger = Sets.newHashSet();
    for( IRuleContextDefinition context : contextDefinitions )
    {
      if( context == null )
      {
        throw new IllegalArgumentException( "Cannot register a triggering point with a null context definition" );
      }

      // putIfAbsent returns the definition already stored. If another triggering point already
      // registered this same instance, it is accepted. A different object with an equal key
      // throws. Example: trigger A registers context X; trigger B listing that same X passes,
      // while B listing a new object whose getKey equals X's key fails.
      IRuleContextDefinition existingContext = _ruleContextMap.putIfAbsent( context.getKey(), context );
      if( existingContext != null && existingContext != context )
      {
        throw new IllegalArgumentException( String.format( "Context definition for key '%s' has already been registered.  Cannot register two different contexts for the same key.", context.getKey() ) );
      }

      // Only the keys gathered for this one call are checked, so listing one key twice throws even
      // when both entries are the same instance.
      if( !contextsForTrigger.add( context.getKey() ) )
      {
        throw new IllegalArgumentException( String.format( "ContextDefinition '%s' has been specified more than once for triggering point %s", context.getKey(), triggeringPointKey ) );
      }
    }

    // The triggering point is added only after all its contexts pass. If a throw happens earlier,
    // the key stays unregistered and a later call is not blocked by the containsKey check.
    _triggeringPointContextMap.putAll( triggeringPointKey, contextsForTrigger );
  }

  /**
   * Registers an {@link IRuleAction}
   * @param action An IRuleAction to register with the BizRules Engine
   */
  public void registerAction( IRuleAction action ) {

    // Action keys must be unique; unlike context definitions, registering the same instance twice
    // also throws.
    if( _ruleActionMap.containsKey( action.getKey() ) )
    {
      throw new IllegalArgumentException( String.format( "Action with key '%s' has already been registered", action.getKey() ) );
    }

    _ruleActionMap.put( action.getKey(), action );
  }

  // Lookups
  public IRuleContextDefinition getContextDefinition( RuleContextDefinitionKey key )
  {
    return _ruleContextMap.get( key );
  }

  public IRuleAction getRuleAction( RuleActionKey key )
  {
    return _ruleActionMap.get( key );
  }

  @Deprecated
  public IRulePermissionProvider getPermissionProvider() {
    return _permissionProvider;
  }

  public boolean isSupportedContextForTriggeringPoint( TriggeringPointKey triggeringPoint, RuleContextDefinitionKey contextKey )
  {
    // A null triggering point returns false without consulting the map.
    return triggeringPoint != null && _triggeringPointContextMap.containsEntry( triggeringPoint, contextKey );
  }
}
