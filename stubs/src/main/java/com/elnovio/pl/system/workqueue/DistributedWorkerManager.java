// Stand-in for the host platform, not module code: runs the workers of work queues.
package com.elnovio.pl.system.workqueue;

import com.elnovio.pl.system.batchprocessing.BatchProcessManager;

import entity.KeyableBean;

import gw.api.database.Queries;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Key;
import gw.transaction.Transaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import typekey.BatchProcessType;
import typekey.WorkItemStatusType;

/**
 * Runs the workers of work queues. When notified, it has a worker of the queue process each
 * available item of the queue, synchronously and in id order, until none is left: an item whose
 * processing returns is deleted; an item whose processing throws is marked
 * {@link WorkItemStatusType#TC_FAILED}, stays in the queue, and counts as a failed operation of the
 * queue's writer when the writer is running.
 */
public class DistributedWorkerManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(DistributedWorkerManager.class);
  private static final DistributedWorkerManager INSTANCE = new DistributedWorkerManager();

  private static final String STATUS_PROPERTY = "Status";
  private static final String LAST_UPDATE_TIME_PROPERTY = "LastUpdateTime";

  public static DistributedWorkerManager getInstance() {
    return INSTANCE;
  }

  /**
   * Wakes the workers of the work queue of the given type: processes its available items.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void notifyExecutor(BatchProcessType type) {
    WorkQueue<?, ?> queue = WorkQueueConfig.getInstance().getWorkQueue(type);
    if (queue == null) {
      throw new IllegalArgumentException("No work queue is configured for " + type);
    }
    DistributedWorker worker = queue.createWorker();
    Set<Key> tried = new HashSet<>();
    List<Key> available = findAvailableItems(queue.getWorkItemType(), tried);
    while (!available.isEmpty()) {
      for (Key key : available) {
        tried.add(key);
        processItem(type, worker, key);
      }
      available = findAvailableItems(queue.getWorkItemType(), tried);
    }
  }

  private static List<Key> findAvailableItems(IEntityType workItemType, Set<Key> tried) {
    IEntityPropertyInfo statusProperty = property(workItemType, STATUS_PROPERTY);
    List<Key> keys = new ArrayList<>();
    for (Object item : Queries.createQuery(workItemType).select()) {
      KeyableBean bean = (KeyableBean) item;
      Object status = fieldValue(bean, statusProperty);
      if ((status == null || status == WorkItemStatusType.TC_AVAILABLE) && !tried.contains(bean.getID())) {
        keys.add(bean.getID());
      }
    }
    keys.sort(null);
    return keys;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void processItem(BatchProcessType type, DistributedWorker worker, Key key) {
    KeyableBean[] checkedOut = new KeyableBean[1];
    Transaction.runWithNewBundle(bundle -> {
      KeyableBean item = bundle.loadBean(key);
      if (item != null) {
        setFieldValue(item, STATUS_PROPERTY, WorkItemStatusType.TC_CHECKEDOUT);
        checkedOut[0] = item;
      }
    });
    if (checkedOut[0] == null) {
      return;
    }
    Throwable failure = null;
    try {
      worker.processWorkItem(checkedOut[0]);
    } catch (Throwable t) {
      failure = t;
      LOGGER.warn("Work item " + key + " of " + type + " failed", t);
    }
    boolean failed = failure != null;
    Transaction.runWithNewBundle(bundle -> {
      KeyableBean item = bundle.loadBean(key);
      if (item == null) {
        return;
      }
      if (failed) {
        setFieldValue(item, STATUS_PROPERTY, WorkItemStatusType.TC_FAILED);
        if (item.getIntrinsicType().getTypeInfo_Entity().getProperty(LAST_UPDATE_TIME_PROPERTY) != null) {
          setFieldValue(item, LAST_UPDATE_TIME_PROPERTY, new Date());
        }
      } else {
        item.remove();
      }
    });
    if (failed) {
      BatchProcessManager.getInstance().recordFailedOperation(type);
    }
  }

  private static IEntityPropertyInfo property(IEntityType type, String name) {
    IEntityPropertyInfo property = (IEntityPropertyInfo) type.getTypeInfo_Entity().getProperty(name);
    if (property == null) {
      throw new IllegalStateException(type.getName() + " has no property " + name);
    }
    return property;
  }

  private static Object fieldValue(Bean bean, IEntityPropertyInfo property) {
    return bean.getFieldValue(property);
  }

  private static void setFieldValue(Bean bean, String propertyName, Object value) {
    bean.setFieldValue(property(bean.getIntrinsicType(), propertyName), value);
  }
}
