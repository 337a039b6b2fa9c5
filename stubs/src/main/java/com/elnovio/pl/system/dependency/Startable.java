// Stand-in for the host platform, not module code: a service the lifecycle starts and stops.
package com.elnovio.pl.system.dependency;

/**
 * A service started and stopped by the server phases.
 */
public interface Startable {
  void start() throws Exception;

  void stop() throws Exception;
}
