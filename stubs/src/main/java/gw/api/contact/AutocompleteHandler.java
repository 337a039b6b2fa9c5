// Stand-in for the host platform, not module code: what an autocomplete input field asks for suggestions.
package gw.api.contact;

/**
 * Supplies the suggestions of an autocomplete input field.
 */
public interface AutocompleteHandler {

  AutocompleteResult[] getSuggestions(String textSoFar, int caretPosition, Object... arguments);

  boolean moreResultsExist();

  boolean waitForKeypress();
}
