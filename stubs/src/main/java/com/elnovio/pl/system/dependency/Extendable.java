// Stand-in for the host platform, not module code: a service that accepts extensions.
package com.elnovio.pl.system.dependency;

/**
 * A platform service that modules extend by registering extension objects.
 */
public interface Extendable<E> {
  void registerExtension(E extension);

  void unregisterExtension(E extension);
}
