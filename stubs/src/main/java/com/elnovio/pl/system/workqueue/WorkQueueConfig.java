// Stand-in for the host platform, not module code: the configured work queues (the work-queue configuration).
package com.elnovio.pl.system.workqueue;

import java.util.LinkedHashMap;
import java.util.Map;

import typekey.BatchProcessType;

/**
 * The work queues the configuration declares, by batch process type. As the host's work-queue
 * configuration file does, it names each queue by its class, created once on first use.
 */
public class WorkQueueConfig {

  private static final WorkQueueConfig INSTANCE = new WorkQueueConfig();

  private final Map<BatchProcessType, WorkQueue<?, ?>> _queues = new LinkedHashMap<>();

  public static WorkQueueConfig getInstance() {
    return INSTANCE;
  }

  /**
   * The work queue of the given type, or null when none is configured for it.
   */
  public synchronized WorkQueue<?, ?> getWorkQueue(BatchProcessType type) {
    WorkQueue<?, ?> queue = _queues.get(type);
    if (queue == null) {
      String className = configuredQueues().get(type);
      if (className == null) {
        return null;
      }
      try {
        queue = (WorkQueue<?, ?>) Class.forName(className).getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create work queue " + className, e);
      }
      _queues.put(type, queue);
    }
    return queue;
  }

  /**
   * Adds (or replaces) the work queue of its type.
   */
  public synchronized void register(WorkQueue<?, ?> queue) {
    _queues.put(queue.getQueueType(), queue);
  }

  /**
   * The configuration: each batch process type run as a work queue, and the class of its queue.
   */
  private static Map<BatchProcessType, String> configuredQueues() {
    return Map.of(BatchProcessType.TC_BIZRULESVALIDATOR, "com.elnovio.bizrules.validator.BizRulesValidatorWorkQueue");
  }
}
