// Stand-in for the host platform, not module code: a bean result over a list.
package com.elnovio.pl.system.database.impl;

import gw.api.database.BeanCacheControl;
import gw.api.database.IQueryBeanResult;
import gw.api.database.IQuerySelectColumn;
import gw.api.database.MultipleMatchesException;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IQueryablePropertyInfo;
import gw.lang.reflect.IType;
import gw.pl.persistence.core.Bean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A bean result over a list of beans of the element type; orderings sort a copy of the list.
 */
public class ListQueryProcessor<T> implements IQueryBeanResult<T> {

  private final List<T> _elements;
  private final IType _elementType;
  private final List<Comparator<T>> _orderings = new ArrayList<>();

  public ListQueryProcessor(List<T> elements, IType elementType) {
    _elements = elements;
    _elementType = elementType;
  }

  /** The type of the elements. */
  public IType getElementType() {
    return _elementType;
  }

  private List<T> elements() {
    List<T> elements = new ArrayList<>(_elements);
    for (int i = _orderings.size() - 1; i >= 0; i--) {
      elements.sort(_orderings.get(i));
    }
    return elements;
  }

  @Override
  public Iterator<T> iterator() {
    return elements().iterator();
  }

  @Override
  public int getCount() {
    return _elements.size();
  }

  @Override
  public int getCountLimitedBy(int limit) {
    return Math.min(_elements.size(), limit);
  }

  @Override
  public boolean isEmpty() {
    return _elements.isEmpty();
  }

  @Override
  public IQueryBeanResult<T> orderBy(IQueryablePropertyInfo property) {
    _orderings.add(ordering(List.of((IEntityPropertyInfo) property)));
    return this;
  }

  @Override
  public IQueryBeanResult<T> orderBy(IQuerySelectColumn column) {
    _orderings.add(ordering(column.getQueryColumnBeanPath().getPath()));
    return this;
  }

  @Override
  public IQueryBeanResult<T> orderByDescending(IQueryablePropertyInfo property) {
    _orderings.add(ordering(List.of((IEntityPropertyInfo) property)).reversed());
    return this;
  }

  private Comparator<T> ordering(List<IEntityPropertyInfo> path) {
    return (left, right) -> Values.ORDER.compare(valueOfPath(left, path), valueOfPath(right, path));
  }

  private static Object valueOfPath(Object element, List<IEntityPropertyInfo> path) {
    Object current = element;
    for (IEntityPropertyInfo property : path) {
      if (current == null) {
        return null;
      }
      current = ((Bean) current).getFieldValue(property);
    }
    return current;
  }

  @Override
  public T getFirstResult() {
    Iterator<T> elements = iterator();
    return elements.hasNext() ? elements.next() : null;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <B extends T> B getAtMostOneRow() {
    if (_elements.size() > 1) {
      throw new MultipleMatchesException("Expected at most one row, but found " + _elements.size());
    }
    return _elements.isEmpty() ? null : (B) _elements.get(0);
  }

  @Override
  public void setCacheControl(BeanCacheControl cacheControl) {
    // The beans are already loaded.
  }
}
