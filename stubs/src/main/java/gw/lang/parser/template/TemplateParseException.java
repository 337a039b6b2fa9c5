// Stand-in for the host platform, not module code: the failure of a template.
package gw.lang.parser.template;

/**
 * Thrown when a template cannot be parsed or run.
 */
public class TemplateParseException extends Exception {

  public TemplateParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
