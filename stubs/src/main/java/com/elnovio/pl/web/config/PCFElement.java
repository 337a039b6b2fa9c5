// Stand-in for the host platform, not module code: a node of the live widget tree of a page.
package com.elnovio.pl.web.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A widget of a rendered page or popup, with its id and child widgets.
 */
public class PCFElement {
  private final String _id;
  private final List<PCFElement> _children = new ArrayList<>();

  public PCFElement(String id) {
    _id = id;
  }

  public String getId() {
    return _id;
  }

  public List<PCFElement> getChildren() {
    return Collections.unmodifiableList(_children);
  }

  /**
   * Adds a child widget and returns it.
   */
  public <T extends PCFElement> T addChild(T child) {
    _children.add(child);
    return child;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + _id + ")";
  }
}
