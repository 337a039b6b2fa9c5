/*
 * Holder for a count fragment. It inherits its filtering behaviour from the filtered-iterable
 * superclass and sets only its input mode, its popup name and a label whose display key gains
 * ".Empty" when the fragment is empty.
 */
package gw.bizrules.pcf;

import entity.CountExpressionFragment;

import gw.api.locale.DisplayKey;

public class CountExpressionFragmentHolder extends FilteredIterableExpressionFragmentHolder<CountExpressionFragment> {

  CountExpressionFragmentHolder(CountExpressionFragment fragment, FragmentChangeListener fragmentListener, GlobalRuleState state) {
    super(fragment, fragmentListener, state);
  }

  @Override
  protected CountExpressionFragmentHolder switchToCount() {
    return this;
  }

  @Override
  public ExpressionInputMode getMode() {
    return ExpressionInputMode.count;
  }

  @Override
  protected String getPopupName() {
    return "CountExpressionPopup";
  }

  @Override
  public String getLabel() {
    return DisplayKey.get("BizRules.CountExpressionFragment.Label" + (isEmpty() ? ".Empty" : ""));
  }


}
