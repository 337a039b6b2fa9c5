/*
 * Holder for a date fragment. It reports java.util.Date as its type and date as its input mode,
 * and reads and writes its value directly through the fragment's date field.
 */
package gw.bizrules.pcf;

import entity.DateExpressionFragment;

import gw.lang.reflect.IType;
import gw.lang.reflect.java.JavaTypes;

import java.util.Date;

public class DateExpressionFragmentHolder extends ExpressionFragmentHolder<DateExpressionFragment, Date> {

  DateExpressionFragmentHolder(DateExpressionFragment fragment, FragmentChangeListener fragmentListener, GlobalRuleState state) {
    super(fragment, fragmentListener, state);
  }

  @Override
  public IType getType() {
    return JavaTypes.DATE();
  }

  /**
   * Switching to date mode returns this holder itself rather than building a new one.
   */
  @Override
  protected DateExpressionFragmentHolder switchToDate() {
    return this;
  }

  @Override
  public ExpressionInputMode getMode() {
    return ExpressionInputMode.date;
  }

  @Override
  public void setValue(Date value) {
    getFragment().setDateValue(value);
  }

  @Override
  public Date getValue() {
    return getFragment().getDateValue();
  }

}
