/*
 * Provides a base IBizRulesPlugin whose blacklist, whitelist, triggering-point and action methods
 * all throw UnsupportedOperationException, so a subclass must override them before they are
 * called. Lookups are reported as disabled, and page navigation and the permission provider both
 * come back null. The constructor fills _blackListedMethods with equals, hashCode and toString
 * references for each of the eight Java primitive types. getBlackListedMethods throws rather than
 * returning that set, which is reached through the protected field.
 */
package gw.bizrules;

import entity.Rule;

import gw.bizrules.pcf.BizRulesPageNavigationSupport;
import gw.lang.reflect.IType;
import gw.lang.reflect.features.IMethodReference;
import gw.lang.reflect.features.IPropertyReference;
import gw.lang.reflect.features.MethodReference;
import gw.lang.reflect.java.JavaTypes;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import typekey.TriggeringPointKey;

public class DefaultBizRulesPlugin implements IBizRulesPlugin
{

  /**
   * Filled once by init; a mutable set that subclasses can read or add to.
   */
  protected HashSet<IMethodReference> _blackListedMethods;

  public DefaultBizRulesPlugin()
  {
    // Runs in the superclass constructor, so a subclass constructor body already sees the set
    // filled.
    init();
  }

  /**
   * Not supported by the default plugin.
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public Set<IPropertyReference> getBlackListedProperties()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported by the default plugin.
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public Map<IMethodReference, String> getWhiteListedMethods()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported by the default plugin.
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public Set<IMethodReference> getBlackListedMethods()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * BizRulesComponentMapper.start calls this first. Starting with the plain default therefore
   * throws here, before any action or permission provider is registered.
   */
  @Override
  public Map<TriggeringPointKey, IRuleContextDefinition[]> getTriggeringPointMap() {
    // Needs to be overridden
    throw new UnsupportedOperationException();
  }

  /**
   * Read by BizRulesComponentMapper.start right after all triggering points are registered; every
   * returned action goes through registerAction, which rejects duplicate keys.
   */
  @Override
  public Set<IRuleAction> getRuleActions() {
    // Needs to be overridden
    throw new UnsupportedOperationException();
  }

  /**
   * Whether table lookups are enabled.
   *
   * @return false for the default plugin
   */
  @Override
  public boolean isLookupEnabled()
  {
    return false;
  }

  /**
   * Configures the page navigation between the business rule editing page and the objects it can reference as a parameter
   *
   * @return Supported application page navigation from the business rules context.
   */
  @Override
  public BizRulesPageNavigationSupport getAppBizRulesPageNavigation( Rule rule )
  {
    // The same null comes back for every rule, including a null one.
    return null;
  }

  @Override
  public IRulePermissionProvider getRulePermissionProvider() {
    // BizRulesComponentMapper.start stores this value, so its getPermissionProvider returns null
    // while this plugin is in use.
    return null;
  }

  private void init()
  {
    // A fresh set replaces any earlier one; init is called only from the constructor.
    _blackListedMethods = new HashSet<>();
    // equals, hashCode and toString on int, char, byte, boolean, short, long, float, double
    _blackListedMethods.add(new MethodReference(JavaTypes.pINT(), "equals", new IType[]{JavaTypes.OBJECT()}, new Object[]{}));
    // hashCode and toString take an empty parameter-type array, while equals lists a single Object
    // parameter.
    _blackListedMethods.add(new MethodReference(JavaTypes.pINT(), "hashCode", new IType[]{}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pINT(), "toString", new IType[]{}, new Object[]{}));

    _blackListedMethods.add(new MethodReference(JavaTypes.pCHAR(), "equals", new IType[]{JavaTypes.OBJECT()}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pCHAR(), "hashCode", new IType[]{}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pCHAR(), "toString", new IType[]{}, new Object[]{}));

    _blackListedMethods.add(new MethodReference(JavaTypes.pBYTE(), "equals", new IType[]{JavaTypes.OBJECT()}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pBYTE(), "hashCode", new IType[]{}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pBYTE(), "toString", new IType[]{}, new Object[]{}));

    _blackListedMethods.add(new MethodReference(JavaTypes.pBOOLEAN(), "equals", new IType[]{JavaTypes.OBJECT()}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pBOOLEAN(), "hashCode", new IType[]{}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pBOOLEAN(), "toString", new IType[]{}, new Object[]{}));

    _blackListedMethods.add(new MethodReference(JavaTypes.pSHORT(), "equals", new IType[]{JavaTypes.OBJECT()}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pSHORT(), "hashCode", new IType[]{}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pSHORT(), "toString", new IType[]{}, new Object[]{}));

    _blackListedMethods.add(new MethodReference(JavaTypes.pLONG(), "equals", new IType[]{JavaTypes.OBJECT()}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pLONG(), "hashCode", new IType[]{}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pLONG(), "toString", new IType[]{}, new Object[]{}));

    _blackListedMethods.add(new MethodReference(JavaTypes.pFLOAT(), "equals", new IType[]{JavaTypes.OBJECT()}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pFLOAT(), "hashCode", new IType[]{}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pFLOAT(), "toString", new IType[]{}, new Object[]{}));

    // Double closes the list: three references for each of eight types, 24 additions in all.
    _blackListedMethods.add(new MethodReference(JavaTypes.pDOUBLE(), "equals", new IType[]{JavaTypes.OBJECT()}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pDOUBLE(), "hashCode", new IType[]{}, new Object[]{}));
    _blackListedMethods.add(new MethodReference(JavaTypes.pDOUBLE(), "toString", new IType[]{}, new Object[]{}));
  }
}
