package gw.bizrules.pcf;

import com.elnovio.bizrules.autocomplete.RulesAutocompleteHandler;
import com.elnovio.bizrules.autocomplete.RulesAutocompleteHandlerFactory;
import com.elnovio.bizrules.pcf.BizRulesCounters;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.CodeExpressionFragment;
import entity.ConditionExpressionFragment;
import entity.DateExpressionFragment;
import entity.ExpressionFragment;
import entity.GosuTemplateExpressionFragment;
import entity.PropertyReferenceExpressionFragment;
import entity.TypeKeyExpressionFragment;

import gw.api.contact.AutocompleteHandler;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;

import java.util.Objects;

/**
 * Manages rendering and parsing for text expressions inside a RE rule. Different input modes
 * use different rendering.
 */
public class TextExpressionFragmentHolder extends ExpressionFragmentHolder<ExpressionFragment, String> {
  private final RulesAutocompleteHandler _autocompleteHandler;
  private IType _parsedType;
  /**
   * The autocomplete handler's template mode is fixed here from the fragment type, so it does not
   * follow later fragment changes. Condition fragments are rejected when assertions are enabled.
   */
  TextExpressionFragmentHolder(ExpressionFragment fragment, FragmentChangeListener fragmentListener, GlobalRuleState globalState) {
    super(fragment, fragmentListener, globalState);
    assert !(fragment instanceof ConditionExpressionFragment);
    _autocompleteHandler = RulesAutocompleteHandlerFactory.create(fragment instanceof GosuTemplateExpressionFragment);

  }

  /**
   * Every call overwrites _parsedType, even when the caller later discards the returned fragment.
   * The debug guard skips building display and Gosu text when debug logging is off.
   */
  public ExpressionFragment inputConversion(String text) {
    BizRulesCounters.counter("TextExpressionFragmentHolder-inputConversion").increment();
    ExpressionFragment newFragment = _autocompleteHandler.parseExpressionFragment(text);
    _parsedType = InternalMethods.asExpressionFragmentInternal(newFragment).getExpressionType();
    if (BizRulesLoggerCategory.BIZRULES_UI.isDebugEnabled()) {
      BizRulesLoggerCategory.BIZRULES_UI.debug("Parsed type '{}' for fragment '{}'", _parsedType, InternalMethods.asExpressionFragmentInternal(newFragment).getDisplayText());
      BizRulesLoggerCategory.BIZRULES_UI.debug("Gosu text for parsed fragment '{}'", InternalMethods.asExpressionFragmentInternal(newFragment).getGosuText());
    }

    return newFragment;
  }

  /**
   * Does a full inputConversion on the fragment. Used when something changes the rule and we need to re-evaluate the
   * output type to make sure it's still valid
   *
   * @param initializing - if true, then we are initializing or reconfiguring, so the output type may have changed
   */
  public void reparseFragment(boolean initializing) {
    // With no fragment nothing is reparsed, and _parsedType keeps its previous value.
    if(getFragment() != null) {
      reparseFragment(InternalMethods.asExpressionFragmentInternal(getFragment()).getDisplayText(), initializing);
    }
  }

  /**
   * @param displayText - display text to re-create the fragment with
   * @param initializing - if true, then we are initializing or reconfiguring, so the output type may have changed
   */
  private void reparseFragment(String displayText, boolean initializing) {
    // Parsing the display text also refreshes _parsedType as a side effect.
    ExpressionFragment newFragment = inputConversion(displayText);
    BizRulesCounters.counter("TextExpressionFragmentHolder-reparseFragment-total").increment();
    if(initializing) {
      //keep the current fragment and only take over the parsed type; the reparsed copy is discarded
      BizRulesCounters.counter("TextExpressionFragmentHolder-reparseFragment-remove").increment();
      // The current fragment keeps its identity during initialization, so the freshly parsed copy
      // is removed before only its type is copied over.
      newFragment.removeAndCascade();
      InternalMethods.asExpressionFragmentInternal(this.getFragment()).setExpressionType(_parsedType);
    } else {
      BizRulesCounters.counter("TextExpressionFragmentHolder-reparseFragment-keep").increment();
      // Outside initialization the reparsed fragment replaces the current one.
      this.setFragment(newFragment);
    }
  }

  public AutocompleteHandler getAutocompleteHandler() {
    return _autocompleteHandler;
  }

  @Override
  protected void setConstrainedType(IType constrainedType, boolean initializing) {
    // A null or unchanged type is a no-op, so no reparse runs.
    if (!Objects.equals(constrainedType, getConstrainedType())) {
      super.setConstrainedType(constrainedType, initializing);
      // The handler must get the new type before the reparse so parsing sees it.
      _autocompleteHandler.setConstrainedType(constrainedType);
      if(!initializing) {
        //if we're initializing, then the contextDefinitionProviderChanged call will make this call for us
        reparseFragment(false);
      }
    }
  }

  @Override
  public IType getType() {
    // Stays null until inputConversion has run at least once.
    return _parsedType;
  }

  @Override
  public void contextDefinitionProviderChanged(RuleContextDefinitionProvider newValue, boolean initializing) {
    super.contextDefinitionProviderChanged(newValue, initializing);
    // The handler must get the new provider before the reparse so parsing uses the new context.
    _autocompleteHandler.setRuleContextDefinitionProvider(newValue);
    reparseFragment(initializing);
  }

  /**
   * @param useOriginalValue - if true, then we only want to use the original root value supplied to the rule
   * @return - a new PropertyReferenceExpressionFragmentHolder
   */
  @Override
  public PropertyReferenceExpressionFragmentHolder switchToPropertyReference(boolean useOriginalValue) {
    ExpressionFragment existingFragment = getFragment();
    //either do a conversion from a code expression to property reference, or just change the original value and create a property reference working copy
    if(existingFragment instanceof CodeExpressionFragment) {
      PropertyReferenceExpressionFragment newFrag = new PropertyReferenceExpressionFragment();
      newFrag.setGenerateOriginalValue(useOriginalValue);
      PropertyReferenceExpressionFragmentHolder newHolder = new PropertyReferenceExpressionFragmentHolder(newFrag, getFragmentListener(), getGlobalState());
      newHolder.setFragment(newHolder.inputConversion(((CodeExpressionFragment) existingFragment).getCodeText()));
      removeCurrentFragment();
      return newHolder;
    } else if(existingFragment instanceof PropertyReferenceExpressionFragment) {
      ((PropertyReferenceExpressionFragment)existingFragment).setGenerateOriginalValue(useOriginalValue);
      // The existing fragment is reused, not copied, so the new holder shares it with this one.
      return new PropertyReferenceExpressionFragmentHolder((PropertyReferenceExpressionFragment) existingFragment, getFragmentListener(), getGlobalState());
    } else {
      return super.switchToPropertyReference(useOriginalValue);
    }
  }

  @Override
  public void setValue(String newValue) {
    this.setFragment(this.inputConversion(newValue));
  }

  @Override
  public String getValue() {
    return this.outputConversion();
  }

  @Override
  public ExpressionInputMode getMode() {
    return isGosuTemplate() ? ExpressionInputMode.template : ExpressionInputMode.formula;
  }

  private boolean isGosuTemplate() {
    return (getFragment() instanceof GosuTemplateExpressionFragment);
  }

  @Override
  public TextExpressionFragmentHolder switchToText(boolean isGosuTemplate) {
    // Same mode returns this holder unchanged.
    if (isGosuTemplate == isGosuTemplate()) {
      return this;
    } else {
      return switchToTextUsingOutputConversion(isGosuTemplate);
    }
  }

  @Override
  protected BooleanExpressionFragmentHolder switchToBoolean() {
    ExpressionFragment existingFragment = getFragment();
    // Code fragments carry over unchanged into boolean mode.
    if (existingFragment instanceof CodeExpressionFragment) {
      return new BooleanExpressionFragmentHolder((CodeExpressionFragment) existingFragment, getFragmentListener(), getGlobalState());
    } else {
      return super.switchToBoolean();
    }
  }

  @Override
  protected DateExpressionFragmentHolder switchToDate() {
    ExpressionFragment existingFragment = getFragment();
    //only date fragments carry over directly into date mode
    if (existingFragment instanceof DateExpressionFragment) {
      return new DateExpressionFragmentHolder((DateExpressionFragment) existingFragment, getFragmentListener(), getGlobalState());
    } else {
      return super.switchToDate();
    }
  }

  @Override
  protected TypekeyExpressionFragmentHolder switchToTypeKey() {
    ExpressionFragment existingFragment = getFragment();
    // Only typekey fragments carry over directly, and all others go through the superclass
    // conversion.
    if(existingFragment instanceof TypeKeyExpressionFragment) {
      return new TypekeyExpressionFragmentHolder((TypeKeyExpressionFragment) existingFragment, getFragmentListener(), getGlobalState());
    } else {
      return super.switchToTypeKey();
    }
  }
}
