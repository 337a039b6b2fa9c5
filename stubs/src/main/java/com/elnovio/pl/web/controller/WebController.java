// Stand-in for the host platform, not module code: gives the web request of the current thread.
package com.elnovio.pl.web.controller;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives the web request being served on the current thread. A servlet binds the container's
 * request; code run outside a servlet gets an in-memory request, with an in-memory HTTP session,
 * bound to its thread on first use and kept until {@link #unbindRequest()}.
 */
public class WebController {

  private static final WebController INSTANCE = new WebController();

  private final ThreadLocal<WebRequest> _currentRequest = new ThreadLocal<>();

  public static WebController getInstance() {
    return INSTANCE;
  }

  /**
   * The request of the current thread; an in-memory one is created when none is bound.
   */
  public WebRequest getRequest() {
    WebRequest request = _currentRequest.get();
    if (request == null) {
      request = new WebRequest(InMemoryHttpServletRequest.create(new InMemoryHttpSession()));
      _currentRequest.set(request);
    }
    return request;
  }

  /**
   * Binds the given servlet request to the current thread, replacing any request bound before.
   */
  public WebRequest bindRequest(HttpServletRequest request) {
    WebRequest webRequest = new WebRequest(request);
    _currentRequest.set(webRequest);
    return webRequest;
  }

  /**
   * Starts a new in-memory request on the current thread that keeps the session of the request
   * bound before (or a new session when there was none): the next page request of the same user.
   */
  public WebRequest startNextRequest() {
    WebRequest previous = _currentRequest.get();
    InMemoryHttpSession session = previous != null && previous.getRequest().getSession(false) instanceof InMemoryHttpSession
        ? (InMemoryHttpSession) previous.getRequest().getSession(false)
        : new InMemoryHttpSession();
    WebRequest request = new WebRequest(InMemoryHttpServletRequest.create(session));
    _currentRequest.set(request);
    return request;
  }

  public void unbindRequest() {
    _currentRequest.remove();
  }
}
