/*
 * Declares internal operations of the rules version controller on top of the public contract.
 * These cover queries for evaluated versions and deployment tags, and creating, loading and
 * relinking rule heads, versions and deployment tags inside a caller-supplied bundle. They also
 * cover type and link metadata for rules, heads and versions, and lookups over the version graph.
 * Because it extends Startable, every implementation must also meet that lifecycle contract.
 */
package com.elnovio.bizrules.management;

import com.elnovio.bizrules.management.exim.BizRulesExportImportControllerInternal;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphBuilder;
import com.elnovio.pl.system.dependency.Startable;

import entity.DeployedRuleTag;
import entity.Rule;
import entity.RuleHead;
import entity.RuleVersion;

import gw.api.database.Query;
import gw.bizrules.management.BizRulesVersionController;
import gw.bizrules.management.FilterCriteria;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import typekey.RuleStatus;

/**
 * Internal extension of the {@link gw.bizrules.management.BizRulesVersionController} contract.
 */
public interface BizRulesVersionControllerInternal extends BizRulesVersionController, Startable {

  /**
   * Provides access to the internal interface of the export-import service.
   *
   * @return a non null class implementing the internal interface of the export-import service
   */
  @Override
  BizRulesExportImportControllerInternal getExportImportController();


  <R extends Rule> Query<RuleVersion> createEvaluatedVersionsQuery( FilterCriteria<R> filterCriteria );

  /**
   * The placeholder flag is a boxed Boolean, so null is a possible argument alongside true and
   * false.
   */
  Query<DeployedRuleTag> createDeployedRuleTagQuery( Collection<String> ruleIds, Boolean includePlaceholderIds );

  RuleHead createNewHead( Bundle bundle, Rule rule, boolean byTrigger );

  RuleHead createNewEmptyHead(Bundle bndl, String ruleId);
  /**
   * Takes every input the new version needs explicitly, namely its id, replaced versions, parent,
   * status, rule and bundle.
   */
  RuleVersion createNewVersionRaw(Bundle bundle, String versionId, List<RuleVersion> replacedVersions, RuleVersion parentVersion, RuleStatus status, Rule rule, boolean byTrigger);

  void changeHeadVersionRaw(RuleHead head, RuleVersion newVersion);

  /**
   * The deployment id and version number are passed separately here, and formatDeployedVersion
   * takes the same pair.
   */
  DeployedRuleTag createDeploymentTag(Bundle bundle, RuleVersion version, String deploymentId, int versionNumber, boolean triggersOn);

  <T extends Rule> EntityTypeReference<T> getRuleTypeReference();

  IEntityType getRuleType();

  IEntityType getRuleVersionType();

  IEntityType getRuleHeadType();

  ILinkPropertyInfo getHeadVersionLinkInfo();

  ILinkPropertyInfo getDeployedVersionLinkInfo();

  /**
   * The bundle is optional, and the returned builder is keyed by entity Key values rather than
   * loaded beans.
   */
  RuleVersionGraphBuilder<Key> fetchVersionGraph(String wipRuleId, Optional<Bundle> bundle);

  String formatDeployedVersion(final String deploymentId, final int versionNumber);

  RuleHead loadHeadByRuleId(Bundle bundle, String ruleId, boolean byTrigger);

  RuleVersion loadVersionByKey(Bundle bndl, Key key);

  /**
   * This method returns void, so an unsupported type can only be reported by throwing.
   */
  void checkThatRuleTypeSupported(IEntityType type);

  /**
   * The filter is typed over Key, so it works on version keys, and the result is a set of keys
   * rather than versions.
   */
  Set<Key> getLastDeployedVersionKeys(RuleVersion ruleVersion, Optional<Bundle> bundle, Predicate<Key> preBranchFilter);

  void refreshRuleAuditRecordRaw( Rule rule, boolean byTrigger ) ;

  String getSystemId();

  String getCurrentUserName();
}
