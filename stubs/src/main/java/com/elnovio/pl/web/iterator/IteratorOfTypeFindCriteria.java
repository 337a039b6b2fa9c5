// Stand-in for the host platform, not module code: finds list widgets by row type.
package com.elnovio.pl.web.iterator;

import com.elnovio.pl.web.config.PCFElement;
import com.elnovio.pl.web.config.find.PCFElementFindCriteria;

import gw.lang.reflect.IType;

/**
 * Matches the iterator widgets whose rows are of the given type.
 */
public class IteratorOfTypeFindCriteria implements PCFElementFindCriteria {
  private final IType _rowType;

  public IteratorOfTypeFindCriteria(IType rowType) {
    _rowType = rowType;
  }

  @Override
  public boolean matches(PCFElement element) {
    return element instanceof IteratorWidget && _rowType.equals(((IteratorWidget) element).getElementType());
  }
}
