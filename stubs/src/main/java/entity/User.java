// Stand-in for the host platform, not module code: the platform entity of a user.
package entity;

import gw.entity.IColumnPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import com.elnovio.pl.persistence.code.BeanBase;
import com.elnovio.pl.system.dependency.PLDependencies;

import typekey.SystemPermissionType;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A user: a name and the system permissions the user's roles grant (held as a comma-separated list of codes).
 */
public class User extends BeanBase {

  public static final EntityTypeReference<User> TYPE = new EntityTypeReference<>(User.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> USERNAME_PROP =
      TYPE.column("UserName", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> PERMISSIONS_PROP =
      TYPE.column("Permissions", String.class);

  /** The static helpers of the entity. */
  public static final class util {

    private util() {
    }

    /** The user the current thread works as. */
    public static User getCurrentUser() {
      return PLDependencies.getCommonDependencies().getCurrentUser();
    }
  }

  public User() {
    super();
  }

  public User(Bundle bundle) {
    super(bundle);
  }

  public String getUserName() {
    return (String) getFieldValue(USERNAME_PROP.get());
  }

  public void setUserName(String value) {
    setFieldValue(USERNAME_PROP.get(), value);
  }

  /** The codes of the system permissions the user's roles grant. */
  public Set<String> getPermissionCodes() {
    String permissions = (String) getFieldValue(PERMISSIONS_PROP.get());
    if (permissions == null || permissions.isEmpty()) {
      return Collections.emptySet();
    }
    return new LinkedHashSet<>(Arrays.asList(permissions.split(",")));
  }

  /** Grants the system permissions to the user. */
  public void grant(SystemPermissionType... permissions) {
    Set<String> codes = new LinkedHashSet<>(getPermissionCodes());
    for (SystemPermissionType permission : permissions) {
      codes.add(permission.getCode());
    }
    setFieldValue(PERMISSIONS_PROP.get(), String.join(",", codes));
  }

  /** Whether the user's roles grant the system permission. */
  public boolean hasPermission(SystemPermissionType permission) {
    return getPermissionCodes().contains(permission.getCode());
  }

  @Override
  public String toString() {
    return getUserName() != null ? getUserName() : super.toString();
  }
}
