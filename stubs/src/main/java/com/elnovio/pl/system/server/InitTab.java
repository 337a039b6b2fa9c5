// Stand-in for the host platform, not module code: the server phases a module takes part in.
package com.elnovio.pl.system.server;

import com.elnovio.pl.system.dependency.Startable;

/**
 * The phases the server walks a module through at start and shutdown, in this order:
 * logger categories, config parameters, enter quiesce, enter no-daemons, then at shutdown
 * leave no-daemons and leave quiesce.
 */
public interface InitTab {
  /**
   * The system property that says whether the server runs for tests ("true" or "false").
   */
  String RUNNING_TESTS_PROPERTY = "RunningTests";

  /**
   * True if the server runs for tests: the system property {@value #RUNNING_TESTS_PROPERTY} says so, or,
   * without it, the JUnit API is on the class path.
   */
  static boolean isRunningTests() {
    String property = System.getProperty(RUNNING_TESTS_PROPERTY);
    if (property != null) {
      return Boolean.parseBoolean(property);
    }
    try {
      Class.forName("org.junit.jupiter.api.Test", false, InitTab.class.getClassLoader());
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  void moduleInitializeLoggerCategories();

  void moduleInitializeConfigParameters();

  void moduleEnterQuiesce(DependencyHelper dependencyMgr) throws Exception;

  void moduleEnterNoDaemons(DependencyHelper dependencyMgr) throws Exception;

  void moduleLeaveNoDaemons(DependencyHelper dependencyMgr) throws Exception;

  void moduleLeaveQuiesce(DependencyHelper dependencyMgr) throws Exception;

  /**
   * Starts and stops the services a phase hands it.
   */
  class DependencyHelper {
    public void startModuleDependency(Startable dependency) throws Exception {
      dependency.start();
    }

    public void stopModuleDependency(Startable dependency) throws Exception {
      dependency.stop();
    }
  }
}
