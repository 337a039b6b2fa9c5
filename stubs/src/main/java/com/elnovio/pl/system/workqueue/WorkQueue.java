// Stand-in for the host platform, not module code: a work queue, its writer and its workers.
package com.elnovio.pl.system.workqueue;

import gw.entity.IEntityType;
import gw.processes.BatchProcess;

import typekey.BatchProcessType;

/**
 * A work queue of one batch process type: its writer (a batch process) stores work items of the
 * work-item entity type, and its workers process them one by one.
 *
 * @param <T> the type of what the items are about
 * @param <W> the work-item entity
 */
public abstract class WorkQueue<T, W> {
  private final BatchProcessType _queueType;
  private final IEntityType _workItemType;

  protected WorkQueue(BatchProcessType queueType, IEntityType workItemType) {
    _queueType = queueType;
    _workItemType = workItemType;
  }

  public BatchProcessType getQueueType() {
    return _queueType;
  }

  public IEntityType getWorkItemType() {
    return _workItemType;
  }

  /**
   * The writer: a batch process that stores the work items.
   */
  public abstract BatchProcess createBatchProcess(Object... args);

  /**
   * A worker that processes the items.
   */
  public abstract DistributedWorker<W> createWorker();
}
