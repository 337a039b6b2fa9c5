/*
 * Wraps one business-rule expression fragment for an editing page and tracks its context
 * definition provider, its constrained type and a cached list of validation errors. Subclasses
 * supply the type, the value and the input mode. setMode builds a holder of another kind through a
 * switchTo method, which creates the new fragment and holder before removing the old fragment with
 * a cascade. Every fragment change is reported to a FragmentChangeListener, and edits from the UI
 * also call fragmentSetFromUI. createHolderForFrag picks a holder for an existing fragment by
 * scanning an ordered creator table against the set of legal input modes.
 */
package gw.bizrules.pcf;

import com.google.common.collect.ImmutableList;
import com.elnovio.bizrules.pcf.BizRulesCounters;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.CodeExpressionFragment;
import entity.ConditionExpressionFragment;
import entity.ContainsExpressionFragment;
import entity.CountExpressionFragment;
import entity.DateExpressionFragment;
import entity.ExpressionFragment;
import entity.GosuTemplateExpressionFragment;
import entity.ListExpressionFragment;
import entity.LookupExpressionFragment;
import entity.PropertyReferenceExpressionFragment;
import entity.RuleCondition;
import entity.RuleConditionLine;
import entity.SumExpressionFragment;
import entity.TypeKeyExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;
import gw.lang.reflect.java.JavaTypes;
import gw.util.Pair;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

import typekey.RuleConditionType;
import typekey.RuleOperator;

/**
 * T is the fragment kind held, and V is the value type that subclasses expose through setValue and
 * getValue.
 */
public abstract class ExpressionFragmentHolder<T extends ExpressionFragment, V> {
  /**
   * Returned when validation is skipped, and used as the error list of an invalidated cache.
   */
  protected static final String[] NO_ERRORS = ArrayUtils.EMPTY_STRING_ARRAY;
  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;
  /**
   * Returned by getPCFMode(true) in place of the mode name when the operator needs no right-hand
   * side.
   */
  private static final String EMPTY_PCF_MODE = "empty";
  public static final String NESTED_PCF_MODE = "nested";

  public static final String MENU_ICON_CURRENTLY_SELECTED_EXPRESSION = "check-solid";

  ////////////////////////////////////////////////////////////////////////////
  // members and tiny corresponding methods

  private final FragmentChangeListener _fragmentListener;
  private final GlobalRuleState _globalState;

  private T _fragment;
  private RuleContextDefinitionProvider _contextDefinitionProvider;
  private IType _constrainedType;
  /**
   * The first element is the Gosu text that was last validated and the second is its errors; a
   * null first element marks the cache as invalid.
   */
  private Pair<String, String[]> _validationErrorsCache;

  /**
   * The listener is assigned before setFragment because setFragment notifies it, and that
   * notification passes this holder while it is still being constructed.
   */
  ExpressionFragmentHolder(T fragment, FragmentChangeListener fragmentListener, GlobalRuleState state) {
    _globalState = state;
    _fragmentListener = fragmentListener;
    setFragment(fragment);
    invalidateCaches();
  }

  public FragmentChangeListener getFragmentListener() {
    return _fragmentListener;
  }

  //T is ExpressionFragment
  public T getFragment() {
    return _fragment;
  }

  public void setFragment(T fragment) {
    T newFrag = fragment;

    // On the first call, from the constructor, _fragment is still null, so the given fragment is
    // taken as it is; later calls let the current fragment merge with or be replaced by the new
    // one.
    if (_fragment != null) {
      newFrag = (T) _fragment.mergeOrReplace(newFrag);
    }

    _fragment = newFrag;
    _fragmentListener.newFragment(this);
  }

  public T getFragmentProp() {
    return getFragment();
  }

  public void setFragmentProp(T fragment) {
    setFragment(fragment);
    // Runs after newFragment, so the listener first sees the new fragment and then learns that it
    // came from the UI.
    _fragmentListener.fragmentSetFromUI();
  }

  public abstract IType getType();

  ////////////////////////////////////////////////////////////////////////////
  // validation methods

  public String outputConversion() {
    // Returns null when no fragment is held; switchToTextUsingOutputConversion then passes that
    // null on as the new fragment's text.
    if (_fragment == null) {
      return null;
    }

    return InternalMethods.asExpressionFragmentInternal(_fragment).getDisplayText();
  }

  public String[] validate() {
    return validate(false);
  }

  protected GlobalRuleState getGlobalState() {
    return _globalState;
  }

  protected String[] validate(boolean forceValidation) {
    // Validation is skipped, and no errors are reported, when validation display is off and not
    // forced, when there is no fragment or no provider, or when a code fragment sits in an empty
    // condition line.
    if (((! _globalState.getShowValidation()) && ! forceValidation) || (_fragment == null) || (_contextDefinitionProvider == null) || isCodeFragInEmptyLine()) {
      BizRulesCounters.validation("ExpressionFragmentHolder").skip();
      return NO_ERRORS;
    }

    String code = InternalMethods.asExpressionFragmentInternal(_fragment).getGosuText();

    // The cache is keyed on the generated Gosu text, so revalidation happens only when the text
    // changes; after invalidateCaches the key is null, so the next call always recomputes.
    if (!code.equals(_validationErrorsCache.getFirst())) {
      List<String> errors;
      // A subclass that returns true here reports its own UI error list instead of the fragment's
      // validation against the provider.
      if (showsSpecialErrorForUI()) {
        errors = getSpecialErrorForUI();
      } else {
        errors = InternalMethods.asExpressionFragmentInternal(_fragment).validate(_contextDefinitionProvider);
      }
      BizRulesCounters.validation("ExpressionFragmentHolder").miss();
      _validationErrorsCache = Pair.make(code, errors.toArray(new String[errors.size()]));
    } else {
      BizRulesCounters.validation("ExpressionFragmentHolder").hit();
    }

    return _validationErrorsCache.getSecond();
  }

  private boolean isCodeFragInEmptyLine() {
    if (!(_fragment instanceof CodeExpressionFragment)) {
      return false;
    }

    // The left condition is checked first, and the right condition only when the fragment is not
    // on the left side of a line.
    RuleConditionLine line = InternalMethods.asExpressionFragmentInternal(_fragment).getInLeftCondition();
    line = line == null ? InternalMethods.asExpressionFragmentInternal(_fragment).getInRightCondition() : line;
    return line != null && InternalMethods.asRuleConditionLineInternal(line).isEmpty();
  }

  public boolean getHasErrors() {
    return getHasErrors(false);
  }

  public boolean getHasErrors(boolean forceValidation) {
    // True when validate returns at least one message; it is false whenever validation is skipped.
    return !(validate(forceValidation).length == 0);
  }

  ////////////////////////////////////////////////////////////////////////////
  // methods regarding context definition provider

  public final void setContextDefinitionProvider(RuleContextDefinitionProvider provider, boolean initializing) {
    _contextDefinitionProvider = provider;
    // Runs as an overridable hook, so subclasses can react to the new provider; the base version
    // only clears the validation cache.
    contextDefinitionProviderChanged(provider, initializing);
  }

  public void contextDefinitionProviderChanged(RuleContextDefinitionProvider provider, boolean initializing) {
    invalidateCaches();
  }

  public RuleContextDefinitionProvider getContextDefinitionProvider() {
    return _contextDefinitionProvider;
  }

  ////////////////////////////////////////////////////////////////////////////
  // methods regarding mode (e.g. boolean, date, property ref)

  public void setMode(ExpressionInputMode mode, boolean initializing) {
    // Only the provider is passed to the new holder here; the holder registers itself with the
    // listener through its constructor, inside the switchTo call.
    ExpressionFragmentHolder newHolder;

    switch (mode) {
      case bool:
        newHolder = switchToBoolean();
        break;
      case contains:
        newHolder = switchToContains();
        break;
      case date:
        newHolder = switchToDate();
        break;
      case template:
        newHolder = switchToText(true);
        break;
      case formula:
        newHolder = switchToText(false);
        break;
      case typekey:
        newHolder = switchToTypeKey();
        break;
      case property:
        newHolder = switchToPropertyReference(false);
        break;
      case lastsavedvalue:
        newHolder = switchToPropertyReference(true);
        break;
      case sum:
        newHolder = switchToSum();
        break;
      case count:
        newHolder = switchToCount();
        break;
      case lookup:
        newHolder= switchToLookup();
        break;
      default:
        throw new IllegalArgumentException("Unknown mode: " + mode);
    }

    // During initialization the provider is not copied to the new holder; the caller sets it
    // later.
    if (!initializing) {
      newHolder.setContextDefinitionProvider(_contextDefinitionProvider, false);
    }

    invalidateCaches();
  }

  protected BooleanExpressionFragmentHolder switchToBoolean() {
    BooleanExpressionFragmentHolder result = new BooleanExpressionFragmentHolder(new CodeExpressionFragment(), _fragmentListener, _globalState);
    removeCurrentFragment();
    return result;
  }

  protected ContainsExpressionFragmentHolder switchToContains() {
    ContainsExpressionFragment newContainsFrag = new ContainsExpressionFragment();
    // Contains starts with the default condition type, while count, sum and lookup start with an
    // always-true condition.
    initializeConditionFragment(newContainsFrag, false);
    ContainsExpressionFragmentHolder result = new ContainsExpressionFragmentHolder(newContainsFrag, _fragmentListener, _globalState);

    removeCurrentFragment();
    return result;
  }

  protected CountExpressionFragmentHolder switchToCount() {
    CountExpressionFragment newCountFrag = new CountExpressionFragment();
    // Count needs a condition and an iterable expression; sum also needs a numeric transform
    // expression.
    initializeConditionFragment(newCountFrag, true);
    newCountFrag.setIterableExpression(new CodeExpressionFragment());

    CountExpressionFragmentHolder result = new CountExpressionFragmentHolder(newCountFrag, _fragmentListener, _globalState);

    removeCurrentFragment();
    return result;
  }

  protected SumExpressionFragmentHolder switchToSum() {
    SumExpressionFragment newSumFrag = new SumExpressionFragment();
    initializeConditionFragment(newSumFrag, true);
    newSumFrag.setIterableExpression(new CodeExpressionFragment());
    newSumFrag.setNumericTransformExpression(new CodeExpressionFragment());

    SumExpressionFragmentHolder result = new SumExpressionFragmentHolder(newSumFrag, _fragmentListener, _globalState);

    removeCurrentFragment();
    return result;
  }

  protected LookupExpressionFragmentHolder switchToLookup() {
    _logger.debug("Launching LookupExpressionPopup.pcf");

    LookupExpressionFragment newLookupFrag = new LookupExpressionFragment();
    initializeConditionFragment(newLookupFrag, true);

    LookupExpressionFragmentHolder result = new LookupExpressionFragmentHolder(newLookupFrag, _fragmentListener, _globalState);
    removeCurrentFragment();
    return result;
  }

  /**
   * Builds a fresh RuleCondition and attaches it to the fragment; with startInAlwaysTrue the type
   * is forced to TC_ALWAYSTRUE after the default initialization.
   */
  private void initializeConditionFragment(ConditionExpressionFragment frag, boolean startInAlwaysTrue) {
    RuleCondition condition = new RuleCondition();
    condition.initializeNewCondition();

    if (startInAlwaysTrue) {
      condition.setType(RuleConditionType.TC_ALWAYSTRUE);
    }

    frag.setRuleCondition(condition);
  }

  protected DateExpressionFragmentHolder switchToDate() {
    DateExpressionFragmentHolder result = new DateExpressionFragmentHolder(new DateExpressionFragment(), _fragmentListener, _globalState);
    removeCurrentFragment();
    return result;
  }

  public TextExpressionFragmentHolder switchToText(boolean isGosuTemplate) {
    // Keeps the current fragment as it is, so nothing is removed here, and the flag is not
    // consulted.
    return new TextExpressionFragmentHolder(getFragment(), _fragmentListener, _globalState);
  }

  protected TextExpressionFragmentHolder switchToTextUsingOutputConversion(boolean isGosuTemplate) {
    // Carries the current display text into a new template fragment or a new code fragment, so the
    // user keeps what was shown.
    String displayText = outputConversion();
    ExpressionFragment newFrag;

    if (isGosuTemplate) {
      newFrag = new GosuTemplateExpressionFragment();
      ((GosuTemplateExpressionFragment) newFrag).setTemplateText(displayText);
    } else {
      newFrag = new CodeExpressionFragment();
      ((CodeExpressionFragment) newFrag).setCodeText(displayText);
    }

    TextExpressionFragmentHolder result = new TextExpressionFragmentHolder(newFrag, getFragmentListener(), _globalState);
    // The old fragment is removed only after the new holder exists, the same order used by every
    // other switchTo method.
    removeCurrentFragment();
    return result;
  }

  ////////////////////////////////////////////////////////////////////////////
  // methods for constrained type

  protected void setConstrainedTypeBasedOnOpposingFragmentAndOperator(ExpressionFragmentHolder opposingFragment, RuleOperator operator, boolean initializing) {
    IType newConstrainedType = opposingFragment.getType();
    // For membership operators the right side must be a list of the opposing side's type; for
    // example, a String opposite becomes List of String, and an unknown (null) type becomes List
    // of Object.
    if (operator == RuleOperator.TC_ISIN || operator == RuleOperator.TC_ISNOTIN) {
      if (newConstrainedType == null) {
        newConstrainedType = JavaTypes.LIST().getParameterizedType(JavaTypes.OBJECT());
      } else {
        newConstrainedType = JavaTypes.LIST().getParameterizedType(newConstrainedType);
      }
    }
    // For any other operator the opposing type is used unchanged, and it may be null.
    setConstrainedType(newConstrainedType, initializing);
  }

  /**
   * Override in a subclass to handle what happens when the constrained
   * type of an expression is set
   */
  protected void setConstrainedType(IType type, boolean initializing) {
    _constrainedType = type;
  }

  public IType getConstrainedType() {
    return _constrainedType;
  }

  ////////////////////////////////////////////////////////////////////////////
  // methods for specific fragment types

  protected TypekeyExpressionFragmentHolder switchToTypeKey() {
    TypekeyExpressionFragmentHolder result = new TypekeyExpressionFragmentHolder(new TypeKeyExpressionFragment(), _fragmentListener, _globalState);
    removeCurrentFragment();
    return result;
  }

  public PropertyReferenceExpressionFragmentHolder switchToPropertyReference(boolean useOriginalValue) {
    PropertyReferenceExpressionFragment frag = new PropertyReferenceExpressionFragment();
    frag.setGenerateOriginalValue(useOriginalValue);
    PropertyReferenceExpressionFragmentHolder result = new PropertyReferenceExpressionFragmentHolder(frag, _fragmentListener, _globalState);
    removeCurrentFragment();
    return result;
  }

  //don't call this from a class constructor that is involved in the removal of the fragment in question
  protected void removeCurrentFragment() {
    // Cascading removal also removes whatever the fragment owns, such as a condition or nested
    // expressions.
    if (_fragment != null) {
      _fragment.removeAndCascade();
    }
  }

  //don't call this from a class constructor!
  public abstract void setValue(V value);

  public abstract V getValue();

  public String getPCFMode() {
    // Uses the enum constant name, such as "date" or "lastsavedvalue", as the PCF mode.
    return getMode().name();
  }

  public String getPCFMode(boolean isNoRHSRequiredOperator) {
    if (isNoRHSRequiredOperator) {
      return EMPTY_PCF_MODE;
    }
    return getPCFMode();
  }

  public abstract ExpressionInputMode getMode();

  public String getIconForCurrentlySelectedMenuItem(ExpressionInputMode mode) {
    // Returns an empty string rather than null for modes that are not selected.
    return (getMode() == mode) ? MENU_ICON_CURRENTLY_SELECTED_EXPRESSION : "";
  }

  public String getMenuItemDisplayForMode(ExpressionInputMode mode) {
    // The key is built from the enum name, for example "BizRules.ExpressionMenuItemSet.sum".
    return DisplayKey.get("BizRules.ExpressionMenuItemSet." + mode);
  }

  public void markViewed() {
  }

  protected boolean showsSpecialErrorForUI() {
    return false;
  }

  protected List<String> getSpecialErrorForUI() {
    // Reached only when a subclass reports a special error without supplying one.
    throw new UnsupportedOperationException("Must override getSpecialErrorForUI() if showsSpecialErrorForUI() is overridden to return true");
  }

  protected boolean isEmpty() {
    // A null fragment counts as empty.
    return (getFragment() == null) || InternalMethods.asExpressionFragmentInternal(getFragment()).isEmpty();
  }

  protected void invalidateCaches() {
    // Resets the cache key to null so that the next validate recomputes.
    _validationErrorsCache = Pair.make(null, NO_ERRORS);
  }

  boolean validationCacheIsInvalid() {
    return (_validationErrorsCache.getFirst() == null);
  }

  static ExpressionFragmentHolder<?,?> createHolderForFrag(ExpressionFragment fragment, Set<ExpressionInputMode> legalModes, FragmentChangeListener listener, GlobalRuleState state) {
    // A null fragment always gets a text holder, whatever modes are legal.
    if ( fragment == null ) {
      return new TextExpressionFragmentHolder(null, listener, state);
    } else {
      // Entries are tried in table order and the first one that matches the fragment decides the
      // result.
      for (HolderCreator creator : HOLDER_CREATORS) {
        if (creator.supportsFragment(fragment)) {
          // If the entry's mode is not legal and it cannot fall back to text, the scan goes on to
          // later entries.
          if (legalModes.contains(creator._requiredLegalMode)) {
            return creator._creator.create(fragment, listener, state);
          } else if (creator._canFallBackToText) {
            return new TextExpressionFragmentHolder(fragment, listener, state);
          }
        }
      }

      // Reached when no entry matches the fragment's class, or when every matching entry's mode is
      // illegal and none can fall back; for example, a contains fragment without the contains mode
      // ends here.
      throw new IllegalStateException("Fragment " + fragment + " could not be created given legal modes " + legalModes);
    }
  }

  /**
   * Order matters: the boolean entry for code fragments comes before the formula entry, so code
   * text found in BOOLEAN_STRINGS opens as a boolean, and any other code text falls through to
   * formula.
   */
  private static final List<HolderCreator> HOLDER_CREATORS = ImmutableList.of(
    new HolderCreator<>(ContainsExpressionFragment.class,
      null,
      ExpressionInputMode.contains,
      false,
      new ConditionExpressionFragmentCreator<>(ContainsExpressionFragmentHolder::new)
    ),
    new HolderCreator<>(SumExpressionFragment.class,
      null,
      ExpressionInputMode.sum,
      false,
      new ConditionExpressionFragmentCreator<>(SumExpressionFragmentHolder::new)
    ),
    new HolderCreator<>(CountExpressionFragment.class,
      null,
      ExpressionInputMode.count,
      false,
      new ConditionExpressionFragmentCreator<>(CountExpressionFragmentHolder::new)
    ),
    new HolderCreator<>(PropertyReferenceExpressionFragment.class,
      f -> f.isGenerateOriginalValue(),
      ExpressionInputMode.lastsavedvalue,
      false,
      PropertyReferenceExpressionFragmentHolder::new
    ),
    new HolderCreator<>(PropertyReferenceExpressionFragment.class,
      f -> !f.isGenerateOriginalValue(),
      ExpressionInputMode.property,
      false,
      PropertyReferenceExpressionFragmentHolder::new
    ),
    new HolderCreator<>(DateExpressionFragment.class,
      null,
      ExpressionInputMode.date,
      true,
      DateExpressionFragmentHolder::new
    ),
    new HolderCreator<>(TypeKeyExpressionFragment.class,
      null,
      ExpressionInputMode.typekey,
      true,
      TypekeyExpressionFragmentHolder::new
    ),
    new HolderCreator<>(CodeExpressionFragment.class,
      f -> BooleanExpressionFragmentHolder.BOOLEAN_STRINGS.contains(f.getCodeText()),
      ExpressionInputMode.bool,
      true,
      BooleanExpressionFragmentHolder::new
    ),
    new HolderCreator<>(GosuTemplateExpressionFragment.class,
      null,
      ExpressionInputMode.template,
      true,
      TextExpressionFragmentHolder::new
    ),
    new HolderCreator<>(ListExpressionFragment.class,
      null,
      ExpressionInputMode.formula,
      true,
      TextExpressionFragmentHolder::new
    ),
    new HolderCreator<>(CodeExpressionFragment.class,
      null,
      ExpressionInputMode.formula,
      true,
      TextExpressionFragmentHolder::new
    ),
    new HolderCreator<>(LookupExpressionFragment.class,
      null,
      ExpressionInputMode.lookup,
      true,
      new ConditionExpressionFragmentCreator<>(LookupExpressionFragmentHolder::new)
    )
  );

  /**
   * One table row: the exact fragment class, an optional extra predicate, the mode that must be
   * legal, whether a text holder may be used instead, and the factory.
   */
  private static class HolderCreator<F extends ExpressionFragment, H extends ExpressionFragmentHolder> {
    private final Class<F> _fClass;
    private final Predicate<F> _supportsFragment;
    private final ExpressionInputMode _requiredLegalMode;
    private final boolean _canFallBackToText;
    private final Creator<F, H> _creator;

    public HolderCreator(Class<F> fClass, Predicate<F> supportsFragment, ExpressionInputMode requiredLegalMode,
      boolean canFallBackToText, Creator<F, H> creator) {
      _fClass = fClass;
      _supportsFragment = supportsFragment;
      _requiredLegalMode = requiredLegalMode;
      _canFallBackToText = canFallBackToText;
      _creator = creator;
    }

    private boolean supportsFragment(F fragment) {
      // Matching uses exact class equality, so subclasses of the listed class do not match; a null
      // predicate accepts every fragment of that class.
      return fragment.getClass() == _fClass && (_supportsFragment == null || _supportsFragment.test(fragment));
    }
  }

  private interface Creator<F extends ExpressionFragment, H extends ExpressionFragmentHolder> {
    /**
     * Matches the holder constructors, so constructor references can serve as creators.
     */
    abstract H create(F fragment, FragmentChangeListener listener, GlobalRuleState state);
  }

  // Wraps another creator and marks each created holder as viewed.
  @SuppressWarnings({"rawtypes"})
  private static class ConditionExpressionFragmentCreator<F extends ConditionExpressionFragment, H extends ConditionExpressionFragmentHolder>
  implements Creator<F, H> {
    private Creator<F, H> _delegate;

    public ConditionExpressionFragmentCreator(Creator<F, H> delegate) {
      _delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    @Override
    public H create(F frag, FragmentChangeListener listener, GlobalRuleState state) {
      H result = _delegate.create(frag, listener, state);
      // Marks the holder as viewed as soon as it is created from an existing fragment.
      result.markViewed();
      return result;
    }
  }

  /**
   * Receives notice of fragment changes from holders; the same listener is handed on to every
   * holder that a switch creates.
   */
  interface FragmentChangeListener {
    /**
     * Called on every setFragment, including the first one from a holder's constructor.
     */
    void newFragment(ExpressionFragmentHolder<?,?> newFragmentHolder);
    /**
     * Called only by setFragmentProp, after newFragment.
     */
    void fragmentSetFromUI();
  }
}
