package gw.bizrules;

import com.elnovio.pl.system.integration.plugins.internal.InternalPlugin;

import entity.Rule;

import gw.bizrules.pcf.BizRulesPageNavigationSupport;
import gw.lang.reflect.features.IMethodReference;
import gw.lang.reflect.features.IPropertyReference;

import java.util.Map;
import java.util.Set;

import typekey.TriggeringPointKey;

/**
 * Looked up through Plugins in BizRulesComponentMapper.start. The triggering point map and the
 * rule actions are registered there, so nulls or duplicate keys make start throw.
 */
public interface IBizRulesPlugin extends InternalPlugin
{
  /**
   * Return the invalid property list
   * @return  a Set of IPropertyReferences that should be excluded from IDE
   */
  Set<IPropertyReference> getBlackListedProperties();

  /**
   * Return the list of valid method name to add to the table
   * @return  a map of valid method references where the key is the method reference and the value is the display key
   * for that reference.
   */
   Map<IMethodReference, String> getWhiteListedMethods();

  /**
   * Return the list of invalid method names that should be excluded from the IDE
   * @return  a Set of IMethodReferences that should be excluded from the IDE
   */
  Set<IMethodReference> getBlackListedMethods();

  /**
   * Returns a map of {@link TriggeringPointKey} values to
   * an array of {@link IRuleContextDefinition} associated with a
   * specific triggering point.
   */
  Map<TriggeringPointKey, IRuleContextDefinition[]> getTriggeringPointMap();

  /**
   * Returns a set of all {@link IRuleAction} to be registered
   */
  Set<IRuleAction> getRuleActions();

  /**
   * Whether table lookups are enabled.
   *
   * @return true if lookups are supported
   */
  boolean isLookupEnabled();

  /**
   * Configures the page navigation between the business rule editing page and the objects it can reference as a parameter
   *
   * @return Supported application page navigation from the business rules context.
   */
  BizRulesPageNavigationSupport getAppBizRulesPageNavigation( Rule rule );

  /**
   * The result is kept by BizRulesComponentMapper.start and may be null, as it is in
   * DefaultBizRulesPlugin.
   */
  @Deprecated
  IRulePermissionProvider getRulePermissionProvider();

}
