/*
 * Backs a "contains" or "does not contain" condition in the rule editor. The condition yields a
 * boolean and accepts only the TC_CONTAINS and TC_DOESNOTCONTAIN operators. Setting the operator
 * against the left-hand fragment finds that fragment's list or array element type and passes it to
 * updateAdditionalSymbolType. It then rebuilds the popup title and description from the resulting
 * symbol name and the left side's text, and invalidates caches. Labels come from display keys that
 * gain ".Empty" and ".Vowel" suffixes, chosen by whether the fragment is empty and whether the
 * symbol name starts with a vowel.
 */
package gw.bizrules.pcf;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.elnovio.bizrules.codegenerator.BizRulesVowelUtil;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ContainsExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.lang.reflect.IType;
import gw.lang.reflect.java.JavaTypes;

import java.util.List;
import java.util.Set;

import typekey.RuleOperator;

public class ContainsExpressionFragmentHolder extends ConditionExpressionFragmentHolder<ContainsExpressionFragment>{

  ContainsExpressionFragmentHolder(ContainsExpressionFragment fragment, FragmentChangeListener fragmentListener, GlobalRuleState state) {
    super(fragment, fragmentListener, state);
  }

  @Override
  public IType getType() {
    return JavaTypes.pBOOLEAN();
  }

  @Override
  protected ContainsExpressionFragmentHolder switchToContains() {
    return this;
  }

  @Override
  public ExpressionInputMode getMode() {
    return ExpressionInputMode.contains;
  }

  /**
   * Any other operator makes the state check below throw before the symbol, texts or caches are
   * touched.
   */
  private static final Set<RuleOperator> LEGAL_OPERATORS = ImmutableSet.of(
      RuleOperator.TC_CONTAINS,
      RuleOperator.TC_DOESNOTCONTAIN);

  @Override
  protected void setConstrainedTypeBasedOnOpposingFragmentAndOperator(ExpressionFragmentHolder opposingFragment, RuleOperator operator, boolean initializing) {
    Preconditions.checkState(LEGAL_OPERATORS.contains(operator), "Illegal operator for ConditionExpressionFragment: " + operator);
    updateAdditionalSymbolAndNestedTitleBasedOnLHS(opposingFragment, operator, initializing);
    // Runs only after the symbol type and popup texts have been updated.
    invalidateCaches();
  }

  private void updateAdditionalSymbolAndNestedTitleBasedOnLHS(ExpressionFragmentHolder leftHolder, RuleOperator operator, boolean initializing) {
    // The element type is taken from the opposing (left-hand) fragment, so the symbol describes
    // one element of that list or array.
    IType elementType = InternalMethods.asExpressionFragmentInternal(leftHolder.getFragment()).getListOrArrayElementType(getContextDefinitionProvider());
    updateAdditionalSymbolType(elementType, initializing);
    // Read after updateAdditionalSymbolType, so the texts use whatever name that update left on
    // the fragment.
    String additionalSymbolName = getFragment().getAdditionalSymbolName();
    String lhsText = leftHolder.outputConversion();
    // For example, a symbol named "Item" selects "BizRules.ContainsExpressionPopup.Title.Vowel"
    // and the matching Description.Vowel key.
    String vowelSuffix = BizRulesVowelUtil.startsWithVowel(additionalSymbolName) ? ".Vowel" : "";
    // A null symbol name falls back to the UnknownElementType keys, which take no symbol argument.
    setPopupTitle(additionalSymbolName == null ?
        DisplayKey.get("BizRules.ContainsExpressionPopup.Title.UnknownElementType", lhsText, operator) :
        DisplayKey.get("BizRules.ContainsExpressionPopup.Title" + vowelSuffix, lhsText, operator, additionalSymbolName));
    setPopupDescriptionText(additionalSymbolName == null ?
        DisplayKey.get("BizRules.ContainsExpressionPopup.Description.UnknownElementType", lhsText) :
        DisplayKey.get("BizRules.ContainsExpressionPopup.Description" + vowelSuffix, additionalSymbolName, lhsText));
  }

  @Override
  protected String getPopupName() {
    return "ContainsExpressionPopup";
  }

  @Override
  protected String getEmptyParameterErrorDisplayKey() {
    return "BizRules.Validation.EmptyContainsFrag";
  }

  @Override
  protected String getErrorInParameterErrorDisplayKey(List<String> errors) {
    return "BizRules.Validation.ContainsFragErrors";
  }

  @Override
  public String getNestedText() {
    return getConditionDisplay();
  }

  @Override
  public String getPopupLinkLabel() {
    return DisplayKey.get("BizRules.ContainsExpressionFragment.PopupLink" + (isEmpty() ? ".Empty" : ""));
  }

  @Override
  public String getCommandParameterLabel() {
    return DisplayKey.get("BizRules.ContainsExpressionFragment.CommandParameter.Label" + (isEmpty() ? ".Empty" : ""));
  }

  @Override
  public String getLabel() {
    if (getFragment() == null) {
      return null;
    }
    String additionalSymbolName = getFragment().getAdditionalSymbolName();
    // The suffixes combine in a fixed order: an empty fragment whose symbol is "Item" gives
    // ".Empty.Vowel".
    String keySuffix = (isEmpty() ? ".Empty" : "") + (BizRulesVowelUtil.startsWithVowel(additionalSymbolName) ? ".Vowel" : "");
    return additionalSymbolName == null
        ? DisplayKey.get("BizRules.ContainsExpressionFragment.Label.UnknownElementType" + keySuffix)
        : DisplayKey.get("BizRules.ContainsExpressionFragment.Label" + keySuffix, additionalSymbolName);
  }

  @Override
  public void doPushPopupFromCommandParameter(RuleCommandParameterHolder parameterHolder) {
    // The command-parameter description is set first, so the superclass push runs with this text
    // already in place.
    setPopupDescriptionText(DisplayKey.get("BizRules.ContainsExpressionPopup.CommandParameter.Description", parameterHolder.getParameterLabel()));
    super.doPushPopupFromCommandParameter(parameterHolder);
  }

}
