// Stand-in for the host platform, not module code: the server clock.
package com.elnovio.pl.system.dependency;

import java.util.Date;

/**
 * The server clock: here the wall clock.
 */
public class SystemClock {
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  public Date getDateTime() {
    return new Date(currentTimeMillis());
  }
}
