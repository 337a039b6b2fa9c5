// Stand-in for the host platform, not module code: the creation callback of an entity delegate.
package com.elnovio.pl.system.entity;

/**
 * Implemented by an entity's delegate: called once when a new bean is created (not when one is loaded).
 */
public interface PreInitCallback {

  /** Called when the new bean and its delegates are constructed. */
  void onPreInit();
}
