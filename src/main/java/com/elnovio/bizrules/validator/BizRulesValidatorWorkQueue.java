/*
 * Runs BizRules rule revalidation as a work queue. The batch process records its process ID,
 * deletes every RuleValidationInfo row, queues one work item per relevant rule with insert-select
 * statements, and wakes the distributed workers if anything was queued. Each worker loads the rule
 * named by its item in a new bundle and saves that rule's validation info again. Work items carry
 * the process history ID, which also keeps a rule from being queued twice in the same run.
 */
package com.elnovio.bizrules.validator;

import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.pl.system.batchprocessing.SinglePhaseBatchProcess;
import com.elnovio.pl.system.bundle.EntityBundleImpl;
import com.elnovio.pl.system.database.query.InsertSelectBuilder;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.dependency.ServerDependencies;
import com.elnovio.pl.system.exception.TransactionException;
import com.elnovio.pl.system.transaction.SystemServiceTransaction;
import com.elnovio.pl.system.workqueue.AbstractDistributedWorker;
import com.elnovio.pl.system.workqueue.DistributedWorker;
import com.elnovio.pl.system.workqueue.WorkQueue;

import entity.BizRulesValidatorWorkItem;
import entity.DeployedRuleTag;
import entity.ProcessHistory;
import entity.Rule;
import entity.RuleHead;
import entity.RuleImportTaskEntry;
import entity.RuleValidationInfo;

import gw.api.database.IQueryBuilder;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Key;
import gw.processes.BatchProcess;
import gw.transaction.Transaction;

import java.math.BigDecimal;
import java.util.Date;
import java.util.function.Consumer;

import typekey.BatchProcessType;

/**
 * Work queue that revalidates all relevant rules.
 */
public class BizRulesValidatorWorkQueue extends WorkQueue<Rule, BizRulesValidatorWorkItem> {

  // Static for testing.
  public static boolean FAIL_NEXT_RUN_FOR_TESTING = false;

  public BizRulesValidatorWorkQueue() {
    super(BatchProcessType.TC_BIZRULESVALIDATOR, BizRulesValidatorWorkItem.TYPE.get());
  }

  @Override
  public BatchProcess createBatchProcess(Object... args) {
    return new SinglePhaseBatchProcess(getQueueType()) {
      protected final void doWork() {

        try {

          // Checkpoint the Process ID.
          ServerDependencies.getTransactionManager().execute(
            new SystemServiceTransaction(
              () -> {
                // Committed in its own transaction ahead of the deletion and the inserts, so the
                // process ID is stored even when a later step fails.
                ValidateAllOnUpgrade.updatePID(getProcessHistory().getID());
              }
            )
          );

          // Fail deliberately when requested by a test.
          if (FAIL_NEXT_RUN_FOR_TESTING) {
            // The flag is cleared before the throw, so only one run fails, and that run stops
            // before any validation info is deleted.
            FAIL_NEXT_RUN_FOR_TESTING = false;
            throw new IllegalStateException("Fail for testing");
          }

          final int [] rows = new int[1]; // use of an array to make 'rows' usable in anonymous function
          ServerDependencies.getTransactionManager().execute(
            new SystemServiceTransaction(
              () -> {
                // The deletion and the inserts share one transaction, so old validation info goes
                // away only together with the new work items being queued.
                EntityBundleImpl bundle = ServerDependencies.getTransactionManager().getSession().getBundle();

                // Delete the RuleValidationInfo rows.
                for (RuleValidationInfo ruleValidationInfo : Queries.createQuery(RuleValidationInfo.TYPE.get()).select()) {
                  ((RuleValidationInfo) bundle.add(ruleValidationInfo)).remove();
                }

                // The total of the four insert-selects; for example, if head versions cover 10
                // rules and an in-progress import's new version belongs to one of them, the second
                // statement adds nothing for that rule.
                rows[0] = executeInsertSelect(getProcessHistory());
              }
            )
          );

          // Set after the transaction has completed, so the count is the number of work items
          // actually written.
          setOperationsCompleted(rows[0]);

          // Wake up the workers if there are any work items.
          if (rows[0] > 0) {
            // With zero rows the workers are not woken.
            PLDependencies.getDistributedWorkerManager().notifyExecutor(getType());
          }
        } catch (TransactionException e) {
          // Transaction failures leave doWork as an unchecked RuntimeException.
          throw new RuntimeException(e);
        }
      }

    };
  }

  /**
   * Inserts a work item for every relevant rule and returns the number of inserted rows.
   */
  int executeInsertSelect(ProcessHistory processHistory) {
    // The statements run in this order and each one skips rules already queued for this process,
    // so a rule reached from several sources gets a single work item, from the first source that
    // reaches it.
    int rowCount = 0;

    // Rules reached through their head versions.
    rowCount += createAndExecuteInsertSelect(processHistory,
        sourceQuery -> sourceQuery
            .join(BizRulesDependencies.getBizRulesVersionController().getHeadVersionLinkInfo()));

    // New versions of rules with an import in progress.
    rowCount += createAndExecuteInsertSelect(processHistory,
        sourceQuery -> sourceQuery
            .join((ILinkPropertyInfo) RuleImportTaskEntry.NEWHEADVERSION_PROP.get())
            .join((ILinkPropertyInfo) RuleHead.INPROGRESSIMPORTTASKENTRY_PROP.get()));

    // Imported versions of rules with an import in progress.
    rowCount += createAndExecuteInsertSelect(processHistory,
        sourceQuery -> sourceQuery
            .join((ILinkPropertyInfo) RuleImportTaskEntry.IMPORTEDVERSION_PROP.get())
            .join((ILinkPropertyInfo) RuleHead.INPROGRESSIMPORTTASKENTRY_PROP.get()));

    // Versions tagged as deployed are queued only when a deployment ID is present.
    if (BizRulesDependencies.getBizRulesVersionController().getDeploymentId().isPresent()) {
      // Rule versions tagged as deployed.
      rowCount += createAndExecuteInsertSelect(processHistory,
          sourceQuery -> sourceQuery.join((ILinkPropertyInfo) DeployedRuleTag.RULEVERSION_PROP.get()));
    }

    return rowCount;
  }

  private int createAndExecuteInsertSelect(ProcessHistory processHistory, Consumer<IQueryBuilder> op) {
    // Rows are inserted into the work item table and selected from the rule version type.
    InsertSelectBuilder insertSelectBuilder = new InsertSelectBuilder(BizRulesValidatorWorkItem.TYPE.get(),
        BizRulesDependencies.getBizRulesVersionController().getRuleVersionType());

    insertSelectBuilder.mapColumn(BizRulesValidatorWorkItem.PROCESSHISTORYID_PROP.get(),
        processHistory.getID().getValue());

    // A single clock reading fills the creation, availability and last-update columns;
    // AvailableSince holds it as epoch milliseconds in a BigDecimal.
    final Date dbNow = PLDependencies.getSystemClock().getDateTime();
    insertSelectBuilder.mapColumn(BizRulesValidatorWorkItem.CREATIONTIME_PROP.get(), dbNow);

    insertSelectBuilder.mapColumn(BizRulesValidatorWorkItem.AVAILABLESINCE_PROP.get(),
        BigDecimal.valueOf(dbNow.getTime()));
    insertSelectBuilder.mapColumn(BizRulesValidatorWorkItem.LASTUPDATETIME_PROP.get(),
        dbNow);

    IQueryBuilder sourceQuery = insertSelectBuilder.getSourceQuery();

    // The work item's rule ID comes from the selected version's link to its rule, not from the
    // version's own ID.
    insertSelectBuilder.mapColumn(BizRulesValidatorWorkItem.RULEID_PROP.get(),
        sourceQuery.getColumnRef(BizRulesDependencies.getBizRulesVersionController().getRuleLinkInfo()));

    // Skip rules that already have a work item for this process.
    Query<Bean> workItemQuery = Queries.createQuery(BizRulesValidatorWorkItem.TYPE.get());
    workItemQuery.compare(BizRulesValidatorWorkItem.PROCESSHISTORYID_PROP.get(), Relop.Equals,
        processHistory.getID().getValue());

    // A NOT IN subselect against work items that already carry this process history ID; this is
    // what removes duplicates across the four statements.
    sourceQuery.subselect(BizRulesDependencies.getBizRulesVersionController().getRuleLinkInfo(),
        InOperation.CompareNotIn, workItemQuery, BizRulesValidatorWorkItem.RULEID_PROP.get());

    // The caller's joins are added last, limiting the source rows to versions reached through
    // those links.
    op.accept(sourceQuery);

    // Returns the number of rows this one statement inserted.
    return insertSelectBuilder.execute();

  }

  public DistributedWorker<BizRulesValidatorWorkItem> createWorker() {
    return new AbstractDistributedWorker<BizRulesValidatorWorkItem>() {
      @Override
      public void processWorkItem(BizRulesValidatorWorkItem item) throws Exception {
        Transaction.runWithNewBundle(bundle -> {
          // The rule is loaded by the ID stored on the item; when nothing loads for that ID, the
          // item finishes without doing any work.
          Rule rule = (Rule)bundle.loadBean(new Key(Rule.TYPE.get(), item.getRuleID()));
          if (rule != null)
          {
            // Validation info is saved inside the new bundle opened for this item.
            InternalMethods.asRuleInternal(rule).saveValidationInfoNow();
          }
        });
      }
    };
  }
}
