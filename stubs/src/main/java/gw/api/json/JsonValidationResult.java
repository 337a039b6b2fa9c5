// Stand-in for the host platform, not module code: collects problems found while parsing JSON.
package gw.api.json;

import java.util.ArrayList;
import java.util.List;

/**
 * The problems a JSON parse found; empty when the text parsed cleanly.
 */
public class JsonValidationResult {
  private final List<String> _errors = new ArrayList<>();

  public void addError(String error) {
    _errors.add(error);
  }

  public List<String> getErrors() {
    return _errors;
  }

  public boolean hasErrors() {
    return !_errors.isEmpty();
  }
}
