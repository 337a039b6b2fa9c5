// Stand-in for the host platform, not module code: one open profiled section.
package gw.api.profiler;

/**
 * One open profiled section; closing it ends the section. The stand-in records nothing.
 */
public class ProfilerFrame implements AutoCloseable {
  ProfilerFrame() {
  }

  /**
   * Attaches a named value to the section; not recorded by the stand-in.
   */
  public void setPropertyValue(String name, String value) {
  }

  /**
   * Marks the section with a named flag; not recorded by the stand-in.
   */
  public void setProperty(String name) {
  }

  @Override
  public void close() {
  }
}
