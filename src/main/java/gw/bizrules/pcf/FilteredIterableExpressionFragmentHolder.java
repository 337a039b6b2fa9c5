package gw.bizrules.pcf;

import com.google.common.collect.Lists;
import com.elnovio.bizrules.pcf.BizRulesCounters;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.FilteredIterableExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;
import gw.lang.reflect.java.JavaTypes;
import gw.util.Pair;

import java.util.List;
import java.util.Objects;

import typekey.RuleConditionType;

/**
 * Base type for expressions of the type for one element from a list or an array, only accepting elements that
 * meet a condition. This is for implementing templates of the following type: QUANTIFIER element COND in Iterable,
 * where QUANTIFIER is constant and known from the type of this object, COND is the condition and Iterable is the
 * iterable expression.
 *
 * @param <T> Type of the expression fragment
 */
public abstract class FilteredIterableExpressionFragmentHolder<T extends FilteredIterableExpressionFragment> extends ConditionExpressionFragmentHolder<T> {
  /**
   * Listener for the iterable holder: a new fragment is written back into the owning fragment and
   * replaces _iterableExprHolder, and a UI edit recomputes the type of the additional symbol.
   */
  private final FragmentChangeListener _iterableListener;
  private TextExpressionFragmentHolder _iterableExprHolder;
  /**
   * Pairs the iterable code last validated with its errors. invalidateCaches resets it to (null,
   * NO_ERRORS), so the next validation of any non-null code recomputes.
   */
  private Pair<String, String[]> _validationErrorsCache;
  /**
   * Condition type saved when the condition is disabled, so re-enabling restores it.
   */
  private RuleConditionType _lastType;

  FilteredIterableExpressionFragmentHolder(final T fragment, FragmentChangeListener fragmentListener, final GlobalRuleState state) {
    super(fragment, fragmentListener, state);
    _iterableListener = new FragmentChangeListener() {
      @Override
      public void newFragment(ExpressionFragmentHolder<?, ?> expressionFragmentHolder) {
        fragment.setIterableExpression(expressionFragmentHolder.getFragment());
        _iterableExprHolder = (TextExpressionFragmentHolder) expressionFragmentHolder;
      }

      @Override
      public void fragmentSetFromUI() {
        iterableExpressionChanged();
      }
    };
    // _iterableExprHolder is still null here, so the first holder starts with a null context
    // provider.
    initIterableHolder();
  }

  private void initIterableHolder() {
    // Read the provider before the holder is replaced, because the new holder has to inherit it.
    final RuleContextDefinitionProvider oldProvider = _iterableExprHolder == null ? null : _iterableExprHolder.getContextDefinitionProvider();
    _iterableExprHolder = new TextExpressionFragmentHolder(getFragment().getIterableExpression(), _iterableListener, getGlobalState());

    // the type of the iterable itself can be anything, so we want to use the base type of the type which the
    // filtered iterable fragment expects
    _iterableExprHolder.setConstrainedType(JavaTypes.OBJECT(), true);

    // keep the context of the previous iterable holder
    _iterableExprHolder.setContextDefinitionProvider(oldProvider, true);
  }

  @Override
  public IType getType() {
    return JavaTypes.NUMBER();
  }

  @Override
  public void contextDefinitionProviderChanged(RuleContextDefinitionProvider newContextDefProvider, boolean initializing) {
    // Super runs first so that getContextDefinitionProvider() already returns the new provider
    // when the element type is recomputed below.
    super.contextDefinitionProviderChanged(newContextDefProvider, initializing);
    _iterableExprHolder.setContextDefinitionProvider(newContextDefProvider, initializing);
    updateAdditionalSymbolTypeBasedOnIterableExpression(initializing);
  }

  /**
   * @return the fragment holder for the iterable
   */
  public TextExpressionFragmentHolder getIterableHolder() {
    return _iterableExprHolder;
  }

  private void iterableExpressionChanged() {
    updateAdditionalSymbolTypeBasedOnIterableExpression(false);
  }

  /**
   * The additional symbol takes the element type of the list or array, looked up in this holder's
   * context.
   */
  private void updateAdditionalSymbolTypeBasedOnIterableExpression(boolean initializing) {
    // figure out the type given to the additional symbol by looking at the element type of the iterable
    IType type = (InternalMethods.asExpressionFragmentInternal(_iterableExprHolder.getFragment())).getListOrArrayElementType(getContextDefinitionProvider());
    updateAdditionalSymbolType(type, initializing);
  }

  public String getIterableElementTypeDescription() {
    // display the type nicely if it matters
    return getFragment().getAdditionalSymbolName() == null ? null : DisplayKey.get("BizRules.FilteredIterableExpressionPopup.IterableElementTypeDescription", getFragment().getAdditionalSymbolName());
  }

  public String[] validateIterable() {
    return validateIterable(false);
  }

  private String[] validateIterable(boolean forceValidation) {
    // Validates only when errors are shown or validation is forced, and only once the popup was
    // viewed or the iterable is non-empty. Otherwise a skip is counted and NO_ERRORS is returned.
    if ((getGlobalState().getShowValidation() || forceValidation) && (_viewed || !InternalMethods.asExpressionFragmentInternal(getFragment().getIterableExpression()).isEmpty())) {
      // errors are cached per iterable code
      String code = _iterableExprHolder.getValue();
      // Objects.equals lets null code compare safely. A change to the code text is the only thing
      // that triggers recomputation.
      if (!Objects.equals(code, _validationErrorsCache.getFirst())) {
        BizRulesCounters.validation(FilteredIterableExpressionFragmentHolder.class.getSimpleName()).miss();
        String[] errors = InternalMethods.asFilteredIterableExpressionFragmentInternal(getFragment()).validateIterableExpression(getContextDefinitionProvider()).stream().toArray(String[]::new);
        _validationErrorsCache = Pair.make(code, errors);
      } else {
        BizRulesCounters.validation(FilteredIterableExpressionFragmentHolder.class.getSimpleName()).hit();
      }
      return _validationErrorsCache.getSecond();
    }
    BizRulesCounters.validation(FilteredIterableExpressionFragmentHolder.class.getSimpleName()).skip();
    return NO_ERRORS;
  }

  @Override
  protected void invalidateCaches() {
    super.invalidateCaches();
    _validationErrorsCache = Pair.make(null, NO_ERRORS);
  }

  @Override
  public void onCancel() {
    super.onCancel();
    // Rebuilds the holder from the fragment's iterable expression, dropping holder state but
    // keeping its context provider.
    initIterableHolder();
  }

  public String getConditionLabel(boolean isConditionDisabled) {
    String symbolName = getFragment().getAdditionalSymbolName();
    // Popup name P with the condition disabled gives "BizRules.P.ConditionLabel.AlwaysTrue".
    // Without a symbol, ".UnknownElementType" is appended after that.
    String localizationKey = "BizRules." + getPopupName() + ".ConditionLabel" + (isConditionDisabled ? ".AlwaysTrue" : "");
    // display the symbol name nicely if it matters
    return symbolName != null ? DisplayKey.get(localizationKey, symbolName) : DisplayKey.get(localizationKey + ".UnknownElementType");
  }

  public boolean isConditionDisabled() {
    return getFragment().getRuleCondition().getType() == RuleConditionType.TC_ALWAYSTRUE;
  }

  public void setConditionDisabled(boolean disabled) {
    RuleConditionType newType;
    if (disabled) {
      newType = RuleConditionType.TC_ALWAYSTRUE;
      _lastType = getFragment().getRuleCondition().getType();
    } else {
      // Falls back to TC_ALLAND when this holder never saved a type.
      newType = _lastType != null ? _lastType : RuleConditionType.TC_ALLAND;
    }
    getFragment().getRuleCondition().setType(newType);
  }

  @Override
  public boolean getHasErrorsInScope() {
    // Forces validation so that iterable errors count even while their display is switched off.
    return validateIterable(true).length > 0 || super.getHasErrorsInScope();
  }

  @Override
  protected String getEmptyParameterErrorDisplayKey() {
    return "BizRules.Validation.EmptyFilteredIterableFrag";
  }

  @Override
  protected String getErrorInParameterErrorDisplayKey(List<String> errors) {
    return "BizRules.Validation.FilteredIterableFragErrors";
  }

  @Override
  public final String getNestedText() {
    if (isEmpty()) {
      return null;
    }

    String iterableText = InternalMethods.asExpressionFragmentInternal(getFragment().getIterableExpression()).getDisplayText();
    String symbolName = getFragment().getAdditionalSymbolName();
    // Suffixes are appended in a fixed order. Fragment class F with no symbol and a disabled
    // condition gives "BizRules.F.NestedText.UnknownElementType.AlwaysTrue" with args [iterable].
    // With a symbol and a non-empty condition, the key is "BizRules.F.NestedText" with args
    // [symbol, iterable, condition].
    String localizationKey = "BizRules." + getFragment().getClass().getSimpleName() + ".NestedText";

    // display the symbol name nicely if it matters
    List<String> args = Lists.newArrayList();
    if (symbolName == null) {
      localizationKey += ".UnknownElementType";
    } else {
      args.add(symbolName);
    }
    args.add(iterableText);

    if (isConditionDisabled()) {
      localizationKey += ".AlwaysTrue";
    } else if (InternalMethods.asRuleConditionInternal(getFragment().getRuleCondition()).isEmpty()) {
      localizationKey += ".EmptyCondition";
    } else {
      args.add(getConditionDisplay());
    }

    return DisplayKey.get(localizationKey, args.stream().toArray(String[]::new));
  }

  @Override
  public final String getPopupLinkLabel() {
    return DisplayKey.get("BizRules.FilteredIterableExpressionFragment.PopupLink" + (isEmpty() ? ".Empty" : ""));
  }

  @Override
  public void pushPopup() {
    setPopupTitle(DisplayKey.get("BizRules." + getPopupName() + ".Title"));
    super.pushPopup();
  }

  @Override
  public void doPushPopupFromCommandParameter(RuleCommandParameterHolder paramHolder) {
    setPopupDescriptionText(DisplayKey.get("BizRules.FilteredIterableExpressionPopup.CommandParameter.Description", paramHolder.getParameterLabel()));
    super.doPushPopupFromCommandParameter(paramHolder);
  }
}
