// Stand-in for the host platform, not module code: the errors found validating an XML file.
package gw.xml.parser2;

import gw.xml.FileNameAndLineNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The errors found while validating a tree of XML nodes, each with its place.
 */
public class SchemaValidationResults {
  private final List<String> _errors = new ArrayList<>();

  public void addError(FileNameAndLineNumber location, String message) {
    _errors.add(location == null ? message : location + ": " + message);
  }

  public void addError(PLXMLNode node, String message) {
    addError(node.getLocation(), message);
  }

  public boolean hasErrors() {
    return !_errors.isEmpty();
  }

  public List<String> getErrors() {
    return Collections.unmodifiableList(_errors);
  }

  @Override
  public String toString() {
    return String.join("\n", _errors);
  }
}
