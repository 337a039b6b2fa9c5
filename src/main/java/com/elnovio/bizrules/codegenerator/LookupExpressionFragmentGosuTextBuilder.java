/*
 * Validates a lookup-table expression fragment by checking its request definition against
 * registered lookup metadata and each input symbol against the rule context. validate runs the
 * superclass checks first and only calls validateLookupExpression when those pass, flattening its
 * per-key error arrays into one list. validateLookupExpression resolves metadata by table ID when
 * none is supplied. It reports column or type drift under a single "MetadataUpdated" key, and
 * otherwise compiles each input through validateInput or checks it with date-format parsing. The
 * compiler held in _compiler is used to build the RuleTypeValidator for assignment type checks.
 */
package com.elnovio.bizrules.codegenerator;

import com.elnovio.bizrules.autocomplete.GWLocaleDateTester;
import com.elnovio.bizrules.compiler.BizRulesValidator;
import com.elnovio.bizrules.compiler.ContextDefinitionAwareCompiler;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.bizrules.validator.BizRulesTypePredicates;
import com.elnovio.bizrules.validator.RuleTypeValidator;
import com.elnovio.commons.metadata.MetadataDependencies;

import entity.LookupExpressionFragment;
import entity.RuleLookupParameterDef;
import entity.RuleLookupRequestDef;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.bizrules.pcf.LookupExpressionFragmentConverter;
import gw.bizrules.util.BizRulesLookupMethods;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.plugin.lookup.LookupMetaColumn;
import gw.plugin.lookup.LookupMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Generates Gosu text for a {@link LookupExpressionFragment}.
 * Also does a unique set of lookup validations performed by {@link #validateLookupExpression}.
 */
public class LookupExpressionFragmentGosuTextBuilder
    extends ConditionExpressionFragmentGosuTextBuilder<LookupExpressionFragment>
    implements LookupExpressionFragmentValidationMethods {
  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;

  private final ContextDefinitionAwareCompiler _compiler;

  /**
   * @param fragment the Elnovio Framework delegate part of this object
   */
  public LookupExpressionFragmentGosuTextBuilder(LookupExpressionFragment fragment) {
    // Delegates with a fresh ContextDefinitionAwareCompiler; the two-argument constructor lets a
    // different compiler be supplied.
    this(fragment, new ContextDefinitionAwareCompiler());
  }

  public LookupExpressionFragmentGosuTextBuilder(LookupExpressionFragment fragment, ContextDefinitionAwareCompiler compiler) {
    super(fragment);
    _compiler = compiler;
  }

  @Override
  protected GosuTextBuilder getInternal(LookupExpressionFragment bean) {
    return InternalMethods.asExpressionFragmentInternal(bean);
  }

  /**
   * Determines whether all possible text values of this fragment are blank after Gosu text generation.
   * A {@code LookupExpressionFragment} is empty if
   * the {@link LookupExpressionFragment#getLookupExpression} is blank.
   */
  @Override
  public boolean isEmpty() {
    return StringUtils.isBlank(this.getBean().getLookupExpression())
        && StringUtils.isBlank(this.getBean().getLookupExpression());
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    // Superclass errors short-circuit, so the lookup checks never run on a fragment that already
    // failed the basic validation.
    List<String> errors = super.validate(ruleContextDefinitionProvider);
    if (!errors.isEmpty()) {
      _logger.debug("Errors found while validating LookupExpressionFragment");
      return errors;
    }
    // Passing null metadata makes validateLookupExpression find it among the registered lookups.
    // Each map value is a String[], so Arrays::asList then flatMap concatenates every array, in
    // the HashMap's unspecified iteration order.
    return validateLookupExpression(ruleContextDefinitionProvider, this.getBean().getRuleLookupRequestDef(), null)
        .values().stream().map(Arrays::asList).flatMap(Collection::stream).collect(Collectors.toList());
  }

  @Override
  String getEmptyError() {
    _logger.debug("Empty LookupExpressionFragment");
    return DisplayKey.get("BizRules.Validation.EmptyLookupExpressionFrag");
  }

  @Override
  public void accept(RuleGraphVisitor visitor) {
    // Visits the bean even when isEmpty is true.
    visitor.visit(getBean());
  }

  @Override
  public Map<String, String[]> validateLookupExpression(RuleContextDefinitionProvider ruleContext,
                                         RuleLookupRequestDef ruleLookupRequestDef,
                                 LookupMetadata lookupMetadata) {
    // Keys are tableID + "_" + column name for per-input errors, or tableID + "_MetadataUpdated"
    // for drift; e.g. table "T1" with column "Age" gives "T1_Age". Drift entries share one key, so
    // a later one overwrites an earlier one.
    Map<String, String[]> lookupExpressionInputErrors = new HashMap<>();
    String metadataUpdatedKey = "MetadataUpdated";
    // A null request definition yields an empty map, meaning no errors.
    if (ruleLookupRequestDef != null) {
      if (lookupMetadata == null) {
        // Uses the first registered lookup whose table ID equals the request's; if none matches,
        // lookupMetadata stays null and the not-found branch below runs.
        final Optional<LookupMetadata> metadataOptional = BizRulesLookupMethods.listRegisteredLookups().stream().filter(metadata -> metadata.getTableID().equals(ruleLookupRequestDef.getTableID())).findFirst();
        if (metadataOptional.isPresent()) {
          lookupMetadata = metadataOptional.get();
        }
      }
      // Also requires a non-empty table name for the table ID; otherwise the table is reported as
      // not found.
      if (lookupMetadata != null && !StringUtils.isEmpty(BizRulesLookupMethods.getTableName(ruleLookupRequestDef.getTableID()))) {
        // Collectors.toMap throws IllegalStateException if two input columns share an ID.
        Map<String, LookupMetaColumn> lookupColumnMap = lookupMetadata.getInputs().stream().collect(Collectors.toMap(LookupMetaColumn::getId, lookupMetaColumn -> lookupMetaColumn));
        final String alertMessage = DisplayKey.get("BizRules.RuleVariable.MetadataUpdate.Alert.Message");
        // More metadata inputs than defined parameters flags drift, e.g. 3 inputs against 2
        // parameters, but the existing parameters are still validated.
        if (lookupColumnMap.size() > ruleLookupRequestDef.getParametersDefinition().length) {
            lookupExpressionInputErrors.put(ruleLookupRequestDef.getTableID() + "_" + metadataUpdatedKey, new String[]{alertMessage});
        }
        for (RuleLookupParameterDef parameterDef : ruleLookupRequestDef.getParametersDefinition()) {
          String columnID = parameterDef.getColumnID();
          String fullyQualifiedName = parameterDef.getColumnType();
          String value = parameterDef.getSymbol();
          IType leftType = TypeSystem.getByFullName(fullyQualifiedName);
          LookupMetaColumn metaColumn = lookupColumnMap.get(columnID);
          // A parameter whose column is gone or whose type name differs stops the loop at once:
          // only the errors gathered so far plus the drift alert are returned, and the output
          // column is not checked.
          if (metaColumn == null || !fullyQualifiedName.equals(metaColumn.getDataType().getName())) {
            lookupExpressionInputErrors.put(ruleLookupRequestDef.getTableID() + "_" + metadataUpdatedKey, new String[]{alertMessage});
            return lookupExpressionInputErrors;
          }
          List<String> errors = new ArrayList<>();
          // A non-blank symbol records its errors under the column key, even as an empty array; a
          // null or empty symbol records the EmptyThing error instead.
          if (value != null && !value.isEmpty()) {
            if (isNullKeyword().test(value)) {
              // Lower-casing "NULL" or "Null" to "null" lets it compile as the Gosu keyword.
              value = value.toLowerCase();  // keywords in gosu are case-sensitive, but we treat null keyword as case-insensitive
            }
            // Context symbols and variable names skip the type-specific literal handling and are
            // compiled directly.
            if (!LookupExpressionFragmentConverter.isContextProperty(ruleContext.get().getSymbolAndVariableNames(), value)) {
              if (BizRulesTypePredicates.isNumericType().test(leftType)) {
                // Numeric literals are cast to the column's type before compiling, so the compiled
                // type can match leftType.
                value = LookupExpressionFragmentConverter.castInputValue(leftType, value);
                errors = validateInput(ruleContext, leftType, value);
              } else if (BizRulesTypePredicates.isDateType().test(leftType)) {
                // Date inputs are not compiled; they are checked only against the locale's date
                // formats, and passing true also reports when no format matches.
                errors.addAll(validateDate(true, value));
              } else if (leftType.getName().startsWith("typekey.")) {
                String typeKeyVariable = LookupExpressionFragmentConverter.getTypeKeyAsVariable(leftType, value);
                if (typeKeyVariable.length() == 0) {
                  errors = validateInput(ruleContext, leftType, value);
                }
              } else {
                errors = validateInput(ruleContext, leftType, value);
              }
            } else {
              errors = validateInput(ruleContext, leftType, value);
            }
            lookupExpressionInputErrors.put(ruleLookupRequestDef.getTableID() + "_" + metaColumn.getName(), errors.toArray(new String[errors.size()]));
          } else {
            lookupExpressionInputErrors.put(ruleLookupRequestDef.getTableID() + "_" + metaColumn.getName(),
                new String[]{DisplayKey.get("BizRules.Validation.EmptyThing")});
          }
        }
        // Once every input has passed the drift check, the value definition's column type and ID
        // must both match the metadata output, or the drift alert is added.
        if (!ruleLookupRequestDef.getValueDefinition().getColumnType().equals(lookupMetadata.getOutput().getDataType().getName())
            || !ruleLookupRequestDef.getValueDefinition().getColumnID().equals(lookupMetadata.getOutput().getId())) {
          lookupExpressionInputErrors.put(ruleLookupRequestDef.getTableID() + "_" + metadataUpdatedKey, new String[]{alertMessage});
        }
      } else {
        lookupExpressionInputErrors.put(ruleLookupRequestDef.getTableID() + "_" + metadataUpdatedKey, new String[]{DisplayKey.get("BizRules.RuleVariable.Lookuptable.Notfound", ruleLookupRequestDef.getTableID())});
      }
    }
    return lookupExpressionInputErrors;
  }

  /**
   * Compiles the input expression and, if it compiles, checks that its type
   * is assignable to the input's data type.
   * @param mergedContext - loaded variables, buckets & methods of context definition
   * @param leftType - input's data type
   * @param value - input expression
   * @return compilation errors
   */
  private List<String> validateInput(RuleContextDefinitionProvider mergedContext, IType leftType, String value) {
    // Compiles value as a rule expression against the context. The assignment type check runs only
    // when compilation produced no errors, and it appends any mismatch to the same list that is
    // returned.
    BizRulesValidator.Result validationResults = BizRulesDependencies.getBizRulesValidator().validateRuleCode(value, mergedContext.get());
    if (validationResults.getErrors().size() == 0) {
      IType rightType = validationResults.getParsedElement().getReturnType();

      RuleTypeValidator ruleTypeValidator = new RuleTypeValidator(_compiler);
      ruleTypeValidator.verifyMatchingTypeForAssignment(validationResults.getErrors(), leftType, rightType, ruleTypeValidator.lookupInputTypeMismatchError(leftType, rightType));
    }
    return validationResults.getErrors();
  }

  private List<String> validateDate(String codeText, List<String> errors) {
    final List<Boolean> matched = new ArrayList<>();
    final List<String> dateFormats = new ArrayList<>();

    final GWLocaleDateTester dateTester = GWLocaleDateTester.getGWLocaleDateTester(MetadataDependencies.getCurrentLocaleProvider().getCurrentLocale(), true);
    dateTester.attemptToParseDate(codeText, (result) -> {
      dateFormats.add(result.getFormat().toPattern());
      if (result.isRegexMatched() && result.getParsedDate() != null) {
        matched.add(true);
        return true;
      }
      return false;
    });

    if (matched.size() == 0) {
      errors.add(DisplayKey.get("BizRules.Validation.Lookup.DateExpressions", StringUtils.join(dateFormats, "| ")));
    }
    return errors;
  }

  //keyword "null" in gosu is case-sensitive but we treat it case-insensitive
  private Predicate<String> isNullKeyword() {
    // equalsIgnoreCase makes "NULL", "Null" and "null" all match.
    return keyword -> keyword.equalsIgnoreCase("null");
  }
}
