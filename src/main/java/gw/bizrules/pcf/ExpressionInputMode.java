/*
 * Input modes for editing an expression, used as PCF mode names.
 */
package gw.bizrules.pcf;

public enum ExpressionInputMode {
  bool,
  typekey,
  date,
  contains,
  template,
  formula,
  property,
  lastsavedvalue,
  count,
  sum,
  lookup
}
