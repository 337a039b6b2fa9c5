/*
 * Summarizes a rule import task as the number of task entries in each import status, and builds
 * list filters that select entries by the same status groupings. create runs the controller's
 * entry query for the task, selecting the status column with a count aggregate, and stores each
 * row's status and count in an immutable map. The count getters sum the map entries whose status
 * passes a predicate. The imported and no-action predicates also drive the matching query filters,
 * and the outstanding count and filter use the same final-status test, so those counts agree with
 * the lists the filters produce.
 */
package gw.bizrules.pcf;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;

import entity.RuleImportTask;
import entity.RuleImportTaskEntry;

import gw.api.database.DBFunction;
import gw.api.database.IQueryBuilder;
import gw.api.database.IQueryResult;
import gw.api.database.IQuerySelectColumn;
import gw.api.database.QueryRow;
import gw.api.database.QuerySelectColumns;
import gw.api.database.Relop;
import gw.api.filters.StandardQueryFilter;
import gw.api.locale.DisplayKey;
import gw.bizrules.management.BizRulesExportImportController;

import java.util.List;
import java.util.Map;

import typekey.RuleImportStatus;

public class ImportingRulesDisposition {
  /**
   * Imported means any status in the final-status filter except the four listed;
   * TC_IMPORTEDEDITEDCONFLICT, for example, is excluded here and is selected on its own by
   * createAllEditedFilter.
   */
  private static final Predicate<RuleImportStatus> IS_RULE_IMPORTED_PREDICATE = new Predicate<RuleImportStatus>() {
    @Override
    public boolean apply(RuleImportStatus status) {
      return RuleImportStatus.TF_FINALSTATUS.getTypeKeys()
                                            .contains(status)
             && !status.equals(RuleImportStatus.TC_NOACTION)
             && !status.equals(RuleImportStatus.TC_EXISTINGCONFLICT)
             && !status.equals(RuleImportStatus.TC_IMPORTEDEDITEDCONFLICT)
             && !status.equals(RuleImportStatus.TC_DISCARDED);
    }
  };

  /**
   * The conflict group is exactly these three statuses, whether or not they are final.
   */
  private static final Predicate<RuleImportStatus> IS_RULE_IN_CONFLICT_PREDICATE = new Predicate<RuleImportStatus>() {
    @Override
    public boolean apply(RuleImportStatus status) {
      return status.equals(RuleImportStatus.TC_CONFLICT)
             || status.equals(RuleImportStatus.TC_RESOLVEDCONFLICT)
             || status.equals(RuleImportStatus.TC_EDITEDRESOLVEDCONFLICT);
    }
  };

  /**
   * Both of these statuses are excluded by the imported predicate, so an entry never counts as
   * both imported and no-action.
   */
  private static final Predicate<RuleImportStatus> IS_RULE_NO_ACTION_PREDICATE = new Predicate<RuleImportStatus>() {
    @Override
    public boolean apply(RuleImportStatus status) {
      return status.equals(RuleImportStatus.TC_NOACTION) || status.equals(RuleImportStatus.TC_EXISTINGCONFLICT);
    }
  };

  /**
   * Holds only the statuses that some entry of the task has; a status with no entries is absent,
   * not mapped to zero.
   */
  private final Map<RuleImportStatus, Integer> _ruleCountByStatus;

  private ImportingRulesDisposition(Map<RuleImportStatus, Integer> ruleCountByStatus) {
    _ruleCountByStatus = ruleCountByStatus;
  }


  /**
   * Returns 0 for a status absent from the map, such as one that no entry of the task has.
   */
  public int getRulesWithStatus(RuleImportStatus status) {
    Integer count = _ruleCountByStatus.get(status);
    return count != null ? count : 0;
  }

  public int getTotal() {
    return getSum(Predicates.alwaysTrue());
  }

  public int getAllImported() {
    return getSum(IS_RULE_IMPORTED_PREDICATE);
  }

  public int getAllConflict() {
    return getSum(IS_RULE_IN_CONFLICT_PREDICATE);
  }


  /**
   * Outstanding means any status outside the final-status filter; createOutstandingFilter applies
   * the same test in the query.
   */
  public int getOutstanding() {
    return getSum(Predicates.not(Predicates.in(RuleImportStatus.TF_FINALSTATUS.getTypeKeys())));
  }

  public int getAllNoAction() {
    return getSum(IS_RULE_NO_ACTION_PREDICATE);
  }

  public static StandardQueryFilter createFilterByStatus(RuleImportStatus status) {
    return new StandardQueryFilter(status.getDisplayName(), new StandardQueryFilter.QueryFilter() {
      public void addRestrictionsToQuery(IQueryBuilder query) {
        query.compare(RuleImportTaskEntry.STATUS_PROP.get(), Relop.Equals, status);
      }
    });
  }

  /**
   * The imported status list is rebuilt each time the filter is applied, by testing every
   * RuleImportStatus typekey with the shared predicate, and is then used in an IN comparison.
   */
  public static StandardQueryFilter createAllImportedFilter() {
    return new StandardQueryFilter(DisplayKey.get("BizRules.Import.Disposition.Imported"), new StandardQueryFilter.QueryFilter() {
      public void addRestrictionsToQuery(IQueryBuilder query) {
        List<RuleImportStatus> ruleImportStatuses = FluentIterable.from(RuleImportStatus.getAllTypeKeys())
                                                                 .filter(IS_RULE_IMPORTED_PREDICATE)
                                                                 .toList();
        query.compareIn(RuleImportTaskEntry.STATUS_PROP.get(), ruleImportStatuses);
      }
    });
  }

  /**
   * Labelled with TC_NOACTION's display name, yet it matches both statuses of the no-action
   * predicate.
   */
  public static StandardQueryFilter createAllNoActionFilter() {
    return new StandardQueryFilter(RuleImportStatus.TC_NOACTION.getDisplayName(), new StandardQueryFilter.QueryFilter() {
      public void addRestrictionsToQuery(IQueryBuilder query) {
        List<RuleImportStatus> ruleImportStatuses = FluentIterable.from(RuleImportStatus.getAllTypeKeys())
                                                                 .filter(IS_RULE_NO_ACTION_PREDICATE)
                                                                 .toList();
        query.compareIn(RuleImportTaskEntry.STATUS_PROP.get(), ruleImportStatuses);

      }
    });
  }

  /**
   * Matches only TC_IMPORTEDEDITEDCONFLICT; the matching count is
   * getRulesWithStatus(TC_IMPORTEDEDITEDCONFLICT).
   */
  public static StandardQueryFilter createAllEditedFilter() {
    return new StandardQueryFilter(DisplayKey.get("BizRules.Import.Disposition.Edited"), new StandardQueryFilter.QueryFilter() {
      public void addRestrictionsToQuery(IQueryBuilder query) {
        query.compare(RuleImportTaskEntry.STATUS_PROP.get(), Relop.Equals, RuleImportStatus.TC_IMPORTEDEDITEDCONFLICT);
      }
    });
  }

  public static StandardQueryFilter createOutstandingFilter() {
    return new StandardQueryFilter(DisplayKey.get("BizRules.Import.Disposition.Outstanding"), new StandardQueryFilter.QueryFilter() {
      public void addRestrictionsToQuery(IQueryBuilder query) {
        query.compareNotIn(RuleImportTaskEntry.STATUS_PROP.get(), RuleImportStatus.TF_FINALSTATUS.getTypeKeys());
      }
    });
  }

  /**
   * Adds up the counts of every status that passes the predicate; for a map {A=3, B=2} and a
   * predicate true only for B, the result is 2.
   */
  private int getSum(Predicate<RuleImportStatus> statusPredicate) {
    int sum = 0;
    for (Map.Entry<RuleImportStatus, Integer> e : _ruleCountByStatus.entrySet()) {
      if (statusPredicate.apply(e.getKey())) {
        sum += e.getValue();
      }
    }

    return sum;
  }

  public static ImportingRulesDisposition create(BizRulesExportImportController controller, RuleImportTask task) {
    final IQueryResult<RuleImportTaskEntry, QueryRow> rows = controller.createImportTaskEntriesQuery(task).select(
            new IQuerySelectColumn[]{QuerySelectColumns.path(RuleImportTaskEntry.STATUS_PROP.get()),
            QuerySelectColumns.dbFunction(DBFunction.Count(
                    RuleImportTaskEntry.STATUS_PROP.get()))});
    // ImmutableMap.Builder.build throws IllegalArgumentException if the same status arrives in two
    // rows.
    final ImmutableMap.Builder<RuleImportStatus, Integer> ruleCountByStatus = ImmutableMap.builder();

    for (QueryRow row : rows) {
      // Column 0 is the selected status path and column 1 is the count, in the order the select
      // array lists them; the casts depend on that order.
      final RuleImportStatus status = (RuleImportStatus) row.getColumn(0);
      final int count = ((Integer) row.getColumn(1));
      ruleCountByStatus.put(status, count);
    }

    return new ImportingRulesDisposition(ruleCountByStatus.build());
  }
}
