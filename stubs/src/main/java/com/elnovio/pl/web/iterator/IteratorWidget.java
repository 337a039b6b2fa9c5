// Stand-in for the host platform, not module code: a list widget showing one row per value.
package com.elnovio.pl.web.iterator;

import com.elnovio.pl.web.config.PCFElement;

import gw.lang.reflect.IType;

import java.util.ArrayList;
import java.util.List;

/**
 * A list widget (iterator) showing one row per value of its element type. It records each request
 * to re-read its rows (a redraw), and holds the values of the rows the user ticked.
 */
public class IteratorWidget extends PCFElement {
  private final IType _elementType;
  private final List<Object> _checkedEntryValues = new ArrayList<>();
  private int _redrawCount;

  public IteratorWidget(String id, IType elementType) {
    super(id);
    _elementType = elementType;
  }

  public IType getElementType() {
    return _elementType;
  }

  /**
   * Makes the widget re-read its rows on the next render.
   */
  public void invalidateIteratorData() {
    _redrawCount++;
  }

  /**
   * How many times the widget was asked to re-read its rows.
   */
  public int getRedrawCount() {
    return _redrawCount;
  }

  /**
   * The values of the rows the user ticked.
   */
  @SuppressWarnings("rawtypes")
  public List getCheckedEntryValues() {
    return new ArrayList<>(_checkedEntryValues);
  }

  public void setCheckedEntryValues(List<?> values) {
    _checkedEntryValues.clear();
    _checkedEntryValues.addAll(values);
  }
}
