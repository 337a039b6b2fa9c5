// Stand-in for the host platform, not module code: a servlet request made in memory.
package com.elnovio.pl.web.controller;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Makes an {@link HttpServletRequest} held in memory: it answers its session and its attributes;
 * any other call throws UnsupportedOperationException.
 */
public class InMemoryHttpServletRequest {

  public static HttpServletRequest create(InMemoryHttpSession session) {
    Map<String, Object> attributes = new HashMap<>();
    return (HttpServletRequest) Proxy.newProxyInstance(InMemoryHttpServletRequest.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getSession":
              return session;
            case "getAttribute":
              return attributes.get((String) args[0]);
            case "setAttribute":
              // A null value is stored under its name here, so getAttributeNames still lists it,
              // whereas the servlet API treats a null value as removing the attribute.
              attributes.put((String) args[0], args[1]);
              return null;
            case "removeAttribute":
              attributes.remove((String) args[0]);
              return null;
            case "getAttributeNames":
              return Collections.enumeration(attributes.keySet());
            case "getRequestedSessionId":
              return session.getId();
            case "toString":
              return "InMemoryHttpServletRequest(" + session.getId() + ")";
            case "hashCode":
              return System.identityHashCode(proxy);
            case "equals":
              return proxy == args[0];
            default:
              throw new UnsupportedOperationException("in-memory request: " + method.getName());
          }
        });
  }

  private InMemoryHttpServletRequest() {
  }
}
