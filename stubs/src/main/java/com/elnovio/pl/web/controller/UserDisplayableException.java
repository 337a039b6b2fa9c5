// Stand-in for the host platform, not module code: an error whose message is shown to the user as is.
package com.elnovio.pl.web.controller;

/**
 * An error whose message is meant for the user and is shown on the page as it is.
 */
public class UserDisplayableException extends RuntimeException {

  public UserDisplayableException(String message) {
    super(message);
  }

  public UserDisplayableException(String message, Throwable cause) {
    super(message, cause);
  }
}
