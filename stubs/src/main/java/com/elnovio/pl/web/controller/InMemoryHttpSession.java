// Stand-in for the host platform, not module code: an HTTP session kept in memory.
package com.elnovio.pl.web.controller;

import java.util.Collections;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * An HTTP session held in memory, for requests served outside a servlet container.
 */
public class InMemoryHttpSession implements HttpSession {
  private final String _id = UUID.randomUUID().toString();
  private final long _creationTime = System.currentTimeMillis();
  private final ConcurrentHashMap<String, Object> _attributes = new ConcurrentHashMap<>();
  private int _maxInactiveInterval = 1800;
  private boolean _valid = true;

  @Override
  public long getCreationTime() {
    return _creationTime;
  }

  @Override
  public String getId() {
    return _id;
  }

  @Override
  public long getLastAccessedTime() {
    // This stub always returns the creation time, whereas a container's session reports the time
    // of the client's last request.
    return _creationTime;
  }

  @Override
  public ServletContext getServletContext() {
    return null;
  }

  @Override
  public void setMaxInactiveInterval(int interval) {
    _maxInactiveInterval = interval;
  }

  @Override
  public int getMaxInactiveInterval() {
    return _maxInactiveInterval;
  }

  @Override
  @SuppressWarnings("deprecation")
  public javax.servlet.http.HttpSessionContext getSessionContext() {
    return null;
  }

  @Override
  public Object getAttribute(String name) {
    return _attributes.get(name);
  }

  @Override
  public Object getValue(String name) {
    return getAttribute(name);
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    return Collections.enumeration(_attributes.keySet());
  }

  @Override
  public String[] getValueNames() {
    return _attributes.keySet().toArray(new String[0]);
  }

  @Override
  public void setAttribute(String name, Object value) {
    if (value == null) {
      _attributes.remove(name);
    } else {
      _attributes.put(name, value);
    }
  }

  @Override
  public void putValue(String name, Object value) {
    setAttribute(name, value);
  }

  @Override
  public void removeAttribute(String name) {
    _attributes.remove(name);
  }

  @Override
  public void removeValue(String name) {
    removeAttribute(name);
  }

  /**
   * After this call the session stays usable in this stub, whereas the servlet API makes most
   * session methods throw IllegalStateException once it is invalidated.
   */
  @Override
  public void invalidate() {
    _attributes.clear();
    _valid = false;
  }

  public boolean isValid() {
    return _valid;
  }

  @Override
  public boolean isNew() {
    return false;
  }
}
