/*
 * Internal callbacks for a validation record: insert, update and commit hooks, plus a switch that
 * postpones computing validity until the bundle is written.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;
import com.elnovio.pl.system.bundle.CommitCallback;
import com.elnovio.pl.system.bundle.InsertCallback;
import com.elnovio.pl.system.bundle.UpdateCallback;

@EntityInterface(InterfaceVisibility.INTERNAL)
public interface RuleValidationInfoInternalMethods
  extends UpdateCallback, InsertCallback, CommitCallback {

  void deferValidationTillCommit();
}
