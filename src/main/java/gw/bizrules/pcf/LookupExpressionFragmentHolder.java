/*
 * Backs the popup that edits a lookup-table fragment of a rule condition. It tracks the table the
 * user picks, builds or reuses a RuleLookupRequestDef for that table, and on inputConversion
 * writes the definition and its generated expression text back onto the fragment. While the popup
 * is open, definitions are cached per table in _ruleLookupRequestDefCache, so switching away from
 * a table and back keeps its earlier edits. clearCacheOnCommit or clearCacheOnCancel later removes
 * the unneeded definitions from the bundle. Validation results live in _validationErrorsCache
 * under keys of the form tableID + "_" + name, and are pruned to the current table. Autocomplete
 * handlers are made once per parameter type and follow the rule context provider.
 */
package gw.bizrules.pcf;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.elnovio.bizrules.autocomplete.RulesAutocompleteHandler;
import com.elnovio.bizrules.autocomplete.RulesAutocompleteHandlerFactory;
import com.elnovio.bizrules.pcf.ReflectivePopupPusher;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.LookupExpressionFragment;
import entity.Rule;
import entity.RuleLookupParameterDef;
import entity.RuleLookupRequestDef;
import entity.RuleLookupValueDef;

import gw.api.contact.AutocompleteHandler;
import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.bizrules.util.BizRulesLookupMethods;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.java.JavaTypes;
import gw.plugin.lookup.LookupMetaColumn;
import gw.plugin.lookup.LookupMetadata;
import gw.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class LookupExpressionFragmentHolder extends ConditionExpressionFragmentHolder<LookupExpressionFragment> {

  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;

  /**
   * Serves both as the popup title and as the popup name returned by getPopupName.
   */
  private String _popupTitle = "LookupExpressionPopup";
  private String _popupDescriptionText;
  /**
   * Registered lookups keyed by table ID; getLookupMetadataSelected and
   * createLookupRequestDefinition read tables from here.
   */
  private Map<String, LookupMetadata> _lookupMetadataMap;
  /**
   * ID of the table currently chosen in the popup; null when none is chosen.
   */
  private String _lookupTableID;
  private RuleLookupRequestDef _ruleLookupRequestDef;
  /**
   * Error arrays keyed by table ID, "_" and a name, for example "T1_MetadataUpdated" for table
   * "T1".
   */
  private Map<String, String[]> _validationErrorsCache;
  /**
   * Definitions created or reused per table ID while the popup is open, so a table chosen again
   * gets its earlier definition back.
   */
  private Map<String, RuleLookupRequestDef> _ruleLookupRequestDefCache;
  /**
   * Table ID seen at the last getOrCreateLookupRequestDefinition call; a different current table
   * marks a switch.
   */
  private String _initialLookupTableSelected;
  /**
   * One handler per constrained type, filled lazily by getAutocompleteHandler.
   */
  private Map<IType, RulesAutocompleteHandler> _handlers = new HashMap<>();

  LookupExpressionFragmentHolder(LookupExpressionFragment fragment, FragmentChangeListener fragmentListener, GlobalRuleState state) {
    super(fragment, fragmentListener, state);
    // Metadata is loaded before the fragment is read, so getLookupMetadataSelected works from the
    // start.
    updateLookupMetadataMap();

    // A non-blank expression means the fragment already holds a definition, and its table becomes
    // the current selection.
    if(StringUtils.isNotBlank(fragment.getLookupExpression())) {
      _ruleLookupRequestDef = fragment.getRuleLookupRequestDef();
      _lookupTableID = _ruleLookupRequestDef.getTableID();
    }

    _validationErrorsCache = new HashMap<>();
    _ruleLookupRequestDefCache = new HashMap<>();
  }


  @Override
  public void contextDefinitionProviderChanged(RuleContextDefinitionProvider provider, boolean initializing) {
    super.contextDefinitionProviderChanged(provider, initializing);
    // Handlers created earlier would otherwise keep resolving symbols against the previous
    // provider.
    _handlers.values().forEach(h -> h.setRuleContextDefinitionProvider(provider));
  }

  /**
   * There are three paths. The first call, while a definition already matches the chosen table,
   * seeds the cache with it. A changed table reuses a cached definition or creates and caches a
   * new one. The same table as last time keeps the current definition. Example: pick A (created),
   * then B (created), then A again; A's definition, with its edits, comes back from the cache.
   */
  public RuleLookupParameterDef[] getOrCreateLookupRequestDefinition() {
    if (onEnterDoesRuleLookupRequestDefExist()) {
      _ruleLookupRequestDefCache.put(_lookupTableID, _ruleLookupRequestDef);
    } else if (!_lookupTableID.equals(_initialLookupTableSelected)) {
      if (_ruleLookupRequestDefCache.containsKey(_lookupTableID)) {
        _ruleLookupRequestDef = _ruleLookupRequestDefCache.get(_lookupTableID);
      } else {
        createLookupRequestDefinition(_lookupTableID);
        _ruleLookupRequestDefCache.put(_lookupTableID, _ruleLookupRequestDef);
      }
    }
    // Recording the table makes a repeat call with the same table skip creation.
    _initialLookupTableSelected = _lookupTableID;
    return BizRulesLookupMethods.getOrderedParams(_ruleLookupRequestDef)
      .toArray(new RuleLookupParameterDef[0]);
  }

  private boolean onEnterDoesRuleLookupRequestDefExist() {
    // True only before anything is cached, that is for the definition loaded from the fragment by
    // the constructor or onCancel.
    return _ruleLookupRequestDefCache.values().isEmpty() && _ruleLookupRequestDef != null && _lookupTableID.equals(_ruleLookupRequestDef.getTableID());
  }

  @Override
  protected String getEmptyParameterErrorDisplayKey() {
    return "BizRules.Validation.EmptyLookupExpressionFrag";
  }

  @Override
  protected String getErrorInParameterErrorDisplayKey(final List<String> errors) {

    // If the errors contain the not-found message for this table, the resolved message itself is
    // returned instead of the name of a display key.
    if(_ruleLookupRequestDef != null && !StringUtils.isEmpty(_ruleLookupRequestDef.getTableID())) {
      if(errors.stream().anyMatch(
        (error) -> error.equals(DisplayKey.get("BizRules.RuleVariable.Lookuptable.Notfound", _ruleLookupRequestDef.getTableID())))) {
        return DisplayKey.get("BizRules.RuleVariable.Lookuptable.Notfound", _ruleLookupRequestDef.getTableID());
      }
    }
    return "BizRules.Validation.LookupExpressionFragErrors";
  }

  @Override
  public IType getType() {
    // The result type is looked up by the value column's type name; String is used until a
    // definition with a value exists.
    if (_ruleLookupRequestDef != null && _ruleLookupRequestDef.getValueDefinition() != null) {
      return TypeSystem.getByFullName(_ruleLookupRequestDef.getValueDefinition().getColumnType());
    } else {
      return JavaTypes.STRING();
    }
  }

  @Override
  public ExpressionInputMode getMode() {
    return ExpressionInputMode.lookup;
  }

  @Override
  protected LookupExpressionFragmentHolder switchToLookup() {
    return this;
  }

  @Override
  public String getPopupTitle() {
    return _popupTitle;
  }

  @Override
  public void setPopupTitle(final String popupTitle) {
    _popupTitle = popupTitle;
  }

  @Override
  public String getPopupDescriptionText() {
    return _popupDescriptionText;
  }

  @Override
  public void setPopupDescriptionText(String popupDescriptionText) {
    _popupDescriptionText = popupDescriptionText;
  }

  @Override
  protected String getPopupName() {
    return _popupTitle;
  }

  @SuppressWarnings({"unused"})
  public boolean isViewed() {
    return _viewed;
  }

  @SuppressWarnings({"WeakerAccess", "unused"})
  public void setViewed(boolean viewed) {
    _viewed = viewed;
  }

  @Override
  public String getLabel() {
    return new LookupExpressionFragmentUIConfig(getFragment()).getLabel( true);
  }

  @Override
  public String getNestedText() {
    return new LookupExpressionFragmentUIConfig(getFragment()).getNestedText();
  }

  @Override
  public String getPopupLinkLabel() {
    // The ".Empty" key variant is picked while the fragment holds no definition.
    return DisplayKey.get("BizRules.LookupExpressionFragment.PopupLink" + (isEmpty() ? ".Empty" : ""));
  }

  @Override
  @SuppressWarnings("unused")
  public void pushPopup() {
    // The popup receives this holder and the rule, each paired with its class.
    ReflectivePopupPusher.pushPopup(
      "LookupExpressionPopup",
      ImmutableList.of(
        Pair.make(LookupExpressionFragmentHolder.class, this),
        Pair.make(Rule.class, getNestedController().getRule())));
  }

  @Override
  public boolean isLabelVisible() {
    // The label shows only when outputConversion yields non-blank text.
    return StringUtils.isNotBlank(outputConversion());
  }

  @Override
  public void onCancel() {
    // Discards the popup's unsaved choice. With an expression on the fragment, the definition and
    // table are reloaded from it and errors for other tables are dropped. Without one, the table
    // is cleared, which drops every error key, and the fragment is reset.
    super.onCancel();
    if(StringUtils.isNotBlank(getFragment().getLookupExpression())) {
      _ruleLookupRequestDef = getFragment().getRuleLookupRequestDef();
      _lookupTableID = _ruleLookupRequestDef.getTableID();
      removeUnSelectedErrorKeysFromCache();
    } else {
      _lookupTableID = null;
      removeUnSelectedErrorKeysFromCache();
      resetHolderState();
    }
  }

  public List<LookupMetadata> filterListLookupMetadata() {
    // With no table chosen, all registered lookups are offered; otherwise only the one whose ID
    // matches, which gives zero or one entry.
    if (StringUtils.isEmpty(_lookupTableID)){
      return new ArrayList<>(getLookupMetadataMap().values());
    }
    return getLookupMetadataMap().values().stream()
      .filter(metaData -> metaData.getTableID().equals(_lookupTableID))
      .collect(Collectors.toList());
  }

  public void setCurrentTable(String tableID) {
    _lookupTableID = tableID;
  }

  public String getCurrentTable() {
    return _lookupTableID;
  }

  public Map<String, LookupMetadata> getLookupMetadataMap() {
    return _lookupMetadataMap;
  }

  public void setLookupMetadataMap(Map<String, LookupMetadata> lookupMetadataMap) {
    this._lookupMetadataMap = lookupMetadataMap;
  }

  public LookupMetadata getLookupMetadataSelected() {
    // Null when no table is chosen or the chosen table is not registered.
    return _lookupMetadataMap.get(_lookupTableID);
  }

  public Boolean updateLookupMetadataMap() {
    // Rebuilt from the registered lookups each call; Collectors.toMap throws IllegalStateException
    // if two lookups share a table ID.
    _lookupMetadataMap = BizRulesLookupMethods.listRegisteredLookups()
      .stream()
      .collect(Collectors.toMap(LookupMetadata::getTableID, metadata -> metadata));
    return true;
  }

  public String getInitialLookupTableSelected() {
    return _initialLookupTableSelected;
  }

  public RuleLookupRequestDef getRuleLookupRequestDef() {
    return _ruleLookupRequestDef;
  }

  /**
   * Copies popup state onto the fragment. With no table, both the definition and the expression on
   * the fragment are cleared. Otherwise the current definition and its converted text are written.
   * Errors for other tables are pruned afterwards in both cases.
   */
  public void inputConversion () {
    if(StringUtils.isEmpty(_lookupTableID)){
      resetHolderState();
    } else if(_ruleLookupRequestDef != null) {
      getFragment().setRuleLookupRequestDef(_ruleLookupRequestDef);
      getFragment().setLookupExpression(getLookupExpression(_ruleLookupRequestDef));
    }
    removeUnSelectedErrorKeysFromCache();
  }

  private void resetHolderState() {
    _ruleLookupRequestDef = null;
    getFragment().setRuleLookupRequestDef(_ruleLookupRequestDef);
    getFragment().setLookupExpression("");
    // Clearing this makes the next getOrCreateLookupRequestDefinition treat any chosen table as a
    // switch.
    _initialLookupTableSelected = null;
  }

  @Override
  protected boolean isEmpty() {
    return getFragment() == null || getFragment().getRuleLookupRequestDef() == null;
  }

  @Override
  protected void invalidateCaches() {
    super.invalidateCaches();
    // Drops every validation result, including metadata-update alerts, by replacing the map.
    _validationErrorsCache = new HashMap<>();
  }

  public void validateLookupExpression() {
    if (_ruleLookupRequestDef != null && getFragment() != null) {
      // putAll merges, so keys for other names stay until replaced or pruned.
      _validationErrorsCache.putAll(
        InternalMethods.asLookupExpressionFragmentInternal(getFragment())
          .validateLookupExpression(getContextDefinitionProvider(), _ruleLookupRequestDef,
            _lookupMetadataMap.get(_ruleLookupRequestDef.getTableID())));
    }
  }

  public String[] getLookupInputErrors (String name) {
    // For table "T1" and name "rate" the key is "T1_rate"; null when nothing is stored under it.
    return _validationErrorsCache.get(_lookupTableID + "_" + name);
  }

  public void clearCacheOnCommit() {
    // On commit, every cached definition except the one for the current table is removed from the
    // bundle.
    clearCache((fragHolder, element) -> !element.equals(fragHolder._lookupTableID));
  }

  /**
   * With no table chosen, all cached definitions are removed. Otherwise the one that the fragment
   * still holds is kept.
   */
  public void clearCacheOnCancel() {
    clearCache((fragHolder, element) -> fragHolder._lookupTableID == null
      || fragHolder._ruleLookupRequestDefCache.get(element) != fragHolder.getFragment().getRuleLookupRequestDef());
  }

  private String getLookupExpression( RuleLookupRequestDef ruleLookupRequestDef ) {
    // The converter renders the definition as expression text using the symbol and variable names
    // from the context provider.
    return new LookupExpressionFragmentConverter(getContextDefinitionProvider().get().getSymbolAndVariableNames(),
      ruleLookupRequestDef)
      .create();
  }

  /**
   * Builds one parameter per input column, with its ID and type name, plus a value definition from
   * the output column. The table must be present in _lookupMetadataMap. The listener is notified
   * last, so it sees the complete definition.
   */
  private void createLookupRequestDefinition(String lookupTableID) {
    _logger.debug("Creating lookupRequestDefinition");
    _ruleLookupRequestDef = new RuleLookupRequestDef();
    LookupMetadata lookupMetadataSelected = _lookupMetadataMap.get(lookupTableID);
    _ruleLookupRequestDef.setTableID(lookupMetadataSelected.getTableID());
    _ruleLookupRequestDef.setDescription(lookupMetadataSelected.getDescription());
    for (LookupMetaColumn lookupMetaColumn : lookupMetadataSelected.getInputs()) {
      RuleLookupParameterDef requestParameter = new RuleLookupParameterDef();
      requestParameter.setColumnID(lookupMetaColumn.getId());
      requestParameter.setColumnType(lookupMetaColumn.getDataType().getName());
      _ruleLookupRequestDef.addToParametersDefinition(requestParameter);
    }
    RuleLookupValueDef valueDef = new RuleLookupValueDef();
    valueDef.setColumnID(lookupMetadataSelected.getOutput().getId());
    valueDef.setColumnType(lookupMetadataSelected.getOutput().getDataType().getName());
    _ruleLookupRequestDef.setValueDefinition(valueDef);

    getFragmentListener().fragmentSetFromUI();
  }

  @FunctionalInterface
  interface FunctionWithMultipleParameters<A,B,R> {
    R apply(A fragHolder, B element);
  }
  /**
   * The condition only decides which cached definitions are removed from the bundle. Every entry
   * is then nulled and the map replaced, so the cache is always empty afterwards.
   */
  private void clearCache(FunctionWithMultipleParameters<LookupExpressionFragmentHolder, String, Boolean> condition) {
    for (String element: _ruleLookupRequestDefCache.keySet()) {
      RuleLookupRequestDef ruleLookupRequestDef = _ruleLookupRequestDefCache.get(element);
      if (condition.apply(this, element)) {
        removeLookupRequestDefFromBundle(ruleLookupRequestDef);
      }
      _ruleLookupRequestDefCache.put(element, null);
    }
    _ruleLookupRequestDefCache = new HashMap<>();
  }

  /**
   * Parameters and the value definition are removed before the request definition that holds them.
   */
  private void removeLookupRequestDefFromBundle(RuleLookupRequestDef ruleLookupRequestDef) {
    for ( RuleLookupParameterDef param: ruleLookupRequestDef.getParametersDefinition() ) {
      param.remove();
      param = null;
    }
    RuleLookupValueDef value = ruleLookupRequestDef.getValueDefinition();
    value.remove();
    value = null;
    ruleLookupRequestDef.remove();
  }

  @Override
  public boolean getHasErrorsInScope() {
    // Any non-empty error array counts; the empty array that syncRuleRequestDefinition stores does
    // not.
    return _validationErrorsCache.values().stream().anyMatch(errors -> errors.length > 0) || super.getHasErrorsInScope();
  }

  @SuppressWarnings("unused")
  public AutocompleteHandler getAutocompleteHandler(String dataType) {
    IType type = TypeSystem.getByFullName(dataType);
    // The factory lambda runs only when no handler is cached for the type.
    return Optional.fromNullable(_handlers.get(type))
      .or(() -> createAutoCompleteHandler(type));
  }

  @SuppressWarnings("unused")
  public void syncRuleRequestDefinition( ) {
    if (_ruleLookupRequestDef != null && _lookupMetadataMap.size() > 0) {
      String metadataUpdatedKey = "MetadataUpdated";
      // Resetting to an empty array first clears an earlier alert when nothing has changed this
      // time.
      _validationErrorsCache.put(_ruleLookupRequestDef.getTableID() + "_" + metadataUpdatedKey, new String[]{});
      LookupMetadata lookupMetadata = _lookupMetadataMap.get(_ruleLookupRequestDef.getTableID());
      if (lookupMetadata != null) {
        Map<String, LookupMetaColumn> lookupMetaColumnMap = lookupMetadata
          .getInputs()
          .stream()
          .collect(Collectors.toMap(LookupMetaColumn::getId, (lookupMetaColumn) -> lookupMetaColumn));

        String alertMessage = DisplayKey.get("BizRules.RuleVariable.MetadataUpdate.Alert.Message");

        for (RuleLookupParameterDef parameterDef : _ruleLookupRequestDef.getParametersDefinition()) {

          LookupMetaColumn lookupMetaColumn = lookupMetaColumnMap.get(parameterDef.getColumnID());
          if (lookupMetaColumn != null) {
            if (!parameterDef.getColumnType().equals(lookupMetaColumn.getDataType().getName())) {
              parameterDef.setColumnType(lookupMetaColumn.getDataType().getName());
              _validationErrorsCache.put(_ruleLookupRequestDef.getTableID() + "_" + metadataUpdatedKey, new String[]{alertMessage});
            }
          } else {
            parameterDef.remove();
            _validationErrorsCache.put(_ruleLookupRequestDef.getTableID() + "_" + metadataUpdatedKey, new String[]{alertMessage});
          }
          // Removing each handled ID leaves only columns the definition lacks. Example: inputs a,
          // b, c with parameters a, x gives x removed, a kept, and b and c added.
          lookupMetaColumnMap.remove(parameterDef.getColumnID());
        }
        if (lookupMetaColumnMap.size() > 0) {
          for (LookupMetaColumn lookupMetaColumn : lookupMetaColumnMap.values()) {
            RuleLookupParameterDef requestParameter = new RuleLookupParameterDef();
            requestParameter.setColumnID(lookupMetaColumn.getId());
            requestParameter.setColumnType(lookupMetaColumn.getDataType().getName());
            _ruleLookupRequestDef.addToParametersDefinition(requestParameter);
            _validationErrorsCache.put(_ruleLookupRequestDef.getTableID() + "_" + metadataUpdatedKey, new String[]{alertMessage});
          }
        }

        RuleLookupValueDef valueDef = _ruleLookupRequestDef.getValueDefinition();

        if (valueDef != null) {
          if (!valueDef.getColumnID().equals(lookupMetadata.getOutput().getId())) {
            _ruleLookupRequestDef.getValueDefinition().setColumnID(lookupMetadata.getOutput().getId());
            _validationErrorsCache.put(_ruleLookupRequestDef.getTableID() + "_" + metadataUpdatedKey, new String[]{alertMessage});
          }
          if (!valueDef.getColumnType().equals(lookupMetadata.getOutput().getDataType().getName())) {
            _ruleLookupRequestDef.getValueDefinition().setColumnType(lookupMetadata.getOutput().getDataType().getName());
            _validationErrorsCache.put(_ruleLookupRequestDef.getTableID() + "_" + metadataUpdatedKey, new String[]{alertMessage});
          }
        }
      }
    }
  }

  /**
   * The handler starts with the current provider; contextDefinitionProviderChanged updates it
   * later.
   */
  private RulesAutocompleteHandler createAutoCompleteHandler(IType dataType) {
    RulesAutocompleteHandler handler = RulesAutocompleteHandlerFactory.create(false);
    handler.setRuleContextDefinitionProvider(getContextDefinitionProvider());
    handler.setConstrainedType(dataType);
    _handlers.put(dataType, handler);
    return handler;
  }

  /**
   * Keeps only keys that start with the current table ID followed by "_".
   */
  private void removeUnSelectedErrorKeysFromCache() {
    Set<String> removeKeys = _validationErrorsCache.keySet()
      .stream()
      .filter((key) -> _lookupTableID == null || !key.startsWith(_lookupTableID + "_"))
      .collect(Collectors.toSet());
    for (String removeKey: removeKeys) {
      _validationErrorsCache.remove(removeKey);
    }
  }
}
