// Stand-in for the host platform, not module code: the id of a batch process run.
package gw.api.tools;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies one run of a batch process; the pid is the ID of the run's process history.
 */
public class ProcessID implements Serializable {
  private final long _pid;

  public ProcessID(long pid) {
    _pid = pid;
  }

  public long getPid() {
    return _pid;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ProcessID && ((ProcessID) other)._pid == _pid;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(_pid);
  }

  @Override
  public String toString() {
    return "ProcessID(" + _pid + ")";
  }
}
