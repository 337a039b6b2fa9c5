// Stand-in for the host platform, not module code: a live list over an owner's array, ordered by a column.
package com.elnovio.commons.metadata.collections;

import entity.KeyableBean;
import gw.entity.IArrayPropertyInfo;
import gw.entity.IColumnPropertyInfo;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;

/**
 * A live list over the owner's array, in the order of an integer order column (then ID). Adding sets the
 * element's foreign key to the owner; removing removes the element; every change renumbers the order column
 * 0, 1, 2, ... Iteration goes over a snapshot, so elements may be removed while iterating.
 */
public class BeanArrayList<E extends KeyableBean> extends AbstractList<E> {

  private final KeyableBean _owner;
  private final IArrayPropertyInfo _array;
  private final IColumnPropertyInfo _orderColumn;

  public BeanArrayList(KeyableBean owner, IArrayPropertyInfo array, IColumnPropertyInfo orderColumn) {
    _owner = owner;
    _array = array;
    _orderColumn = orderColumn;
  }

  @SuppressWarnings("unchecked")
  private List<E> elements() {
    List<E> elements = new ArrayList<>();
    for (Object element : (Object[]) _owner.getFieldValue(_array)) {
      elements.add((E) element);
    }
    elements.sort(Comparator.<E, Integer>comparing(element -> order(element),
                                                   Comparator.nullsLast(Comparator.naturalOrder()))
                      .thenComparing(element -> element.getID().getValue()));
    return elements;
  }

  private Integer order(E element) {
    Object value = element.getFieldValue(_orderColumn);
    return value == null ? null : ((Number) value).intValue();
  }

  private void renumber(List<E> elements) {
    for (int i = 0; i < elements.size(); i++) {
      E element = elements.get(i);
      Integer order = order(element);
      if (order == null || order != i) {
        element.setFieldValue(_orderColumn, i);
      }
    }
  }

  @Override
  public E get(int index) {
    return elements().get(index);
  }

  @Override
  public int size() {
    return elements().size();
  }

  @Override
  public Iterator<E> iterator() {
    return elements().iterator();
  }

  @Override
  public Spliterator<E> spliterator() {
    return elements().spliterator();
  }

  @Override
  public Object[] toArray() {
    return elements().toArray();
  }

  @Override
  public boolean add(E element) {
    add(size(), element);
    return true;
  }

  @Override
  public void add(int index, E element) {
    List<E> elements = elements();
    elements.remove(element);
    element.setFieldValue(_array.getArrayForeignKey(), _owner);
    elements.add(index, element);
    renumber(elements);
  }

  @Override
  public E remove(int index) {
    List<E> elements = elements();
    E element = elements.remove(index);
    element.remove();
    renumber(elements);
    return element;
  }

  @Override
  public boolean remove(Object element) {
    List<E> elements = elements();
    int index = elements.indexOf(element);
    if (index < 0) {
      return false;
    }
    remove(index);
    return true;
  }

  @Override
  public void clear() {
    for (E element : elements()) {
      element.remove();
    }
  }

  /** Moves the element at index {@code from} to index {@code to}, the others shifting, and renumbers. */
  public void move(int from, int to) {
    List<E> elements = elements();
    E element = elements.remove(from);
    elements.add(to, element);
    renumber(elements);
  }

  @Override
  public String toString() {
    return Arrays.toString(elements().toArray());
  }
}
