/*
 * Commit-time validation for a rule's validation record: once validation is deferred, the rule's
 * validity is recomputed and stored before the record is inserted or updated, and the deferral is
 * cleared after the database write.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.RuleValidationInfo;

public class RuleValidationInfoImpl implements RuleValidationInfoInternalMethods {

  private final RuleValidationInfo _info;

  private boolean _deferValidationTillCommit = false;

  public RuleValidationInfoImpl(RuleValidationInfo info) {
    _info = info;
  }

  @Override
  public void beforeInsert() {
    maybeValidate();
  }

  @Override
  public void beforeUpdate() {
    maybeValidate();
  }

  private void maybeValidate() {
    if (_deferValidationTillCommit) {
      // Stores true only when the rule reports no errors.
      _info.setValid(InternalMethods.asRuleInternal(_info.getRule()).computeIsValid().isEmpty());
    }
  }

  @Override
  public void afterDatabaseWrite() {
    _deferValidationTillCommit = false;
  }

  @Override
  public void deferValidationTillCommit() {
    _deferValidationTillCommit = true;
  }
}
