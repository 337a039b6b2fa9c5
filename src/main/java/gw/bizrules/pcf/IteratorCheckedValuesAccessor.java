/*
 * Finds an iterator widget by id and class under a PCF location's widget, then exposes that
 * widget's checked entry values as a typed list and passes on requests to invalidate its data. The
 * returned list is a Collections.checkedList view, so adding an element of another class through
 * it throws ClassCastException, while elements already present are not checked.
 */
package gw.bizrules.pcf;

import com.elnovio.pl.web.config.PCFTypeUtil;
import com.elnovio.pl.web.config.find.PCFElementByIdAndClassCriteria;
import com.elnovio.pl.web.config.find.PCFElementFindUtil;
import com.elnovio.pl.web.iterator.IteratorWidget;

import java.util.Collections;
import java.util.List;

import pcf.api.Location;

@Deprecated
public class IteratorCheckedValuesAccessor<T> {

  private final IteratorWidget _iteratorWidget;
  private final Class<T> _elementClass;

  /**
   * The widget is looked up once, here; each later call reuses this reference.
   */
  private IteratorCheckedValuesAccessor(Location location, String iteratorId, Class<T> elementClass) {
    _iteratorWidget = (IteratorWidget)PCFElementFindUtil.findDescendantByCriteria(
      PCFTypeUtil.getLocationWidget(location),
      new PCFElementByIdAndClassCriteria(iteratorId, IteratorWidget.class));
    _elementClass = elementClass;
  }

  public static <T> IteratorCheckedValuesAccessor<T> create(Location location, String iteratorId, Class<T> elementClass) {
    return new IteratorCheckedValuesAccessor<T>(location, iteratorId, elementClass);
  }

  public List<T> getCheckedValues() {
    return Collections.checkedList(_iteratorWidget.getCheckedEntryValues(), _elementClass);
  }

  public void invalidateIteratorData() {
    _iteratorWidget.invalidateIteratorData();
  }
}
