/*
 * Grants approve rights on a Rule by feeding approve-specific permission sets into the base
 * handler. For a Rule, the sets for its intrinsic type are checked, and the user passes if every
 * permission in any one set is granted.
 */
package com.elnovio.bizrules.domain.security;

import gw.api.locale.DisplayKey;
import gw.entity.IEntityType;

import java.util.Collection;

import typekey.SystemPermissionType;

public final class ApproveRulePermissionHandler extends AbstractRulePermissionHandler
{
  @Override
  protected SystemPermissionType[][] getPermissionsForSubtype( IEntityType subtype )
  {
    return getBizRulesSecurityManager().getApprovePermissionsForRuleSubtype( subtype );
  }

  public Collection<SystemPermissionType> getRelatedPermissions()
  {
    return getBizRulesSecurityManager().getAllRelatedRuleApprovePermissions();
  }

  public String getDescription()
  {
    return "Permission to approve Rules. A user can approve Rules if they have approve permission " +
           "for the specific Rule type.";
  }

  public String getExceptionMessage()
  {
    return DisplayKey.get( "BizRules.Permission.Error.CannotApprove" );
  }

  @Override
  protected SystemPermissionType getDefaultPermissionForNullObj()
  {
    // Used only when hasPermission is given a null object; the check then runs against a null
    // object, so the general approve permission alone decides the result.
    return SystemPermissionType.TC_RULEAPPROVE;
  }
}
