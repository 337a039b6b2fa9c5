/*
 * Runs lookup-table queries through the configured Lookupable plugin and finds the rules that
 * reference a given lookup table. doLookup resolves the plugin and finds the table's metadata by
 * ID. It then checks the parallel input arrays, builds typed LookupColumns through populateInputs,
 * and asks the plugin to execute against an output column definition. The name and ordering
 * helpers read the same metadata through getLookupMetadata, which resolves the plugin again on
 * every call. The rule searches walk each rule's condition lines, command parameters and
 * variables, recursing through nested expression fragments until they reach a
 * LookupExpressionFragment whose table ID matches. When no plugin is configured or the configured
 * one is disabled, an empty default plugin makes lookups return null and name lookups return empty
 * strings.
 */
package gw.bizrules.util;

import com.elnovio.bizrules.management.queries.EvaluatedQueryFactory;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.integration.plugins.PluginDef;

import entity.ConditionExpressionFragment;
import entity.ExpressionFragment;
import entity.FilteredIterableExpressionFragment;
import entity.ListExpressionFragment;
import entity.LookupExpressionFragment;
import entity.Rule;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleCondition;
import entity.RuleConditionLine;
import entity.RuleHead;
import entity.RuleLookupParameterDef;
import entity.RuleLookupRequestDef;
import entity.RuleVariable;
import entity.RuleVersion;
import entity.SumExpressionFragment;

import gw.api.database.IQuery;
import gw.api.database.IQueryBeanResult;
import gw.api.database.ISelectQueryBuilder;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.util.TypeUtil;
import gw.bizrules.BizRulesLoggerCategory;
import gw.entity.ILinkPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.pl.util.ArgCheck;
import gw.plugin.lookup.LookupColumn;
import gw.plugin.lookup.LookupMetaColumn;
import gw.plugin.lookup.LookupMetadata;
import gw.plugin.lookup.Lookupable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Lookups execution class
 */
public class BizRulesLookupMethods {
  /**
   * Shared by every method: lookup start and finish are logged at info, missing metadata at error.
   */
  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;

  /**
   * Execute a Lookups
   *
   * @param tableID        The table id
   * @param inputIDs       The parameter's id
   * @param inputTypes     The parameter's types
   * @param outputID       The output parameter's id
   * @param outputType     The output parameter's type
   * @param inputValues    The parameter's values
   * @return the Lookup result
   */
  public static Object doLookup(String tableID, String[] inputIDs, String[] inputTypes, String outputID, String outputType, Object[] inputValues) {
    // Resolved on each call; throws UnsupportedOperationException if more than one Lookupable
    // plugin is configured.
    Lookupable lookupPlugin = getLookupPlugin();

    if (lookupPlugin != null) {
      // The first metadata entry with an equal table ID is used; an unknown table ID skips
      // validation entirely and returns null.
      Optional<LookupMetadata> filteredLookupMetadata = lookupPlugin.listRegisteredLookups().stream()
          .filter(table -> table.getTableID().equals(tableID)).findFirst();

      if (filteredLookupMetadata.isPresent()) {
        LookupMetadata lookupMetadata = filteredLookupMetadata.get();

        _logger.info("<LookupStarted> Executing '{}' ({}) lookup function for the inputs {}",
            lookupMetadata.getTableName(), lookupMetadata.getTableID(), inputValues);

        // Runs only once the table is known; null ID or type arrays, or length mismatches, throw
        // from ArgCheck before any column is built.
        validate(tableID, inputIDs, inputTypes, outputID, outputType, inputValues);
        // Each input is checked against its declared type and named from the table's input
        // metadata.
        List<LookupColumn> lookupColumns = populateInputs(tableID, inputIDs, inputTypes, inputValues);

        // The output name comes from metadata; if outputID is not the table's output ID, the name
        // is empty and an error is logged, but execution still continues.
        LookupMetaColumn metaColumn = new LookupMetaColumn(outputID, getLookupOutputName(tableID, outputID), TypeSystem.getByFullName(outputType));

        LookupColumn result = lookupPlugin.execute(tableID, lookupColumns, metaColumn);

        // Completion is logged only for a non-null value; a null result or null value still
        // returns null below.
        if (result != null && result.getValue() != null) {
          _logger.info("<LookupCompleted> '{}' ({}) lookup function returned {}",
              lookupMetadata.getTableName(), lookupMetadata.getTableID(), result.getValue());
        }

        return result != null ? result.getValue() : null;
      }
    }
    return null;
  }

  /**
   * Get the name of a parameter used by an Lookup ID
   */
  public static String getLookupParameterName(String idTable, String idParameter) {
    // Only the table's input columns are searched, so passing the output column's ID gives an
    // empty name.
    Optional<LookupMetadata>  filteredMetadata = getLookupMetadata(idTable);

    if (filteredMetadata.isPresent()) {
      Optional<LookupMetaColumn> filteredMetaColumn = filteredMetadata.get().getInputs().stream()
          .filter(elt -> elt.getId().equals(idParameter)).findFirst();
      if (filteredMetaColumn.isPresent()) {
        return filteredMetaColumn.get().getName();
      }
    }
    // A missing table and a missing parameter both end here; the message uses the table name when
    // its metadata exists, otherwise the raw ID.
    _logger.error("No Lookup Parameter Name found for id = " + idParameter + "in Lookup Table = "
        + (filteredMetadata.isPresent() ? filteredMetadata.get().getTableName() : idTable));
    return "";
  }

  /**
   * put the parameters in the same order as in the metadata
   * @param ruleLookupRequestDef the ruleLookupRequestDef
   * @return the List of RuleLookupParameterDef ordered by the Metadata columns ordered list
   */
  public static List<RuleLookupParameterDef> getOrderedParams(RuleLookupRequestDef ruleLookupRequestDef){
    // A null request or a null parameter array gives a fresh mutable empty list, while a failed
    // match further down gives the immutable Collections.EMPTY_LIST.
    if(ruleLookupRequestDef != null && ruleLookupRequestDef.getParametersDefinition() != null){
      List<RuleLookupParameterDef> parametersDefinition = Arrays.asList(ruleLookupRequestDef.getParametersDefinition());
      Optional<LookupMetadata> metaData = getLookupMetadata(ruleLookupRequestDef.getTableID());
      if(metaData.isPresent()){
        List<LookupMetaColumn> lookupMetaColumns = metaData.get().getInputs();
        //do the ordering if the sizes match
        if( parametersDefinition.size() == lookupMetaColumns.size()){
          // For each metadata input in order, takes the first parameter with that column ID; for
          // example, metadata [A, B] and params [B, A] give [A, B]. Inputs with no matching
          // parameter are dropped.
          List<RuleLookupParameterDef> orderedResults = lookupMetaColumns.stream()
          .flatMap(metaColumn -> parametersDefinition.stream()
          .filter(param -> metaColumn.getId().equals(param.getColumnID()))
          .findFirst().stream()).collect(Collectors.toList());
          // Duplicate column IDs can leave an input unmatched; for example, params [A, A] against
          // metadata [A, B] give [A], size 1 versus 2, so this check rejects it.
          if(orderedResults.size() == parametersDefinition.size()){
            return orderedResults;
          }
        }
      }
      _logger.error("RuleLookupRequestDefinition params couldn't be ordered, they do not match the metadata");
      return Collections.EMPTY_LIST;
    }
    return new ArrayList<>();
  }

  /**
   * Get the Name of a Lookup Table from its id
   */
  public static String getTableName(String idTable) {
    // Null and empty IDs are logged and give an empty name.
    if (StringUtils.isEmpty(idTable)) {
      _logger.error("No Lookup Table with id:" + idTable + " found");
    } else {
      Optional<LookupMetadata> filteredMetaData = getLookupMetadata(idTable);
      if(filteredMetaData.isPresent()){
        return filteredMetaData.get().getTableName();
      }
      _logger.error("No Lookup Table Name found for id = " + idTable);
    }
    return "";
  }

  /**
   * Get the name of the output parameter for a given Lookup ID
   */
  public static String getLookupOutputName(String idTable, String idParameter) {
    Optional<LookupMetadata> filteredMetadata = getLookupMetadata(idTable);

    // Only the table's single output column is compared; any other ID, including an input ID, logs
    // an error and gives an empty name.
    if (filteredMetadata.isPresent() && filteredMetadata.get().getOutput().getId().equals(idParameter)) {

      return filteredMetadata.get().getOutput().getName();

    }
    _logger.error("No Lookup Output Name found for id = " + idParameter + "in Lookup Table = "
        + (filteredMetadata.isPresent() ? filteredMetadata.get().getTableName() : idTable));
    return "";
  }

  /**
   * list the registered lookup tables
   */
  public static List<LookupMetadata> listRegisteredLookups() {
    // Duplicate table IDs collapse to the last registered entry, unlike getLookupMetadata, which
    // takes the first; the list order is whatever the map yields.
    Map<String, LookupMetadata> lookTables = getLookupPlugin().listRegisteredLookups().stream()
        .collect( Collectors.toMap(LookupMetadata::getTableID,
            metadata -> metadata,
            (metadataOld, metadataNew) -> metadataNew
        ));
    return new ArrayList<>(lookTables.values());
  }

  /**
   * Get the Lookup Plugin
   */
  private static Lookupable getLookupPlugin() {
    // The empty default stays in place when no plugin is configured or when the single configured
    // plugin is disabled.
    Lookupable lookupPlugin = getDefaultLookupPlugin();

    List<PluginDef> pluginList = PLDependencies.getPluginConfig().getPlugins(Lookupable.class);
    if (pluginList != null && !pluginList.isEmpty()) {
      // Two or more configured plugins throw before any of them is used.
      if (pluginList.size() > 1) {
        throw new java.lang.UnsupportedOperationException("Multiple Lookupable Plugins implementations found.");
      }
      PluginDef pluginDef = pluginList.get(0);
      if (pluginDef.isEnabled()) {
        lookupPlugin = (Lookupable) pluginDef.getInternalPlugin();
      }

    } else {
      _logger.info("No registered Lookupable plugins found.");
    }
    return lookupPlugin;
  }

  /**
   * Get the list of active rules using the table
   */
  public static List<Rule> activeRulesUsingLookup(String tableID) {
    ArgCheck.nonBlank(tableID, "TableID");
    // An evaluated rule query with no extra criteria; every selected rule is then scanned in
    // memory.
    Query<Rule> evaluatedRuleQuery = EvaluatedQueryFactory.create(Rule.TYPE).createRuleQuery(query -> {});
    return findRulesUsingLookup(evaluatedRuleQuery.select(), tableID);
  }

  /**
   * Get the list of head or deployed version rules using the table
   */
  public static List<Rule> latestDeployedOrHeadVersionUsingLookup(String tableID) {
    ArgCheck.nonBlank(tableID, "TableID");
    return findRulesUsingLookup(getAllDeployedOrHeadRules(), tableID);
  }

  /**
   * @param queryResult: The result set
   * @param tableID: The lookup table id
   * @return: list of Rules using the lookup
   */
  private static List<Rule> findRulesUsingLookup(IQueryBeanResult<Rule> queryResult, String tableID) {
    List<Rule> rules = new ArrayList<>();
    queryResult.forEach(rule -> {
      // A rule matches if its condition, any of its command definitions or any of its variables
      // references the table; the check stops at the first hit, and each rule is added at most
      // once.
      if(isRuleConditionUsingLookup(rule.getRuleCondition(), tableID) ||
          rule.getOrderedRuleCommandDefinitions().stream().anyMatch(commandDef
              -> isRuleCommandDefinitionUsingLookup(commandDef, tableID)) ||
          rule.getOrderedRuleVariables().stream().anyMatch(variable
              -> isRuleVariableUsingLookup(variable, tableID))){
        rules.add(rule);
      }
    });
    return rules;
  }

  /**
   * populate the list of look up columns
   */
  private static List<gw.plugin.lookup.LookupColumn> populateInputs(String tableID, String[] inputIds, String[] inputTypes, Object[] inputValues) {
    ArrayList<gw.plugin.lookup.LookupColumn> lookupColumns = new ArrayList<>();
    // The loop runs over inputValues; validate has already made the ID and type arrays the same
    // length, so indexing them with i is in range.
    for (int i = 0; i < inputValues.length; i++) {
      IType expectedType = TypeSystem.getByFullName(inputTypes[i]);

      IType actualType = TypeSystem.getFromObject(inputValues[i]);

      // Skipped if either type is unknown; for example, an input declared java.lang.Integer but
      // given a String is not assignable and throws, naming the parameter.
      if (actualType != null && expectedType != null &&
          ! TypeUtil.isNominallyOrStructurallyAssignable(expectedType, actualType)) {
        throw new IllegalArgumentException(String.format("For lookup input: %s, data type expected is %s, but actual type is %s",
            getLookupParameterName(tableID, inputIds[i]), expectedType.getName(), actualType.getName()));
      }

      // The column carries the value's runtime type when it is known, so a subtype value keeps its
      // narrower type; the declared type is used only as a fallback.
      gw.plugin.lookup.LookupColumn lookupColumn = new gw.plugin.lookup.LookupColumn(inputIds[i],
          getLookupParameterName(tableID, inputIds[i]), actualType != null ? actualType : expectedType, inputValues[i]);

      lookupColumns.add(lookupColumn);
    }

    return lookupColumns;
  }

  /**
   * Validation for inputs
   */
  private static void validate(String tableID, String[] inputIds, String[] inputTypes, String outputId, String outputType, Object[] inputValues) {
    //make sure inputs are not null
    ArgCheck.nonNull(tableID, "Lookup table ID");
    ArgCheck.nonNull(inputIds, "Lookup input IDs");
    ArgCheck.nonNull(inputTypes, "Lookup input data types");
    ArgCheck.nonNull(outputId, "Lookup output ID");
    ArgCheck.nonNull(outputType, "Lookup output data type");

    // All three arrays must agree because populateInputs indexes them with the same counter.
    ArgCheck.equals(inputIds.length, inputTypes.length, "Mismatch between input ids and data types");
    ArgCheck.equals(inputIds.length, inputValues.length, "Mismatch between inputs ids and values");
  }

  // so. if no lookup plugin is implemented we use a 'fake' default plugin implementation that doesn't return anything.
  private static Lookupable getDefaultLookupPlugin() {
    // Reports no tables and returns null from every execute, so doLookup returns null and every
    // metadata search comes back empty.
    return new Lookupable() {
      @Override
      public List<LookupMetadata> listRegisteredLookups() {
        return new ArrayList<LookupMetadata>();
      }

      @Override
      public LookupColumn execute(String tableID, List<gw.plugin.lookup.LookupColumn> parameters, LookupMetaColumn valueDefinition) {
        return null;
      }
    };
  }

  /**
   * Get the Lookups metadata by table id
   */
  public static Optional<LookupMetadata> getLookupMetadata(String idTable) {
    // Fetches the whole registry on each call; the first entry with an equal ID wins.
    return getLookupPlugin().listRegisteredLookups().stream().filter(elt -> elt.getTableID().equals(idTable))
        .findFirst();
  }

  /**
   * get rule condition lookups and check if they use the table id
   */
  private static boolean isRuleConditionUsingLookup(RuleCondition ruleCondition, String tableID) {
    // Both rules and nested condition fragments may lack a condition, which counts as no use.
    if (ruleCondition == null) {
      return false;
    }
    List<RuleConditionLine> conditionLines = ruleCondition.getOrderedRuleConditionLines();
    // Either operand of any line may reference the table; operands can hold further conditions, so
    // this recurses through isExpressionFragmentUsingLookup.
    return conditionLines.stream().anyMatch(line ->
        isExpressionFragmentUsingLookup(line.getLeftOperand(), tableID) ||
            isExpressionFragmentUsingLookup(line.getRightOperand(), tableID));
  }

  /**
   * get rule command definition lookups and check if they use the table id
   */
  private static boolean isRuleCommandDefinitionUsingLookup(RuleCommandDefinition ruleCommandDefinition, String tableID) {
    RuleCommandParameter[] commandParameters = ruleCommandDefinition.getRuleCommandParameters();
    // Matches if any command parameter's expression references the table at any depth.
    return Arrays.stream(commandParameters).anyMatch(commandParameter ->
        isExpressionFragmentUsingLookup(commandParameter.getExpression(), tableID));
  }

  /**
   * get rule variables that are or are using a look up. return true if they use the table
   */
  private static boolean isRuleVariableUsingLookup(RuleVariable variable, String tableID) {
    return isExpressionFragmentUsingLookup(variable.getExpression(), tableID);
  }

  private static boolean isExpressionFragmentUsingLookup(ExpressionFragment fragment, String tableID) {
    // Null fragments never match; otherwise each kind-specific check tests its own fragment type
    // before descending, and recursion stops at fragments of other kinds.
    return (fragment != null) && (isLookupExpressionFragmentUsingLookup(fragment, tableID) ||
        isConditionExpressionFragmentUsingLookup(fragment, tableID) ||
        isFilteredIterableFragmentUsingLookup(fragment, tableID) ||
        isSumExpressionFragmentUsingLookup(fragment, tableID) ||
        isListExpressionFragmentUsingLookup(fragment, tableID));
  }

  private static boolean isLookupExpressionFragmentUsingLookup(ExpressionFragment fr, String tableID) {
    // The only direct match: a lookup fragment whose request definition names this table.
    return fr instanceof LookupExpressionFragment &&
        ((LookupExpressionFragment) fr).getRuleLookupRequestDef().getTableID().equals(tableID);
  }

  private static boolean isConditionExpressionFragmentUsingLookup(ExpressionFragment fr, String tableID) {
    return fr instanceof ConditionExpressionFragment &&
        isRuleConditionUsingLookup(((ConditionExpressionFragment) fr).getRuleCondition(), tableID);
  }

  private static boolean isFilteredIterableFragmentUsingLookup(ExpressionFragment fr, String tableID) {
    // Descends into the fragment's iterable expression.
    return fr instanceof FilteredIterableExpressionFragment &&
        isExpressionFragmentUsingLookup(  ((FilteredIterableExpressionFragment) fr).getIterableExpression(), tableID );
  }

  private static boolean isSumExpressionFragmentUsingLookup(ExpressionFragment fr, String tableID) {
    // Descends into the numeric transform expression being summed.
    return fr instanceof SumExpressionFragment &&
        isExpressionFragmentUsingLookup(  ((SumExpressionFragment) fr).getNumericTransformExpression(), tableID );
  }

  private static boolean isListExpressionFragmentUsingLookup(ExpressionFragment fr, String tableID) {
    // Matches if any list element references the table at any depth.
    return fr instanceof ListExpressionFragment &&
        ((ListExpressionFragment) fr).getOrderedElements().stream().anyMatch(ep -> isExpressionFragmentUsingLookup(ep, tableID));
  }

  /**
   * @return the query result
   */
  private static IQueryBeanResult<Rule> getAllDeployedOrHeadRules() {

    IQuery headVersionQuery = getHeadVersionQuery();

    // When deployment is enabled, rules whose version is a head's deployed version are unioned in;
    // otherwise only head versions are searched.
    if (BizRulesDependencies.getBizRulesVersionController().isDeploymentEnabled()) {
      // append the deployed versions
      headVersionQuery = headVersionQuery.union(getBaseRuleQuery()
          .subselect(RuleVersion.ID_PROP.get(), InOperation.CompareIn, RuleHead.DEPLOYEDVERSION_PROP.get()));
    }
    // return head versions, plus deployed versions when deployment is enabled
    return headVersionQuery.select();
  }

  /**
   * @return head version rule query
   */
  private static IQuery<Rule> getHeadVersionQuery() {
    // Keeps rules whose joined RuleVersion ID appears among the head-version references of
    // RuleHead.
    return getBaseRuleQuery()
        .subselect(RuleVersion.ID_PROP.get(), InOperation.CompareIn, RuleHead.HEADVERSION_PROP.get());
  }

  /**
   * @return base rule query
   */
  private static ISelectQueryBuilder<Rule> getBaseRuleQuery() {
    Query<Rule> ruleQuery = Queries.createQuery(Rule.TYPE);
    // Restricts the query to rules available to run and joins through the RuleVersion-to-Rule
    // link, so that version IDs can be compared in the subselects.
    return ruleQuery.compare(Rule.AVAILABLETORUN_PROP.get(), Relop.Equals, true)
        .join((ILinkPropertyInfo) RuleVersion.RULE_PROP.get());
  }
}
