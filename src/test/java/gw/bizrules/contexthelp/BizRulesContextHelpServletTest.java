/*
 * Runs the help servlet next to a small rule-editor servlet in an embedded Jetty with sessions, on
 * a loopback port picked at start. Both are driven with one HttpClient that keeps cookies, so
 * every request shares the session the editor creates. Each editor request with text asks the
 * autocomplete handler for suggestions inside that session, and the help page then reflects the
 * last of them. The order of requests matters: the help page answers 401 before any session
 * exists, 404 once a session exists without suggestions, and 200 after suggestions.
 */
package gw.bizrules.contexthelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.bizrules.autocomplete.RulesAutocompleteHandler;
import com.elnovio.bizrules.autocomplete.RulesAutocompleteHandlerFactory;
import com.elnovio.pl.system.dependency.PLDependencies;

import entity.Policy;

import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.context.RuleContextDefinitionBuilder;
import gw.lang.reflect.TypeSystem;

import hostapp.HostRuleContextDefinitionKeys;
import hostapp.PolicyRulesPlugin;
import hostapp.Server;

import java.math.BigDecimal;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

/**
 * The context-help page in a servlet container: the rule editor's formula field asks for suggestions in the user's
 * HTTP session, and the help servlet then serves the page of what was suggested; the application hides the policy's
 * State.
 */
class BizRulesContextHelpServletTest {

  @Test
  void helpPageDescribesTheLastSuggestionsOfTheSession() throws Exception {
    Server server = Server.boot(Map.of(PolicyRulesPlugin.HIDDEN_POLICY_PROPERTIES, "State"));
    // The context offers the policy symbol and a variable limit of type BigDecimal; the handler
    // reads it through the provider.
    IRuleContextDefinition context = new RuleContextDefinitionBuilder()
        .withRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY)
        .withSymbol(PolicyRulesPlugin.POLICY_SYMBOL, TypeSystem.get(Policy.class))
        .withVariable("v1", "limit", TypeSystem.get(BigDecimal.class))
        .build();
    RulesAutocompleteHandler handler = RulesAutocompleteHandlerFactory.create(false);
    handler.setRuleContextDefinitionProvider(() -> context);

    // Port 0 lets the system choose a free port, which is read back from the connector after
    // start.
    org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server(new InetSocketAddress("127.0.0.1", 0));
    ServletContextHandler servlets = new ServletContextHandler(ServletContextHandler.SESSIONS);
    servlets.addServlet(new ServletHolder(new BizRulesContextHelpServlet()), "/bizruleshelp");
    servlets.addServlet(new ServletHolder(new RuleEditorServlet(handler)), "/editor");
    jetty.setHandler(servlets);
    jetty.start();
    try {
      String base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
      // The cookie manager sends the session cookie back; without it each request would start a
      // new session.
      HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

      assertEquals(401, get(browser, base + "/bizruleshelp").statusCode());
      assertEquals(200, get(browser, base + "/editor").statusCode());
      assertEquals(404, get(browser, base + "/bizruleshelp").statusCode());

      // policy.Pre narrows the suggestions to Premium, so the page names it and its type
      // BigDecimal but not PolicyNumber.
      assertEquals(200, get(browser, base + "/editor?text=" + URLEncoder.encode("policy.Pre", StandardCharsets.UTF_8)).statusCode());
      HttpResponse<String> page = get(browser, base + "/bizruleshelp");
      assertEquals(200, page.statusCode());
      // Case and spaces are removed so any spelling of the same header passes.
      assertEquals("text/html;charset=utf-8", page.headers().firstValue("Content-Type").orElse("").toLowerCase().replace(" ", ""));
      assertTrue(page.body().contains("Premium") && page.body().contains("BigDecimal"), page.body());
      assertFalse(page.body().contains("PolicyNumber"), page.body());

      // policy. lists every member the context shows, yet not the hidden State.
      assertEquals(200, get(browser, base + "/editor?text=policy.").statusCode());
      String allMembers = get(browser, base + "/bizruleshelp").body();
      assertTrue(allMembers.contains("Claims") && allMembers.contains("PolicyNumber"), allMembers);
      assertFalse(allMembers.contains("State"), allMembers);
    } finally {
      jetty.stop();
      server.shutdown();
    }
  }

  private static HttpResponse<String> get(HttpClient browser, String url) throws Exception {
    return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * The host's rule editor page: each request runs in the user's HTTP session (created on the first), and a request
   * with the text typed in the formula field asks the field's autocomplete handler for suggestions.
   */
  private static class RuleEditorServlet extends HttpServlet {
    private final RulesAutocompleteHandler _handler;

    RuleEditorServlet(RulesAutocompleteHandler handler) {
      _handler = handler;
    }

    /**
     * The response is left untouched, so each call answers 200.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
      // Creates the session on the first request, before the request is bound for the handler.
      request.getSession();
      // Binding makes the request, and so its session, visible to the handler while it runs;
      // unbinding in finally leaves the thread unbound even if suggesting throws.
      PLDependencies.getWebController().bindRequest(request);
      try {
        String text = request.getParameter("text");
        if (text != null) {
          // The caret is placed at the end of the text.
          _handler.getSuggestions(text, text.length());
        }
      } finally {
        PLDependencies.getWebController().unbindRequest();
      }
    }
  }
}
