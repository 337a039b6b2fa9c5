/*
 * Drives the rule management page helpers against policy rules, the way the host application's
 * pages call them. Each test runs on a freshly booted server with deployment enabled and an empty
 * entity store. Rules are created and changed in new bundles. Each details or list page gets its
 * own bundle, which is made the current transaction. Assertions re-read committed state through
 * the shared read-only bundle. The export/import and audit tests reboot under a second deployment
 * id to play another system, and feed it the exported bytes. After each test the current
 * transaction, the current user and the web request are cleared.
 */
package gw.bizrules.pcf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.bizrules.management.BizRulesVersionControllerImpl;
import com.elnovio.bizrules.management.RulePermission;
import com.elnovio.bizrules.management.exim.BizRulesExportImportControllerInternal;
import com.elnovio.pl.domain.persistence.core.impl.EntityStore;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.exception.ConcurrentDataChangeException;
import com.elnovio.pl.system.util.DateFormatUtil;
import com.elnovio.pl.web.controller.WebController;
import com.google.common.base.Optional;

import entity.CodeExpressionFragment;
import entity.PolicyRule;
import entity.Rule;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleExportTask;
import entity.RuleHead;
import entity.RuleImportTask;
import entity.RuleImportTaskEntry;
import entity.RuleVariable;
import entity.RuleVersion;
import entity.User;

import gw.api.database.MultipleMatchesException;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.bizrules.diff.RuleCommandDefinitionMatcher;
import gw.bizrules.management.FilterCriteria;
import gw.bizrules.diff.RuleMatchableCollectionDiff;
import gw.bizrules.diff.RuleMatchableDiffPair;
import gw.bizrules.diff.RuleVariableMatcher;
import gw.bizrules.util.DiffItemUtils;
import gw.entity.IEntityType;
import gw.i18n.DateTimeFormat;
import gw.lang.function.IFunction1;
import gw.pl.persistence.core.Key;
import gw.pl.util.diff.lcs.DiffType;
import gw.api.filters.StandardQueryFilter;
import gw.api.locale.DisplayKey;
import gw.pl.persistence.core.Bundle;
import gw.transaction.Transaction;

import hostapp.HostRuleActionKeys;
import hostapp.NotifyUnderwriterAction;
import hostapp.PolicyRuleFactory;
import hostapp.PolicyRulesListPage;
import hostapp.PolicyRulesPageNavigation;
import hostapp.Server;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pcf.api.Location;

import typekey.RuleExecutionStatus;
import typekey.RuleImportSide;
import typekey.RuleImportStatus;
import typekey.RuleStatus;
import typekey.SystemPermissionType;

/**
 * The rule management pages' helpers (details, list, export/import, audit, comparison, permissions), driven as the
 * host application's pages drive them, on policy rules.
 */
class RuleManagementPagesTest {
  /**
   * Replaced on every boot; the previous server is shut down first so only one runs at a time.
   */
  private Server _server;
  /**
   * Taken from the current server, so it must be refreshed after each reboot; helpers that use it
   * see only the running system.
   */
  private BizRulesVersionControllerImpl<PolicyRule> _controller;
  /**
   * Records the popups the helpers push, as strings, so tests can assert the sequence of pages
   * visited.
   */
  private PolicyRulesPageNavigation _navigation;

  /** Boots an installation with deployment on, on an empty store. */
  private void boot(String deploymentId) throws Exception {
    // Tests that call boot with their own id replace the server already started by the per-test
    // setup, so that one is stopped first.
    if (_server != null) {
      _server.shutdown();
    }
    // Clearing the store makes the new boot a separate system. After rebooting as TWO, every rule
    // in the first export file is counted as new (three new, none imported) because ONE's records
    // are gone.
    EntityStore.get().clear();
    // The deployment id shows up in version labels such as "Work in progress of 1 (TWO)" and in
    // audit text such as "on ONE", so each test's choice of id is part of what it asserts.
    _server = Server.boot(Map.of("BizRulesDeploymentEnabled", "true", "BizRulesDeploymentId", deploymentId));
    _controller = _server.getVersionController();
    // Built on the new controller, so it starts with an empty visited list after each boot.
    _navigation = new PolicyRulesPageNavigation(_controller);
  }

  @BeforeEach
  void boot() throws Exception {
    // Default system id for tests that do not need to tell two systems apart.
    boot("HOST");
  }

  @AfterEach
  void shutdown() throws Exception {
    // Cleared so a page bundle, user or request set by one test cannot leak into the next; the
    // server is shut down last.
    Transaction.setCurrent(null);
    PLDependencies.getCommonDependencies().setCurrentUser(null);
    WebController.getInstance().unbindRequest();
    _server.shutdown();
  }

  /** Creates a rule on the create-rule page (available to run, notifying the underwriter) and saves it. */
  private String createRule(String name) {
    // A one-element array lets the lambda hand the generated rule id out of the bundle callback,
    // since a captured local cannot be reassigned.
    String[] ruleId = new String[1];
    Transaction.runWithNewBundle(bundle -> {
      RuleHead head = new PolicyRuleFactory(_controller).createRuleHead(Optional.absent());
      Rule rule = head.getHeadVersion().getRule();
      rule.setName(name);
      rule.setAvailableToRun(true);
      // The message is passed as code text, so a string literal needs its own quotes; every
      // created rule starts with this one notify-underwriter action.
      addMessage(rule, "\"Please review\"");
      ruleId[0] = head.getGlobalRuleID();
    });
    return ruleId[0];
  }

  /**
   * Appends a notify-underwriter command with exactly one parameter, the message expression. The
   * comparison test depends on that by reading parameter index 0 of each command.
   */
  private static void addMessage(Rule rule, String message) {
    RuleCommandDefinition command = rule.appendRuleCommandDefinition();
    command.setRuleActionKey(HostRuleActionKeys.TC_NOTIFYUNDERWRITER);
    RuleCommandParameter parameter = new RuleCommandParameter(rule.getBundle());
    parameter.setParameterName(NotifyUnderwriterAction.MESSAGE_PARAMETER);
    CodeExpressionFragment text = new CodeExpressionFragment(rule.getBundle());
    text.setCodeText(message);
    parameter.setExpression(text);
    command.addToRuleCommandParameters(parameter);
  }

  private RuleHead head(String ruleId) {
    // Tests call this again after every change instead of keeping a head, so each assertion reads
    // the head through the shared read-only bundle rather than a page's own bundle.
    return _controller.loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), ruleId, false);
  }

  /** A new page bundle, current as it is while a page runs. */
  private static Bundle openPage() {
    Bundle page = Transaction.newBundle();
    // Making the bundle current lets helper code that uses the current transaction work on this
    // page's bundle, as it would during a page request.
    Transaction.setCurrent(page);
    return page;
  }

  /** The details page of the rule, in edit mode, open on its latest version. */
  private DefaultRuleDetailsStateHolder openDetails(String ruleId) {
    // No extra page parameters are passed; each call opens a separate page with its own bundle,
    // which is what lets two pages on one rule go stale against each other.
    return new DefaultRuleDetailsStateHolder(head(ruleId), _navigation, Map.of(), Location.of(true, openPage()));
  }

  /** The details page's save: its check, then the commit of its bundle. */
  private static void save(RuleDetailsStateHolder details) {
    // The check runs before the commit. When another page has committed a change to the rule
    // first, beforeUpdate throws ConcurrentDataChangeException and the commit is never reached.
    details.beforeUpdate();
    details.getHead().getBundle().commit();
  }

  private void approveAndDeploy(String ruleId) {
    DefaultRuleDetailsStateHolder details = openDetails(ruleId);
    // Approval has to come before deployment; the status change is done and committed in its own
    // bundle, then the same page deploys the selected version.
    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    details.deploySelectedVersion();
  }

  @Test
  void detailsPageShowsHistoryAndRunStatusAndSavesOrCancels() {
    String ruleId = createRule("Large premium");
    DefaultRuleDetailsStateHolder details = openDetails(ruleId);
    // A freshly created rule has never been deployed, so only the work-in-progress delete is
    // offered and there is no draft to delete yet.
    assertEquals(RuleExecutionStatus.TC_NOTDEPLOYED, details.getExecutionStatus());
    assertTrue(details.isDeleteWipVisible());
    assertFalse(details.isDeleteDraftVisible());
    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    assertTrue(details.isSelectedVersionDeployable());
    assertEquals(DisplayKey.get("BizRules.StatusTransitionToolbarButtonSet.DeployVersionAvailableConfirmation"), details.getDeployConfirmationText());
    details.deploySelectedVersion();
    assertEquals(RuleExecutionStatus.TC_ENABLED, details.getExecutionStatus());
    assertTrue(details.isEnableDisableToggleVisible());
    assertEquals(DisplayKey.get("BizRules.StatusTransitionToolbarButtonSet.Disable"), details.getEnableDisableToggleLabel());

    // Editing after deployment creates a new draft on top of the deployed version, so the status
    // moves from enabled to previously enabled and the draft can be deleted.
    details.makeLatestVersionEditable();
    details.getSelectedVersion().getRule().setName("Very large premium");
    save(details);
    assertEquals(RuleExecutionStatus.TC_PREVENABLED, details.getExecutionStatus());
    assertTrue(details.isDeleteDraftVisible());
    List<String> labels = new ArrayList<>();
    for (RuleVersion version : details.getHistory()) {
      labels.add(details.formatVersion(version) + ": " + version.getRule().getName());
    }
    // History is newest first: the new draft over version 1, the deployed version 1 (shown as
    // Evaluated), then the original work in progress of 0, each with its own rule name.
    assertEquals(List.of("Work in progress of 1, Draft: Very large premium", "1, Evaluated: Large premium",
        "Work in progress of 0, Draft: Large premium"), labels);
    // Selecting the deployed entry at index 1 makes the page report a non-latest selection and
    // hide the work-in-progress delete; selecting index 0 makes it latest again.
    RuleVersion deployed = details.getHistory().get(1);
    details.setSelectedVersion(deployed);
    assertTrue(details.isNotLatestVersionSelected());
    assertFalse(details.isDeleteWipVisible());
    details.setSelectedVersion(details.getHistory().get(0));
    assertTrue(details.isLatestVersionSelected());

    // another rule may not take the name
    DefaultRuleDetailsStateHolder other = openDetails(createRule("Other"));
    // Renaming to the first rule's current name fails the uniqueness check. The popup then lists
    // the clashing rule, recorded as that rule's head version with the flag false.
    other.getSelectedVersion().getRule().setName("Very large premium");
    assertFalse(other.getVersionController().isRuleNameUnique(other.getSelectedVersion()));
    other.getVersionController().pushRulesWithSameNamePopup(other.getSelectedVersion());
    assertEquals(List.of("RuleVersionDetailsPopup(" + head(ruleId).getHeadVersion() + ", false)"), _navigation.getVisited());
    other.getSelectedVersion().getRule().setName("Other");
    assertTrue(other.getVersionController().isRuleNameUnique(other.getSelectedVersion()));

    // a page open on the rule while another saves it cannot save; its cancel shows the other's change
    DefaultRuleDetailsStateHolder first = openDetails(ruleId);
    DefaultRuleDetailsStateHolder second = openDetails(ruleId);
    second.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    // The second page has already committed an approval, so the first page's copy of the version
    // is stale. Its save check throws, and cancelling reloads the approved status and a history of
    // four versions.
    first.makeLatestVersionEditable();
    first.getSelectedVersion().getRule().setName("Mine");
    assertThrows(ConcurrentDataChangeException.class, () -> first.beforeUpdate());
    first.afterCancel();
    assertEquals(RuleStatus.TC_APPROVED, first.getSelectedVersion().getStatus());
    assertEquals(4, first.getHistory().size());
  }

  @Test
  void pagesRefuseStaleChangesAndActionsOnWrongSelection() {
    String ruleId = createRule("Large premium");
    // Both pages load the same head version. After the current page commits its approval, each
    // state-changing action on the stale page throws, and the store still shows two versions,
    // approved and available to run.
    DefaultRuleDetailsStateHolder stale = openDetails(ruleId);
    DefaultRuleDetailsStateHolder current = openDetails(ruleId);
    current.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    assertThrows(ConcurrentDataChangeException.class, () -> stale.changeHeadVersionStatusInNewBundle(RuleStatus.TC_DRAFT));
    assertThrows(ConcurrentDataChangeException.class, stale::deleteWipInNewBundle);
    assertThrows(ConcurrentDataChangeException.class, stale::toggleEnableOrDisableSelectedVersion);
    assertEquals(2, _controller.getExistingHistory(head(ruleId)).size());
    assertEquals(RuleStatus.TC_APPROVED, head(ruleId).getHeadVersion().getStatus());
    assertTrue(head(ruleId).getHeadVersion().getRule().isAvailableToRun());

    // only the latest version is made editable or available to run, and only a rule not available to run
    assertThrows(IllegalStateException.class, current::makeLatestVersionAvailableToRunInNewBundle);
    current.setSelectedVersion(current.getHistory().get(1));
    assertThrows(IllegalStateException.class, current::makeLatestVersionEditable);
    current.setSelectedVersion(null);
    assertThrows(IllegalStateException.class, current::createDraftBasedOnSelectedVersion);

    // the list page's one-rule actions need exactly one ticked row
    PolicyRulesListPage page = new PolicyRulesListPage(openPage());
    RuleListPageHelper<PolicyRule> helper = new RuleListPageHelper<>(PolicyRule.TYPE);
    RuleListPageHelper.IteratorCheckedValuesRuleVersionAccessor ticked =
        helper.getCheckedValuesRuleVersionsAccessor(page.getLocation(), PolicyRulesListPage.RULE_VERSIONS);
    // With no rows ticked there is no single rule; with two versions ticked, even of one rule, the
    // one-rule action fails. Only a single ticked version yields its rule.
    assertThrows(NoSuchElementException.class, ticked::getSingleRule);
    RuleVersion version = head(ruleId).getHeadVersion();
    page.tick(PolicyRulesListPage.RULE_VERSIONS, List.of(version, _controller.getExistingHistory(head(ruleId)).get(0)));
    assertThrows(MultipleMatchesException.class, ticked::getSingleRule);
    page.tick(PolicyRulesListPage.RULE_VERSIONS, List.of(version));
    assertEquals(version.getRule(), ticked.getSingleRule());
  }

  @Test
  void rulesListShowsStatusTogglesAndDeploysTickedRules() {
    String deployed = createRule("A");
    approveAndDeploy(deployed);
    String draft = createRule("B");
    String approved = createRule("C");
    openDetails(approved).changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);

    PolicyRulesListPage page = new PolicyRulesListPage(openPage());
    RuleListPageHelper<PolicyRule> helper = new RuleListPageHelper<>(PolicyRule.TYPE);
    // A null argument creates the query for all rules; each row's status and version text are then
    // gathered by rule name into sorted maps so the assertion does not depend on row order.
    RuleListPageHelper.RuleQueryResults<PolicyRule> rows = helper.getRuleQueryResults(helper.createAllRulesQueryFactory().createRuleQuery(null));
    Map<String, String> shown = new TreeMap<>();
    Map<String, PolicyRule> rules = new TreeMap<>();
    for (PolicyRule rule : rows) {
      shown.put(rule.getName(), rows.getStatusText(rule) + " " + rows.getVersionText(rule));
      rules.put(rule.getName(), rule);
    }
    assertEquals(Map.of("A", "Deployed 1", "B", "Draft Work in progress of 0", "C", "Approved Work in progress of 0"), shown);
    // Restricts the version query to draft status. Of the active rules only B's latest version is
    // a draft at this point, since A is deployed and C approved.
    FilterCriteria<RuleVersion> drafts = query -> query.compare(RuleVersion.STATUS_PROP.get(), Relop.Equals, RuleStatus.TC_DRAFT);
    assertEquals(List.of("B"), names(helper.createRuleVersionQuery(helper.createActiveRulesQuery(), drafts).select()));

    // the user ticks rules A and B and disables them: each gets a draft that does not run
    page.tick(PolicyRulesListPage.RULES, List.of(rules.get("A"), rules.get("B")));
    // The ticked rules come back as their head versions, in the ticked order.
    List<RuleVersion> ticked = helper.getCheckedValuesRuleVersionsAccessor(page.getLocation(), PolicyRulesListPage.RULES).getRuleVersions();
    assertEquals(List.of(head(deployed).getHeadVersion(), head(draft).getHeadVersion()), ticked);
    // Disabling A, which is deployed, leaves its deployed version running and adds a new draft
    // head that is not available to run. B, already a draft, is itself made not available to run.
    helper.toggleEnableDisableSelectedRules(_navigation, Map.of(), page.getLocation(), ticked, false);
    assertFalse(SelectedRulesWarningHelper.showWarningAlertBar());
    assertFalse(head(deployed).getHeadVersion().getRule().isAvailableToRun());
    assertEquals(RuleStatus.TC_DRAFT, head(deployed).getHeadVersion().getStatus());
    assertTrue(head(deployed).getDeployedVersion().getRule().isAvailableToRun());
    assertFalse(head(draft).getHeadVersion().getRule().isAvailableToRun());
    // disabling them again, or no rule, changes nothing and warns
    helper.toggleEnableDisableSelectedRules(_navigation, Map.of(), page.getLocation(), ticked, false);
    assertTrue(SelectedRulesWarningHelper.showWarningAlertBar());
    assertEquals(DisplayKey.get("BizRules.RulesPage.EnabledRulesNotFound"), SelectedRulesWarningHelper.getWarningMessage());
    helper.toggleEnableDisableSelectedRules(_navigation, Map.of(), page.getLocation(), List.of(), true);
    assertEquals(DisplayKey.get("BizRules.RulesPage.EnableDisableNoRulesSelected"), SelectedRulesWarningHelper.getWarningMessage());

    // the approved version ticked in the versions list is deployed with the list of versions to deploy
    page.tick(PolicyRulesListPage.RULE_VERSIONS, List.of(head(approved).getHeadVersion()));
    LVDataHolder toDeploy = LVDataHolder.builder()
        .withList(helper.getCheckedValuesRuleVersionsAccessor(page.getLocation(), PolicyRulesListPage.RULE_VERSIONS).getRuleVersions())
        .withType(RuleVersion.TYPE.get()).withDescriptionDKPrefix("BizRules.RulesPage.DeployVersions").build();
    // With exactly one version in the list, the description uses the Singular text under the given
    // prefix.
    assertEquals(DisplayKey.get("BizRules.RulesPage.DeployVersionsSingular"), toDeploy.getDescription());
    // Deploying the approved head makes it the deployed version, which the next assertion checks
    // by comparing the head and deployed versions.
    new RuleDeploymentHelperDelegate(_controller).deployQualifiedRulesInNewBundle(toDeploy.asList());
    assertEquals(head(approved).getHeadVersion(), head(approved).getDeployedVersion());

    // a rule being imported is left as it is, with a warning
    Transaction.runWithNewBundle(bundle -> {
      RuleImportTaskEntry importing = new RuleImportTaskEntry(bundle);
      importing.setTask(new RuleImportTask(bundle));
      // The read-only head is added to the writable bundle so it can be given an import entry that
      // is in progress.
      bundle.add(head(approved)).setInProgressImportTaskEntry(importing);
    });
    // A rule with an import in progress is refused even though it is ticked, and the warning names
    // the import; the rule stays available to run.
    helper.toggleEnableDisableSelectedRules(_navigation, Map.of(), page.getLocation(), List.of(head(approved).getHeadVersion()), false);
    assertEquals(DisplayKey.get("BizRules.RulesPage.EnableDisableImportInProgressError"), SelectedRulesWarningHelper.getWarningMessage());
    assertTrue(head(approved).getHeadVersion().getRule().isAvailableToRun());
  }

  private void approve(String ruleId) {
    openDetails(ruleId).changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
  }

  /** A new draft of the rule, renamed, approved. */
  private void editAndApprove(String ruleId, String name) {
    // The order matters: the latest version is made editable, renamed and committed, and only then
    // approved in a new bundle, which gives a new approved version on top of the old one.
    DefaultRuleDetailsStateHolder details = openDetails(ruleId);
    details.makeLatestVersionEditable();
    details.getSelectedVersion().getRule().setName(name);
    save(details);
    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
  }

  /** The names of the rules of the versions. */
  private static List<String> names(Iterable<RuleVersion> versions) {
    // Keeps the iteration order of the versions, so callers can assert the order the helper
    // returned.
    List<String> names = new ArrayList<>();
    versions.forEach(version -> names.add(version.getRule().getName()));
    return names;
  }

  /** Per entry of the import (by rule name, in the order of the rules' names): its status and the action offered. */
  private Map<String, String> entries(RuleImportTask task, StandardQueryFilter filter) {
    // A null filter means all entries of the task; otherwise the filter's restrictions are added
    // to the same query.
    Query<RuleImportTaskEntry> query = _controller.getExportImportController().createImportTaskEntriesQuery(task);
    if (filter != null) {
      filter.getQueryFilter().addRestrictionsToQuery(query);
    }
    // Keyed by the name in the imported version, so names from the file, such as "Gamma theirs",
    // are the keys, and the sorted map makes the assertion order fixed.
    Map<String, String> entries = new TreeMap<>();
    RuleExportImportPageHelper page = new RuleExportImportPageHelper(_controller.getExportImportController());
    for (RuleImportTaskEntry entry : query.select()) {
      entries.put(entry.getImportedVersion().getRule().getName(), entry.getStatus().getCode() + ": " + page.getAvailableActionText(entry));
    }
    return entries;
  }

  private RuleImportTaskEntry entry(RuleImportTask task, String ruleId) {
    // Finds the entry whose imported version has the given rule id by scanning all entries; an
    // unknown id fails the test with the id as the message.
    for (RuleImportTaskEntry entry : _controller.getExportImportController().createImportTaskEntriesQuery(task).select()) {
      if (entry.getImportedVersion().getGlobalRuleID().equals(ruleId)) {
        return entry;
      }
    }
    throw new AssertionError(ruleId);
  }

  /** An entry's status code and the action the page offers for it. */
  private static String offer(RuleImportStatus status, String action) {
    // Builds the expected text in the same "code: action text" form the entries helper produces,
    // from the action's display key suffix.
    return status.getCode() + ": " + DisplayKey.get("BizRules.Import.UiAction." + action);
  }

  @Test
  void exportImportPageShowsExportAndImportsEntryByEntry() throws Exception {
    boot("ONE");
    // On system ONE: Alpha and Gamma are deployed, Beta only approved, and Delta left as a draft.
    // The export lists Alpha, Beta and Gamma, so Delta's draft is not exported.
    String alpha = createRule("Alpha");
    approveAndDeploy(alpha);
    String beta = createRule("Beta");
    approve(beta);
    String gamma = createRule("Gamma");
    approveAndDeploy(gamma);
    createRule("Delta");
    BizRulesExportImportControllerInternal exim = _controller.getExportImportController();
    RuleExportTask export = exim.createExportAllRequest(PolicyRule.TYPE).startExportToFile();
    RuleExportImportPageHelper page = new RuleExportImportPageHelper(exim);
    LVDataHolder exported = page.getExportedRules(export);
    assertEquals(List.of("Alpha", "Beta", "Gamma"), names(exported.getEntries()));
    // The first file is kept as is. Beta is then deployed and Gamma gets an approved draft named
    // "Gamma theirs", and the second file captures that later state.
    byte[] first = export.getData().getBytes();
    openDetails(beta).deploySelectedVersion();
    editAndApprove(gamma, "Gamma theirs");
    byte[] second = exim.createExportAllRequest(PolicyRule.TYPE).startExportToFile().getData().getBytes();

    boot("TWO");
    exim = _controller.getExportImportController();
    page = new RuleExportImportPageHelper(exim);
    // Importing the first file into the empty system TWO: all three rules are new and outstanding,
    // none imported yet.
    RuleImportTask task = exim.startRulesImportFromStream("rules.gwrules", new ByteArrayInputStream(first));
    ImportingRulesDisposition disposition = ImportingRulesDisposition.create(exim, task);
    assertEquals(List.of(3, 3, 3, 0), List.of(disposition.getTotal(), disposition.getRulesWithStatus(RuleImportStatus.TC_NEW),
        disposition.getOutstanding(), disposition.getAllImported()));
    String addNew = offer(RuleImportStatus.TC_NEW, "AddNew");
    assertEquals(Map.of("Alpha", addNew, "Beta", addNew, "Gamma", addNew), entries(task, null));
    // Refreshing the import details popup warns that the file brings the deployment tag of ONE,
    // which this system has not seen.
    page.onImportDetailsPopupRefresh(task);
    assertEquals(List.of(DisplayKey.get("BizRules.RuleImportDetailsPopup.Alert.NewDeploymentTags", "\"ONE\"")),
        WebController.getInstance().getRequest().getWarningMessages());
    page.importAllRemainingRules(task);
    disposition = ImportingRulesDisposition.create(exim, task);
    assertEquals(List.of(3, 0, 3), List.of(disposition.getTotal(), disposition.getOutstanding(), disposition.getAllImported()));

    // System TWO changes Gamma on its own side, so the second file's Gamma and the local Gamma now
    // differ from a common version.
    editAndApprove(gamma, "Gamma ours");
    task = exim.startRulesImportFromStream("rules.gwrules", new ByteArrayInputStream(second));
    // Second import: Alpha is unchanged (no action), Beta is deployed in the file (offered as
    // deploy existing), and Gamma conflicts, so two are outstanding and one is a conflict.
    disposition = ImportingRulesDisposition.create(exim, task);
    assertEquals(List.of(3, 2, 1, 1, 0), List.of(disposition.getTotal(), disposition.getOutstanding(), disposition.getAllConflict(),
        disposition.getAllNoAction(), disposition.getAllImported()));
    String noAction = offer(RuleImportStatus.TC_NOACTION, "NoAction");
    String deployExisting = offer(RuleImportStatus.TC_DEPLOYED, "DeployExisting");
    assertEquals(Map.of("Alpha", noAction, "Beta", deployExisting, "Gamma theirs", offer(RuleImportStatus.TC_CONFLICT, "ConflictApply")), entries(task, null));
    // The outstanding filter drops the no-action entry, the status filter keeps only the deployed
    // one, and the no-action filter keeps only Alpha.
    assertEquals(Map.of("Beta", deployExisting, "Gamma theirs", offer(RuleImportStatus.TC_CONFLICT, "ConflictApply")),
        entries(task, ImportingRulesDisposition.createOutstandingFilter()));
    assertEquals(Map.of("Beta", deployExisting), entries(task, ImportingRulesDisposition.createFilterByStatus(RuleImportStatus.TC_DEPLOYED)));
    assertEquals(Map.of("Alpha", noAction), entries(task, ImportingRulesDisposition.createAllNoActionFilter()));
    assertFalse(page.isAllConflictsResolved(task));

    // the conflict: the links show both sides; the importing side is edited as a new draft before the import
    RuleImportTaskEntry conflict = entry(task, gamma);
    // Both link labels read the same text here, the approved work in progress of 1 on system TWO,
    // for the existing and the importing side.
    assertEquals("Work in progress of 1 (TWO), Approved / Work in progress of 1 (TWO), Approved",
        page.getLabelForExistingVersionLink(_navigation, conflict) + " / " + page.getLabelForImportingVersionLink(_navigation, conflict));
    page.actionExistingVersionLink(_navigation, conflict);
    page.actionImportingVersionLink(_navigation, conflict, true);
    // A final copy of the helper is needed because the lambda cannot capture page, which is
    // reassigned above.
    RuleExportImportPageHelper importPage = page;
    Transaction.runWithNewBundle(bundle -> {
      RuleImportTaskEntry entry = bundle.add(conflict);
      // A new draft is made from the importing side and renamed; asking for a second draft from
      // the existing side of the same entry is refused.
      importPage.getNewDraftVersionFrom(entry, RuleImportSide.TC_IMPORTING).getRule().setName("Gamma edited");
      assertThrows(IllegalStateException.class, () -> importPage.getNewDraftVersionFrom(entry, RuleImportSide.TC_EXISTING));
    });
    RuleImportTaskEntry edited = entry(task, gamma);
    // The edited link shows the new head version as a draft; the visited list shows the existing
    // version with false and the importing and edited versions with true.
    assertEquals("Edited: Work in progress of 1 (TWO), Draft", page.getLabelForEditedVersionLink(_navigation, edited));
    page.actionEditedVersionLink(_navigation, edited, true);
    assertEquals(List.of("RuleVersionDetailsPopup(" + conflict.getExistingVersion() + ", false)",
        "RuleVersionDetailsPopup(" + conflict.getImportedVersion() + ", true)",
        "RuleVersionDetailsPopup(" + edited.getNewHeadVersion() + ", true)"), _navigation.getVisited());
    // Editing the importing side moves the entry to the edited-resolved status, and with no
    // conflict left the page reports all conflicts resolved.
    assertEquals(offer(RuleImportStatus.TC_EDITEDRESOLVEDCONFLICT, "EditedVersion"), entries(task, null).get("Gamma theirs"));
    assertTrue(page.isAllConflictsResolved(task));
    page.importAllRemainingRules(task);
    // The import applies the edited draft, so the local head takes the edited name rather than
    // either side's.
    assertEquals("Gamma edited", head(gamma).getHeadVersion().getRule().getName());
    // After the import, the edited entry and Beta's imported entry have no action text left, and
    // only Beta counts as imported, giving three total, none outstanding, one imported.
    assertEquals(Map.of("Gamma theirs", RuleImportStatus.TC_IMPORTEDEDITEDCONFLICT.getCode() + ": "), entries(task, ImportingRulesDisposition.createAllEditedFilter()));
    assertEquals(Map.of("Beta", RuleImportStatus.TC_IMPORTED.getCode() + ": "), entries(task, ImportingRulesDisposition.createAllImportedFilter()));
    disposition = ImportingRulesDisposition.create(exim, task);
    assertEquals(List.of(3, 0, 1), List.of(disposition.getTotal(), disposition.getOutstanding(), disposition.getAllImported()));
  }

  private static User createUser(String name, SystemPermissionType... permissions) {
    // The key is captured inside the bundle callback and the user is then loaded from the shared
    // read-only bundle, so the returned user is the committed one.
    Key[] key = new Key[1];
    Transaction.runWithNewBundle(bundle -> {
      User user = new User(bundle);
      user.setUserName(name);
      user.grant(permissions);
      key[0] = user.getID();
    });
    return (User) ReadOnlyBundle.getSharedInstance().loadBean(key[0]);
  }

  private static void actAs(User user) {
    // Passing null clears the current user; actions then taken are recorded under the server's own
    // user, "su" in the expected audit text.
    PLDependencies.getCommonDependencies().setCurrentUser(user);
  }

  /** The activities as "activity by user on system", each with a time. */
  private static List<String> shown(List<RuleManagementAuditController.Activity> activities) {
    List<String> shown = new ArrayList<>();
    for (RuleManagementAuditController.Activity activity : activities) {
      // Every activity must carry a timestamp; the import part is appended only when the activity
      // has an import record.
      assertNotNull(activity.getTimestamp());
      shown.add(activity.getActivityType().getDisplayName() + " by " + activity.getUserName() + " on " + activity.getSystemId()
          + (activity.getImportRecord() == null ? "" : ", imported by " + activity.getImportUserAsString()));
    }
    return shown;
  }

  @Test
  void auditTrailTellsWhoChangedDeployedImportedOrEditedAVersion() throws Exception {
    boot("ONE");
    // This user is granted every system permission type, so it can edit and deploy.
    User anna = createUser("anna", SystemPermissionType.getTypeKeys(false).toArray(new SystemPermissionType[0]));
    String ruleId = createRule("Large premium");
    // The edit and the deploy are made by the named user and the approval by the server's user, so
    // the audit has to attribute each activity separately.
    actAs(anna);
    DefaultRuleDetailsStateHolder details = openDetails(ruleId);
    details.getSelectedVersion().getRule().setName("Larger premium");
    save(details);
    actAs(null);
    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    actAs(anna);
    details.deploySelectedVersion();
    actAs(null);

    RuleManagementAuditController audit = new RuleManagementAuditController(_controller, false);
    RuleVersion deployed = head(ruleId).getHeadVersion();
    RuleHistoryHolder history = audit.createHistoryHolder(deployed);
    assertEquals(deployed, history.getSelectedVersion());
    // Activities are listed newest first. The deploy counts as the most important and its
    // timestamp equals the deployed time of the version's first deployment tag.
    assertEquals(List.of("Deployed by anna on ONE", "Approved by su on ONE", "Last edited by anna on ONE"), shown(audit.getVersionActivities(deployed)));
    RuleManagementAuditController.Activity mostImportant = audit.getMostImportantActivity(deployed);
    assertEquals(DisplayKey.get("BizRules.RuleStatus.Deployed"), mostImportant.getActivityType().getDisplayName());
    assertEquals(deployed.getDeploymentTags()[0].getDeployed(), mostImportant.getTimestamp());
    List<String> columns = new ArrayList<>();
    audit.getOrderedActivityTypes().forEach(type -> columns.add(type.getDisplayName()));
    // The column order runs the other way, oldest step first, and each aggregate row fills a
    // column with that activity's user or leaves it empty.
    assertEquals(List.of("Last edited", "Approved", "Deployed"), columns);
    List<String> rows = new ArrayList<>();
    for (RuleManagementAuditController.AggregateEntry<RuleVersion> row : audit.getAggregateActivities(history.getAllVersions())) {
      StringBuilder line = new StringBuilder(audit.getVersionLabel(row.getVersion()));
      audit.getOrderedActivityTypes().forEach(type -> line.append(" | ").append(row.getActivityByType(type) == null ? "" : row.getActivityByType(type).getUserName()));
      rows.add(line.toString());
    }
    // Version 1 has all three activities; the original work in progress has only its edit.
    assertEquals(List.of("1 | anna | su | anna", "Work in progress of 0, Draft | anna |  | "), rows);
    byte[] file = _controller.getExportImportController().createExportAllRequest(PolicyRule.TYPE).startExportToFile().getData().getBytes();

    // imported into another system: pending, then done by this system's user
    boot("TWO");
    // While the version is still being imported into TWO, each of its activities shows the
    // pending-import text instead of an importing user.
    RuleImportTask task = _controller.getExportImportController().startRulesImportFromStream("rules.gwrules", new ByteArrayInputStream(file));
    RuleVersion importing = entry(task, ruleId).getImportedVersion();
    String pending = ", imported by " + DisplayKey.get("BizRules.RuleManagementAuditPopup.PendingImport");
    assertEquals(List.of("Deployed by anna on ONE" + pending, "Approved by su on ONE" + pending, "Last edited by anna on ONE" + pending),
        shown(new RuleManagementAuditController(_controller, true).getVersionActivities(importing)));
    // After the import, each activity keeps its original user and system and adds the user who ran
    // the import.
    new RuleExportImportPageHelper(_controller.getExportImportController()).importAllRemainingRules(task);
    audit = new RuleManagementAuditController(_controller, false);
    RuleVersion imported = head(ruleId).getHeadVersion();
    assertEquals(List.of("Deployed by anna on ONE, imported by su", "Approved by su on ONE, imported by su", "Last edited by anna on ONE, imported by su"),
        shown(audit.getVersionActivities(imported)));
    // with deployment on here, a deployment made elsewhere is not this system's latest activity
    assertEquals(List.of("Approved by su on ONE, imported by su"), shown(List.of(audit.getMostImportantActivity(imported))));
    // The import time text equals the import record's time formatted with the short date and time
    // styles.
    assertEquals(DateFormatUtil.getOutputDateFormat(DateTimeFormat.SHORT, DateTimeFormat.SHORT).format(imported.getImportRecord().getImportTime()),
        audit.getMostImportantActivity(imported).getImportTimeAsString(DateTimeFormat.SHORT, DateTimeFormat.SHORT));
  }

  /**
   * Adds a variable at the end of the rule's ordered variables; the description may be null.
   */
  private static void addVariable(Rule rule, String name, String description, String expression) {
    RuleVariable variable = rule.appendRuleVariable();
    variable.setName(name);
    variable.setDescription(description);
    CodeExpressionFragment text = new CodeExpressionFragment(rule.getBundle());
    text.setCodeText(expression);
    variable.setExpression(text);
  }

  /** The comparison popup's rows for the pairs, in the order of the sides' items: "label | left | right" with "*" when highlighted. */
  private static <T> List<String> comparisonRows(Collection<RuleMatchableDiffPair<T>> pairs, Function<T, Integer> order, Function<T, String> show) {
    List<RuleMatchableDiffPair<T>> sorted = new ArrayList<>(pairs);
    IFunction1<Integer, T> position = order::apply;
    // Neither pair may be before the other when their positions match, so the comparator returns
    // zero; otherwise pairs follow the order numbers of the sides' items.
    sorted.sort((p1, p2) -> DiffItemUtils.isBefore(p1, p2, position) ? -1 : DiffItemUtils.isBefore(p2, p1, position) ? 1 : 0);
    List<String> rows = new ArrayList<>();
    for (RuleMatchableDiffPair<T> pair : sorted) {
      List<String> sides = new ArrayList<>();
      // A pair missing one side, as for an addition or removal, shows an empty string for that
      // side.
      sides.add(pair.getLeft() == null ? "" : show.apply(pair.getLeft()));
      sides.add(pair.getRight() == null ? "" : show.apply(pair.getRight()));
      // A row is highlighted whenever its diff type is not NONE, and the label is the diff type's
      // name.
      RuleComparisonRow<String> row = new RuleComparisonRow<>(pair.getDiffType().name(), pair.getDiffType() != DiffType.NONE, sides);
      rows.add((row.getCssClass().equals(RuleComparisonRow.CLASS_HIGHLIGHTED) ? "*" : "") + row.getLabel() + " | "
          + row.getValues().get(0).get() + " | " + row.getValues().get(1).get());
    }
    return rows;
  }

  @Test
  void comparisonShowsMatchedAndDifferingVariablesAndActions() {
    String ruleId = createRule("Large premium");
    DefaultRuleDetailsStateHolder details = openDetails(ruleId);
    Rule rule = details.getSelectedVersion().getRule();
    addVariable(rule, "limit", "The limit", "1000");
    addVariable(rule, "rate", null, "2");
    addVariable(rule, "state", null, "\"CA\"");
    addMessage(rule, "\"Check the limit\"");
    save(details);
    details.changeHeadVersionStatusInNewBundle(RuleStatus.TC_APPROVED);
    // The approved version's rule is kept as the left side before the latest version is made
    // editable; the editable copy becomes the right side.
    Rule left = details.getSelectedVersion().getRule();
    details.makeLatestVersionEditable();
    Rule right = details.getSelectedVersion().getRule();
    // Only the description of rate changes, so it is reported as MOD although the shown name and
    // value are equal.
    right.getOrderedRuleVariables().get(1).setDescription("The rate");
    ((CodeExpressionFragment) right.getOrderedRuleVariables().get(2).getExpression()).setCodeText("\"NY\"");
    // Renaming and revaluing state leaves no match, so the matcher reports state as removed and
    // region as added rather than modified.
    right.getOrderedRuleVariables().get(2).setName("region");
    ((CodeExpressionFragment) right.getOrderedRuleCommandDefinitions().get(1).getRuleCommandParameters()[0].getExpression()).setCodeText("\"Check the new limit\"");
    addMessage(right, "\"Call the agent\"");
    addVariable(right, "agent", null, "\"A-1\"");

    Function<RuleVariable, String> variable = v -> v.getName() + "=" + ((CodeExpressionFragment) v.getExpression()).getCodeText();
    // Rows follow item order: unchanged limit, modified rate, removed state, then the added region
    // and agent, each marked "*" when highlighted.
    assertEquals(List.of("NONE | limit=1000 | limit=1000", "*MOD | rate=2 | rate=2", "*REMOVE | state=\"CA\" | ", "*ADD |  | region=\"NY\"",
        "*ADD |  | agent=\"A-1\""), comparisonRows(new RuleMatchableCollectionDiff<>(left.getOrderedRuleVariables(), right.getOrderedRuleVariables(),
        new RuleVariableMatcher()).getDiffs(), RuleVariable::getOrderNumber, variable));
    Function<RuleCommandDefinition, String> action = d -> ((CodeExpressionFragment) d.getRuleCommandParameters()[0].getExpression()).getCodeText();
    assertEquals(List.of("NONE | \"Please review\" | \"Please review\"", "*MOD | \"Check the limit\" | \"Check the new limit\"",
        "*ADD |  | \"Call the agent\""), comparisonRows(new RuleMatchableCollectionDiff<>(left.getOrderedRuleCommandDefinitions(),
        right.getOrderedRuleCommandDefinitions(), new RuleCommandDefinitionMatcher()).getDiffs(), RuleCommandDefinition::getOrderNumber, action));
  }

  @Test
  void actionsShownByPermissionForTwoUsers() {
    String ruleId = createRule("Large premium");
    approveAndDeploy(ruleId);
    User viewer = createUser("viewer", SystemPermissionType.TC_RULEVIEW);
    Map<String, List<Boolean>> shown = new TreeMap<>();
    Map<String, List<String>> refusals = new TreeMap<>();
    // The server's user and a user with only the rule view permission each open the details page
    // on the deployed rule, and the results are kept by user name.
    for (User user : List.of(_server.getUser(), viewer)) {
      actAs(user);
      DefaultRuleDetailsStateHolder details = openDetails(ruleId);
      RuleVersion version = details.getSelectedVersion();
      IEntityType type = PolicyRule.TYPE.get();
      shown.put(user.getUserName(), List.of(RulePermissionUIHelper.canViewRule(), RulePermissionUIHelper.canViewRule(type),
          RulePermissionUIHelper.canEditRule(version), RulePermissionUIHelper.canEditRule(type), RulePermissionUIHelper.canEditRule(),
          RulePermissionUIHelper.canApproveRule(version), RulePermissionUIHelper.canDeployRule(version), RulePermissionUIHelper.canDeployRule(type),
          RulePermissionUIHelper.canImportRule(), RulePermissionUIHelper.canImportRule(type), details.isEnableDisableToggleVisible()));
      refusals.put(user.getUserName(), List.of(RulePermissionUIHelper.checkAndGetEditPermissionMsg(version),
          RulePermissionUIHelper.checkAndGetEditPermissionMsg(type), RulePermissionUIHelper.checkAndGetApprovePermissionMsg(version),
          RulePermissionUIHelper.checkAndGetDeployPermissionMsg(version), RulePermissionUIHelper.checkAndGetDeployPermissionMsg(type)));
    }
    // The server's user gets all eleven checks true and five empty refusal messages.
    assertEquals(Collections.nCopies(11, true), shown.get("su"));
    List<Boolean> viewerShown = new ArrayList<>(List.of(true, true));
    viewerShown.addAll(Collections.nCopies(9, false));
    // The viewer passes only the two view checks; the nine edit, approve, deploy, import and
    // toggle checks are false.
    assertEquals(viewerShown, shown.get("viewer"));
    assertEquals(Collections.nCopies(5, ""), refusals.get("su"));
    String edit = RulePermission.EDIT.getPermissionKey().getExceptionMessage();
    String deploy = RulePermission.DEPLOY.getPermissionKey().getExceptionMessage();
    // The viewer's refusals are the exception messages of the edit, approve and deploy
    // permissions, one per check, for both the version and the type.
    assertEquals(List.of(edit, edit, RulePermission.APPROVE.getPermissionKey().getExceptionMessage(), deploy, deploy), refusals.get("viewer"));
  }
}
