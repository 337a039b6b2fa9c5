/*
 * Instances are normally made through LVDataHolderBuilder, which turns a backing list into a query
 * result, so the entries and the list describe the same rows.
 */
package gw.bizrules.pcf;

import entity.RuleVersion;

import gw.api.database.IQueryBeanResult;

import java.util.List;

/**
 * A holder for info to populate & describe a list view.
 */
public class LVDataHolder {
  private final List<RuleVersion> _backingList;
  private final IQueryBeanResult<RuleVersion> _entries;
  private final String _description;
  private final boolean _visibleIfEmpty;

  public static LVDataHolderBuilder builder() {
    return new LVDataHolderBuilder();
  }

  public LVDataHolder(IQueryBeanResult<RuleVersion> entries, List<RuleVersion> backingList, String description, boolean visibleIfEmpty){
    _entries = entries;
    _backingList = backingList;
    _description = description;
    _visibleIfEmpty = visibleIfEmpty;
  }

  public IQueryBeanResult<RuleVersion> getEntries() {
    return _entries;
  }

  public String getDescription() {
    return _description;
  }

  /**
   * Emptiness comes from the query result, not from the backing list, and needs a non-null result.
   */
  public boolean isEmpty() {
    return _entries.isEmpty();
  }

  public boolean isVisibleIfEmpty() {
    return _visibleIfEmpty;
  }

  /**
   * Only holders built from a list carry one; a holder built from a query result throws here.
   */
  public List<RuleVersion> asList(){
    if(_backingList == null){
      throw new UnsupportedOperationException("No backing list for this instance.");
    }

    return _backingList;
  }
}
