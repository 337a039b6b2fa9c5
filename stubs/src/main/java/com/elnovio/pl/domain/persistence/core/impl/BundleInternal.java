// Stand-in for the host platform, not module code: the internal view of a bundle.
package com.elnovio.pl.domain.persistence.core.impl;

import entity.KeyableBean;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;

import com.elnovio.commons.entity.BeanStatus;

import java.util.Collection;

/**
 * The internal view of a bundle: its beans by status, and eviction.
 */
public interface BundleInternal extends Bundle {

  /** The new beans (not removed). */
  Collection<KeyableBean> getInsertedBeans();

  /** The loaded beans that are changed or touched (not removed). */
  Collection<KeyableBean> getUpdatedBeans();

  /** What the commit would do with the bean with that ID; READONLY when nothing (or when it is not here). */
  BeanStatus getStatusInBundle(Key id);

  /** Drops the bean with that ID from the bundle, with its changes. */
  void evict(Key id);
}
