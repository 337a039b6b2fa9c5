/*
 * Assembles an LVDataHolder from either an in-memory list of rule versions or an existing query
 * result, never both: withList and withQueryResult each check that the other has not been set.
 * withType must follow withList. build wraps a backing list in a ListQueryProcessor of that
 * element type, so the holder always has a query result. If a display-key prefix was given, build
 * then picks its singular or plural form from the row count.
 */
package gw.bizrules.pcf;

import com.google.common.base.Preconditions;
import com.elnovio.pl.system.database.impl.ListQueryProcessor;

import entity.RuleVersion;

import gw.api.database.IQueryBeanResult;
import gw.api.locale.DisplayKey;
import gw.lang.reflect.IType;

import java.util.Collections;
import java.util.List;

public class LVDataHolderBuilder {

  private List<RuleVersion> _backingList;
  private IType _elementType;
  private IQueryBeanResult<RuleVersion> _queryResult;
  private String _descDisplayKey;
  private String _description = "";
  private boolean _visibleIfEmpty = false;

  LVDataHolderBuilder() {
  }

  public LVDataHolder build() {
    if(_backingList != null){
      Preconditions.checkNotNull(_elementType);
      _queryResult = (IQueryBeanResult<RuleVersion>) new ListQueryProcessor(_backingList, _elementType);
    }

    if(_descDisplayKey != null){
      // Counting stops at two, which is enough to tell one row from several; one row turns prefix
      // "X" into key "XSingular", while zero or two-plus rows use "X" unchanged.
      int plurality = _queryResult.getCountLimitedBy(2);
      _description = DisplayKey.get(plurality == 1 ? _descDisplayKey+"Singular" : _descDisplayKey);
    }

    return new LVDataHolder(_queryResult, _backingList, _description, _visibleIfEmpty);
  }

  public LVDataHolderBuilder withList(List<RuleVersion> entries){
    Preconditions.checkState(_queryResult == null);

    // A null list becomes an empty list, so build still wraps it and the description resolves to
    // the plural key.
    _backingList = entries != null ? entries : Collections.emptyList();
    return this;
  }

  public LVDataHolderBuilder withType(IType elementType){
    // Throws NullPointerException unless withList was called first.
    Preconditions.checkNotNull(_backingList);

    _elementType = elementType;
    return this;
  }

  public LVDataHolderBuilder withQueryResult(IQueryBeanResult<RuleVersion> queryResult){
    Preconditions.checkState(_backingList == null);

    _queryResult = queryResult;
    return this;
  }

  public LVDataHolderBuilder withDescriptionDKPrefix(String descDisplayKey){
    _descDisplayKey = descDisplayKey;
    return this;
  }

  /**
   * Overridden in build when a display-key prefix has also been set.
   */
  public LVDataHolderBuilder withDescription(String description){
    _description = description;
    return this;
  }

  public LVDataHolderBuilder withVisibleIfEmpty(boolean visibleIfEmpty){
    _visibleIfEmpty = visibleIfEmpty;
    return this;
  }
}
