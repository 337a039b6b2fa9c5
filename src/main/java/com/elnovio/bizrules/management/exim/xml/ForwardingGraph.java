/*
 * Provides base classes for wrapping a Graph and its Elements, where every method passes straight
 * to a wrapped instance. A subclass then overrides only the calls it changes. The rule-version
 * filtered graph does this for getElementIds and getElement, and wraps selected elements in an
 * anonymous ForwardingElement whose isReference returns true.
 */
package com.elnovio.bizrules.management.exim.xml;

import com.google.common.collect.ForwardingObject;

import gw.api.importing.graph.CrossGraphInfo;
import gw.api.importing.graph.Element;
import gw.api.importing.graph.Graph;

import java.util.Collection;

/**
 * A {@link Graph} that simply forwards all methods to another graph instance.
 * <p>
 * Primarily used to override the behavior of a certain method.
 */
abstract class ForwardingGraph extends ForwardingObject implements Graph {

  /**
   * The {@link Graph} that this graph delegates to.
   */
  private final Graph _delegate;

  /**
   * Creates a new forwarding graph that delegates to the given {@link Graph} instance.
   * @param delegate  the graph to delegate to
   */
  protected ForwardingGraph(Graph delegate) {
    // The delegate is set once here, and every forwarded call reaches it through delegate().
    _delegate = delegate;
  }

  /**
   * This satisfies ForwardingObject, whose toString also forwards to this instance.
   */
  @Override
  protected Graph delegate() {
    return _delegate;
  }

  @Override
  public String getDisplayName() {
    return delegate().getDisplayName();
  }

  @Override
  public Collection<String> getElementIds() {
    // The filtered subclass overrides this together with getElement, so both see the same
    // restricted id set.
    return delegate().getElementIds();
  }

  @Override
  public Element getElement(String id) {
    return delegate().getElement(id);
  }

  @Override
  public CrossGraphInfo getCrossGraphInfo() {
    return delegate().getCrossGraphInfo();
  }

  @Override
  public int getApplicationMajorVersion() {
    // Version numbers pass through unchanged, so a wrapped graph reports the same application,
    // platform and extension versions as its source.
    return delegate().getApplicationMajorVersion();
  }

  @Override
  public int getApplicationMinorVersion() {
    return delegate().getApplicationMinorVersion();
  }

  @Override
  public int getPlatformMajorVersion() {
    return delegate().getPlatformMajorVersion();
  }

  @Override
  public int getPlatformMinorVersion() {
    return delegate().getPlatformMinorVersion();
  }

  @Override
  public int getExtensionVersion() {
    return delegate().getExtensionVersion();
  }

  /**
   * A subclass usually overrides a single flag; the filtered graph overrides isReference to mark
   * an element as pointing at an entity that must already exist.
   */
  public abstract static class ForwardingElement extends ForwardingObject implements Element {
    private final Element _delegate;

    protected ForwardingElement(Element delegate) {
      _delegate = delegate;
    }

    @Override
    protected Element delegate() {
      return _delegate;
    }


    @Override
    public java.util.Collection<String> getAttributeNames() {
      return delegate().getAttributeNames();
    }

    @Override
    public String getAttribute(String name) {
      return delegate().getAttribute(name);
    }

    @Override
    public String getEntityTypeName() {
      return delegate().getEntityTypeName();
    }

    @Override
    public String getPublicId() {
      return delegate().getPublicId();
    }

    @Override
    public String getDisplayName() {
      return delegate().getDisplayName();
    }

    @Override
    public boolean isTypeKey() {
      return delegate().isTypeKey();
    }

    @Override
    public boolean isReference() {
      return delegate().isReference();
    }

    @Override
    public void removeAttribute(String name) {
      // This mutates the wrapped element, so the removal is visible through both the wrapper and
      // the original.
      delegate().removeAttribute(name);
    }

  }
}
