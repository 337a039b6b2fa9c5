// Stand-in for the host platform, not module code: one suggestion of an autocomplete field.
package gw.api.contact;

/**
 * One autocomplete suggestion: the full new field text, the text shown in the list, and whether
 * choosing it should keep the list open for more input.
 */
public class AutocompleteResult {
  private final String _text;
  private final String _displayText;
  private final boolean _continueAutocomplete;

  public AutocompleteResult(String text, String displayText, boolean continueAutocomplete) {
    _text = text;
    _displayText = displayText;
    _continueAutocomplete = continueAutocomplete;
  }

  public String getText() {
    return _text;
  }

  public String getDisplayText() {
    return _displayText;
  }

  public boolean isContinueAutocomplete() {
    return _continueAutocomplete;
  }

  @Override
  public String toString() {
    return _displayText + " -> " + _text;
  }
}
