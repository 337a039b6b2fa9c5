// Stand-in for the host platform, not module code: the batch process factory, extendable by modules.
package com.elnovio.pl.system.batchprocessing;

import com.elnovio.pl.system.dependency.Extendable;
import com.elnovio.pl.system.workqueue.WorkQueue;
import com.elnovio.pl.system.workqueue.WorkQueueConfig;

import gw.processes.BatchProcess;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import typekey.BatchProcessType;

/**
 * The platform's batch process factory: a type is run by the first registered extension that
 * handles it, otherwise by the writer of the work queue configured for it.
 */
public class BatchProcessFactoryImpl implements BatchProcessFactory, Extendable<BatchProcessFactoryExtension> {

  private static final BatchProcessFactoryImpl INSTANCE = new BatchProcessFactoryImpl();

  private final List<BatchProcessFactoryExtension> _extensions = new CopyOnWriteArrayList<>();

  public static BatchProcessFactoryImpl getInstance() {
    return INSTANCE;
  }

  @Override
  public void registerExtension(BatchProcessFactoryExtension extension) {
    if (!_extensions.contains(extension)) {
      _extensions.add(extension);
    }
  }

  @Override
  public void unregisterExtension(BatchProcessFactoryExtension extension) {
    _extensions.remove(extension);
  }

  public List<BatchProcessFactoryExtension> getExtensions() {
    return List.copyOf(_extensions);
  }

  @Override
  public BatchProcess createBatchProcess(BatchProcessType batchProcessType, Object[] args) {
    for (BatchProcessFactoryExtension extension : _extensions) {
      if (extension.handlesType(batchProcessType)) {
        return extension.createBatchProcess(batchProcessType, args);
      }
    }
    WorkQueue<?, ?> workQueue = WorkQueueConfig.getInstance().getWorkQueue(batchProcessType);
    if (workQueue != null) {
      return workQueue.createBatchProcess(args == null ? new Object[0] : args);
    }
    return null;
  }
}
