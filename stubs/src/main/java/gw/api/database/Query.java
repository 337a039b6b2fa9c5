// Stand-in for the host platform, not module code: a query over the committed rows of one entity type.
package gw.api.database;

import com.elnovio.pl.system.database.ISimpleQueryBuilderInternal;
import com.elnovio.pl.system.database.TableObject;
import com.elnovio.pl.system.database.impl.Condition;
import com.elnovio.pl.system.database.impl.QueryModel;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.entity.IQueryablePropertyInfo;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * A query over the committed rows of an entity type (and its subtypes), evaluated in memory at each use of its
 * results: restrictions, joins, subselects, OR blocks, bean and column selects.
 */
public class Query<T> implements ISelectQueryBuilder<T>, ISimpleQueryBuilderInternal {

  private final QueryModel _model;
  private boolean _distinct;

  public Query(IEntityType entityType) {
    _model = new QueryModel(entityType);
  }

  /** The model the engine evaluates. */
  public QueryModel getModel() {
    return _model;
  }

  /** The root table. */
  TableObject getRoot() {
    return _model.getRoot();
  }

  @Override
  public TableObject getOldTableObjectObject() {
    return _model.getRoot();
  }

  @Override
  public Query<T> compare(IQueryablePropertyInfo property, Relop relop, Object value) {
    Builders.compare(_model::addCondition, getRoot(), property, relop, value);
    return this;
  }

  @Override
  public Query<T> compare(ColumnRef column, Relop relop, Object value) {
    Builders.compare(_model::addCondition, column, relop, value);
    return this;
  }

  @Override
  public Query<T> compareIn(IQueryablePropertyInfo property, Collection<?> values) {
    Builders.in(_model::addCondition, getRoot(), property, values, false);
    return this;
  }

  @Override
  public Query<T> compareNotIn(IQueryablePropertyInfo property, Collection<?> values) {
    Builders.in(_model::addCondition, getRoot(), property, values, true);
    return this;
  }

  @Override
  public Query<T> subselect(IQueryablePropertyInfo property, InOperation operation, ILinkPropertyInfo link) {
    Builders.subselect(_model::addCondition, getRoot(), property, operation, link);
    return this;
  }

  @Override
  public Table<T> subselect(IQueryablePropertyInfo property, InOperation operation, Query<?> inner,
                            IQueryablePropertyInfo innerProperty) {
    List<Condition> extra =
        Builders.subselect(_model::addCondition, getRoot(), property, operation, inner, innerProperty);
    return new Table<>(this, inner.getRoot(), extra::add);
  }

  @Override
  public ColumnRef getColumnRef(IQueryablePropertyInfo property) {
    return Builders.column(getRoot(), property);
  }

  @Override
  public <E> Table<E> join(ILinkPropertyInfo link) {
    return new Table<>(this, getRoot().join(link), _model::addCondition);
  }

  @Override
  public Query<T> or(Consumer<Restriction<T>> block) {
    Restriction<T> restriction = new Restriction<>(this, getRoot());
    block.accept(restriction);
    _model.addCondition(restriction.toCondition());
    return this;
  }

  /** Whether a column select gives each distinct row once. */
  public Query<T> withDistinct(boolean distinct) {
    _distinct = distinct;
    return this;
  }

  @Override
  public <R extends T> IQueryBeanResult<R> select() {
    return new QueryBeanResult<>(_model::selectRootRows);
  }

  @Override
  public IQueryResult<T, QueryRow> select(IQuerySelectColumn... columns) {
    return new QueryRowResult<>(_model, columns, _distinct);
  }

  @Override
  public IQuery<T> union(IQuery<T> other) {
    return new UnionQuery<>(this, other);
  }

  @Override
  public String toString() {
    return "Query(" + getRoot() + ")";
  }
}
