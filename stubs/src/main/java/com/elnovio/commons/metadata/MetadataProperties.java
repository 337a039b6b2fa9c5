// Stand-in for the host platform, not module code: facts about the data model.
package com.elnovio.commons.metadata;

/**
 * Facts about the data model: its version string (system property {@value #VERSION_PROPERTY}, else "1").
 */
public class MetadataProperties {
  public static final String VERSION_PROPERTY = "MetadataVersion";

  public String getVersionString() {
    return System.getProperty(VERSION_PROPERTY, "1");
  }
}
