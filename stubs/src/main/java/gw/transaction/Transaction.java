// Stand-in for the host platform, not module code: the thread's current bundle and new-bundle blocks.
package gw.transaction;

import gw.pl.persistence.core.Bundle;

import com.elnovio.pl.system.bundle.EntityBundleImpl;

/**
 * The thread's current bundle, and running a block in a new bundle that is committed at the end.
 */
public final class Transaction {

  private static final ThreadLocal<Bundle> CURRENT = new ThreadLocal<>();

  private Transaction() {
  }

  /** A block run with a new bundle. */
  @FunctionalInterface
  public interface BlockRunnable {

    /** Runs with the new bundle. */
    void run(Bundle bundle);
  }

  /** The thread's current bundle, or null. */
  public static Bundle getCurrent() {
    return CURRENT.get();
  }

  /** Sets the thread's current bundle (null clears it); returns the one it replaces. */
  public static Bundle setCurrent(Bundle bundle) {
    Bundle previous = CURRENT.get();
    if (bundle == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(bundle);
    }
    return previous;
  }

  /** A new writable bundle (not made current). */
  public static Bundle newBundle() {
    return new EntityBundleImpl();
  }

  /**
   * Runs the block with a new bundle, current while it runs, and commits the bundle when the block returns; an
   * exception from the block leaves it uncommitted.
   */
  public static void runWithNewBundle(BlockRunnable block) {
    Bundle bundle = newBundle();
    Bundle previous = setCurrent(bundle);
    try {
      block.run(bundle);
      bundle.commit();
    } finally {
      setCurrent(previous);
    }
  }

  /** As {@link #runWithNewBundle(BlockRunnable)}; the user is the one the work is done as. */
  public static void runWithNewBundle(BlockRunnable block, String userName) {
    runWithNewBundle(block);
  }
}
