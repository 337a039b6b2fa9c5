// Stand-in for the host platform, not module code: the configuration is wrong.
package gw.pl.exception;

/**
 * Thrown when configuration (data model, parameters, config files) is found to be wrong.
 */
public class GWConfigurationException extends RuntimeException {
  public GWConfigurationException(String message) {
    super(message);
  }
}
