package com.elnovio.bizrules.contexthelp;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.elnovio.bizrules.autocomplete.BizRulesAutocompleteSuggestionItem;
import com.elnovio.pl.system.dependency.PLDependencies;

import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * Utility class to encapsulate access to the session data used to communicate the
 * help descriptions and search string to the popup window for rendering the client-side ContextHelp popup HTML.
 */
public class HelpSessionUtil {
  // Session keys for the help data stored in the HTTP Session:
  private static final String HELP_SEARCH_STRING_SESSION_KEY = "BizRulesHelpString";
  private static final String HELP_DESCRIPTIONS_SESSION_KEY = "BizRulesHelpDesc";

  private HelpSessionUtil() {}

  public static void setSearchString(String searchString) {
    getSession().setAttribute(HELP_SEARCH_STRING_SESSION_KEY, searchString);
  }

  /**
   * copyOf materialises the lazy transform view. Each getHelpDescription() runs once here, and the
   * stored list does not hold the suggestion list. A null description makes copyOf throw.
   */
  public static void setHelpDescriptions(List<BizRulesAutocompleteSuggestionItem> result) {
    // The suggestions are converted into HelpDescription objects before being stored in the session.
    getSession().setAttribute(HELP_DESCRIPTIONS_SESSION_KEY,
                              ImmutableList.copyOf(Lists.transform(result, new Function<BizRulesAutocompleteSuggestionItem, HelpDescription>() {
                                @Override
                                public HelpDescription apply(BizRulesAutocompleteSuggestionItem suggestion) {
                                  return suggestion.getHelpDescription();
                                }
                              })));
  }

  public static String getSearchStringFromSession(HttpSession session) {
    return (String) session.getAttribute(HELP_SEARCH_STRING_SESSION_KEY);
  }

  public static List<HelpDescription> getHelpDescriptionsFromSession(HttpSession session) {
    // Unchecked cast. Returns null if nothing was stored in this session.
    return (List<HelpDescription>) session.getAttribute(HELP_DESCRIPTIONS_SESSION_KEY);
  }

  /**
   * Uses the current request's session. getSession() with no argument creates the session if there
   * is none yet.
   */
  private static HttpSession getSession() {
    return PLDependencies.getWebController().getRequest().getRequest().getSession();
  }

}
