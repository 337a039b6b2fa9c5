// Stand-in for the host platform, not module code: marker of objects that take part in upgrade data.
package com.elnovio.pl.system.dependency;

/**
 * Marker interface: the object takes part in the upgrade step of the database.
 */
public interface ImInUrData {
}
