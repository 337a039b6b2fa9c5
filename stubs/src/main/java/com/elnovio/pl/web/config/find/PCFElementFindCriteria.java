// Stand-in for the host platform, not module code: a test for widgets searched in a widget tree.
package com.elnovio.pl.web.config.find;

import com.elnovio.pl.web.config.PCFElement;

/**
 * Decides whether a widget is one being searched for.
 */
public interface PCFElementFindCriteria {

  boolean matches(PCFElement element);
}
