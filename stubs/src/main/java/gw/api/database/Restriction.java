// Stand-in for the host platform, not module code: the restrictions of an OR block.
package gw.api.database;

import com.elnovio.pl.system.database.TableObject;
import com.elnovio.pl.system.database.impl.Condition;
import com.elnovio.pl.system.database.impl.Conditions;
import gw.entity.ILinkPropertyInfo;
import gw.entity.IQueryablePropertyInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The restrictions of an OR block on a table of a query: the block holds when any of them holds.
 */
public class Restriction<T> implements ISimpleQueryBuilder<T> {

  private final Query<?> _query;
  private final TableObject _table;
  private final List<Condition> _alternatives = new ArrayList<>();

  Restriction(Query<?> query, TableObject table) {
    _query = query;
    _table = table;
  }

  Condition toCondition() {
    return Conditions.or(_alternatives);
  }

  @Override
  public Restriction<T> compare(IQueryablePropertyInfo property, Relop relop, Object value) {
    Builders.compare(_alternatives::add, _table, property, relop, value);
    return this;
  }

  @Override
  public Restriction<T> compare(ColumnRef column, Relop relop, Object value) {
    Builders.compare(_alternatives::add, column, relop, value);
    return this;
  }

  @Override
  public Restriction<T> compareIn(IQueryablePropertyInfo property, Collection<?> values) {
    Builders.in(_alternatives::add, _table, property, values, false);
    return this;
  }

  @Override
  public Restriction<T> compareNotIn(IQueryablePropertyInfo property, Collection<?> values) {
    Builders.in(_alternatives::add, _table, property, values, true);
    return this;
  }

  @Override
  public Restriction<T> subselect(IQueryablePropertyInfo property, InOperation operation, ILinkPropertyInfo link) {
    Builders.subselect(_alternatives::add, _table, property, operation, link);
    return this;
  }

  @Override
  public Table<T> subselect(IQueryablePropertyInfo property, InOperation operation, Query<?> inner,
                            IQueryablePropertyInfo innerProperty) {
    List<Condition> extra = Builders.subselect(_alternatives::add, _table, property, operation, inner, innerProperty);
    return new Table<>(_query, inner.getRoot(), extra::add);
  }

  @Override
  public ColumnRef getColumnRef(IQueryablePropertyInfo property) {
    return Builders.column(_table, property);
  }
}
