/*
 * Grants import rights on a Rule by feeding import-specific permission sets into the base handler.
 * A Rule's intrinsic type picks the sets, and the user passes if any one set is fully granted.
 */
package com.elnovio.bizrules.domain.security;

import gw.api.locale.DisplayKey;
import gw.entity.IEntityType;

import java.util.Collection;

import typekey.SystemPermissionType;

public final class ImportRulePermissionHandler extends AbstractRulePermissionHandler
{
  @Override
  protected SystemPermissionType[][] getPermissionsForSubtype( IEntityType subtype )
  {
    return getBizRulesSecurityManager().getImportPermissionsForRuleSubtype( subtype );
  }

  public Collection<SystemPermissionType> getRelatedPermissions()
  {
    return getBizRulesSecurityManager().getAllRelatedRuleImportPermissions();
  }

  public String getDescription()
  {
    return "Permission to import Rules. A user can import Rules if they have import permission " +
           "for the specific Rule type.";
  }

  public String getExceptionMessage()
  {
    return DisplayKey.get( "BizRules.Permission.Error.CannotImport" );
  }

  @Override
  protected SystemPermissionType getDefaultPermissionForNullObj()
  {
    // Used only when hasPermission is given a null object, which it checks against this general
    // import permission.
    return SystemPermissionType.TC_RULEIMPORT;
  }
}
