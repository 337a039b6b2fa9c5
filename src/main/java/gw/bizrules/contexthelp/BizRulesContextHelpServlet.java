/*
 * Serves the business rules context help page: service passes every request to handleRequest,
 * which delegates to the GUI helper and rethrows any throwable unchecked, so no method here
 * declares checked exceptions. The nested function tests whether a path is exactly the help path,
 * and both classes run Bootstrap.init when loaded.
 */
package gw.bizrules.contexthelp;

import gw.internal.gosu.runtime.GosuRuntimeMethods;
import gw.lang.function.Function1;
import gw.lang.reflect.IType;
import gw.lang.reflect.gs.IGosuClassObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import manifold.internal.runtime.Bootstrap;

/**
 * Servlet that serves the business rules context help page by delegating to
 * {@link BizRulesContextHelpGUIHelper#handleRequest(HttpServletRequest, HttpServletResponse)}.
 *
 */
public class BizRulesContextHelpServlet extends HttpServlet implements IGosuClassObject {

  static {
    Bootstrap.init();
  }

  /**
   * Matches the path this servlet serves.
   */
  public static class block_0_ extends Function1 {
    static {
      Bootstrap.init();
    }

    @Override
    public final Object invoke( Object o ) {
      String path = (String) o;
      // matches needs the whole string to match, so "/bizruleshelp" gives true and
      // "/bizruleshelp/x" gives false.
      return path.matches("/bizruleshelp");
    }
  }

  protected void service( HttpServletRequest req, HttpServletResponse resp ) {
    handleRequest(req, resp);
  }

  public void handleRequest( HttpServletRequest req, HttpServletResponse resp ) {
    try {
      BizRulesContextHelpGUIHelper.handleRequest(req, resp);
    } catch (Throwable e) {
      // sneakyThrow always throws, so this throw is never reached and only satisfies the compiler.
      throw sneakyThrow(e);
    }
  }

  public IType getIntrinsicType() {
    return GosuRuntimeMethods.getType(this);
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
    throw (T) thrown;
  }

}
