// Stand-in for the host platform, not module code: creates the batch process of a type.
package com.elnovio.pl.system.batchprocessing;

import gw.processes.BatchProcess;

import typekey.BatchProcessType;

/**
 * Creates the batch process that runs a batch process type.
 */
public interface BatchProcessFactory {

  /**
   * A new process of the given type, or null when no one handles the type.
   */
  BatchProcess createBatchProcess(BatchProcessType batchProcessType, Object[] args);
}
