// Stand-in for the host platform, not module code: the errors of a failed parse.
package gw.lang.parser.exceptions;

import java.util.List;
import java.util.stream.Collectors;

import gw.lang.parser.IParseIssue;
import gw.lang.parser.IParsedElement;

/**
 * Thrown when a parse finds errors; carries the partial parse tree and the errors.
 */
public class ParseResultsException extends Exception {
  private final IParsedElement _parsedElement;
  private final List<IParseIssue> _parseIssues;

  public ParseResultsException(IParsedElement parsedElement, List<IParseIssue> parseIssues) {
    super(parseIssues.stream().map(IParseIssue::getPlainMessage).collect(Collectors.joining("\n")));
    _parsedElement = parsedElement;
    _parseIssues = parseIssues;
  }

  /** The root of the partial parse tree, never null. */
  public IParsedElement getParsedElement() {
    return _parsedElement;
  }

  public List<IParseIssue> getParseExceptions() {
    return _parseIssues;
  }
}
