/*
 * Decides whether a user may create a Rule, but is handed an entity type instead of a Rule bean. A
 * null argument falls back to the general rule-edit permission. A type assignable to Rule is
 * checked against the same edit permission sets that the edit handler uses. Anything else is
 * rejected with an exception.
 */
package com.elnovio.bizrules.domain.security;

import com.elnovio.pl.system.internal.InternalMethods;

import entity.Rule;
import entity.User;

import gw.api.locale.DisplayKey;
import gw.api.util.TypeUtil;
import gw.entity.IEntityType;

import java.util.Collection;

import typekey.SystemPermissionType;

public final class CreateRulePermissionHandler extends AbstractRulePermissionHandler
{
  @Override
  public boolean hasPermission( User user, Object obj )
  {
    if( user == null )
    {
      return false;
    }

    if ( obj == null )
    {
      SystemPermissionType defaultPermission = getDefaultPermissionForNullObj();
      return defaultPermission != null ? InternalMethods.asUserInternal( user ).hasCustomPermission( null, defaultPermission ) : false;
    }
    else if ( obj instanceof IEntityType && TypeUtil.isNominallyOrStructurallyAssignable( Rule.TYPE.get(), (IEntityType) obj ) )
    {
      // There is no bean to check against here, so null is passed as the object. The permission
      // sets come from the type itself: for a Rule subtype, the user passes if any one of its edit
      // sets is fully granted.
      return checkPermissionForSubtype( user, null, (IEntityType) obj );
    }
    else
    {
      // A Rule bean also lands here, because only types assignable to Rule are accepted.
      throw new IllegalArgumentException( "The " + getPermissionHandlerName() + " can " +
                                          "only be invoked with a parameter of Rule Type." );
    }
  }

  @Override
  protected SystemPermissionType[][] getPermissionsForSubtype( IEntityType subtype )
  {
    return getBizRulesSecurityManager().getEditPermissionsForRuleSubtype( subtype );
  }

  public Collection<SystemPermissionType> getRelatedPermissions()
  {
    return getBizRulesSecurityManager().getAllRelatedRuleEditPermissions();
  }

  public String getDescription()
  {
    return "Permission to create a Rule. A user can create a Rule if they have edit permission " +
           "for the specific Rule type.";
  }

  public String getExceptionMessage()
  {
    return DisplayKey.get( "BizRules.Permission.Error.CannotCreate" );
  }

  @Override
  protected SystemPermissionType getDefaultPermissionForNullObj()
  {
    // This is the same fallback as the edit handler, so creating with no type needs only general
    // edit rights.
    return SystemPermissionType.TC_RULEEDIT;
  }
}
