/*
 * Builds immutable context-help entries for autocomplete suggestions, each holding an optional
 * prefix, header text, description and optional feature info. Static factories cover symbols,
 * keywords, properties, methods and typekeys, and each takes its header and description from a
 * different source. Only property and method entries keep their feature info, which lets callers
 * tell features and methods apart. A method's description comes from the feature visibility
 * handler first and falls back to the method's own description.
 */
package com.elnovio.bizrules.contexthelp;

import com.google.common.base.Strings;
import com.elnovio.bizrules.codegenerator.TypeKeyExpressionFragmentGosuTextBuilder;
import com.elnovio.bizrules.compiler.typesystem.FeatureVisibilityHandlerProvider;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.pl.system.server.InitTab;

import gw.api.locale.DisplayKey;
import gw.entity.IEntityPropertyInfo;
import gw.entity.ITypeList;
import gw.entity.TypeKey;
import gw.lang.parser.ISymbol;
import gw.lang.reflect.IAnnotatedFeatureInfo;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;

/**
 * The information about a given candidate suggestion item for some input string. This java class represents what a suggestion item is and what
 * additional context info we can get from an object that is used for suggestion.
 * */
public class HelpDescription {
  /**
   * Each constant pairs its header text with a display key and an optional argument for that key.
   */
  public static enum KeywordType {
    TRUE  ("true",  "BizRules.ConditionBuilderPanelSet.ContextHelp.Description.BooleanKeyword", "true"),
    FALSE ("false", "BizRules.ConditionBuilderPanelSet.ContextHelp.Description.BooleanKeyword", "false"),
    NULL  ("null",  "BizRules.ConditionBuilderPanelSet.ContextHelp.Description.NullKeyword", null);

    private final String _headerText;
    private final String _displayKey;
    private final String _additionalArg;

    private KeywordType(String headerText, String displayKey, String additionalArg) {
      _headerText = headerText;
      _displayKey = displayKey;
      _additionalArg = additionalArg;
    }

    public HelpDescription getHelpDescription() {
      // NULL has no argument, so its key is looked up without one; TRUE passes "true", giving the
      // boolean-keyword text filled with "true".
      return new HelpDescription(null, _headerText, _additionalArg == null ? DisplayKey.get(_displayKey) : DisplayKey.get(_displayKey, _additionalArg));
    }
  }

  public static HelpDescription forSymbol(ISymbol symbol) {
    // Only the symbol's name is used.
    return forSymbol(symbol.getName());
  }

  public static HelpDescription forSymbol(String name) {
    return new HelpDescription(null, name, DisplayKey.get("BizRules.ConditionBuilderPanelSet.ContextHelp.Description.Symbol", name));
  }

  public static HelpDescription forKeyword(KeywordType keywordType) {
    return keywordType.getHelpDescription();
  }

  public static HelpDescription forProperty(String suggestionPrefix, IPropertyInfo propertyInfo) {
    String headerText = propertyInfo.getName();
    String description;
    // Entity properties take their description from the entity metadata, not from the generic
    // property description.
    if (propertyInfo instanceof IEntityPropertyInfo) {
      IEntityPropertyInfo entityPropertyInfo = (IEntityPropertyInfo)propertyInfo;
      description = entityPropertyInfo.getDescription_Entity();
    }
    else if (propertyInfo.isStatic()) {
      // Static properties here are typekey constants (TC_...).
      assert propertyInfo.getName().startsWith("TC_");
      assert propertyInfo.getFeatureType() instanceof ITypeList;
      // The accessor is read with a null receiver because the property is static. A constant named
      // TC_X whose display name is "X" gets the header "TC_X (X)".
      TypeKey typeKey = (TypeKey)propertyInfo.getAccessor().getValue(null);
      headerText = headerText + " (" + typeKey.getDisplayName() + ")";
      description = typeKey.getDescription();
    }
    else {
      description = propertyInfo.getDescription();
    }
    // Keeping the property info makes isFeature true, so the printer can show its type and
    // deprecation.
    return new HelpDescription(suggestionPrefix, headerText, description, propertyInfo);
  }

  public static HelpDescription forMethod(String suggestionPrefix, IType rootType, IMethodInfo methodInfo) {
    String description = getDescriptionFromPlugin(rootType, methodInfo);
    // A null or empty handler description falls back to the method's own description.
    if (Strings.isNullOrEmpty(description)) {
      description = methodInfo.getDescription();
    }
    return new HelpDescription(suggestionPrefix, methodInfo.getDisplayName(), description, methodInfo);
  }

  private static String getDescriptionFromPlugin(IType rootType, IMethodInfo methodInfo) {
    // Get any description from the feature visibility handler.
    FeatureVisibilityHandlerProvider featureVisibilityHandlerProvider = BizRulesDependencies.getFeatureVisibilityHandlerProvider();
    // A missing provider yields null, so forMethod uses the method's own description instead.
    if (featureVisibilityHandlerProvider == null) {
      // Only expected when running tests.
      assert InitTab.isRunningTests();
      return null;
    }
    // Without a root type, the handler is asked about the method's owner type.
    return featureVisibilityHandlerProvider.getFeatureVisibilityHandler().getMethodDescription(rootType == null ? methodInfo.getOwnersType() : rootType, methodInfo);
  }

  public static HelpDescription forTypeKey(TypeKey typeKey) {
    // The header puts the display name first and the field name in parentheses after it, the
    // reverse of the order forProperty uses.
    return new HelpDescription(null, typeKey.getDisplayName() + " (" + TypeKeyExpressionFragmentGosuTextBuilder.getFieldName(typeKey) + ")", typeKey.getDescription());
  }

  private final String _suggestionPrefix;
  private final String _headerText;
  private final String _description;
  /**
   * Null for symbols, keywords and typekeys, which makes isFeature and isMethod false for them.
   */
  private final IAnnotatedFeatureInfo _featureInfo;  // could be any one of IPropertyInfo, IMethodInfo, etc.

  private HelpDescription(String suggestionPrefix, String headerText, String description) {
    this(suggestionPrefix, headerText, description, null);
  }

  private HelpDescription(String suggestionPrefix, String headerText, String description, IAnnotatedFeatureInfo featureInfo) {
    _suggestionPrefix = suggestionPrefix;
    _headerText = headerText;
    _description = description;
    _featureInfo = featureInfo;
  }

  public String getSuggestionPrefix() {
    return _suggestionPrefix;
  }

  public String getHeaderText() {
    return _headerText;
  }

  public String getDescription() {
    return _description;
  }

  public boolean isMethod() {
    // Also false when there is no feature info, because instanceof fails on null.
    return _featureInfo instanceof IMethodInfo;
  }

  public boolean isFeature() {
    return _featureInfo != null;
  }

  public IAnnotatedFeatureInfo getFeatureInfo() {
    return _featureInfo;
  }

}
