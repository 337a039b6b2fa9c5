/*
 * Tests of the rules version controller boot a server with deployment switched on or off under a
 * deployment id, then create, edit, approve, deploy, roll back and delete rules through the
 * helpers the rule pages use: the rule factory, the details state holder, the list page helper and
 * the deployment delegate. Each page step runs in a bundle that openPage makes current. Results
 * are read back by reloading heads and versions from the shared read-only bundle, so the
 * assertions see what was committed rather than the page's own beans. A test may call boot more
 * than once; each call shuts the previous server down, and the after-each hook shuts down the last
 * one.
 */
package com.elnovio.bizrules.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.bizrules.management.queries.AllQueryFactory;
import com.elnovio.bizrules.management.queries.EvaluatedQueryFactory;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraph;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.exception.InsufficientPermissionException;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import entity.CodeExpressionFragment;
import entity.DeployedRuleTag;
import entity.PolicyRule;
import entity.Rule;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleHead;
import entity.RuleImportTask;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;
import entity.User;

import gw.bizrules.management.BizRulesVersionController;
import gw.bizrules.management.RuleQueryFactory;
import gw.bizrules.pcf.AbstractRuleFactory;
import gw.bizrules.pcf.DefaultBizRulesPageNavigationSupport;
import gw.bizrules.pcf.RuleDeploymentHelperDelegate;
import gw.bizrules.pcf.RuleDetailsStateHolder;
import gw.bizrules.pcf.RuleListPageHelper;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.transaction.Transaction;

import hostapp.HostRuleActionKeys;
import hostapp.HostRuleContextDefinitionKeys;
import hostapp.HostTriggeringPointKeys;
import hostapp.NotifyUnderwriterAction;
import hostapp.Server;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pcf.api.Location;

import typekey.RuleStatus;
import typekey.SystemPermissionType;

/**
 * The version controller's jobs, run from the boot on rules created and changed as the rule pages do it.
 */
class BizRulesVersionControllerImplTest {
  /**
   * Server of the latest boot; it is null until the first boot of a test, and boot checks it so
   * that it can shut the previous server down.
   */
  private Server _server;
  private BizRulesVersionControllerImpl<PolicyRule> _controller;
  /**
   * Set by the navigation when a page asks to go back to the rules list; nothing resets it within
   * a test.
   */
  private boolean _wentToRulesList;

  /**
   * Navigation handed to every page helper. It reads _controller at each call, so after a second
   * boot the pages use the new server's controller.
   */
  private final DefaultBizRulesPageNavigationSupport _navigation = new DefaultBizRulesPageNavigationSupport() {
    @Override
    public BizRulesVersionController getVersionController() {
      return _controller;
    }

    @Override
    public void goToRulesListPage(typekey.Rule ruleType) {
      _wentToRulesList = true;
    }
  };

  /**
   * Both settings are passed as strings, so boot(false, "HOST") sets deployment enabled to "false"
   * and the deployment id to "HOST".
   */
  private void boot(boolean deploymentEnabled, String deploymentId) throws Exception {
    if (_server != null) {
      _server.shutdown();
    }
    _server = Server.boot(Map.of("BizRulesDeploymentEnabled", String.valueOf(deploymentEnabled), "BizRulesDeploymentId", deploymentId));
    _controller = _server.getVersionController();
  }

  /**
   * Clears the current bundle and the current user that helpers and tests set, so neither carries
   * over to the next test, then shuts down the server of the last boot.
   */
  @AfterEach
  void shutdown() throws Exception {
    Transaction.setCurrent(null);
    PLDependencies.getCommonDependencies().setCurrentUser(null);
    _server.shutdown();
  }

  /**
   * The name is applied only to a brand-new rule. The clone test passes "unused" and expects "Copy
   * of Large premium", so a clone takes its name from its source instead.
   */
  private AbstractRuleFactory<PolicyRule> ruleFactory(String name) {
    return new AbstractRuleFactory<PolicyRule>(_controller, PolicyRule.TYPE) {
      @Override
      protected void initNewRule(PolicyRule rule) {
        rule.setName(name);
        rule.setTriggeringPointKey(HostTriggeringPointKeys.TC_POLICYSAVED);
        rule.setRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY);
        rule.setAvailableToRun(true);
        RuleCommandDefinition command = rule.appendRuleCommandDefinition();
        command.setRuleActionKey(HostRuleActionKeys.TC_NOTIFYUNDERWRITER);
        // The parameter and its expression are made in the rule's bundle, so they are committed
        // together with the rule.
        RuleCommandParameter message = new RuleCommandParameter(rule.getBundle());
        message.setParameterName(NotifyUnderwriterAction.MESSAGE_PARAMETER);
        CodeExpressionFragment text = new CodeExpressionFragment(rule.getBundle());
        // The code text keeps its quotes: the expression is code whose value is the string literal
        // shown to the underwriter.
        text.setCodeText("\"Please review\"");
        message.setExpression(text);
        command.addToRuleCommandParameters(message);
      }
    };
  }

  /** A new page bundle, current as it is while a page runs. */
  private static Bundle openPage() {
    Bundle page = Transaction.newBundle();
    // Making the bundle current lets helpers reach it through Transaction.getCurrent(), which is
    // how editLatest and the tests commit a page's changes.
    Transaction.setCurrent(page);
    return page;
  }

  /** Creates a rule on the new-rule page and saves it. */
  private RuleHead createRule(String name) {
    Bundle page = openPage();
    // An absent source makes a new rule; passing a present rule clones it instead, as
    // createsAndClonesRule does.
    RuleHead head = ruleFactory(name).createRuleHead(Optional.absent());
    page.commit();
    return head;
  }

  /** The rule details page of the rule, open on its latest version. */
  private RuleDetailsStateHolder openDetails(RuleHead head) {
    return new RuleDetailsStateHolder(head, _navigation, Map.of(), Location.of(true, openPage()));
  }

  /**
   * Reads committed state only, so changes still sitting uncommitted in a page bundle are not seen
   * here.
   */
  private RuleHead storedHead(RuleHead head) {
    return _controller.loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), head.getGlobalRuleID(), false);
  }

  /**
   * Returns null once the version has been deleted, which the draft-deletion checks rely on.
   */
  private static RuleVersion stored(RuleVersion version) {
    return (RuleVersion) ReadOnlyBundle.getSharedInstance().loadBean(version.getID());
  }

  /** Makes the latest version a draft on the page, renames its rule and saves. */
  private static RuleVersion editLatest(RuleDetailsStateHolder details, String name) {
    // The version has to be made editable before the rename, or the rename would touch the locked
    // version. The selected version afterwards is the new or existing draft, and that is what the
    // method returns.
    details.makeLatestVersionEditable();
    details.getSelectedVersion().getRule().setName(name);
    Transaction.getCurrent().commit();
    return details.getSelectedVersion();
  }

  private static RuleVersion approveAndDeploy(RuleDetailsStateHolder details) {
    // The approval commits in its own bundle before deploying, because deployment refuses any head
    // version that is not approved.
    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    details.deploySelectedVersion();
    return details.getSelectedVersion();
  }

  /**
   * Gathers the global rule ids of every version the list page's evaluated query returns; the set
   * counts a rule once even when several of its versions match.
   */
  private Set<String> evaluatedRuleIds() {
    Set<String> ruleIds = new HashSet<>();
    for (RuleVersion version : new RuleListPageHelper<>(PolicyRule.TYPE).createEvaluatedQuery().createVersionQuery(null).select()) {
      ruleIds.add(version.getGlobalRuleID());
    }
    return ruleIds;
  }

  @Test
  void createsAndClonesRule() throws Exception {
    boot(true, "HOST");
    RuleHead head = createRule("Large premium");
    RuleVersion version = head.getHeadVersion();
    assertEquals(RuleStatus.TC_DRAFT, version.getStatus());
    assertTrue(version.getRule() instanceof PolicyRule);
    assertEquals(head.getGlobalRuleID(), version.getGlobalRuleID());
    assertTrue(version.isEditable());

    Bundle page = openPage();
    // The source is loaded into the page bundle so that the clone and its copied parts are created
    // and committed in that same bundle.
    PolicyRule source = (PolicyRule) page.loadBean(version.getRule().getID());
    RuleHead clone = ruleFactory("unused").createRuleHead(Optional.of(source));
    page.commit();
    Rule copy = clone.getHeadVersion().getRule();
    // A clone is a new rule with its own id and no parents. The rule, its condition, its command
    // and the parameter's expression are all new objects that keep the source's values.
    assertNotEquals(head.getGlobalRuleID(), clone.getGlobalRuleID());
    assertEquals(clone.getGlobalRuleID(), clone.getHeadVersion().getGlobalRuleID());
    assertEquals("Copy of Large premium", copy.getName());
    assertTrue(clone.getHeadVersion().getParents().isEmpty());
    assertNotEquals(source.getPublicID(), copy.getPublicID());
    assertEquals(source.getRuleCondition().getType(), copy.getRuleCondition().getType());
    assertNotEquals(source.getRuleCondition().getPublicID(), copy.getRuleCondition().getPublicID());
    RuleCommandDefinition copiedCommand = copy.getRuleCommandDefinitions()[0];
    assertEquals(copy, copiedCommand.getRule());
    assertEquals(HostRuleActionKeys.TC_NOTIFYUNDERWRITER, copiedCommand.getRuleActionKey());
    assertNotEquals(source.getRuleCommandDefinitions()[0].getPublicID(), copiedCommand.getPublicID());
    RuleCommandParameter sourceMessage = source.getRuleCommandDefinitions()[0].getRuleCommandParameters()[0];
    RuleCommandParameter copiedMessage = copiedCommand.getRuleCommandParameters()[0];
    assertEquals("\"Please review\"", ((CodeExpressionFragment) copiedMessage.getExpression()).getCodeText());
    assertNotEquals(sourceMessage.getExpression(), copiedMessage.getExpression());
    // The clone leaves the source untouched: the stored source rule still has its own name.
    assertEquals("Large premium", stored(version).getRule().getName());
  }

  @Test
  void rollsBackDeletesDraftAndDeletesWorkInProgress() throws Exception {
    boot(true, "HOST");
    RuleDetailsStateHolder details = openDetails(createRule("A"));
    // The history so far runs draft A, deployed first, draft B, deployed second.
    RuleVersion first = approveAndDeploy(details);
    editLatest(details, "B");
    RuleVersion second = approveAndDeploy(details);

    details.setSelectedVersion(first);
    // Rolling back to first makes a new draft holding a copy of first's rule. Its parents are the
    // head (second) followed by the source (first), and its audit trail parent is the head.
    details.createDraftBasedOnSelectedVersion();
    Transaction.getCurrent().commit();
    RuleVersion rollback = details.getSelectedVersion();
    assertEquals(RuleStatus.TC_DRAFT, rollback.getStatus());
    assertEquals("A", rollback.getRule().getName());
    assertNotEquals(first.getRule(), rollback.getRule());
    assertEquals(List.of(second, first), rollback.getParents());
    assertEquals(second, rollback.getAuditTrailParent());

    // Deleting the work in progress returns the selection to the last deployed version, second.
    details.deleteWipInNewBundle();
    assertEquals(second, details.getSelectedVersion());

    RuleVersion draft = editLatest(details, "C");
    assertTrue(details.isDeleteDraftVisible());
    // Deleting a draft removes both the version and its rule from storage, as the two null loads
    // below show.
    details.deleteDraftInNewBundle();
    assertEquals(second, details.getSelectedVersion());
    assertNull(stored(draft));
    assertNull(ReadOnlyBundle.getSharedInstance().loadBean(draft.getRule().getID()));

    // a rule never deployed is all work in progress: nothing is left and the page goes back to the list
    RuleDetailsStateHolder neverDeployed = openDetails(createRule("D"));
    // Approved but never deployed, so after deleting the work in progress no version is left to
    // select.
    neverDeployed.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    neverDeployed.deleteWipInNewBundle();
    assertNull(neverDeployed.getSelectedVersion());
    assertTrue(_wentToRulesList);

    // deployment off: the work in progress goes back to the latest version with a deployment tag
    boot(false, "HOST");
    // The head made under the first boot is opened again after rebooting with deployment off.
    RuleDetailsStateHolder off = openDetails(details.getHead());
    editLatest(off, "E");
    off.deleteWipInNewBundle();
    assertEquals(second, off.getSelectedVersion());
  }

  @Test
  void changesStatusAndApproves() throws Exception {
    boot(true, "HOST");
    RuleHead head = createRule("A");
    RuleVersion draft = head.getHeadVersion();
    RuleDetailsStateHolder details = openDetails(head);
    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    RuleVersion approved = details.getSelectedVersion();
    assertEquals(RuleStatus.TC_APPROVED, approved.getStatus());
    assertEquals(draft.getRule(), approved.getRule());
    assertEquals(draft, approved.getAuditTrailParent());
    // Read from storage, because the page bundle's copy of the draft would not show the lock
    // committed by the status change.
    assertTrue(stored(draft).isLocked());
    assertFalse(stored(draft).isEditable());

    // back to draft: the rule is copied, as the caller edits it; a draft head stays as it is
    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_DRAFT);
    RuleVersion redraft = details.getSelectedVersion();
    assertEquals(RuleStatus.TC_DRAFT, redraft.getStatus());
    assertNotEquals(approved.getRule(), redraft.getRule());
    assertEquals(approved, redraft.getAuditTrailParent());
    assertTrue(redraft.isEditable());
    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_DRAFT);
    assertEquals(redraft, details.getSelectedVersion());
    // The history runs from the first version to the head: draft, approved, redraft.
    assertEquals(List.of(draft, approved, redraft), _controller.getExistingHistory(storedHead(head)));
  }

  @Test
  void refusesStatusChange() throws Exception {
    boot(true, "HOST");
    RuleHead head = createRule("A");
    RuleDetailsStateHolder details = openDetails(head);
    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    RuleVersion approved = details.getSelectedVersion();
    // the same status again would be a version with the same rule and status as its parent
    assertThrows(IllegalStateException.class, () -> details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED));
    assertEquals(approved, storedHead(head).getHeadVersion());

    // approving needs the approve permission, making a draft the edit permission
    Key[] userKey = new Key[1];
    // The user is created and committed in its own bundle, then loaded from the shared bundle
    // before being made current. The one-element array carries the key out of the lambda.
    Transaction.runWithNewBundle(bundle -> {
      User editor = new User(bundle);
      editor.setUserName("editor");
      editor.grant(SystemPermissionType.TC_RULEVIEW, SystemPermissionType.TC_RULEEDIT);
      userKey[0] = editor.getID();
    });
    PLDependencies.getCommonDependencies().setCurrentUser((User) ReadOnlyBundle.getSharedInstance().loadBean(userKey[0]));
    // Redrafting needs only the edit permission, so it succeeds before the refused approval below.
    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_DRAFT);
    assertThrows(InsufficientPermissionException.class, () -> details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED));
    assertEquals(RuleStatus.TC_DRAFT, storedHead(head).getHeadVersion().getStatus());
  }

  @Test
  void deploysOneVersionAndSeveralTogether() throws Exception {
    boot(true, "HOST");
    RuleDetailsStateHolder details = openDetails(createRule("A"));
    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    assertTrue(details.isSelectedVersionDeployable());
    details.deploySelectedVersion();
    RuleHead head = storedHead(details.getHead());
    RuleVersion first = head.getHeadVersion();
    assertEquals(first, head.getDeployedVersion());
    assertTrue(_controller.isVersionDeployed(first));
    DeployedRuleTag tag = first.getDeploymentTags()[0];
    assertEquals(1, first.getDeploymentTags().length);
    assertEquals(1, tag.getVersionNumber());
    assertEquals("HOST", tag.getDeploymentId());
    assertEquals("su", tag.getDeployedByUserName());
    assertFalse(tag.isImporting());
    assertNotNull(tag.getDeployed());

    // the list page deploys the next version of this rule and a new rule in one bundle
    editLatest(details, "B");
    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    RuleDetailsStateHolder other = openDetails(createRule("C"));
    other.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    // Both approved heads are reloaded from storage and handed to the list page's delegate in one
    // call.
    List<RuleVersion> ready = List.of(storedHead(details.getHead()).getHeadVersion(), storedHead(other.getHead()).getHeadVersion());
    new RuleDeploymentHelperDelegate(_controller).deployQualifiedRulesInNewBundle(ready);
    assertEquals(ready.get(0), storedHead(details.getHead()).getDeployedVersion());
    assertEquals(ready.get(1), storedHead(other.getHead()).getDeployedVersion());
    // Rule A's second deployment gets 2, while rule C's first gets 1, because the count is kept
    // per rule.
    assertEquals(2, stored(ready.get(0)).getDeploymentTags()[0].getVersionNumber());
    assertEquals(1, stored(ready.get(1)).getDeploymentTags()[0].getVersionNumber());
    // first stops counting as deployed once a newer version of the same rule is deployed.
    assertFalse(_controller.isVersionDeployed(stored(first)));
  }

  @Test
  void refusesDeployOfVersionNotApprovedNotHeadOrDeployed() throws Exception {
    boot(true, "HOST");
    RuleDeploymentHelperDelegate deployment = new RuleDeploymentHelperDelegate(_controller);
    RuleHead head = createRule("A");
    RuleVersion draft = head.getHeadVersion();
    assertThrows(IllegalStateException.class, () -> deployment.deployQualifiedRulesInNewBundle(List.of(draft)));

    RuleDetailsStateHolder details = openDetails(head);
    RuleVersion deployed = approveAndDeploy(details);
    assertFalse(details.isSelectedVersionDeployable());
    assertThrows(IllegalStateException.class, () -> deployment.deployQualifiedRulesInNewBundle(List.of(stored(deployed))));

    editLatest(details, "B");
    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    // This approved version stops being the head once the next edit below makes a draft on top of
    // it.
    RuleVersion notHead = details.getSelectedVersion();
    editLatest(details, "C");
    assertThrows(IllegalStateException.class, () -> deployment.deployQualifiedRulesInNewBundle(List.of(stored(notHead))));
    assertEquals(0, stored(notHead).getDeploymentTags().length);
    assertEquals(deployed, storedHead(head).getDeployedVersion());

    // deployment switched off: an approved head version is refused too
    boot(false, "HOST");
    RuleDetailsStateHolder off = openDetails(createRule("D"));
    off.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    assertFalse(off.isSelectedVersionDeployable());
    RuleVersion approved = stored(off.getSelectedVersion());
    assertThrows(IllegalStateException.class, () -> new RuleDeploymentHelperDelegate(_controller).deployQualifiedRulesInNewBundle(List.of(approved)));
    assertEquals(0, stored(approved).getDeploymentTags().length);
  }

  @Test
  void showsHistoryLabelsAndVersionGraph() throws Exception {
    // The history below has five versions: draft, deployed first, redraft, deployed second, and
    // the work in progress.
    boot(true, "HOST");
    RuleHead head = createRule("A");
    RuleVersion draft = head.getHeadVersion();
    RuleDetailsStateHolder details = openDetails(head);
    RuleVersion first = approveAndDeploy(details);
    RuleVersion redraft = editLatest(details, "B");
    RuleVersion second = approveAndDeploy(details);
    RuleVersion wip = editLatest(details, "C");
    List<RuleVersion> history = List.of(draft, first, redraft, second, wip);
    assertEquals(history, _controller.getExistingHistory(storedHead(head)));
    assertEquals(history, _controller.getImportingHistory(storedHead(head)));

    // A version made before any deployment is work in progress of 0. A deployed version shows its
    // deployment number. The true flag appends "Evaluated" to the version that is evaluated now
    // (second), and false leaves it out. getVersionNumberLabel drops the status part.
    assertEquals("Work in progress of 0, Draft", _controller.getLabelForExistingVersion(stored(draft), true));
    assertEquals("1", _controller.getLabelForExistingVersion(stored(first), true));
    assertEquals("2, Evaluated", _controller.getLabelForExistingVersion(stored(second), true));
    assertEquals("2", _controller.getLabelForExistingVersion(stored(second), false));
    assertEquals("Work in progress of 2, Draft", _controller.getLabelForExistingVersion(stored(wip), true));
    assertEquals("Work in progress of 2", _controller.getVersionNumberLabel(stored(wip)));

    // A graph built with its head at first holds first and its parent draft but not the later
    // second.
    RuleVersionGraph<Key> graph = _controller.fetchVersionGraph(head.getGlobalRuleID(), java.util.Optional.empty())
        .withHead(first.getGlobalVersionID()).build();
    assertEquals(first.getID(), graph.getHead().getData());
    assertEquals(draft.getGlobalVersionID(), graph.getHead().getParents().get(0).getId());
    assertTrue(graph.hasVersionWithId(draft.getGlobalVersionID()));
    assertFalse(graph.hasVersionWithId(second.getGlobalVersionID()));

    Set<Key> deployedKeys = Set.of(first.getID(), second.getID());
    // Each version is traced back to its nearest deployed ancestor: from wip that is second, and
    // from redraft it is first.
    assertEquals(Set.of(second.getID()), _controller.getLastDeployedVersionKeys(stored(wip), java.util.Optional.empty(), deployedKeys::contains));
    assertEquals(Set.of(first.getID()), _controller.getLastDeployedVersionKeys(stored(redraft), java.util.Optional.empty(), deployedKeys::contains));

    // the history of a pending import ends at its version
    Bundle bundle = Transaction.newBundle();
    RuleHead importingHead = bundle.add(storedHead(head));
    // An approved version is made on the head without becoming the head itself. It is then
    // attached to an import entry that the head records as its import in progress.
    RuleVersion importing = _controller.createNewVersionRaw(bundle, null, List.of(), importingHead.getHeadVersion(),
        RuleStatus.TC_APPROVED, importingHead.getHeadVersion().getRule(), false);
    RuleImportTaskEntry entry = new RuleImportTaskEntry(bundle);
    entry.setTask(new RuleImportTask(bundle));
    entry.setNewHeadVersion(importing);
    importingHead.setInProgressImportTaskEntry(entry);
    List<RuleVersion> importingHistory = _controller.getImportingHistory(importingHead);
    // The importing history ends with the imported version, and the head's current version sits
    // just before it.
    assertEquals(importing, importingHistory.get(importingHistory.size() - 1));
    assertEquals(importingHead.getHeadVersion(), importingHistory.get(importingHistory.size() - 2));

    // once another deployment deploys the rule, the labels name the deployments
    boot(true, "OTHER");
    details = openDetails(head);
    RuleVersion third = approveAndDeploy(details);
    assertEquals("3 (OTHER), Evaluated", _controller.getLabelForExistingVersion(stored(third), true));
    assertEquals("1 (HOST)", _controller.getVersionNumberLabel(stored(first)));
  }

  @Test
  void enabledOrDisabledRuleJoinsOrLeavesEvaluatedVersions() throws Exception {
    boot(true, "HOST");
    RuleDetailsStateHolder details = openDetails(createRule("A"));
    approveAndDeploy(details);
    String ruleId = details.getHead().getGlobalRuleID();
    assertTrue(evaluatedRuleIds().contains(ruleId));
    details.toggleEnableOrDisableSelectedVersion();
    assertFalse(storedHead(details.getHead()).getDeployedVersion().getRule().isAvailableToRun());
    assertFalse(evaluatedRuleIds().contains(ruleId));
    details.toggleEnableOrDisableSelectedVersion();
    assertTrue(evaluatedRuleIds().contains(ruleId));

    // deployment off: the head versions are evaluated; the list page disables, the details page enables
    boot(false, "HOST");
    RuleHead head = createRule("B");
    assertTrue(evaluatedRuleIds().contains(head.getGlobalRuleID()));
    // The final false asks the list page to disable the selected versions.
    new RuleListPageHelper<>(PolicyRule.TYPE).toggleEnableDisableSelectedRules(_navigation, Map.of(), Location.of(false, openPage()),
        List.of(stored(head.getHeadVersion())), false);
    assertFalse(evaluatedRuleIds().contains(head.getGlobalRuleID()));
    openDetails(head).makeLatestVersionAvailableToRunInNewBundle();
    assertTrue(evaluatedRuleIds().contains(head.getGlobalRuleID()));
  }

  /** The rules of the map found by each query factory of the list page (by display name), as the map's letters. */
  private static Map<String, String> selectByFactory(Map<String, String> letterByRuleId) {
    // For each list-page factory the version query and the rule query must find the same rules.
    // Rules outside the map add "", which the join below adds nothing for.
    Map<String, String> found = new LinkedHashMap<>();
    for (RuleQueryFactory<PolicyRule> factory : new RuleListPageHelper<>(PolicyRule.TYPE).getRuleQueryFactories()) {
      Set<String> versionLetters = new TreeSet<>();
      for (RuleVersion version : factory.createVersionQuery(null).select()) {
        versionLetters.add(letterByRuleId.getOrDefault(version.getGlobalRuleID(), ""));
      }
      Set<String> ruleLetters = new TreeSet<>();
      for (PolicyRule rule : factory.createRuleQuery(null).select()) {
        // A rule is matched through its first version, which shares the rule's global rule id.
        ruleLetters.add(letterByRuleId.getOrDefault(rule.getVersions()[0].getGlobalRuleID(), ""));
      }
      assertEquals(versionLetters, ruleLetters, factory.getDisplayName());
      found.put(factory.getDisplayName(), String.join("", versionLetters));
    }
    return found;
  }

  @Test
  void queriesRulesByStatusWithDeploymentOnAndOff() throws Exception {
    boot(true, "HOST");
    RuleHead neverApproved = createRule("A");
    RuleDetailsStateHolder deployed = openDetails(createRule("B"));
    approveAndDeploy(deployed);
    RuleDetailsStateHolder changedAfterDeploy = openDetails(createRule("C"));
    RuleVersion deployedOfChanged = approveAndDeploy(changedAfterDeploy);
    RuleVersion draftOfChanged = editLatest(changedAfterDeploy, "C2");
    RuleDetailsStateHolder disabled = openDetails(createRule("D"));
    approveAndDeploy(disabled);
    disabled.toggleEnableOrDisableSelectedVersion();
    RuleDetailsStateHolder approved = openDetails(createRule("E"));
    approved.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    Map<String, String> letterByRuleId = new HashMap<>();
    for (RuleHead head : List.of(neverApproved, deployed.getHead(), changedAfterDeploy.getHead(), disabled.getHead(), approved.getHead())) {
      // The map's size before each put gives 0 to 4, so the five heads get the letters A to E in
      // list order.
      letterByRuleId.put(head.getGlobalRuleID(), String.valueOf((char) ('A' + letterByRuleId.size())));
    }

    Map<String, String> expected = new LinkedHashMap<>();
    expected.put("Active", "ABCE");
    expected.put("Draft", "AC");
    expected.put("Approved", "E");
    expected.put("Work in progress", "ACE");
    expected.put("No work in progress", "BD");
    // With deployment on, only deployed versions that are enabled count, so D (disabled), A and E
    // (never deployed) are left out.
    expected.put("Enabled", "BC");
    expected.put("Deployed at least once", "BCD");
    expected.put("Never deployed", "AE");
    expected.put("All", "ABCDE");
    assertEquals(expected, selectByFactory(letterByRuleId));
    // With deployment on, C's evaluated version is the deployed one and not its newer draft.
    assertTrue(Iterables.contains(_controller.createEvaluatedVersionsQuery(null).select(), deployedOfChanged));
    // The head versions query returns exactly one version for each of the five rules.
    assertEquals(5, Iterables.size(Iterables.filter(_controller.createHeadVersionsQuery().select(),
        version -> letterByRuleId.containsKey(version.getGlobalRuleID()))));
    assertEquals(4, _controller.createDeployedRuleTagQuery(letterByRuleId.keySet(), false).select().getCount());
    assertEquals(0, _controller.createDeployedRuleTagQuery(letterByRuleId.keySet(), true).select().getCount());

    // deployment off: the head versions are evaluated
    boot(false, "HOST");
    // With deployment off, each rule's head version is evaluated, so A, C and E join B. Every
    // other factory finds the same rules as before.
    expected.put("Enabled", "ABCE");
    assertEquals(expected, selectByFactory(letterByRuleId));
    assertTrue(Iterables.contains(_controller.createEvaluatedVersionsQuery(null).select(), draftOfChanged));

    // factories of different rule types are different
    assertNotEquals(new AllQueryFactory<>(PolicyRule.TYPE), new AllQueryFactory<>(Rule.TYPE));
    assertNotEquals(EvaluatedQueryFactory.create(PolicyRule.TYPE), EvaluatedQueryFactory.create(Rule.TYPE));
  }

  @Test
  void editsStampTheRuleAndNewVersionsTheirCreation() throws Exception {
    boot(true, "HOST");
    RuleHead head = createRule("A");
    RuleVersion version = head.getHeadVersion();
    assertEquals("su", version.getCreateUserName());
    assertEquals(_controller.getSystemId(), version.getCreateSystemId());
    assertNotNull(version.getCreateTime());
    assertEquals("su", version.getRule().getUpdateUserName());
    assertEquals(_controller.getSystemId(), version.getRule().getUpdateSystemId());

    Key[] userKey = new Key[1];
    Transaction.runWithNewBundle(bundle -> {
      User editor = new User(bundle);
      editor.setUserName("editor");
      // The editor is granted every permission type, so none of the steps below is refused.
      editor.grant(SystemPermissionType.getTypeKeys(false).toArray(new SystemPermissionType[0]));
      userKey[0] = editor.getID();
    });
    PLDependencies.getCommonDependencies().setCurrentUser((User) ReadOnlyBundle.getSharedInstance().loadBean(userKey[0]));
    RuleDetailsStateHolder details = openDetails(head);
    Date before = details.getSelectedVersion().getRule().getUpdateTime();
    // Waits a few milliseconds so the new update time is strictly later than the one read before
    // the edit.
    Thread.sleep(5);
    RuleCommandParameter message = details.getSelectedVersion().getRule().getRuleCommandDefinitions()[0].getRuleCommandParameters()[0];
    ((CodeExpressionFragment) message.getExpression()).setCodeText("\"Please check\"");
    Transaction.getCurrent().commit();
    Rule rule = stored(version).getRule();
    assertEquals("editor", rule.getUpdateUserName());
    assertEquals(_controller.getSystemId(), rule.getUpdateSystemId());
    assertTrue(rule.getUpdateTime().after(before));

    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    // The approved version made while the editor is current is created by the editor.
    assertEquals("editor", details.getSelectedVersion().getCreateUserName());

    // a new draft su makes of the rule the editor edited is su's
    PLDependencies.getCommonDependencies().setCurrentUser(null);
    // With no current user, the new draft's rule is stamped "su" even though the editor made the
    // last edit.
    assertEquals("su", stored(editLatest(openDetails(head), "B")).getRule().getUpdateUserName());
  }
}
