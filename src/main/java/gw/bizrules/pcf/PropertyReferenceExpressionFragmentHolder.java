/*
 * Wraps a property-reference expression fragment so a rule editor can show and edit it as text:
 * `inputConversion` parses text into a fragment through the autocomplete handler, and
 * `outputConversion` turns the fragment back into its full property string. The handler's
 * use-original-value flag is kept in step with the fragment's generate-original-value flag, first
 * in the constructor and then in `switchToPropertyReference`. That flag selects the input mode,
 * the label and the popup title. When the context definition provider changes, a copy without
 * variables is passed both to the superclass and to the handler, and the handler then recomputes
 * the expression type from the current fragment.
 */
package gw.bizrules.pcf;

import com.google.common.collect.ImmutableList;
import com.elnovio.bizrules.autocomplete.PropertyReferenceAutocompleteHandler;
import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;
import com.elnovio.bizrules.pcf.BizRulesCounters;
import com.elnovio.bizrules.pcf.ReflectivePopupPusher;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.PropertyReferenceExpressionFragment;

import gw.api.contact.AutocompleteHandler;
import gw.api.locale.DisplayKey;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;
import gw.util.Pair;

import org.apache.commons.lang3.StringUtils;

public class PropertyReferenceExpressionFragmentHolder extends ExpressionFragmentHolder<PropertyReferenceExpressionFragment, String> implements NestedInputConfig {
  private final PropertyReferenceAutocompleteHandler _autocompleteHandler = new PropertyReferenceAutocompleteHandler();

  PropertyReferenceExpressionFragmentHolder(PropertyReferenceExpressionFragment fragment, ExpressionFragmentHolder.FragmentChangeListener fragmentListener, GlobalRuleState state) {
    super(fragment, fragmentListener, state);
    // Seeds the handler from the stored fragment, so `getMode`, `getLabel` and `getPopupTitle`
    // match the fragment from the start.
    _autocompleteHandler.setUseOriginalValue(fragment.isGenerateOriginalValue());
  }

  public AutocompleteHandler getAutocompleteHandler() {
    return _autocompleteHandler;
  }

  @Override
  public IType getType() {
    return InternalMethods.asExpressionFragmentInternal(getFragment()).getExpressionType();
  }

  @Override
  public String outputConversion() {
    // With no fragment the text is null, and `getValue`, `getNestedText` and the
    // non-original-value branch of `getLabel` return null as well.
    if (getFragment() == null) {
      return null;
    }

    return getFragment().getFullProperty();
  }

  @Override
  public PropertyReferenceExpressionFragmentHolder switchToPropertyReference(boolean useOriginalValue) {
    // Both flags are set together because mode, label and title read the handler while the
    // visibility checks read the fragment; setting only one would make them disagree. The method
    // returns this holder since it already holds a property reference.
    getFragment().setGenerateOriginalValue(useOriginalValue);
    _autocompleteHandler.setUseOriginalValue(useOriginalValue);
    return this;
  }

  @Override
  public String getPCFMode() {
    return "nested";
  }

  @Override
  public ExpressionInputMode getMode() {
    // For example, a handler flag of true gives `lastsavedvalue`, and false gives `property`.
    return _autocompleteHandler.doesUseOriginalValue() ? ExpressionInputMode.lastsavedvalue : ExpressionInputMode.property;
  }

  @Override
  public void setValue(String value) {
    // The new fragment comes from parsing the text through the autocomplete handler, so setting a
    // value also increments the `inputConversion` counter.
    setFragment(inputConversion(value));
  }

  @Override
  public String getValue() {
    return outputConversion();
  }

  @Override
  public TextExpressionFragmentHolder switchToText(boolean isGosuTemplate) {
    return switchToTextUsingOutputConversion(isGosuTemplate);
  }

  public PropertyReferenceExpressionFragment inputConversion(String text) {
    BizRulesCounters.counter("PropertyReferenceExpressionFragmentHolder-inputConversion").increment();
    // The cast throws `ClassCastException` if the handler parses the text into a fragment of
    // another type.
    return (PropertyReferenceExpressionFragment) _autocompleteHandler.parseExpressionFragment(text);
  }

  @Override
  public void contextDefinitionProviderChanged(RuleContextDefinitionProvider provider, boolean initializing) {
    // Copy the context definition without its Variables, so they are not offered in autocomplete.

    final RuleContextDefinitionProvider contextDefinitionProviderWithoutVariables = RuleContextDefinitionProviders.copyContextDefinitionProviderFilteringVariables(provider.get());
    // The superclass and the handler both receive the filtered copy rather than the caller's
    // provider.
    super.contextDefinitionProviderChanged(contextDefinitionProviderWithoutVariables, initializing);
    _autocompleteHandler.setRuleContextDefinitionProvider(contextDefinitionProviderWithoutVariables);
    // Runs after the handler has the new provider, so the type is recomputed against the filtered
    // context.
    _autocompleteHandler.determineCurrentExpressionType(getFragment());
  }

  @Override
  public String getLabel() {
    if (getFragment() == null) {
      return null;
    }

    if (_autocompleteHandler.doesUseOriginalValue()) {
      // The key gains an `.Empty` suffix when the fragment reports itself empty; a non-empty
      // fragment gives `...lastsavedvalue.Label`.
      final String key = "BizRules.PropertyReferenceExpressionFragment.lastsavedvalue.Label" + (InternalMethods.asExpressionFragmentInternal(getFragment()).isEmpty() ? ".Empty" : "");
      return DisplayKey.get(key);
    }

    return outputConversion();
  }

  @Override
  public String getPopupLinkLabel() {
    // Picks the key the same way as `getLabel`: `.PopupLink.Empty` for an empty fragment and
    // `.PopupLink` otherwise.
    final String key = "BizRules.PropertyReferenceExpressionFragment.PopupLink" + (InternalMethods.asExpressionFragmentInternal(getFragment()).isEmpty() ? ".Empty" : "");
    return DisplayKey.get(key);
  }

  @Override
  public String getNestedText() {
    return outputConversion();
  }

  @Override
  public boolean isLabelVisible() {
    // The label shows in original-value mode even when there is no text; otherwise it shows only
    // when the property text is non-blank.
    return getFragment().isGenerateOriginalValue() || StringUtils.isNotBlank(outputConversion());
  }

  @Override
  public boolean isNestedTextVisible() {
    return getFragment().isGenerateOriginalValue();
  }

  @Override
  public void pushPopup() {
    // Hands this holder to the popup named `PropertyReferencePopup` as a single class-to-instance
    // pair.
    ReflectivePopupPusher.pushPopup("PropertyReferencePopup", ImmutableList.of(Pair.make(PropertyReferenceExpressionFragmentHolder.class, this)));
  }

  public String getPopupTitle() {
    // The key ends in `lastsavedvalue` or `property`, chosen by the same handler flag as
    // `getMode`.
    final String key = "BizRules.PropertyReferencePopup.Title." + (_autocompleteHandler.doesUseOriginalValue() ? "lastsavedvalue" : "property");
    return DisplayKey.get(key);
  }
}
