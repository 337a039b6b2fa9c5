// Stand-in for the host platform, not module code: finds widgets by id and class.
package com.elnovio.pl.web.config.find;

import com.elnovio.pl.web.config.PCFElement;

/**
 * Matches the widgets with the given id that are instances of the given class.
 */
public class PCFElementByIdAndClassCriteria implements PCFElementFindCriteria {
  private final String _id;
  private final Class<?> _elementClass;

  public PCFElementByIdAndClassCriteria(String id, Class<?> elementClass) {
    _id = id;
    _elementClass = elementClass;
  }

  @Override
  public boolean matches(PCFElement element) {
    return _id.equals(element.getId()) && _elementClass.isInstance(element);
  }
}
