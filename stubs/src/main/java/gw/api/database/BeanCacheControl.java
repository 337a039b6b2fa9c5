// Stand-in for the host platform, not module code: how a query result uses the bean cache.
package gw.api.database;

/**
 * How a query result uses the global bean cache when it loads its beans.
 */
public enum BeanCacheControl {
  BYPASS_GLOBAL_CACHE
}
