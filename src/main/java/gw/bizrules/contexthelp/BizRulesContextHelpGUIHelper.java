package gw.bizrules.contexthelp;

import com.elnovio.bizrules.autocomplete.GosuAutocompleteHandler;
import com.elnovio.bizrules.contexthelp.HelpDescription;
import com.elnovio.bizrules.contexthelp.HelpPrinter;
import com.elnovio.bizrules.contexthelp.HelpSessionUtil;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Helper class that encapsulates the logic required to serve the context help page from the
 * search string and help descriptions stored in the session.
 *
 */
public class BizRulesContextHelpGUIHelper {

  private BizRulesContextHelpGUIHelper(){}

  /**
   * Requests suggestions for an empty search string so that the help data is prepared for the given provider.
   */
  public static void initHelp( RuleContextDefinitionProvider ruleContextDefinitionProvider ) {
    // The suggestions are discarded. The call is made only so the help data is prepared for this
    // provider.
    GosuAutocompleteHandler handler = new GosuAutocompleteHandler();
    handler.setRuleContextDefinitionProvider( ruleContextDefinitionProvider );
    handler.getSuggestions( "", 0 );
  }

  public static void handleRequest( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
    // With false, no session is created, so a request without an existing session gets a 401.
    HttpSession session = req.getSession( false );

    if ( session == null) {
      unauthorized( resp );
      return;
    }

    // The search string is not checked and may be null; only the help descriptions are required.
    String searchString = HelpSessionUtil.getSearchStringFromSession(session);

    List<HelpDescription> helpDescriptions = HelpSessionUtil.getHelpDescriptionsFromSession(session);

    // A missing list gives a 404, for example when help was never prepared in this session.
    if (helpDescriptions == null) {
      notFound(resp);
      return;
    }

    resp.setContentType("text/html");
    // The encoding must be set before getWriter, or the writer will not use UTF-8.
    resp.setCharacterEncoding("UTF-8");
    HelpPrinter.print(resp.getWriter(), searchString, helpDescriptions);

  }

  private static void unauthorized(HttpServletResponse resp) throws IOException {
    resp.sendError( HttpServletResponse.SC_UNAUTHORIZED );
  }

  private static void notFound(HttpServletResponse resp) throws IOException {
    resp.sendError( HttpServletResponse.SC_NOT_FOUND );
  }
}
