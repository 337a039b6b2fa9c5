// Stand-in for the host platform, not module code: loads committed beans by key.
package com.elnovio.pl.system.dependency;

import entity.KeyableBean;

import gw.pl.persistence.core.Key;

import java.util.List;

/**
 * Loads committed beans by their keys, read-only.
 */
public interface EntitySource {
  /**
   * The beans of the given keys, in the order of the keys; a key whose bean no longer exists gives no element.
   */
  List<? extends KeyableBean> loadBeans(List<Key> keys);
}
