/*
 * Base callback that keeps a task key and an in-memory completed-operations counter, with the
 * termination and expected-operations hooks left empty, so results gathered through it cannot stop
 * a run.
 */
package com.elnovio.bizrules.management.exim;

import entity.RuleExportImportTask;

import gw.pl.persistence.core.Key;

public abstract class ExportImportResults implements RuleExportImportCallback {

  private int _operationsCompleted = 0;
  private Key _taskKey;

  protected ExportImportResults(Key taskKey) {
    this._taskKey = taskKey;
  }

  @Override
  public void failIfTerminateRequested() {
  }

  @Override
  public void failIfTerminateRequested(RuleExportImportTask task) {

  }

  @Override
  public void refreshOperationsExpected() {

  }

  @Override
  public int incrementOperationsCompleted() {
    // Pre-increment, so the first call returns 1.
    return ++_operationsCompleted;
  }

  @Override
  public Key getTaskKey() {
    return _taskKey;
  }
}
