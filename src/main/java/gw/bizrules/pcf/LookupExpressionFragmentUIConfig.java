/*
 * Builds the user-facing text of a lookup fragment from its request definition: a label naming the
 * table, a nested text listing the parameter symbols and the output column, and a bracketed
 * display text joining both. Table and output names come from BizRulesLookupMethods. A table ID
 * that yields an empty name gives a missing-table label and an empty nested text.
 */
package gw.bizrules.pcf;

import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.LookupExpressionFragment;
import entity.RuleLookupParameterDef;
import entity.RuleLookupRequestDef;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.util.BizRulesLookupMethods;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class LookupExpressionFragmentUIConfig
{
  private static final String SPACE = " ";
  private static final String COMMA_SPACE = ", ";
  private static final String OPEN_PAREN = "(";
  private static final String CLOSE_PAREN = ")";
  private static final String LEFT_SQUARE_BRACKET = "[";
  private static final String RIGHT_SQUARE_BRACKET = "]";

  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;

  public LookupExpressionFragment _fragment;

  public LookupExpressionFragmentUIConfig(LookupExpressionFragment fragment) {
    this._fragment = fragment;
  }

  /**
   * The flag picks between the nested and display missing-table messages; the holder passes true
   * and getDisplayText passes false.
   */
  public String getLabel(boolean useNestedMissingTableKey) {
    if(_fragment == null) {
      return "";
    } else if(InternalMethods.asExpressionFragmentInternal(_fragment).isEmpty()) {
      // An empty fragment gets the empty label, with blank strings for both arguments.
      return DisplayKey.get("BizRules.LookupExpressionFragment.Label.Empty", "", "");
    }
    if (_fragment.getRuleLookupRequestDef() != null) {
      RuleLookupRequestDef ruleLookupRequestDef = _fragment.getRuleLookupRequestDef();
      String tableName = BizRulesLookupMethods.getTableName(ruleLookupRequestDef.getTableID());
      // An empty name for the table ID is treated as a missing table.
      if (StringUtils.isEmpty(tableName)) {
        String missingTableDisplayKey;
        if (useNestedMissingTableKey) {
          missingTableDisplayKey = DisplayKey.get("BizRules.LookupExpressionFragment.Label.MissingTable.Nested");
        } else {
          missingTableDisplayKey = DisplayKey.get("BizRules.LookupExpressionFragment.Label.MissingTable.Display");
        }
        return missingTableDisplayKey;
      }
      return DisplayKey
        .get("BizRules.LookupExpressionFragment.Label.Full", BizRulesLookupMethods.getTableName(ruleLookupRequestDef.getTableID()));
    }
    return DisplayKey.get("BizRules.LookupExpressionFragment.Label.Empty", "", "");
  }

  public String getNestedText() {
    if(InternalMethods.asExpressionFragmentInternal(_fragment).isEmpty()) {
      return "";
    } else if(_fragment.getRuleLookupRequestDef() != null) {
      if(StringUtils.isEmpty(BizRulesLookupMethods.getTableName(_fragment.getRuleLookupRequestDef().getTableID()))) {
        return "";
      }
      StringBuilder builder = new StringBuilder();
      builder.append(DisplayKey.get("BizRules.LookupExpressionFragment.Label.FullDisplay.InputParams.For"));
      RuleLookupRequestDef ruleLookupRequestDef = _fragment.getRuleLookupRequestDef();
      List<RuleLookupParameterDef> parametersDefinition = BizRulesLookupMethods.getOrderedParams(ruleLookupRequestDef);
      builder
        .append(SPACE)
        .append(OPEN_PAREN)
        .append(SPACE);
      // Symbols are joined with ", " inside spaced parentheses. For example a, b, c gives "( a, b,
      // c )", one symbol gives "( a )", and no parameters gives "(  )".
      if (parametersDefinition != null) {
        for (int i = 0; i < parametersDefinition.size(); i++) {
          String symbol = parametersDefinition.get(i).getSymbol();
          builder.append(symbol);
          if (parametersDefinition.size() == 1) continue;
          if (i + 1 != parametersDefinition.size()) {
            builder.append(COMMA_SPACE);
          }
        }
        builder.append(SPACE);
      } else {
        _logger.warn("LookupExpressionFragment input parameters are null");
      }
      builder
        .append(CLOSE_PAREN)
        .append(SPACE)
        .append(DisplayKey.get("BizRules.LookupExpressionFragment.Label.FullDisplay.ReturnParams"))
        .append(SPACE);
      // The output name is resolved from the table ID and the value column ID, so a value
      // definition is required here.
      String outputName = BizRulesLookupMethods.getLookupOutputName(ruleLookupRequestDef.getTableID(), ruleLookupRequestDef.getValueDefinition().getColumnID());
      builder.append(DisplayKey.get("BizRules.LookupExpressionFragment.Label.FullDisplay.Quotes", outputName));
      return builder.toString();
    }
    return "";
  }

  /**
   * Gives for example "[ label nested]", since the nested text runs up to "]"; with empty nested
   * text the result is "[ label ]".
   */
  public String getDisplayText() {

    StringBuilder builder = new StringBuilder();

    builder.append(LEFT_SQUARE_BRACKET)
      .append(SPACE)
      .append(getLabel(false))
      .append(SPACE)
      .append(getNestedText())
      .append(RIGHT_SQUARE_BRACKET);

    return builder.toString();
  }


}
