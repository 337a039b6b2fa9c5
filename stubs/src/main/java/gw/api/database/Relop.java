// Stand-in for the host platform, not module code: a comparison operator of a query restriction.
package gw.api.database;

/**
 * A comparison operator of a query restriction; a null operand gives IS NULL / IS NOT NULL.
 */
public enum Relop {
  Equals,
  NotEquals
}
