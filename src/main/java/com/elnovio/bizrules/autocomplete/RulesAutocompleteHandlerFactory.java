package com.elnovio.bizrules.autocomplete;

/**
 * This generates the right type of autocomplete handler to handle the different fragment types.
 */
public class RulesAutocompleteHandlerFactory {

  public static RulesAutocompleteHandler create(boolean isGosuTemplate) {
    // The list handler is outermost, so each list entry runs through the rest of the chain, with
    // the Gosu handler last.
    return isGosuTemplate ? new GosuTemplateAutocompleteHandler() : new ListAutocompleteHandler(
        new TypeKeyAutocompleteHandler(new DateAutocompleteHandler(new GosuAutocompleteHandler())));
  }

}
