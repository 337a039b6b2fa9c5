/*
 * Grants edit rights on a Rule by feeding edit-specific permission sets into the base handler. A
 * Rule's intrinsic type picks the sets, and the user passes if any one set is fully granted.
 */
package com.elnovio.bizrules.domain.security;

import gw.api.locale.DisplayKey;
import gw.entity.IEntityType;

import java.util.Collection;

import typekey.SystemPermissionType;

public final class EditRulePermissionHandler extends AbstractRulePermissionHandler
{
  @Override
  protected SystemPermissionType[][] getPermissionsForSubtype( IEntityType subtype )
  {
    // The create handler reads these same sets, so changing them affects both editing and
    // creating.
    return getBizRulesSecurityManager().getEditPermissionsForRuleSubtype( subtype );
  }

  public Collection<SystemPermissionType> getRelatedPermissions()
  {
    return getBizRulesSecurityManager().getAllRelatedRuleEditPermissions();
  }

  public String getDescription()
  {
    return "Permission to edit a Rule. A user can edit a Rule if they have edit permission for the " +
           "specific Rule type.";
  }

  public String getExceptionMessage()
  {
    return DisplayKey.get( "BizRules.Permission.Error.CannotEdit" );
  }

  @Override
  protected SystemPermissionType getDefaultPermissionForNullObj()
  {
    return SystemPermissionType.TC_RULEEDIT;
  }
}
