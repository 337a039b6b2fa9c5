// Stand-in for the host platform, not module code: a batch process doing its work in one step.
package com.elnovio.pl.system.batchprocessing;

import typekey.BatchProcessType;

/**
 * A batch process that does its work in one step, {@link #doWork()}.
 */
public abstract class SinglePhaseBatchProcess extends BatchProcessBase {

  protected SinglePhaseBatchProcess(BatchProcessType type) {
    super(type);
  }
}
