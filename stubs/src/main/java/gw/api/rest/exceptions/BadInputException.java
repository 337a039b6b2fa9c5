// Stand-in for the host platform, not module code: the REST layer's "bad input" (HTTP 400) error.
package gw.api.rest.exceptions;

/**
 * Thrown by a REST handler when the request's input is invalid; the REST layer answers 400.
 */
public class BadInputException extends RuntimeException {

  public BadInputException(String message) {
    super(message);
  }

  public int getStatus() {
    return 400;
  }
}
