// Stand-in for the host platform, not module code: base class of work-queue workers.
package com.elnovio.pl.system.workqueue;

/**
 * Base class of the workers of a work queue.
 */
public abstract class AbstractDistributedWorker<W> implements DistributedWorker<W> {

  protected AbstractDistributedWorker() {
  }
}
