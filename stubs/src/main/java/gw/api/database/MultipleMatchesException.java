// Stand-in for the host platform, not module code: more rows matched than one.
package gw.api.database;

/**
 * Thrown when at most one row was expected and more matched.
 */
public class MultipleMatchesException extends RuntimeException {

  public MultipleMatchesException(String message) {
    super(message);
  }
}
