// Stand-in for the host platform, not module code: the operator of a subselect restriction.
package gw.api.database;

/**
 * Whether a value must be in (or not in) the values a subselect yields.
 */
public enum InOperation {
  CompareIn,
  CompareNotIn
}
