// Stand-in for the host platform, not module code: the kinds of query restriction.
package com.elnovio.pl.system.database.impl;

import com.elnovio.pl.system.database.TableObject;
import gw.api.database.ColumnRef;
import gw.api.database.InOperation;
import gw.api.database.Relop;

import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Factories of the query restrictions: compare, in / not in a list, in / not in a subselect, or.
 */
public final class Conditions {

  /** The values of the uncorrelated subselects, computed once per evaluation of the outermost query. */
  private static final ThreadLocal<Map<Condition, Set<Object>>> SUBSELECT_VALUES = new ThreadLocal<>();

  private Conditions() {
  }

  /** Runs the evaluation of an outermost query, sharing the values of its uncorrelated subselects. */
  static <R> R evaluateOutermost(Supplier<R> evaluation) {
    Map<Condition, Set<Object>> previous = SUBSELECT_VALUES.get();
    SUBSELECT_VALUES.set(new IdentityHashMap<>());
    try {
      return evaluation.get();
    } finally {
      SUBSELECT_VALUES.set(previous);
    }
  }

  /**
   * The column compared with a value or another column. A null value means IS [NOT] NULL; a column that is null on
   * either side of a comparison of two columns makes it false, as in SQL.
   */
  public static Condition compare(ColumnRef left, Relop relop, Object right) {
    return new Condition() {
      @Override
      public boolean test(Map<TableObject, StoredRow> tuple) {
        Object leftValue = Values.normalize(Values.valueOf(left, tuple));
        if (right == null) {
          return (leftValue == null) == (relop == Relop.Equals);
        }
        Object rightValue =
            Values.normalize(right instanceof ColumnRef ? Values.valueOf((ColumnRef) right, tuple) : right);
        if (leftValue == null || rightValue == null) {
          return false;
        }
        boolean equal = Objects.equals(leftValue, rightValue);
        return relop == Relop.Equals ? equal : !equal;
      }

      @Override
      public void collectReferences(Set<TableObject> tables, Set<QueryModel> subqueries) {
        tables.add(left.getTable());
        if (right instanceof ColumnRef) {
          tables.add(((ColumnRef) right).getTable());
        }
      }
    };
  }

  /** The column in (or not in) the values; an empty not-in list restricts nothing. */
  public static Condition in(ColumnRef left, Collection<?> values, boolean notIn) {
    Set<Object> normalized = new HashSet<>();
    for (Object value : values) {
      normalized.add(Values.normalize(value));
    }
    return new Condition() {
      @Override
      public boolean test(Map<TableObject, StoredRow> tuple) {
        if (notIn && normalized.isEmpty()) {
          return true;
        }
        Object leftValue = Values.normalize(Values.valueOf(left, tuple));
        if (leftValue == null) {
          return false;
        }
        return normalized.contains(leftValue) != notIn;
      }

      @Override
      public void collectReferences(Set<TableObject> tables, Set<QueryModel> subqueries) {
        tables.add(left.getTable());
      }
    };
  }

  /**
   * The column in (or not in) the non-null values the inner query's column takes; the inner query sees the outer
   * tuple, so its restrictions may name the outer tables (a correlated subselect). {@code extra} are the
   * restrictions added to the subselect itself.
   */
  public static Condition subselect(ColumnRef left, InOperation operation, QueryModel inner, ColumnRef innerColumn,
                                    List<Condition> extra) {
    return new Condition() {
      @Override
      public boolean test(Map<TableObject, StoredRow> tuple) {
        Object leftValue = Values.normalize(Values.valueOf(left, tuple));
        if (leftValue == null) {
          return false;
        }
        Map<Condition, Set<Object>> shared = SUBSELECT_VALUES.get();
        Set<Object> innerValues;
        if (shared != null && !isCorrelated()) {
          innerValues = shared.get(this);
          if (innerValues == null) {
            innerValues = innerValues(tuple);
            shared.put(this, innerValues);
          }
        } else {
          innerValues = innerValues(tuple);
        }
        return innerValues.contains(leftValue) == (operation == InOperation.CompareIn);
      }

      private Set<Object> innerValues(Map<TableObject, StoredRow> tuple) {
        Set<Object> innerValues = new HashSet<>();
        for (Map<TableObject, StoredRow> innerTuple : inner.evaluate(tuple, extra)) {
          Object value = Values.normalize(Values.valueOf(innerColumn, innerTuple));
          if (value != null) {
            innerValues.add(value);
          }
        }
        return innerValues;
      }

      /** Whether the inner query (or a subselect within it) reads a column of a table outside it. */
      private boolean isCorrelated() {
        Set<TableObject> tables = new HashSet<>();
        Set<QueryModel> subqueries = new HashSet<>();
        collectInner(tables, subqueries);
        for (TableObject table : tables) {
          if (!subqueries.contains(table.getModel())) {
            return true;
          }
        }
        return false;
      }

      private void collectInner(Set<TableObject> tables, Set<QueryModel> subqueries) {
        subqueries.add(inner);
        tables.add(innerColumn.getTable());
        for (Condition condition : inner.getConditions()) {
          condition.collectReferences(tables, subqueries);
        }
        for (Condition condition : extra) {
          condition.collectReferences(tables, subqueries);
        }
      }

      @Override
      public void collectReferences(Set<TableObject> tables, Set<QueryModel> subqueries) {
        tables.add(left.getTable());
        collectInner(tables, subqueries);
      }
    };
  }

  /** True when any of the restrictions is (an empty block restricts nothing). */
  public static Condition or(List<Condition> alternatives) {
    return new Condition() {
      @Override
      public boolean test(Map<TableObject, StoredRow> tuple) {
        if (alternatives.isEmpty()) {
          return true;
        }
        for (Condition alternative : alternatives) {
          if (alternative.test(tuple)) {
            return true;
          }
        }
        return false;
      }

      @Override
      public void collectReferences(Set<TableObject> tables, Set<QueryModel> subqueries) {
        for (Condition alternative : alternatives) {
          alternative.collectReferences(tables, subqueries);
        }
      }
    };
  }
}
