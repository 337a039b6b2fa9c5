// Stand-in for the host platform, not module code: the profiler, which records nothing here.
package gw.api.profiler;

/**
 * Opens profiled sections. The stand-in records nothing.
 */
public final class Profiler {
  private Profiler() {
  }

  public static ProfilerFrame push(ProfilerTag tag) {
    return new ProfilerFrame();
  }
}
