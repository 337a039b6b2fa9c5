package gw.bizrules;

import com.elnovio.pl.system.security.PermissionKey;

import entity.RuleVersion;

import gw.api.locale.DisplayKey;

/**
 * BizRulesComponentMapper may hold null instead of an implementation.
 */
@Deprecated
public interface IRulePermissionProvider
{
  PermissionKey getViewPermission();

  /**
   * The permission key that's required to edit Business Rules.
   *
   * @return the permission key to save or edit
   */
  PermissionKey getEditPermission();

  PermissionKey getImportPermission();

  PermissionKey getDeployPermission();

  PermissionKey getApprovePermission();

  /**
   * Used by every default message below, with the missing permission key passed as its argument.
   */
  String INSUFFICIENT_PERMISSION = "BizRules.Permissions.InsufficientPermission";

  /**
   * Returns a localized message indicating that the current user does not have
   * necessary permission to edit a business rule.
   *
   * @return a message about missing permissions to edit a business rule
   */
  default String getNoEditPermissionMsg() {
    return DisplayKey.get(INSUFFICIENT_PERMISSION, getEditPermission());
  }

  /**
   * The default ignores the rule version and gives the same text as the overload without
   * arguments.
   */
  default String getNoEditPermissionMsg(RuleVersion ruleVersion) {
    return DisplayKey.get(INSUFFICIENT_PERMISSION, getEditPermission());
  }

  default String getNoImportPermissionMsg() {
    return DisplayKey.get(INSUFFICIENT_PERMISSION, getImportPermission());
  }

  /**
   * The rule version is ignored by default.
   */
  default String getNoDeployPermissionMsg(RuleVersion ruleVersion) {
    return DisplayKey.get(INSUFFICIENT_PERMISSION, getDeployPermission());
  }

  /**
   * The rule version is ignored by default.
   */
  default String getNoApprovePermissionMsg(RuleVersion ruleVersion) {
    return DisplayKey.get(INSUFFICIENT_PERMISSION, getApprovePermission());
  }

}
