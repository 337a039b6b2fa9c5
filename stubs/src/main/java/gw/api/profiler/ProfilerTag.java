// Stand-in for the host platform, not module code: names a profiled section.
package gw.api.profiler;

/**
 * The name of a section of work that the profiler may time.
 */
public class ProfilerTag {
  private final String _name;

  public ProfilerTag(String name) {
    _name = name;
  }

  public String getName() {
    return _name;
  }

  @Override
  public String toString() {
    return _name;
  }
}
