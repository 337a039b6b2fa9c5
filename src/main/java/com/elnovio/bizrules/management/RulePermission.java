package com.elnovio.bizrules.management;

import com.google.common.annotations.VisibleForTesting;
import com.elnovio.bizrules.domain.security.AbstractRulePermissionHandler;
import com.elnovio.bizrules.domain.security.ApproveRulePermissionHandler;
import com.elnovio.bizrules.domain.security.CreateRulePermissionHandler;
import com.elnovio.bizrules.domain.security.DeployRulePermissionHandler;
import com.elnovio.bizrules.domain.security.EditRulePermissionHandler;
import com.elnovio.bizrules.domain.security.ImportRulePermissionHandler;
import com.elnovio.bizrules.domain.security.ViewRulePermissionHandler;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.exception.InsufficientPermissionException;
import com.elnovio.pl.system.security.PermCheck;
import com.elnovio.pl.system.security.PermissionKey;

import entity.Rule;
import entity.RuleVersion;
import entity.User;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesComponentMapper;
import gw.bizrules.IRulePermissionProvider;
import gw.entity.IEntityType;
import gw.pl.util.Throw;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Permissions available for Rule entities.
 */
public enum RulePermission {

  /**
   * Can a user view the Rule Set node?
   */
  VIEW         ("view", new ViewRulePermissionHandler(),         (p) -> p == null ? null : p.getViewPermission()),

  /**
   * Can the user edit this Rule?
   */
  EDIT         ("edit", new EditRulePermissionHandler(),           (p) -> p == null ? null : p.getEditPermission()),

  /**
   * Can the user create a Rule?
   */
   CREATE       ("create", new CreateRulePermissionHandler(),       (p) -> p == null ? null : p.getEditPermission()),

  /**
   * Can the user delete this Rule?
   */
  DELETE       ("delete", new EditRulePermissionHandler(),         (p) -> p == null ? null : p.getEditPermission()),

  /**
   * Can the user deploy this Rule?
   */
  DEPLOY       ("deploy", new DeployRulePermissionHandler(),       (p) -> p == null ? null : p.getDeployPermission()),

  /**
   * Can the user import rules to this Rule Set?
   */
  IMPORT       ("import", new ImportRulePermissionHandler(),       (p) -> p == null ? null : p.getImportPermission()),

  /**
   * Can the user approve/reject this Rule for deployment?
   */
  APPROVE       ("approve", new ApproveRulePermissionHandler(),       (p) -> p == null ? null : p.getApprovePermission());

  /**
   * Lowercase label set by the constructor. It is a field, separate from the enum's name() method,
   * and is used here only to sort constants in the error message.
   */
  public final String name;
  /**
   * {@code _compatibility} picks the permission key offered by an {@link IRulePermissionProvider}, for compatibility
   * with permission checks made through the provider and {@link BizRulesVersionControllerInternal}.
   */
  @Deprecated
  private final Function<IRulePermissionProvider, PermissionKey> _compatibility;
  /**
   * DELETE reuses the same handler class as EDIT, and CREATE and DELETE both take the provider's
   * edit permission.
   */
  private final AbstractRulePermissionHandler _handler;
  /**
   * Null until initRulePermissionKeys runs, so getPermissionKey() throws NullPointerException
   * before then.
   */
  private static Map<RulePermission, PermissionKey> _rulePermissionKeys;

  RulePermission(String name, AbstractRulePermissionHandler handler, Function<IRulePermissionProvider, PermissionKey> compatibility) {
    this.name = name;
    this._compatibility = compatibility;
    this._handler = handler;
  }

  public PermissionKey getPermissionKey() {
    return getRulePermissionKey(this);
  }

  @Deprecated
  public PermissionKey getPermissionKey(IEntityType ruleType, BizRulesVersionControllerInternal versionController) {
    // The provider is consulted only for the controller's own rule type. A null provider or a null
    // provider key falls back to this constant's configured key.
    PermissionKey providerPermissionKey = ruleType.equals(versionController.getRuleType()) ? _compatibility.apply(getPermissionProvider()) : null;
    return providerPermissionKey != null ? providerPermissionKey : getPermissionKey();
  }

  @Deprecated
  public <E> E withPermissionCheck(RuleVersion ruleVersion, BizRulesVersionControllerInternal versionController, Supplier<E> function) {
    return withPermissionCheck(ruleVersion.getRule(), versionController, function);
  }

  /**
   * Performs a permission check on the given rule, using the type-specific implementation of a permission provider
   * to determine the applicable permission {@code key} to check, and then executes the function and clear.  A
   * permission check ensures that the action performed by the {@code function} is only permitted when the
   * current user has the specific {@code key} permission.
   *
   * @param rule   the rule being checked
   * @param function   the function to execute
   * @param <E>        the return type of the function
   * @return the return value of the function
   * @throws com.elnovio.pl.system.exception.InsufficientPermissionException
   *          thrown if the current user does not have the requisite permissions.
   */
  @Deprecated
  public <E> E withPermissionCheck(Rule rule, BizRulesVersionControllerInternal versionController, Supplier<E> function) {
     // The check runs before the try, so function never runs if it throws. The finally clears the
     // check state whether or not function throws.
     PermCheck.setAndCheck(rule, getPermissionKey(rule.getIntrinsicType(), versionController));
     try {
       return function.get();
     } finally {
       PermCheck.clear();
     }
  }

  /**
   * Performs a permission check on this entity type, using the type-specific implementation of a permission provider
   * to determine the applicable permission {@code key} to check, and then executes the function and clear.  A
   * permission check ensures that the action performed by the {@code function} is only permitted when the
   * current user has the specific {@code key} permission.
   *
   * @param ruleType   the rule subtype to check
   * @param function   the function to execute
   * @param <E>        the return type of the function
   * @return the return value of the function
   * @throws com.elnovio.pl.system.exception.InsufficientPermissionException
   *          thrown if the current user does not have the requisite permissions.
   */
  @Deprecated
  public <E> E withPermissionCheck(IEntityType ruleType, BizRulesVersionControllerInternal versionController, Supplier<E> function) {
    if (!PermCheck.isPermitted()) {
      // If we're already in a permission check at the correct positioning, can avoid unnecessary lookup
      User user = PLDependencies.getCommonDependencies().getCurrentUser();
      Throw.unless(user == null ? new InsufficientPermissionException(DisplayKey.get("Java.Permission.NoUserDefined"), getPermissionKey()) : null);
      if ( !hasPermission(ruleType, versionController)) {
        // The message comes from the same key hasPermission chose, provider key or default.
        throw new InsufficientPermissionException(getPermissionKey(ruleType, versionController).getExceptionMessage());
      }
    }

    // Set for the whole of function, so nested checks inside it see isPermitted() and skip the
    // lookup. The finally undoes it even when function throws.
    PermCheck.set();
    try {
      return function.get();
    }
    finally {
      PermCheck.clear();
    }
  }

  /**
   * Performs a permission check on this entity type, using the type-specific implementation of a permission provider
   * to determine the applicable permission {@code key} to check, and then executes the function and clear.  A
   * permission check ensures that the action performed by the {@code function} is only permitted when the
   * current user has the specific {@code key} permission.
   *
   * @param function   the function to execute
   * @param <E>        the return type of the function
   * @return the return value of the function
   * @throws com.elnovio.pl.system.exception.InsufficientPermissionException
   *          thrown if the current user does not have the requisite permissions.
   */
  public <E> E withPermissionCheck(Supplier<E> function) {
    // A null entity means only the plain configured key is checked, without a rule instance or
    // provider.
    PermCheck.setAndCheck(null, getPermissionKey());
    try {
      return function.get();
    }
    finally {
      PermCheck.clear();
    }
  }


  /**
   * Executes the {@code function} if the current user satisfies the specified {@code key} on <b>any</b> of the
   * rule subtypes, using the type-specific implementation of a permission provider to determine the applicable
   * permission {@code key} to check.
   *
   * @param function   the block to execute
   * @param <E>        the return type of the block
   * @throws com.elnovio.pl.system.exception.InsufficientPermissionException
   *          thrown if the current user does not have the requisite permissions.
   */
  @Deprecated
  public <E> E withAnyPermissionCheck(BizRulesVersionControllerInternal versionController, Supplier<E> function) {
    if (!PermCheck.isPermitted()) {
      // If we're already in a permission check at the correct positioning, can avoid unnecessary lookup
      User user = PLDependencies.getCommonDependencies().getCurrentUser();
      Throw.unless(user == null ? new InsufficientPermissionException(DisplayKey.get("Java.Permission.NoUserDefined"), getPermissionKey()) : null);
      if ( !hasAnyPermission(versionController) ) {
        throw new InsufficientPermissionException(getPermissionKey().getExceptionMessage());
      }
    }
    PermCheck.set();
    try {
      return function.get();
    }
    finally {
      PermCheck.clear();
    }
  }

  /**
   * Checks if the current user satisfies the specified {@code key} on <b>any</b> of the
   * rule subtypes, using the type-specific implementation of a permission provider to determine the applicable
   * permission {@code key} to check.
   *
   * @return {@code true} if the current user satisfies the specified {@code key} on <b>any</b> of the
   * rule subtypes
   */
  @Deprecated
  public boolean hasAnyPermission(BizRulesVersionControllerInternal versionController) {
    // Starts from the plain key, because a null rule skips the provider. Each concrete subtype is
    // then ORed in.
    boolean hasAny = hasPermission((Rule) null, versionController);

    // Abstract subtypes are skipped, and only leaf concrete subtypes are checked.
    for (IEntityType subtype : Rule.TYPE.get().getAllSubtypes()) {
      if (subtype.isAbstract()) {
        continue;
      }

      // A concrete rule subtype must not have further subtypes; such a subtype has to be declared abstract.
      if (!subtype.getImmediateSubtypes().isEmpty()) {
        throw new IllegalStateException("Cannot check permission for concrete rule subtype - " +
                                        subtype.getDisplayName_Entity() + " because it has another level of concrete subtypes defined. " +
                                        subtype.getDisplayName_Entity() + " should be changed to an abstract subtype.");
      }
      // The non-short-circuit |= keeps iterating after a match, so the subtype-structure check
      // above still covers every subtype.
      hasAny |= hasPermission(subtype, versionController);
    }

    return hasAny;
  }

  /**
   * Checks if the current user satisfies the specified {@code key} on the given rule subtype, using the
   * type-specific implementation of a permission provider to determine the applicable
   * permission {@code key} to check.
   *
   * @return {@code true} if the current user satisfies the specified {@code key} on the given rule subtype
   */
  @Deprecated
  public boolean hasPermission(IEntityType ruleType, BizRulesVersionControllerInternal versionController) {
    User user = PLDependencies.getCommonDependencies().getCurrentUser();

    // For any other rule type, or when the provider gives no key, the handler decides per subtype.
    // No entity is passed.
    if (ruleType.equals(versionController.getRuleType())) {
      PermissionKey permissionKey = _compatibility.apply(getPermissionProvider());
      if (permissionKey != null) {
        return permissionKey.hasPermission(user, null);
      }
    }

    return _handler.checkPermissionForSubtype(user, null, ruleType);
  }

  @Deprecated
  public boolean hasPermission(Rule rule, BizRulesVersionControllerInternal versionController) {
    User user = PLDependencies.getCommonDependencies().getCurrentUser();
    // A null rule uses the plain key and never consults the provider.
    PermissionKey permissionKey = rule != null ? getPermissionKey(rule.getIntrinsicType(), versionController) : getPermissionKey();

    return permissionKey.hasPermission(user, rule);
  }

  @Deprecated
  private static IRulePermissionProvider getPermissionProvider() {
    return BizRulesComponentMapper.getInstance().getPermissionProvider();
  }

  /**
   * Repeat calls with the same set of keys are ignored, and order and duplicates don't matter. Any
   * different set throws, so the map is fixed after the first call.
   */
  public static void initRulePermissionKeys(List<PermissionKey> permKeys) {
    if (_rulePermissionKeys != null) {
      if (_rulePermissionKeys.values().containsAll(permKeys) && permKeys.containsAll(_rulePermissionKeys.values())) return;
      throw new IllegalStateException("Cannot reset rule permission keys");
    }
    _rulePermissionKeys = constructRulePermissionToPermissionKeyMap(permKeys);
  }

  @VisibleForTesting
  static Map<RulePermission, PermissionKey> constructRulePermissionToPermissionKeyMap(List<PermissionKey> permKeys) {
    // Each key string, uppercased, must equal a constant name; for example, "deploy" gives DEPLOY.
    // An unknown key makes valueOf throw IllegalArgumentException. Two keys for the same constant
    // make toMap throw IllegalStateException.
    Map<RulePermission,PermissionKey> map = permKeys.stream().collect(Collectors.toMap(
      (pk) -> valueOf(pk.getKey().toUpperCase(Locale.ROOT)),
      Function.identity()));
    // All seven constants must be covered. A partial list throws and names the constants that were
    // found.
    if (!map.keySet().equals(new HashSet<>(Arrays.asList(values())))) {
      throw new IllegalArgumentException("Rule PermKeys need to specify _all_: " + Arrays.asList(values()) + " not just " +
                                         map.keySet().stream().sorted((rp1,rp2) -> rp1.name.compareTo(rp2.name)).collect(Collectors.toList()));
    }
    return map;
  }

  private static PermissionKey getRulePermissionKey(RulePermission key) {
    return _rulePermissionKeys.get(key);
  }
}
