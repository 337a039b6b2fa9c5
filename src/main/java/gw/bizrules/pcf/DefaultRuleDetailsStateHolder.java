/*
 * Rule-details state holder that also exposes itself as a Gosu class object. Its static block
 * bootstraps the Manifold runtime when the class is initialised. The execution status is null when
 * no head exists. Otherwise the status is computed by GWRuleHeadEnhancement from the head and the
 * version controller supplied by the navigation support.
 */
package gw.bizrules.pcf;

import entity.RuleHead;

import gw.bizrules.management.BizRulesVersionController;
import gw.internal.gosu.runtime.GosuRuntimeMethods;
import gw.lang.reflect.IType;
import gw.lang.reflect.gs.IGosuClassObject;

import java.util.Map;

import manifold.internal.runtime.Bootstrap;

import pcf.api.Location;

import typekey.RuleActionKey;
import typekey.RuleExecutionStatus;

public class DefaultRuleDetailsStateHolder  extends RuleDetailsStateHolder implements IGosuClassObject {

  static {
    // Initialize the Manifold runtime before the class is used
    Bootstrap.init();
  }

  public DefaultRuleDetailsStateHolder(RuleHead head, BizRulesPageNavigationSupport navigationSupport, Map<RuleActionKey, CommandDefinitionUIConfig> uiConfigs, Location location) {
    super(head, navigationSupport, uiConfigs, location);
  }

  @Override
  public RuleExecutionStatus getExecutionStatus() {
    if (!doesHeadExist()) {
      return null;
    }

    RuleHead head = getHead();
    BizRulesPageNavigationSupport navigationSupport = getNavigationSupport();
    // A missing navigation support gives a null controller instead of failing here.
    BizRulesVersionController versionController = navigationSupport == null ? null : navigationSupport.getVersionController();
    // Covers the case where doesHeadExist reports true but getHead still returns null.
    if (head == null) {throw new NullPointerException();}
    return GWRuleHeadEnhancement.getExecutionStatus(head, versionController);
  }

  @Override
  public IType getIntrinsicType() {
    // The type is resolved by the Gosu runtime from this instance.
    return GosuRuntimeMethods.getType(this);
  }
}
