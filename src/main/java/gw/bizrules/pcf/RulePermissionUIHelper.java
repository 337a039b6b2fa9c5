package gw.bizrules.pcf;

import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.management.RulePermission;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;

import entity.RuleVersion;
import entity.User;

import gw.bizrules.IRulePermissionProvider;
import gw.entity.IEntityType;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class RulePermissionUIHelper {

  private RulePermissionUIHelper() {}

  /**
   * {@code true} if the current user can edit the given rule version,
   * {@code false} otherwise.
   */
  public static boolean canEditRule(RuleVersion ruleVersion) {
    return RulePermission.EDIT.hasPermission(ruleVersion.getRule(), getController());
  }

  /**
   * {@code true} if the current user can deploy the given rule version,
   * {@code false} otherwise.
   */
  public static boolean canDeployRule(RuleVersion ruleVersion) {
    return RulePermission.DEPLOY.hasPermission(ruleVersion.getRule(), getController());
  }

  /**
   * {@code true} if the current user can approve the given rule version,
   * {@code false} otherwise.
   */
  public static boolean canApproveRule(RuleVersion ruleVersion) {
    return RulePermission.APPROVE.hasPermission(ruleVersion.getRule(), getController());
  }

  /**
   * {@code true} if the current user can edit rules of any type,
   * {@code false} otherwise.
   *
   * @deprecated
   * @see RulePermissionUIHelper#canEditRule(IEntityType)
   */
  @Deprecated
  public static boolean canEditRule() {
    User user = User.util.getCurrentUser();
    // Without a current user the answer is false, and the permission provider is not consulted.
    return user != null
          && (getPermissionProvider() == null ? RulePermission.EDIT.getPermissionKey() : getPermissionProvider().getEditPermission()).hasPermission(user, null);
  }

  /**
   * {@code true} if the current user can view rules of the given type,
   * {@code false} otherwise.
   */
  public static boolean canViewRule(IEntityType ruleType) {
    return RulePermission.VIEW.hasPermission(ruleType, getController());
  }

  /**
   * {@code true} if the current user can edit rules of the given type,
   * {@code false} otherwise.
   */
  public static boolean canEditRule(IEntityType ruleType) {
    return RulePermission.EDIT.hasPermission(ruleType, getController());
  }

  /**
   * {@code true} if the current user can deploy rules of the given type,
   * {@code false} otherwise.
   */
  public static boolean canDeployRule(IEntityType ruleType) {
    return RulePermission.DEPLOY.hasPermission(ruleType, getController());
  }

  /**
   * {@code true} if the current user can import rules of the given type,
   * {@code false} otherwise.
   */
  public static boolean canImportRule(IEntityType ruleType) {
    return RulePermission.IMPORT.hasPermission(ruleType, getController());
  }

  /**
   * {@code true} if the current user can view any rules,
   * {@code false} otherwise.
   */
  public static boolean canViewRule() {
    // True if the user may view rules of at least one type, not a particular one.
    return RulePermission.VIEW.hasAnyPermission(getController());
  }

  /**
   * {@code true} if the current user can import any rules,
   * {@code false} otherwise.
   */
  public static boolean canImportRule() {
    return RulePermission.IMPORT.hasAnyPermission(getController());
  }

  /**
   * Returns the string literal for the insufficient edit permission message.
   *
   * @deprecated
   * @see RulePermissionUIHelper#checkAndGetEditPermissionMsg(IEntityType)
   */
  @Deprecated
  public static String checkAndGetEditPermissionMsg() {
    return RulePermission.EDIT.getPermissionKey().getExceptionMessage();
  }

  /**
   * Returns the string literal for the insufficient permission to import any rules.
   *
   * @deprecated
   * @see RulePermissionUIHelper#checkAndGetEditPermissionMsg(IEntityType)
   */
  @Deprecated
  public static String checkAndGetImportPermissionMsg() {
    return RulePermission.IMPORT.getPermissionKey().getExceptionMessage();
  }

  /**
   * Returns an empty string if the current user is permitted to edit the given rule type,
   * and the appropriate error message otherwise.
   *
   * @deprecated
   * @see RulePermissionUIHelper#canEditRule(IEntityType)
   */
  @Deprecated
  public static String checkAndGetEditPermissionMsg(IEntityType ruleType) {
    // An empty string means permitted, so callers can test the result for emptiness.
    if (canEditRule(ruleType)) {
      return "";
    }

    IRulePermissionProvider provider = getPermissionProvider();
    // The provider's own message is used only for the controller's rule type. Other types, or no
    // provider, fall back to the generic EDIT message. ruleType must not be null here, because
    // equals is called on it.
    if (provider != null && ruleType.equals(getController().getRuleType())) {
      return provider.getNoEditPermissionMsg();
    }

    return RulePermission.EDIT.getPermissionKey().getExceptionMessage();
  }

  /**
   * Returns an empty string if the given rule version can be edited by the
   * current user, and the appropriate error message otherwise.
   *
   * @deprecated
   * @see RulePermissionUIHelper#canEditRule(RuleVersion)
   */
  @Deprecated
  public static String checkAndGetEditPermissionMsg(RuleVersion ruleVersion) {
    if (canEditRule(ruleVersion)) {
      return "";
    }

    IRulePermissionProvider provider = getPermissionProvider();
    // Same choice as the type-based overload, but matched on the rule's intrinsic type.
    if (provider != null && ruleVersion.getRule().getIntrinsicType().equals(getController().getRuleType())) {
      return provider.getNoEditPermissionMsg();
    }

    return RulePermission.EDIT.getPermissionKey().getExceptionMessage();
  }

  /**
   * Returns an empty string if the current user is permitted to deploy the given rule type,
   * and the appropriate error message otherwise.
   *
   * @deprecated
   * @see RulePermissionUIHelper#canDeployRule(IEntityType)
   */
  @Deprecated
  public static String checkAndGetDeployPermissionMsg(IEntityType ruleType) {
    if (canDeployRule(ruleType)) {
      return "";
    }

    // Unlike the version-based overload, this path never asks the provider for a message.
    return RulePermission.DEPLOY.getPermissionKey().getExceptionMessage();
  }

  /**
   * Returns an empty string if the given rule version can be deployed by the
   * current user, and the appropriate error message otherwise.
   *
   * @deprecated
   * @see RulePermissionUIHelper#canDeployRule(RuleVersion)
   */
  @Deprecated
  public static String checkAndGetDeployPermissionMsg(RuleVersion ruleVersion) {
    if (canDeployRule(ruleVersion)) {
      return "";
    }

    IRulePermissionProvider provider = getPermissionProvider();
    if (provider != null && ruleVersion.getRule().getIntrinsicType().equals(getController().getRuleType())) {
      // The provider receives the version itself, so its message can depend on that version.
      return provider.getNoDeployPermissionMsg(ruleVersion);
    }

    return RulePermission.DEPLOY.getPermissionKey().getExceptionMessage();
  }

  /**
   * Returns an empty string if the given rule version can be approved by the
   * current user, and the appropriate error message otherwise.
   *
   * @deprecated
   * @see RulePermissionUIHelper#canApproveRule(RuleVersion)
   */
  @Deprecated
  public static String checkAndGetApprovePermissionMsg(RuleVersion ruleVersion) {
    if (canApproveRule(ruleVersion)) {
      return "";
    }

    IRulePermissionProvider provider = getPermissionProvider();
    if (provider != null && ruleVersion.getRule().getIntrinsicType().equals(getController().getRuleType())) {
      return provider.getNoApprovePermissionMsg(ruleVersion);
    }

    return RulePermission.APPROVE.getPermissionKey().getExceptionMessage();
  }

  /**
   * @deprecated
   * @see RulePermissionUIHelper#getPermissionProvider()
   */
  @Deprecated
  private static BizRulesVersionControllerInternal getController() {
    // Looked up on every call rather than cached in this class.
    return BizRulesDependencies.getBizRulesVersionController();
  }

  /**
   * @deprecated
   */
  @Deprecated
  private static IRulePermissionProvider getPermissionProvider() {
    return BizRulesDependencies.getBizRulesComponentMapper().getPermissionProvider();
  }

}
