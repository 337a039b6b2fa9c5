package com.elnovio.bizrules.compiler.typesystem;

import com.google.common.annotations.VisibleForTesting;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.pl.system.dependency.Startable;

/**
 * This class provides {@link FeatureVisibilityHandler} to use with the current instance of the application.
 * The handler is only available between {@link #start()} and {@link #stop()}.
 */
public class FeatureVisibilityHandlerProvider implements Startable{

  public static void init(){
    BizRulesDependencies.setFeatureVisibilityProvider(new FeatureVisibilityHandlerProvider());
  }

  /**
   * Volatile so a handler set or cleared by start or stop on one thread is seen by readers on
   * other threads. Null marks the stopped state.
   */
  private volatile FeatureVisibilityHandler _featureVisibilityHandler = null;

  @VisibleForTesting
  public FeatureVisibilityHandlerProvider() {}

  public FeatureVisibilityHandler getFeatureVisibilityHandler() {
    if (_featureVisibilityHandler == null) {
      throw new IllegalStateException("FeatureVisibilityHandlerProvider cannot be used before it is started");
    }
    return _featureVisibilityHandler;
  }

  @Override
  public void start() throws Exception {
    // Each start builds a fresh handler, which looks up the plugin and reads its lists again.
    _featureVisibilityHandler = new CombinedFeatureVisibilityHandler();
  }

  @Override
  public void stop() throws Exception {
    _featureVisibilityHandler = null;
  }
}
