// Stand-in for the host platform, not module code: a listener to type refreshes.
package gw.lang.reflect;

/**
 * Told when types are refreshed.
 */
public interface ITypeLoaderListener {

  void refreshedTypes(RefreshRequest request);

  void refreshed();
}
