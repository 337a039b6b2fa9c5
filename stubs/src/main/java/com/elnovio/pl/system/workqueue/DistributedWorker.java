// Stand-in for the host platform, not module code: processes the items of a work queue.
package com.elnovio.pl.system.workqueue;

/**
 * Processes one work item of a work queue at a time. A thrown exception fails the item.
 */
public interface DistributedWorker<W> {

  void processWorkItem(W item) throws Exception;
}
