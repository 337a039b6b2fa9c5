package com.elnovio.bizrules.system.security;

import com.elnovio.pl.system.security.GWSecurityManager;

import gw.entity.IEntityType;

import java.util.Set;

import typekey.SystemPermissionType;

/**
 * This class defines permission management logic associated with BizRules.
 */
public interface BizRulesSecurityManager extends GWSecurityManager {

  /**
   * Get the {@link SystemPermissionType} sets related to viewing rules, based on rule subtype.  Each array consists
   * of a single {@code SystemPermissionType} if it is being applied all records of that subtype (via either edit or
   * view privileges).  If the user must have at least one of several permissions, that is
   * represented with each {@code SystemPermissionType} individually available to that user.  If the user must have
   * multiple permissions, that array consists of more than one {@code SystemPermissionType}.
   *
   * @param ruleSubtype a subtype of {@code Rule}
   * @return an array populated with arrays of SystemPermissionTypes
   */
  SystemPermissionType[][] getViewPermissionsForRuleSubtype(IEntityType ruleSubtype);

  /**
   * Get the {@link SystemPermissionType} sets related to editing rules, based on rule subtype.  Each array consists
   * of a single {@code SystemPermissionType} if it is being applied all records of that subtype (via either edit or
   * view privileges).  If the user must have at least one of several permissions, that is
   * represented with each {@code SystemPermissionType} individually available to that user.  If the user must have
   * multiple permissions, that array consists of more than one {@code SystemPermissionType}.
   *
   * @param ruleSubtype a subtype of {@code Rule}
   * @return an array populated with arrays of SystemPermissionTypes
   */
  SystemPermissionType[][] getEditPermissionsForRuleSubtype(IEntityType ruleSubtype);

  /**
   * Get the {@link SystemPermissionType} sets related to deploying rules, based on rule subtype.  Each array consists
   * of a single {@code SystemPermissionType} if it is being applied all records of that subtype (via either edit or
   * view privileges).  If the user must have at least one of several permissions, that is
   * represented with each {@code SystemPermissionType} individually available to that user.  If the user must have
   * multiple permissions, that array consists of more than one {@code SystemPermissionType}.
   *
   * @param ruleSubtype a subtype of {@code Rule}
   * @return an array populated with arrays of SystemPermissionTypes
   */
  SystemPermissionType[][] getDeployPermissionsForRuleSubtype(IEntityType ruleSubtype);

  /**
   * Get the {@link SystemPermissionType} sets related to importing rules, based on rule subtype.  Each array consists
   * of a single {@code SystemPermissionType} if it is being applied all records of that subtype (via either edit or
   * view privileges).  If the user must have at least one of several permissions, that is
   * represented with each {@code SystemPermissionType} individually available to that user.  If the user must have
   * multiple permissions, that array consists of more than one {@code SystemPermissionType}.
   *
   * @param ruleSubtype a subtype of {@code Rule}
   * @return an array populated with arrays of SystemPermissionTypes
   */
  SystemPermissionType[][] getImportPermissionsForRuleSubtype(IEntityType ruleSubtype);

  /**
   * Get the {@link SystemPermissionType} sets related to approving rules, based on rule subtype.  Each array consists
   * of a single {@code SystemPermissionType} if it is being applied all records of that subtype (via either edit or
   * view privileges).  If the user must have at least one of several permissions, that is
   * represented with each {@code SystemPermissionType} individually available to that user.  If the user must have
   * multiple permissions, that array consists of more than one {@code SystemPermissionType}.
   *
   * @param ruleSubtype a subtype of {@code Rule}
   * @return an array populated with arrays of SystemPermissionTypes
   */
  SystemPermissionType[][] getApprovePermissionsForRuleSubtype(IEntityType ruleSubtype);

  /**
   * Get a set containing all view permissions associated with all rule subtypes.
   *
   * @return a {@code Set} consisting of the union of all permission arrays returned from {@link BizRulesSecurityManager#getViewPermissionsForRuleSubtype}
   */
  Set<SystemPermissionType> getAllRelatedRuleViewPermissions();

  /**
   * Get a Set containing all edit permissions associated with all rule subtypes.
   *
   * @return a {@code Set} consisting of the union of all permission arrays returned from {@link BizRulesSecurityManager#getEditPermissionsForRuleSubtype}
   */
  Set<SystemPermissionType> getAllRelatedRuleEditPermissions();

  /**
   * Get a Set containing all deploy permissions associated with all rule subtypes.
   *
   * @return a {@code Set} consisting of the union of all permission arrays returned from {@link BizRulesSecurityManager#getDeployPermissionsForRuleSubtype}
   */
  Set<SystemPermissionType> getAllRelatedRuleDeployPermissions();

  /**
   * Get a Set containing all approve permissions associated with all rule subtypes.
   *
   * @return a {@code Set} consisting of the union of all permission arrays returned from {@link BizRulesSecurityManager#getApprovePermissionsForRuleSubtype}
   */
  Set<SystemPermissionType> getAllRelatedRuleApprovePermissions();

  /**
   * Get a Set containing all import permissions associated with all rule subtypes.
   *
   * @return a {@code Set} consisting of the union of all permission arrays returned from {@link BizRulesSecurityManager#getImportPermissionsForRuleSubtype}
   */
  Set<SystemPermissionType> getAllRelatedRuleImportPermissions();

}
