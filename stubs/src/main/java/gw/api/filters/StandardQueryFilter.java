// Stand-in for the host platform, not module code: a named filter a list view applies to its query.
package gw.api.filters;

import gw.api.database.IQueryBuilder;

/**
 * A named filter of a list view: its restrictions are added to the list's query.
 */
public class StandardQueryFilter {

  private final String _displayName;
  private final QueryFilter _filter;

  public StandardQueryFilter(String displayName, QueryFilter filter) {
    _displayName = displayName;
    _filter = filter;
  }

  public String getDisplayName() {
    return _displayName;
  }

  public QueryFilter getQueryFilter() {
    return _filter;
  }

  /**
   * The restrictions of a filter.
   */
  public interface QueryFilter {
    void addRestrictionsToQuery(IQueryBuilder query);
  }
}
