// Stand-in for the host platform, not module code: a module's contribution to the batch process factory.
package com.elnovio.pl.system.batchprocessing;

import gw.processes.BatchProcess;

import typekey.BatchProcessType;

/**
 * Creates the batch processes of the types a module adds.
 */
public interface BatchProcessFactoryExtension {

  boolean handlesType(BatchProcessType batchProcessType);

  BatchProcess createBatchProcess(BatchProcessType batchProcessType, Object[] args);
}
