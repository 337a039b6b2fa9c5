// Stand-in for the host platform, not module code: base of a module's phase handler.
package com.elnovio.pl.system.server;

/**
 * A module's handler of the server phases; each phase does nothing unless the module overrides it.
 */
public abstract class AbstractModuleInitTab implements InitTab {
  @Override
  public void moduleInitializeLoggerCategories() {
  }

  @Override
  public void moduleInitializeConfigParameters() {
  }

  @Override
  public void moduleEnterQuiesce(InitTab.DependencyHelper dependencyMgr) throws Exception {
  }

  @Override
  public void moduleEnterNoDaemons(InitTab.DependencyHelper dependencyMgr) throws Exception {
  }

  @Override
  public void moduleLeaveNoDaemons(InitTab.DependencyHelper dependencyMgr) throws Exception {
  }

  @Override
  public void moduleLeaveQuiesce(InitTab.DependencyHelper dependencyMgr) throws Exception {
  }
}
