/*
 * Base for holders of fragments that wrap a whole nested condition, edited in a popup through a
 * nested `ConditionBuilderController` over the fragment's rule condition. Context provider changes
 * are merged with the fragment's own symbols and passed down to that controller. The `_viewed`
 * flag, set by commit, cancel or `markViewed`, rebuilds the controller, since the controller fixes
 * its viewed flag at construction. Errors shown in the UI come from the fragment being empty or
 * failing deep validation.
 */
package gw.bizrules.pcf;

import com.google.common.collect.ImmutableList;
import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;
import com.elnovio.bizrules.pcf.ReflectivePopupPusher;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.CodeExpressionFragment;
import entity.ConditionExpressionFragment;
import entity.ExpressionFragment;
import entity.GosuTemplateExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;
import gw.util.Pair;

import java.util.Collections;
import java.util.List;

import pcf.api.Location;

public abstract class ConditionExpressionFragmentHolder<T extends ConditionExpressionFragment>
        extends ExpressionFragmentHolder<T, Object>
        implements NestedInputConfig, ScopedValidatable {

  private ConditionBuilderController _nestedController;
  private String _popupTitle;
  private String _popupDescriptionText;

  /**
   * Starts false, so validation of an untouched empty condition stays quiet until the user has
   * opened it.
   */
  protected boolean _viewed = false;

  ConditionExpressionFragmentHolder(T fragment, FragmentChangeListener fragmentListener, GlobalRuleState state) {
    super(fragment, fragmentListener, state);
    initNestedController();
  }


  /**
   * Carries the previous controller's provider over with `initializing` true, so rebuilding does
   * not run the non-initializing provider updates again. The new controller has no location until
   * `getInitializedNestedController` is called.
   */
  private void initNestedController() {
    ConditionBuilderController oldController = _nestedController;
    _nestedController = new ConditionBuilderController(getFragment().getRuleCondition(), false, _viewed,
            getGlobalState());
    if (oldController != null && oldController.getRuleContextDefinitionProvider() != null) {
      _nestedController.setContextDefinitionProvider(oldController.getRuleContextDefinitionProvider(), true);
    }
  }

  /**
   * Builds the replacement text holder over a new empty fragment before removing this fragment.
   */
  @Override
  final public TextExpressionFragmentHolder switchToText(boolean isGosuTemplate) {
    ExpressionFragment newFrag = isGosuTemplate ?
            new GosuTemplateExpressionFragment() : new CodeExpressionFragment();
    TextExpressionFragmentHolder result = new TextExpressionFragmentHolder(newFrag, getFragmentListener(),
            getGlobalState());
    removeCurrentFragment();
    return result;
  }

  /**
   * Nested fragments hold no direct value; their content lives in the nested condition.
   */
  final public void setValue(Object value) { }
  final public Object getValue() { return null; }
  final public String getPCFMode() { return "nested"; }

  protected String getConditionDisplay() {
    if (getFragment() != null && getFragment().getRuleCondition() != null) {
      return InternalMethods.asRuleConditionInternal(getFragment().getRuleCondition()).getDisplayText();
    } else {
      return null;
    }
  }

  protected RuleContextDefinitionProvider getMergedContextProvider() {
    return RuleContextDefinitionProviders.merge(
            getContextDefinitionProvider(),
            RuleContextDefinitionProviders.forConditionExpressionFragment(getFragment()));
  }

  @Override
  public void contextDefinitionProviderChanged(RuleContextDefinitionProvider provider, boolean initializing) {
    super.contextDefinitionProviderChanged(provider, initializing);
    if (!initializing) {
      getFragment().ensureNoSymbolConflicts(provider);
    }
    mergedContextProviderChanged(getMergedContextProvider(), initializing);
  }

  /**
   * During initialization the type is set as is; afterwards the symbol is updated against the
   * current outer provider. Either way the nested controller gets a freshly merged provider.
   */
  final protected void updateAdditionalSymbolType(IType type, boolean initializing) {
    if (initializing) {
      getFragment().setAdditionalSymbolType(type);
    } else {
      getFragment().updateAdditionalSymbolBasedOnType(type, getContextDefinitionProvider());
    }
    mergedContextProviderChanged(getMergedContextProvider(), initializing);
  }

  protected void mergedContextProviderChanged(RuleContextDefinitionProvider mergedProvider, boolean initializing) {
    _nestedController.setContextDefinitionProvider(mergedProvider, initializing);
  }

  protected ConditionBuilderController getNestedController() {
    return _nestedController;
  }

  public ConditionBuilderController getInitializedNestedController(Location location) {
    return _nestedController.initializeLocation(location);
  }

  /**
   * Always rebuilds the controller so it is reloaded from the condition entity.
   */
  public void onCancel() {
    _viewed = true;
    initNestedController();
    invalidateCaches();
  }

  public void onCommit() {
    markViewed();
  }

  /**
   * Rebuilds only on the first call; later calls change nothing.
   */
  @Override
  public void markViewed() {
    boolean oldViewed = _viewed;
    _viewed = true;
    if (!oldViewed) {
      initNestedController();
      invalidateCaches();
    }
  }

  @Override
  protected boolean showsSpecialErrorForUI() {
    return true;
  }

  /**
   * An empty fragment that has been viewed reports the empty-parameter message. Otherwise
   * deep-validation errors produce one summary message, but only for a non-empty fragment.
   */
  @Override
  protected List<String> getSpecialErrorForUI() {
    boolean empty = InternalMethods.asExpressionFragmentInternal(getFragment()).isEmpty();
    if (_viewed && empty) {
      return Collections.singletonList(DisplayKey.get(getEmptyParameterErrorDisplayKey()));
    } else {
      List<String> errors = InternalMethods.asExpressionFragmentInternal(getFragment()).deepValidate(getContextDefinitionProvider());
      if (!empty && (errors.size() > 0)) {
        return Collections.singletonList(DisplayKey.get(getErrorInParameterErrorDisplayKey(errors)));
      } else {
        return Collections.emptyList();
      }
    }
  }

  protected abstract String getEmptyParameterErrorDisplayKey();
  protected abstract String getErrorInParameterErrorDisplayKey(List<String> errors);

  public String getPopupTitle() {
    return _popupTitle;
  }

  public String getPopupDescriptionText() {
    return _popupDescriptionText;
  }

  public void setPopupTitle(String popupTitle) {
    _popupTitle = popupTitle;
  }

  public void setPopupDescriptionText(String popupDescriptionText) {
    _popupDescriptionText = popupDescriptionText;
  }

  protected abstract String getPopupName();

  /**
   * Highlights this fragment in the nested controller's pretty print before opening the popup.
   */
  public void pushPopup() {
    getNestedController().setHighlightedPrettyPrintScope(getFragment());
    doPushPopup();
  }

  /**
   * Sets the pretty print to the command parameter's whole fragment, which gives the nested
   * controller its own copy of the global state.
   */
  public final void pushPopupFromCommandParameter(RuleCommandParameterHolder parameterHolder) {
    ConditionExpressionFragment conditionFragment = (ConditionExpressionFragment) parameterHolder.getFragHolder().getFragment();
    getNestedController().setFullPrettyPrintScope(InternalMethods.asExpressionFragmentInternal(conditionFragment));
    doPushPopupFromCommandParameter(parameterHolder);
  }

  protected void doPushPopupFromCommandParameter(RuleCommandParameterHolder parameterHolder) {
    // Lookup holders take the plain popup path with its highlighting; the others get a title
    // naming the parameter.
    if (this instanceof LookupExpressionFragmentHolder) {
      pushPopup();
    } else {
      setPopupTitle(DisplayKey.get("BizRules." + getPopupName() + ".CommandParameter.Title", parameterHolder.getParameterLabel()));
      doPushPopup();
    }
  }

  private void doPushPopup() {
    // Passes this holder to the popup keyed by its runtime class.
    ReflectivePopupPusher.pushPopup(getPopupName(), ImmutableList.of(Pair.make(getClass(), this)));
  }

  @Override
  public void setShowValidationErrors(boolean showValidationErrors) {
    getGlobalState().setShowValidation(showValidationErrors);
  }

  @Override
  public boolean getShowValidationErrors() {
    return getGlobalState().getShowValidation();
  }

  public boolean getShowValidationButtonIfNoErrorsInScope() {
    return _viewed;
  }

  /**
   * Uses the nested controller's forced check, which covers every line and the whole condition.
   */
  @Override
  public boolean getHasErrorsInScope() {
    return getNestedController().getHasErrorsInScope();
  }
}
