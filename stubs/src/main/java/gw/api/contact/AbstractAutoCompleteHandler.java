// Stand-in for the host platform, not module code: base class of autocomplete handlers.
package gw.api.contact;

/**
 * Base class of autocomplete handlers: no more results by default, and suggestions are asked for
 * on each key press.
 */
public abstract class AbstractAutoCompleteHandler implements AutocompleteHandler {

  protected AbstractAutoCompleteHandler() {
  }

  @Override
  public boolean moreResultsExist() {
    return false;
  }

  @Override
  public boolean waitForKeypress() {
    return false;
  }
}
