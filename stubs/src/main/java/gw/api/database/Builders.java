// Stand-in for the host platform, not module code: the restrictions the query builders add, shared by them.
package gw.api.database;

import com.elnovio.pl.system.database.TableObject;
import com.elnovio.pl.system.database.impl.Condition;
import com.elnovio.pl.system.database.impl.Conditions;
import com.elnovio.pl.system.database.impl.QueryModel;
import gw.entity.IEntityPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.entity.IQueryablePropertyInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Builds the conditions of the builder operations on a table, handing them to a sink.
 */
final class Builders {

  private Builders() {
  }

  static ColumnRef column(TableObject table, IQueryablePropertyInfo property) {
    return new ColumnRef(table, (IEntityPropertyInfo) property);
  }

  static void compare(Consumer<Condition> sink, TableObject table, IQueryablePropertyInfo property, Relop relop,
                      Object value) {
    sink.accept(Conditions.compare(column(table, property), relop, value));
  }

  static void compare(Consumer<Condition> sink, ColumnRef column, Relop relop, Object value) {
    sink.accept(Conditions.compare(column, relop, value));
  }

  static void in(Consumer<Condition> sink, TableObject table, IQueryablePropertyInfo property, Collection<?> values,
                 boolean notIn) {
    sink.accept(Conditions.in(column(table, property), values, notIn));
  }

  static void subselect(Consumer<Condition> sink, TableObject table, IQueryablePropertyInfo property,
                        InOperation operation, ILinkPropertyInfo link) {
    QueryModel inner = new QueryModel(link.getOwnersType_Entity());
    sink.accept(Conditions.subselect(column(table, property), operation, inner, new ColumnRef(inner.getRoot(), link),
        Collections.emptyList()));
  }

  /** Adds the subselect; gives the sink of the restrictions added to the subselect itself. */
  static List<Condition> subselect(Consumer<Condition> sink, TableObject table, IQueryablePropertyInfo property,
                                   InOperation operation, Query<?> inner, IQueryablePropertyInfo innerProperty) {
    List<Condition> extra = new ArrayList<>();
    QueryModel innerModel = inner.getModel();
    sink.accept(Conditions.subselect(column(table, property), operation, innerModel,
        column(innerModel.getRoot(), innerProperty), extra));
    return extra;
  }
}
