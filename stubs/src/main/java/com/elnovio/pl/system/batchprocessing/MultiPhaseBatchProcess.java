// Stand-in for the host platform, not module code: a batch process run as a list of actions.
package com.elnovio.pl.system.batchprocessing;

import java.util.List;

import typekey.BatchProcessType;

/**
 * A batch process whose {@link #setup()} returns its actions, run in order; the first action that
 * throws fails the process. The description of the action running is its current phase.
 */
public abstract class MultiPhaseBatchProcess extends BatchProcessBase {
  private volatile String _currentPhase;

  protected MultiPhaseBatchProcess(BatchProcessType type) {
    super(type);
  }

  /**
   * Prepares the run and returns its actions, in the order they run.
   */
  protected abstract List<BatchProcessAction> setup() throws Exception;

  @Override
  protected void doWork() throws Exception {
    List<BatchProcessAction> actions = setup();
    for (BatchProcessAction action : actions) {
      _currentPhase = action.getDescription();
      action.act();
    }
    _currentPhase = null;
  }

  /**
   * The description of the action running, or null when none runs.
   */
  public String getCurrentPhase() {
    return _currentPhase;
  }
}
