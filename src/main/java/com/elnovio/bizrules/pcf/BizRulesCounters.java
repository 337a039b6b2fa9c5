/*
 * Keeps named counters, shared across threads in static concurrent maps keyed by counter id: some
 * tally validation-cache hits, misses and skips, others hold a plain count. Callers fetch a
 * counter with validation or counter and call its increment methods. logCounters prints each
 * registered counter sorted by id, then a grand validation total, and clearCounters resets
 * everything. While COUNTERS_ENABLED is false, both lookups hand back shared no-op instances, so
 * nothing is registered or counted.
 */
package com.elnovio.bizrules.pcf;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class BizRulesCounters {
  /**
   * Checked by both lookups; while false, callers get the no-op counters defined below and both
   * maps stay empty.
   */
  private static final boolean COUNTERS_ENABLED = false;
  private final static ConcurrentMap<String, ValidationCacheCounter> VALIDATION_CACHE_COUNTERS = Maps.newConcurrentMap();
  private final static ConcurrentMap<String, Counter> COUNTERS = Maps.newConcurrentMap();

  public static ValidationCacheCounter validation(String counterId) {
    if (COUNTERS_ENABLED) {
      // computeIfAbsent makes lookup and creation one atomic step, so threads asking for the same
      // id share one instance.
      return VALIDATION_CACHE_COUNTERS.computeIfAbsent(counterId, id->new ValidationCacheCounter());
    } else {
      return NO_OP_VALIDATION_COUNTER;
    }
  }

  public static Counter counter(String counterId) {
    if (COUNTERS_ENABLED) {
      return COUNTERS.computeIfAbsent(counterId, id->new Counter());
    } else {
      return NO_OP_COUNTER;
    }
  }

  public static class ValidationCacheCounter {
    /**
     * Totals across every ValidationCacheCounter, reported as ValidationTotal by logCounters and
     * zeroed by clearCounters.
     */
    private final static AtomicLong GLOBAL_HITS = new AtomicLong();
    private final static AtomicLong GLOBAL_MISSES = new AtomicLong();
    private final static AtomicLong GLOBAL_SKIPS = new AtomicLong();

    private final AtomicLong _hits = new AtomicLong();
    private final AtomicLong _misses = new AtomicLong();
    private final AtomicLong _skips = new AtomicLong();
    
    public void hit() {
      _hits.incrementAndGet();
      GLOBAL_HITS.incrementAndGet();
    }
    
    public void miss() {
      _misses.incrementAndGet();
      GLOBAL_MISSES.incrementAndGet();
    }
    
    public void skip() {
      _skips.incrementAndGet();
      GLOBAL_SKIPS.incrementAndGet();
    }
    
    public String toString() {
      return formatValidation(_hits.get(), _misses.get(), _skips.get());
    }

  }
  
  public static class Counter {
    private final AtomicLong _count = new AtomicLong();
    
    public void increment() {
      _count.incrementAndGet();
    }
    
    public String toString() {
      return _count.toString();
    }
  }
  
  /**
   * The overrides drop every call, so neither this object's fields nor the global totals ever
   * change through it.
   */
  private static final ValidationCacheCounter NO_OP_VALIDATION_COUNTER = new ValidationCacheCounter() {
    public void hit() {}
    public void miss() {}
    public void skip() {}
  };
  
  private static final Counter NO_OP_COUNTER = new Counter() {
    public void increment() {}
  };
  
  private static String formatValidation(long hits, long misses, long skips) {
    // The total counts hits and misses only, and skips are shown apart: hits 3, misses 1, skips 2
    // gives "3/4 [75.0%] (2)".
    long total = hits + misses;
    return hits + "/" + total + " [" + formatPercentage(hits, total) + "%] (" + skips + ")";
  }
  
  private static String formatPercentage(long top, long bottom) {
    double percentage = (double)top / (double)bottom;
    // Rounds to two decimals: 2/3 is 0.6666…, times 10000 is 6666.67, rounded to 6667, divided by
    // 100 gives 66.67. With bottom 0, 0/0 is NaN and Math.round(NaN) is 0, giving "0.0".
    return Double.toString(Math.round(percentage * 10000.0)/ 100.0);
  }
  
  public static void logCounters() {
    // The TreeMap orders output by counter id. The raw cast lets both value types share one map.
    // An id used in both maps prints only the plain counter, because that map is added second.
    Map<String, Object> sortedCounters = Maps.newTreeMap();

    sortedCounters.putAll((Map<String, Object>)(Map) VALIDATION_CACHE_COUNTERS);
    sortedCounters.putAll((Map<String, Object>)(Map) COUNTERS);

    for(Map.Entry<String, Object> counter : sortedCounters.entrySet()) {
      System.out.println(counter.getKey() + ": " + counter.getValue());
    }
    
    System.out.println("ValidationTotal: " + formatValidation(ValidationCacheCounter.GLOBAL_HITS.get(), ValidationCacheCounter.GLOBAL_MISSES.get(), ValidationCacheCounter.GLOBAL_SKIPS.get()));
  }
  
  public static void clearCounters() {
    // Counters that callers already hold keep counting after this, but they no longer appear in
    // logCounters.
    VALIDATION_CACHE_COUNTERS.clear();
    COUNTERS.clear();
    ValidationCacheCounter.GLOBAL_SKIPS.set(0);
    ValidationCacheCounter.GLOBAL_MISSES.set(0);
    ValidationCacheCounter.GLOBAL_HITS.set(0);
  }
}
