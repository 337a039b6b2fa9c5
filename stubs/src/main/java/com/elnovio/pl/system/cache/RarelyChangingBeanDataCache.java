// Stand-in for the host platform, not module code: a cache of state built from rarely changing beans.
package com.elnovio.pl.system.cache;

import gw.api.system.IntegerParameterKey;
import gw.entity.IEntityType;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.type.EntityTypeReference;

import com.elnovio.pl.domain.persistence.core.impl.EntityStore;
import com.elnovio.pl.system.dependency.Startable;

import java.util.Collection;
import java.util.Set;

/**
 * Holds a state built by {@link #createCacheState()} on first use and kept until {@link #flushCaches()} or until it
 * is older than the stale time (minutes, from the parameter). While started, every write to the store is passed to
 * {@link #cacheChanged(CacheChangeBatch)}, which flushes by default.
 */
public abstract class RarelyChangingBeanDataCache<S> implements Startable {

  private final EntityTypeReference<?> _type;
  private final IntegerParameterKey _staleMinutes;
  private final EntityStore.Listener _listener = this::rowsChanged;
  private S _state;
  private long _builtAt;
  private volatile boolean _started;
  private boolean _listening;

  protected RarelyChangingBeanDataCache(EntityTypeReference<?> type, IntegerParameterKey staleMinutes,
                                        boolean flushOnChange) {
    _type = type;
    _staleMinutes = staleMinutes;
  }

  /** Builds the state from the store. */
  protected abstract S createCacheState() throws Exception;

  /** Called after every write to the store while the cache is started; flushes the state by default. */
  protected void cacheChanged(CacheChangeBatch cacheChangeBatch) {
    flushCaches();
  }

  /** The entity type the cache is built from. */
  public IEntityType getEntityType() {
    return _type.get();
  }

  @Override
  public synchronized void start() {
    _started = true;
    if (!_listening) {
      EntityStore.get().addListener(_listener);
      _listening = true;
    }
  }

  @Override
  public synchronized void stop() {
    _started = false;
    flushCaches();
  }

  /** The state, built now if there is none or it is stale. */
  public synchronized S getCacheState() {
    if (!_listening) {
      EntityStore.get().addListener(_listener);
      _listening = true;
      _started = true;
    }
    if (_state == null || isStale()) {
      try {
        _state = createCacheState();
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      _builtAt = System.currentTimeMillis();
    }
    return _state;
  }

  /** Drops the state; the next {@link #getCacheState()} builds it again. */
  public synchronized void flushCaches() {
    _state = null;
  }

  private boolean isStale() {
    Integer minutes = _staleMinutes == null ? null : _staleMinutes.getValue();
    return minutes != null && minutes > 0 && System.currentTimeMillis() - _builtAt > minutes * 60_000L;
  }

  private void rowsChanged(Collection<Key> keys, Set<IEntityType> types) {
    if (_started) {
      cacheChanged(new CacheChangeBatch(types));
    }
  }
}
