/*
 * Grants view rights on a Rule by feeding view-specific permission sets into the base handler. A
 * Rule's intrinsic type picks the sets, and the user passes if any one set is fully granted.
 */
package com.elnovio.bizrules.domain.security;

import gw.api.locale.DisplayKey;
import gw.entity.IEntityType;

import java.util.Collection;

import typekey.SystemPermissionType;

public final class ViewRulePermissionHandler extends AbstractRulePermissionHandler
{
  @Override
  protected SystemPermissionType[][] getPermissionsForSubtype( IEntityType subtype )
  {
    return getBizRulesSecurityManager().getViewPermissionsForRuleSubtype( subtype );
  }

  public Collection<SystemPermissionType> getRelatedPermissions()
  {
    return getBizRulesSecurityManager().getAllRelatedRuleViewPermissions();
  }

  public String getDescription()
  {
    return "Permission to view a Rule. A user can view a Rule if they have view permission for the " +
           "specific Rule type.";
  }

  public String getExceptionMessage()
  {
    return DisplayKey.get( "BizRules.Permission.Error.CannotView" );
  }

  @Override
  protected SystemPermissionType getDefaultPermissionForNullObj()
  {
    // Used only when hasPermission is given a null object, which it checks against this general
    // view permission.
    return SystemPermissionType.TC_RULEVIEW;
  }
}
