package com.elnovio.bizrules.domain.security;

import com.elnovio.bizrules.system.security.BizRulesSecurityManager;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.internal.InternalMethods;
import com.elnovio.pl.system.security.OptionalObjectPermissionHandler;
import com.elnovio.pl.system.security.impl.AbstractPermissionHandler;

import entity.Rule;
import entity.User;

import gw.entity.IEntityType;
import gw.pl.persistence.core.Bean;

import typekey.SystemPermissionType;

/**
 * Abstract base for Rule security permission handlers. For simple rules only pass in details down the chain.
 */
public abstract class AbstractRulePermissionHandler extends AbstractPermissionHandler implements OptionalObjectPermissionHandler
{
  public boolean hasPermission( User user, Object obj )
  {
    // A null user is always denied, before any permission lookup happens.
    if( user == null )
    {
      return false;
    }

    // With no object, one system-wide permission chosen by the subclass decides. The base default
    // is null, which always denies.
    if ( obj == null )
    {
      SystemPermissionType defaultPermission = getDefaultPermissionForNullObj();
      return defaultPermission != null ? InternalMethods.asUserInternal( user ).hasCustomPermission( null, defaultPermission ) : false;
    }
    else if ( !(obj instanceof Rule) )
    {
      // A non-Rule argument is a caller error rather than a denial, so it throws instead of
      // returning false.
      throw new IllegalArgumentException( "The " + getPermissionHandlerName() + " can " +
                                          "only be invoked on a Rule bean" );
    }
    else
    {
      return checkPermissionForSubtype( user, obj, ((Bean) obj).getIntrinsicType() );
    }
  }

  /**
   * For a given subclass of Rule, verifies the user has all permissions required by any one individual set.
   *
   * @param user    The user to check.
   * @param obj     The object on which to check the user's security.  Must be a Rule (or a subtype thereof).
   * @return True if the user has any of the permissions, false otherwise
   */
  public boolean checkPermissionForSubtype( User user, Object obj, IEntityType ruleType )
  {
    // The result is an OR of ANDs. For example, {{A,B},{C}} passes with both A and B, or with C
    // alone.
    SystemPermissionType[][] allPerms = getPermissionsForSubtype( ruleType );
    return checkPermissions( user, obj, allPerms );
  }

  protected abstract SystemPermissionType[][] getPermissionsForSubtype( IEntityType subtype );

  /**
   * Checks any one of the given permission sets.
   * @return true if user has each permission in any of the sets given
   */
  private boolean checkPermissions( User user, Object obj, SystemPermissionType[][] allPerms )
  {
    // An empty outer array always denies. An empty inner set grants at once, because no permission
    // in it can fail.
    for ( SystemPermissionType[] perms : allPerms )
    {
      boolean hasPermission = true;
      for ( SystemPermissionType perm : perms )
      {
        if ( !InternalMethods.asUserInternal( user ).hasCustomPermission( obj, perm ) )
        {
          hasPermission = false;
          break;
        }
      }

      if ( hasPermission )
      {
        return true;
      }
    }
    return false;
  }

  protected String getPermissionHandlerName()
  {
    return this.getClass().getCanonicalName();
  }

  protected final BizRulesSecurityManager getBizRulesSecurityManager()
  {
    return (BizRulesSecurityManager) PLDependencies.getGWSecurityManager();
  }

  /**
   * Returning null here means a null object is always denied.
   */
  protected SystemPermissionType getDefaultPermissionForNullObj()
  {
    return null;
  }
}
