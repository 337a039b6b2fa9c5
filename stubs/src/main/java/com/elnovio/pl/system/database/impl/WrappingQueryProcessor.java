// Stand-in for the host platform, not module code: a bean result that forwards to another one.
package com.elnovio.pl.system.database.impl;

import gw.api.database.BeanCacheControl;
import gw.api.database.IQueryBeanResult;
import gw.api.database.IQuerySelectColumn;
import gw.entity.IQueryablePropertyInfo;

import java.util.Iterator;

/**
 * A bean result that forwards to the result it wraps; subclasses add to it.
 */
public class WrappingQueryProcessor<T> implements IQueryBeanResult<T> {

  private final IQueryBeanResult<T> _wrapped;

  public WrappingQueryProcessor(IQueryBeanResult<T> wrapped) {
    _wrapped = wrapped;
  }

  @Override
  public Iterator<T> iterator() {
    return _wrapped.iterator();
  }

  @Override
  public int getCount() {
    return _wrapped.getCount();
  }

  @Override
  public int getCountLimitedBy(int limit) {
    return _wrapped.getCountLimitedBy(limit);
  }

  @Override
  public boolean isEmpty() {
    return _wrapped.isEmpty();
  }

  @Override
  public IQueryBeanResult<T> orderBy(IQueryablePropertyInfo property) {
    _wrapped.orderBy(property);
    return this;
  }

  @Override
  public IQueryBeanResult<T> orderBy(IQuerySelectColumn column) {
    _wrapped.orderBy(column);
    return this;
  }

  @Override
  public IQueryBeanResult<T> orderByDescending(IQueryablePropertyInfo property) {
    _wrapped.orderByDescending(property);
    return this;
  }

  @Override
  public T getFirstResult() {
    return _wrapped.getFirstResult();
  }

  @Override
  public <B extends T> B getAtMostOneRow() {
    return _wrapped.getAtMostOneRow();
  }

  @Override
  public void setCacheControl(BeanCacheControl cacheControl) {
    _wrapped.setCacheControl(cacheControl);
  }
}
