// Stand-in for the host platform, not module code: a query as the engine evaluates it.
package com.elnovio.pl.system.database.impl;

import com.elnovio.pl.system.database.TableObject;
import gw.entity.IEntityType;
import gw.pl.persistence.core.Key;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query over the committed rows of the in-memory store: a root table, the tables joined to it (inner joins,
 * forward or reverse) and the restrictions (all must hold). Evaluated afresh at each use.
 */
public final class QueryModel {

  private final TableObject _root;
  private final List<TableObject> _joins = new ArrayList<>();
  private final List<Condition> _conditions = new ArrayList<>();

  public QueryModel(IEntityType entityType) {
    _root = new TableObject(this, entityType);
  }

  public TableObject getRoot() {
    return _root;
  }

  /** Called by a table when it joins another one. */
  public void addTable(TableObject joined) {
    _joins.add(joined);
  }

  public void addCondition(Condition condition) {
    _conditions.add(condition);
  }

  /** The restrictions, all of which must hold. */
  public List<Condition> getConditions() {
    return _conditions;
  }

  /**
   * The tuples (one row per table of this query, plus the outer tuple's rows) that satisfy the restrictions and
   * the extra ones.
   */
  public List<Map<TableObject, StoredRow>> evaluate(Map<TableObject, StoredRow> outer, List<Condition> extra) {
    if (outer.isEmpty()) {
      return Conditions.evaluateOutermost(() -> evaluateTuples(outer, extra));
    }
    return evaluateTuples(outer, extra);
  }

  private List<Map<TableObject, StoredRow>> evaluateTuples(Map<TableObject, StoredRow> outer, List<Condition> extra) {
    List<Map<TableObject, StoredRow>> tuples = new ArrayList<>();
    for (StoredRow row : StoreAccess.getRows(_root.getEntityType())) {
      Map<TableObject, StoredRow> tuple = new IdentityHashMap<>(outer);
      tuple.put(_root, row);
      tuples.add(tuple);
    }
    for (TableObject joined : _joins) {
      tuples = join(tuples, joined);
    }
    List<Map<TableObject, StoredRow>> result = new ArrayList<>();
    for (Map<TableObject, StoredRow> tuple : tuples) {
      if (satisfies(tuple, _conditions) && satisfies(tuple, extra)) {
        result.add(tuple);
      }
    }
    return result;
  }

  /** The distinct rows of the root table of the satisfying tuples, in ID order. */
  public List<StoredRow> selectRootRows() {
    Map<Key, StoredRow> rows = new LinkedHashMap<>();
    for (Map<TableObject, StoredRow> tuple : evaluate(Collections.emptyMap(), Collections.emptyList())) {
      StoredRow row = tuple.get(_root);
      rows.putIfAbsent(row.getKey(), row);
    }
    List<StoredRow> result = new ArrayList<>(rows.values());
    result.sort(Comparator.comparingLong(row -> row.getKey().getValue()));
    return result;
  }

  private static boolean satisfies(Map<TableObject, StoredRow> tuple, List<Condition> conditions) {
    for (Condition condition : conditions) {
      if (!condition.test(tuple)) {
        return false;
      }
    }
    return true;
  }

  private static List<Map<TableObject, StoredRow>> join(List<Map<TableObject, StoredRow>> tuples, TableObject joined) {
    List<Map<TableObject, StoredRow>> result = new ArrayList<>();
    if (joined.isReverse()) {
      // The rows of the joined type, by the ID their link points at.
      Map<Object, List<StoredRow>> byLink = new HashMap<>();
      for (StoredRow row : StoreAccess.getRows(joined.getEntityType())) {
        Object target = Values.normalize(row.getValue(joined.getLink()));
        if (target != null) {
          byLink.computeIfAbsent(target, t -> new ArrayList<>()).add(row);
        }
      }
      for (Map<TableObject, StoredRow> tuple : tuples) {
        Object id = tuple.get(joined.getParent()).getKey().getValue();
        for (StoredRow row : byLink.getOrDefault(id, Collections.emptyList())) {
          Map<TableObject, StoredRow> extended = new IdentityHashMap<>(tuple);
          extended.put(joined, row);
          result.add(extended);
        }
      }
    } else {
      for (Map<TableObject, StoredRow> tuple : tuples) {
        Object target = tuple.get(joined.getParent()).getValue(joined.getLink());
        if (target == null) {
          continue;
        }
        StoredRow row = StoreAccess.getRow(Values.toKey(joined.getLink(), target));
        if (row != null && TableObject.isA(row.getEntityType(), joined.getEntityType())) {
          Map<TableObject, StoredRow> extended = new IdentityHashMap<>(tuple);
          extended.put(joined, row);
          result.add(extended);
        }
      }
    }
    return result;
  }
}
