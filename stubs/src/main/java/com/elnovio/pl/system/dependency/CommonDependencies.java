// Stand-in for the host platform, not module code: the current user and the entity source.
package com.elnovio.pl.system.dependency;

import com.elnovio.pl.system.bundle.ReadOnlyBundle;

import entity.KeyableBean;
import entity.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Services shared by every module: the user the current thread acts for, and the entity source (by default
 * the committed beans of the shared read-only bundle).
 */
public class CommonDependencies {
  private final ThreadLocal<User> _currentUser = new ThreadLocal<>();
  private volatile User _defaultUser;
  private volatile EntitySource _entitySource = CommonDependencies::loadCommittedBeans;

  /**
   * The user set for this thread, or else the default user (null if none is set).
   */
  public User getCurrentUser() {
    User user = _currentUser.get();
    return user != null ? user : _defaultUser;
  }

  /**
   * Sets the user this thread acts for; null clears it.
   */
  public void setCurrentUser(User user) {
    if (user == null) {
      _currentUser.remove();
    } else {
      _currentUser.set(user);
    }
  }

  /**
   * Sets the user of threads that have none of their own.
   */
  public void setDefaultUser(User user) {
    _defaultUser = user;
  }

  /**
   * The default entity source: the committed beans, as the shared read-only bundle holds them.
   */
  private static List<? extends KeyableBean> loadCommittedBeans(List<gw.pl.persistence.core.Key> keys) {
    ReadOnlyBundle bundle = ReadOnlyBundle.getSharedInstance();
    List<KeyableBean> beans = new ArrayList<>(keys.size());
    for (gw.pl.persistence.core.Key key : keys) {
      KeyableBean bean = bundle.loadBean(key);
      if (bean != null) {
        beans.add(bean);
      }
    }
    return beans;
  }

  public EntitySource getEntitySource() {
    return _entitySource;
  }

  public void setEntitySource(EntitySource entitySource) {
    _entitySource = entitySource;
  }
}
