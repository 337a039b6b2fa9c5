/*
 * Records the outcome of a rule import for one task. Each imported-rule notification is passed on
 * to the shared export/import controller, and the three string sets reported by verification are
 * kept and exposed as read-only views.
 */
package com.elnovio.bizrules.management.exim;

import com.elnovio.bizrules.system.dependency.BizRulesDependencies;

import gw.pl.persistence.core.Key;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ImportResults extends ExportImportResults implements RuleImportCallback {
  /**
   * The sets start empty, so the getters return empty views if verified is never called.
   */
  private Set<String> _changed = new HashSet<>();
  private Set<String> _left = new HashSet<>();
  private Set<String> _right = new HashSet<>();


  ImportResults(Key taskKey) {
    super(taskKey);
  }

  @Override
  public void ruleImported() {
    BizRulesDependencies.getBizRulesVersionController().getExportImportController().ruleImported();
  }

  @Override
  public void verified(Set<String> changed, Set<String> left, Set<String> right) {
    // The caller's sets are stored by reference, not copied, so any later change the caller makes
    // shows through the getters.
    _changed = changed;
    _left = left;
    _right = right;
  }

  public Set<String> getChanged() {
    return Collections.unmodifiableSet(_changed);
  }

  public Set<String> getLeft() {
    return Collections.unmodifiableSet(_left);
  }

  public Set<String> getRight() {
    return Collections.unmodifiableSet(_right);
  }
}
