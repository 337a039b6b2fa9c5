/*
 * Edits a sum expression fragment and the nested numeric transform expression whose values it adds
 * up. A text holder for the transform is constrained to the Number type and writes any replacement
 * back into the fragment through its own listener. Transform errors are cached together with the
 * expression text they came from. Repeat checks return the cached errors until the text changes or
 * the context provider changes. Cancelling rebuilds the nested holder from the fragment while
 * keeping its provider.
 */
package gw.bizrules.pcf;

import com.elnovio.bizrules.pcf.BizRulesCounters;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.SumExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.java.JavaTypes;
import gw.util.Pair;

import java.util.Objects;

public class SumExpressionFragmentHolder extends FilteredIterableExpressionFragmentHolder<SumExpressionFragment> {
  private final FragmentChangeListener _numericTransformListener;
  private       TextExpressionFragmentHolder _numericTransformExprHolder;

  //this holds the errors on the numeric expression and the string of the numeric expression so we can tell if they change
  private Pair<String, String[]> _validationErrorsCache;

  SumExpressionFragmentHolder(final SumExpressionFragment fragment, FragmentChangeListener fragmentListener, GlobalRuleState state) {
    super(fragment, fragmentListener, state);

    _numericTransformListener = new FragmentChangeListener(){
        public void newFragment(ExpressionFragmentHolder<?,?> holder) {
          fragment.setNumericTransformExpression(holder.getFragment());
          _numericTransformExprHolder = (TextExpressionFragmentHolder) holder;
        }

        public void fragmentSetFromUI() {
          // nothing to do
        }
      };

    initNumericTransformHolder();
  }

  /**
   * Carries the previous holder's provider over to the new holder; on the first call from the
   * constructor there is no previous holder, so null is passed.
   */
  private void initNumericTransformHolder(){
    RuleContextDefinitionProvider oldProvider = _numericTransformExprHolder == null? null: _numericTransformExprHolder.getContextDefinitionProvider();
    _numericTransformExprHolder = new TextExpressionFragmentHolder(getFragment().getNumericTransformExpression(), _numericTransformListener, getGlobalState());
    _numericTransformExprHolder.setConstrainedType(JavaTypes.NUMBER(), true);
    _numericTransformExprHolder.setContextDefinitionProvider(oldProvider, true);
  }

  @Override
  protected SumExpressionFragmentHolder switchToSum() {
    return this;
  }

  public ExpressionInputMode getMode() {
    return ExpressionInputMode.sum;
  }

  @Override
  protected void mergedContextProviderChanged(RuleContextDefinitionProvider mergedProvider, boolean initializing) {
    super.mergedContextProviderChanged(mergedProvider, initializing);
    // The nested holder follows the merged provider, and cached errors are dropped because they
    // were computed against the old context.
    _numericTransformExprHolder.setContextDefinitionProvider(mergedProvider, initializing);
    invalidateCaches();
  }

  public TextExpressionFragmentHolder getNumericTransformHolder() {
    return _numericTransformExprHolder;
  }

  public String[] validateNumericTransform() {
    return validateNumericTransform(false);
  }

  private String[] validateNumericTransform(boolean forceValidation) {
    // Validates only when validation is shown or forced, and the fragment has been viewed or the
    // transform has text. Example: the cache holds text "x" with one error. Asking again with "x"
    // counts a hit and returns that error; asking with "x + 1" counts a miss and revalidates.
    if ((getGlobalState().getShowValidation() || forceValidation) && (_viewed || !InternalMethods.asExpressionFragmentInternal(getFragment().getNumericTransformExpression()).isEmpty())) {
      String code = _numericTransformExprHolder.getValue();
      if (!Objects.equals(code, _validationErrorsCache.getFirst())) {
        //when the validationCache's code text doesn't match the current code text, we're not using the cache!
        BizRulesCounters.validation("RuleConditionLineHolder").miss();
        String[] errors = InternalMethods.asSumExpressionFragmentInternal(getFragment()).validateNumericTransformationExpression(getMergedContextProvider()).stream().toArray(String[]::new);
        _validationErrorsCache = Pair.make(code, errors);
      } else {
        BizRulesCounters.validation("RuleConditionLineHolder").hit();
      }
      return _validationErrorsCache.getSecond();
    } else {
        BizRulesCounters.validation("RuleConditionLineHolder").skip();
        return NO_ERRORS;
    }
  }

  @Override
  protected String getPopupName() {
    return "SumExpressionPopup";
  }

  @Override
  protected void invalidateCaches() {
    super.invalidateCaches();
    // A null cached text forces a recompute on the next validation, unless the current text is
    // also null; in that case no errors are returned.
    _validationErrorsCache = Pair.make(null, NO_ERRORS);
  }

  @Override
  public void onCancel() {
    super.onCancel();
    // Rebuilding after the parent's cancel discards edits made in the transform holder.
    initNumericTransformHolder();
  }

  @Override
  public boolean getHasErrorsInScope() {
    // Forces transform validation regardless of display settings, then checks the inherited scope.
    return validateNumericTransform(true).length > 0 || super.getHasErrorsInScope();
  }

  @Override
  public String getLabel() {
    // Returns null when there is no fragment. An empty sum gets the empty label; otherwise the
    // label includes the transform's display text.
    if (getFragment() == null) {
      return null;
    } else {
      return InternalMethods.asExpressionFragmentInternal(getFragment()).isEmpty()?
          DisplayKey.get("BizRules.SumExpressionFragment.Label.Empty"):
          DisplayKey.get("BizRules.SumExpressionFragment.Label", InternalMethods.asExpressionFragmentInternal(getFragment().getNumericTransformExpression()).getDisplayText());
    }
  }
}
