/*
 * Grants deploy rights on a Rule by feeding deploy-specific permission sets into the base handler.
 * A Rule's intrinsic type picks the sets, and the user passes if any one set is fully granted.
 */
package com.elnovio.bizrules.domain.security;

import gw.api.locale.DisplayKey;
import gw.entity.IEntityType;

import java.util.Collection;

import typekey.SystemPermissionType;

public final class DeployRulePermissionHandler extends AbstractRulePermissionHandler
{
  @Override
  protected SystemPermissionType[][] getPermissionsForSubtype( IEntityType subtype )
  {
    return getBizRulesSecurityManager().getDeployPermissionsForRuleSubtype( subtype );
  }

  public Collection<SystemPermissionType> getRelatedPermissions()
  {
    return getBizRulesSecurityManager().getAllRelatedRuleDeployPermissions();
  }

  public String getDescription()
  {
    return "Permission to deploy Rules. A user can deploy Rules if they have deploy permission for the " +
           "specific Rule type.";
  }

  public String getExceptionMessage()
  {
    return DisplayKey.get( "BizRules.Permission.Error.CannotDeploy" );
  }

  @Override
  protected SystemPermissionType getDefaultPermissionForNullObj()
  {
    // Used only when hasPermission is given a null object, which it checks against this general
    // deploy permission.
    return SystemPermissionType.TC_RULEDEPLOY;
  }
}
