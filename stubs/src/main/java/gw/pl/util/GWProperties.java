// Stand-in for the host platform, not module code: the server's properties.
package gw.pl.util;

/**
 * The server's properties: here the Java system properties.
 */
public final class GWProperties {
  private static final GWProperties INSTANCE = new GWProperties();

  private GWProperties() {
  }

  public static GWProperties instance() {
    return INSTANCE;
  }

  public String getProperty(String name, String defaultValue) {
    return System.getProperty(name, defaultValue);
  }
}
