/*
 * Works out the run status of a rule head from its head version, its deployed version and a
 * version controller. When deployment is enabled and the head version is not deployed, the status
 * comes from the previously deployed version. Otherwise it comes from whether the head version's
 * rule is available to run and valid. The tooltip method labels the deployed version.
 */
package gw.bizrules.pcf;

import entity.Rule;
import entity.RuleHead;
import entity.RuleVersion;

import gw.api.locale.DisplayKey;
import gw.bizrules.management.BizRulesVersionController;

import manifold.internal.runtime.Bootstrap;

import typekey.RuleExecutionStatus;

public class GWRuleHeadEnhancement {
  private static RuleHead ENHANCED$TYPE;

  static {
    Bootstrap.init();
  }

  public static RuleExecutionStatus getExecutionStatus(RuleHead ruleHead, BizRulesVersionController versionController) {
    RuleVersion headVersion = ruleHead == null ? null : ruleHead.getHeadVersion();
    // A null controller or disabled deployment falls to the else branch, so the head version is
    // judged directly.
    if ((versionController != null && versionController.isDeploymentEnabled()) && !versionController.isVersionDeployed(headVersion)) {
      RuleVersion prevVersion = ruleHead == null ? null : ruleHead.getDeployedVersion();
      if (prevVersion == null) {
        return RuleExecutionStatus.TC_NOTDEPLOYED;
      } else {
        Rule prevRule = prevVersion.getRule();
        Boolean prevAvailable = prevRule == null ? null : prevRule.isAvailableToRun();
        // A null availability counts as disabled; e.g. deployed rule available gives
        // TC_PREVENABLED.
        return (prevAvailable != null && prevAvailable) ? RuleExecutionStatus.TC_PREVENABLED : RuleExecutionStatus.TC_PREVDISABLED;
      }
    } else {
      Rule rule = headVersion == null ? null : headVersion.getRule();

      Boolean available = rule == null ? null : rule.isAvailableToRun();
      // Availability is checked before validity, so an unavailable rule reports TC_DISABLED even
      // if invalid.
      if (!(available != null && available)) {
        return RuleExecutionStatus.TC_DISABLED;
      } else {
        Boolean valid = rule == null ? null : rule.isValid();
        // Reached only with a non-null rule; a null validity result maps to TC_UNKNOWN rather than
        // enabled or invalid.
        if (valid == null) {
          return RuleExecutionStatus.TC_UNKNOWN;
        } else if (valid) {
          return RuleExecutionStatus.TC_ENABLED;
        } else {
          return RuleExecutionStatus.TC_INVALID;
        }
      }
    }
  }

  public static String getPrevExecutionTooltip(RuleHead ruleHead, BizRulesVersionController versionController) {
    RuleVersion prevVersion = ruleHead == null ? null : ruleHead.getDeployedVersion();
    if (prevVersion != null) {
      // versionController must be non-null here because it is dereferenced whenever a deployed
      // version exists.
      return DisplayKey.get("BizRules.RulesPage.LV.RunStatus.PrevEnabledTooltip", versionController.getVersionNumberLabel(prevVersion));
    } else {
      return RuleExecutionStatus.TC_PREVENABLED.getDescription();
    }
  }
}
