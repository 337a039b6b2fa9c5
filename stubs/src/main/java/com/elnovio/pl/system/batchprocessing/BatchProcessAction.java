// Stand-in for the host platform, not module code: one step of a multi-phase batch process.
package com.elnovio.pl.system.batchprocessing;

import gw.api.profiler.ProfilerTag;

/**
 * One step of a {@link MultiPhaseBatchProcess}.
 */
public interface BatchProcessAction {

  void act();

  String getDescription();

  ProfilerTag getProfilerTag();
}
