/*
 * Supplies the column name for a RuleLookupParameterDef through a static method that takes the
 * object as its argument; the static block calls Bootstrap.init when the class loads.
 */
package gw.bizrules;

import entity.RuleLookupParameterDef;
import entity.RuleLookupRequestDef;

import gw.bizrules.util.BizRulesLookupMethods;

import manifold.internal.runtime.Bootstrap;

public class GWRuleLookupParameterDefEnhancement {
  private static RuleLookupParameterDef ENHANCED$TYPE;

  static {
    Bootstrap.init();
  }

  /**
   * Base the column name on the table name and column ID.
   *
   * @return The column name.
   */
  public static String getColumnName(RuleLookupParameterDef ruleLookupParameterDef) {
    // A null parameter or request definition turns into a null table or column ID rather than
    // throwing; BizRulesLookupMethods.getLookupParameterName then combines the two values.
    RuleLookupRequestDef requestDef = ruleLookupParameterDef == null ? null : ruleLookupParameterDef.getRuleLookupRequestDef();
    String tableName = requestDef == null ? null : requestDef.getTableID();
    String columnName = ruleLookupParameterDef == null ? null : ruleLookupParameterDef.getColumnID();
    return BizRulesLookupMethods.getLookupParameterName(tableName, columnName);
  }
}
