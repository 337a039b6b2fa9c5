package gw.bizrules.management;

import entity.Rule;
import entity.RuleHead;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.api.database.Query;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;
import java.util.Optional;

import typekey.RuleStatus;

/**
 * Manages rule heads and their versions: drafts, status changes, deployment, history, and labels
 * for the UI and import entries.
 */
public interface BizRulesVersionController {
  public BizRulesExportImportController getExportImportController();

  public boolean isDeploymentEnabled();

  public boolean isVersionDeployed(RuleVersion version);

  public Optional<String> getDeploymentId();

  public Query<RuleVersion> createHeadVersionsQuery();

  public List<RuleVersion> getExistingHistory(RuleHead head);

  public List<RuleVersion> getImportingHistory(RuleHead head);

  public RuleHead getRuleHead(RuleVersion version);

  /**
   * @deprecated use createNewRule(Bundle bundle, EntityTypeReference<R> ruleType) instead
   */
  @Deprecated
  public RuleHead createNewRule(Bundle bundle);


  public <R extends Rule> RuleHead createNewRule(Bundle bundle, EntityTypeReference<R> ruleType);

  public RuleHead cloneRule(Bundle bundle, Rule sourceRule);

  /**
   * Updates the rule head with a new draft version created from within this editor.
   *
   * @param head The head object to update
   */
  public RuleVersion createNewDraft(RuleHead head, Rule copySource);

  public RuleVersion createNewDraft(RuleHead head, RuleVersion copySource);

  /**
   * Like createNewDraft(head, copySource), with a flag for an unbranched copy of the source rule.
   */
  RuleVersion createNewDraft(RuleHead head, Rule copySource, boolean unbranchedCopy);

  public RuleVersion changeHeadVersionStatus(RuleHead head, RuleStatus status);

  /**
   * Deletes the outstanding draft version from this head
   *
   * @param head The head object to modify
   */
  public RuleVersion deleteDraft(RuleHead head);

  /**
   * Returns the RuleVersion the head is left on.
   */
  public RuleVersion resetHeadToLatestDeployedVersion(RuleHead head);

  public void deploy(Bundle bundle, RuleVersion version);

  public ILinkPropertyInfo getRuleLinkInfo();

  /**
   * isLatestDraft lets the caller say whether this version is the head's newest draft when
   * building its label.
   */
  public String getLabelForExistingVersion(RuleVersion version, boolean isLatestDraft);

  public String getLabelForImportingVersion(RuleVersion version);

  public String getLabelForImportEntry(RuleImportTaskEntry entry);

  public String getVersionNumberLabel(RuleVersion version);
}
