/*
 * Builds a Gosu expression that calls BizRulesLookupMethods.doLookup for a lookup-table request
 * and casts the result to the output column type. The constructor validates the request and fills
 * the format template at once, and create returns the finished text. Input column IDs and types
 * become quoted, comma-separated literals. Input values are the parameter symbols, rewritten by
 * column type unless they start with a context symbol: numbers get a type suffix, recognised dates
 * become a Date constructor, and typekey display names become a typelist lookup.
 */
package gw.bizrules.pcf;

import com.google.common.collect.Maps;
import com.elnovio.bizrules.autocomplete.GWLocaleDateTester;
import com.elnovio.bizrules.codegenerator.TypeKeyExpressionFragmentGosuTextBuilder;
import com.elnovio.bizrules.validator.BizRulesTypePredicates;
import com.elnovio.commons.metadata.MetadataDependencies;

import entity.RuleLookupParameterDef;
import entity.RuleLookupRequestDef;

import gw.bizrules.BizRulesLoggerCategory;
import gw.entity.ITypeList;
import gw.entity.TypeKey;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.java.JavaTypes;
import gw.pl.util.ArgCheck;
import gw.plugin.lookup.LookupMetadata;

import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class LookupExpressionFragmentConverter {

  /**
   * Parameters whose column type name starts with this prefix get typekey conversion in
   * getProperty.
   */
  public static final String TYPEKEY_TEXT = "typekey.";

  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;
  /**
   * A double quote, used to wrap each input column ID and type so they become string literals.
   */
  private static final String SEPARATOR = "\"";
  private static final String DELIMITER = ",";
  /**
   * Seven %s slots: table ID, input IDs, input types, output ID, output type, input values, and
   * the cast type, which reuses the output type; populateExpression replaces this field with the
   * formatted text.
   */
  private String _expression = "(gw.bizrules.util.BizRulesLookupMethods." +
          "doLookup(\"%s\", new String[] {%s}, new String[] {%s}, \"%s\", \"%s\", new Object[] {%s}) as %s)";


  public LookupExpressionFragmentConverter(Set<String> contextSymbols, RuleLookupRequestDef ruleLookupRequestDef) {
    populateExpression(contextSymbols, ruleLookupRequestDef);
  }

  public String create() {
    return _expression;
  }

  private void populateExpression(Set<String> contextSymbols, RuleLookupRequestDef ruleLookupRequestDef) {

    validate(ruleLookupRequestDef);

    _logger.debug("Building String expression from RuleLookupRequestDef");
    String tableID = ruleLookupRequestDef.getTableID();
    // Two parameters with column IDs a and b yield "a","b" with the quotes included, which the
    // template places inside new String[] {...}.
    String inputs = getProperty(contextSymbols, ruleLookupRequestDef.getParametersDefinition(), false, p -> SEPARATOR + p.getColumnID() + SEPARATOR);
    String inputTypes = getProperty(contextSymbols, ruleLookupRequestDef.getParametersDefinition(), false, p -> SEPARATOR + p.getColumnType() + SEPARATOR);

    String output = ruleLookupRequestDef.getValueDefinition().getColumnID();
    String outputType = ruleLookupRequestDef.getValueDefinition().getColumnType();

    // Values are not quoted, so each symbol or converted literal appears in the Object[] as a Gosu
    // expression.
    String inputValues = getProperty(contextSymbols, ruleLookupRequestDef.getParametersDefinition(), true, RuleLookupParameterDef::getSymbol);

    _expression = String.format(_expression, tableID, inputs, inputTypes, output, outputType, inputValues, outputType);
  }

  /**
   * Runs before any field is read, so a missing parameter array fails here rather than when
   * getProperty iterates over it.
   */
  private void validate(RuleLookupRequestDef ruleLookupRequestDef) {
    _logger.debug("Validating RuleLookupRequestDef attributes");
    ArgCheck.nonNull(ruleLookupRequestDef.getTableID(), "Lookup table ID is empty");
    ArgCheck.nonNull(ruleLookupRequestDef.getParametersDefinition(), "Lookup inputs are empty");
    ArgCheck.nonNull(ruleLookupRequestDef.getValueDefinition(), "Lookup output is empty");
  }

  @NotNull
  private Predicate<LookupMetadata> getLookupMetadataPredicate(RuleLookupRequestDef ruleLookupRequestDef) {
    return metadata -> metadata.getTableID().equalsIgnoreCase(ruleLookupRequestDef.getTableID());
  }

  private String getProperty(Set<String> contextSymbols, RuleLookupParameterDef[] ruleLookupParameterDefs,
                             boolean convertProperty, Function<RuleLookupParameterDef, String> getProperty) {
    StringJoiner params = new StringJoiner(DELIMITER);
    for (RuleLookupParameterDef ruleLookupParameterDef : ruleLookupParameterDefs) {
      String value = getProperty.apply(ruleLookupParameterDef);
      if (convertProperty) {
        String fullyQualifiedName = ruleLookupParameterDef.getColumnType();
        // The parameter's declared column type, not the value text, decides which conversion below
        // applies.
        IType leftType = TypeSystem.getByFullName(fullyQualifiedName);
        // Values referring to a context symbol are passed through unchanged
        if (!isContextProperty(contextSymbols, value)) {
          // Numeric is tested before date, and date before typekey; a value that matches none of
          // the three is kept as given.
          if (BizRulesTypePredicates.isNumericType().test(leftType)) {
            value = castInputValue(leftType, value);
          } else if (BizRulesTypePredicates.isDateType().test(leftType)) {
            String dateAsVariable = getDateAsVariable(value);
            // An empty result means the text was not parsed as a date, so the original value is
            // kept.
            value = dateAsVariable.length() > 0 ? dateAsVariable : value;
          } else if (leftType.getName().startsWith(TYPEKEY_TEXT)) {
            String typeKeyVariable = getTypeKeyAsVariable(leftType, value);
            if (typeKeyVariable.length() > 0) {
              value = typeKeyVariable;
            }
          }
        }
      }
      params.add(value);
    }
    return params.toString();
  }

  /**
   * Suffixes only numeric text of a numeric type: Long "5" gives "5L", Double "2.5" gives "2.5D",
   * Float "1" gives "1F", Integer "5" stays "5", and non-numeric text such as "abc" is returned
   * unchanged.
   */
  public static String castInputValue(IType type, String value) {
    StringBuilder builder = new StringBuilder();
    if (TypeSystem.isNumericType(type) && NumberUtils.isNumber(value)) {
      if (type.equals(JavaTypes.LONG())) {
        builder.append(value).append("L");
      } else if (type.equals(JavaTypes.DOUBLE())) {
        builder.append(value).append("D");
      } else if (type.equals(JavaTypes.FLOAT())) {
        builder.append(value).append("F");
      } else {
        builder.append(value);
      }
    } else {
      builder.append(value);
    }
    return builder.toString();
  }

  /**
   * Maps each key's display string to the key, and a later key with the same string replaces an
   * earlier one. A match yields the typelist name followed by .get("code"); no match, or any
   * exception while resolving, yields an empty string, which getProperty treats as no conversion.
   */
  public static String getTypeKeyAsVariable(IType type, String value) {
    StringBuilder builder = new StringBuilder();
    try {
      Map<String, TypeKey> typeCodeDisplayNameToCode = Maps.newHashMap();
      ITypeList<?> typeList = (ITypeList<?>) TypeSystem.parseType(type.getName());
      for (TypeKey key : typeList.getTypeKeys(false)) {
        typeCodeDisplayNameToCode.put(TypeKeyExpressionFragmentGosuTextBuilder.getTypeKeyDisplayString(key), key);
      }

      TypeKey typeKey = typeCodeDisplayNameToCode.get(value);
      if (typeKey != null) {
        builder.append(typeKey.getIntrinsicType().getName())
                .append(".get(\"").append(typeKey.getCode()).append("\")");
      }
    } catch (Exception e) {

    }
    return builder.toString();
  }

  /**
   * Matches by prefix, so a value such as policy.Name counts when contextSymbols holds policy;
   * null or empty values never match.
   */
  public static boolean isContextProperty(Set<String> contextSymbols, String value) {
    if (value != null && !value.isEmpty()) {
      for (String contextSymbol : contextSymbols) {
        if (value.startsWith(contextSymbol)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Parses with the current locale's date tester; only a regex match with a non-null parsed date
   * yields new Date(n), where n is that date's getTime() value. Otherwise the result is empty.
   */
  private String getDateAsVariable(String value) {
    StringBuilder builder = new StringBuilder();

    GWLocaleDateTester dateTester = GWLocaleDateTester.getGWLocaleDateTester(MetadataDependencies.getCurrentLocaleProvider()
                                                                                                  .getCurrentLocale(), true);
    dateTester.attemptToParseDate(value, result -> {
      if (result.isRegexMatched() && result.getParsedDate() != null) {
        builder.append("new Date(").append(result.getParsedDate().getTime()).append(")");
        return true;
      }
      return false;
    });

    return builder.toString();
  }

}
