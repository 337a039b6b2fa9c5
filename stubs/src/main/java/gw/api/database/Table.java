// Stand-in for the host platform, not module code: a table of a query other than its root.
package gw.api.database;

import com.elnovio.pl.system.database.TableObject;
import com.elnovio.pl.system.database.impl.Condition;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.entity.IQueryablePropertyInfo;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * A table of a query other than its root: a joined table, or the table of a subselect. Restrictions added here
 * name this table's columns; selecting from it selects the root beans of the query it belongs to.
 */
public class Table<T> implements ISelectQueryBuilder<T> {

  private final Query<?> _query;
  private final TableObject _table;
  private final Consumer<Condition> _sink;

  Table(Query<?> query, TableObject table, Consumer<Condition> sink) {
    _query = query;
    _table = table;
    _sink = sink;
  }

  /** Limits this table's rows to those of the subtype, whose columns can then be named. */
  public Table<T> cast(IEntityType subtype) {
    _table.cast(subtype);
    return this;
  }

  /** The query this table belongs to. */
  Query<?> getQuery() {
    return _query;
  }

  /** The table of the engine. */
  public TableObject getTableObject() {
    return _table;
  }

  @Override
  public Table<T> compare(IQueryablePropertyInfo property, Relop relop, Object value) {
    Builders.compare(_sink, _table, property, relop, value);
    return this;
  }

  @Override
  public Table<T> compare(ColumnRef column, Relop relop, Object value) {
    Builders.compare(_sink, column, relop, value);
    return this;
  }

  @Override
  public Table<T> compareIn(IQueryablePropertyInfo property, Collection<?> values) {
    Builders.in(_sink, _table, property, values, false);
    return this;
  }

  @Override
  public Table<T> compareNotIn(IQueryablePropertyInfo property, Collection<?> values) {
    Builders.in(_sink, _table, property, values, true);
    return this;
  }

  @Override
  public Table<T> subselect(IQueryablePropertyInfo property, InOperation operation, ILinkPropertyInfo link) {
    Builders.subselect(_sink, _table, property, operation, link);
    return this;
  }

  @Override
  public Table<T> subselect(IQueryablePropertyInfo property, InOperation operation, Query<?> inner,
                            IQueryablePropertyInfo innerProperty) {
    List<Condition> extra = Builders.subselect(_sink, _table, property, operation, inner, innerProperty);
    return new Table<>(_query, inner.getRoot(), extra::add);
  }

  @Override
  public ColumnRef getColumnRef(IQueryablePropertyInfo property) {
    return Builders.column(_table, property);
  }

  @Override
  public <E> Table<E> join(ILinkPropertyInfo link) {
    return new Table<>(_query, _table.join(link), _table.getModel()::addCondition);
  }

  @Override
  public Table<T> or(Consumer<Restriction<T>> block) {
    Restriction<T> restriction = new Restriction<>(_query, _table);
    block.accept(restriction);
    _sink.accept(restriction.toCondition());
    return this;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <R extends T> IQueryBeanResult<R> select() {
    return (IQueryBeanResult<R>) _query.select();
  }

  @Override
  @SuppressWarnings("unchecked")
  public IQueryResult<T, QueryRow> select(IQuerySelectColumn... columns) {
    return (IQueryResult<T, QueryRow>) (IQueryResult<?, QueryRow>) _query.select(columns);
  }

  @Override
  public IQuery<T> union(IQuery<T> other) {
    return new UnionQuery<>(this, other);
  }

  @Override
  public String toString() {
    return "Table(" + _table + ")";
  }
}
