// Stand-in for the host platform, not module code: facts about the running build.
package com.elnovio.pl.system.server.config.manager;

/**
 * Facts about the build the server runs.
 */
public class ConfigurationBuilder {
  /**
   * The system property naming the build version; without it the version is "0.0.0".
   */
  public static final String BUILD_VERSION_PROPERTY = "BuildVersion";

  private ConfigurationBuilder() {
  }

  public static String getCurrentBuildVersionString() {
    return System.getProperty(BUILD_VERSION_PROPERTY, "0.0.0");
  }
}
