/*
 * Tests of the rule permissions boot a server with deployment on before each test. They create
 * rules while no current user is set, then act as users that hold chosen system permissions. Each
 * RulePermission's key and checks are compared, for every permission type, with the permission it
 * needs; its key map is read under a Turkish default locale. Guarded blocks, version controller
 * operations and export/import must refuse a user without permission, using the matching
 * display-key message, and leave stored rules unchanged.
 */
package com.elnovio.bizrules.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.elnovio.bizrules.management.exim.BizRulesExportImportControllerInternal;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.exception.InsufficientPermissionException;
import com.elnovio.pl.system.security.PermCheck;
import com.elnovio.pl.system.security.PermissionKey;

import entity.PolicyRule;
import entity.Rule;
import entity.RuleExportTask;
import entity.RuleHead;
import entity.RuleVersion;
import entity.User;

import gw.api.locale.DisplayKey;
import gw.bizrules.management.RuleExportImportTaskStatus;
import gw.pl.persistence.core.Key;
import gw.transaction.Transaction;

import hostapp.Server;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import typekey.RuleStatus;
import typekey.SystemPermissionType;

/**
 * Checking a user's permission on rules, and guarding the module's operations with it, from the boot.
 */
class RulePermissionTest {
  private Server _server;
  private BizRulesVersionControllerImpl<PolicyRule> _controller;

  @BeforeEach
  void boot() throws Exception {
    _server = Server.boot(Map.of("BizRulesDeploymentEnabled", "true", "BizRulesDeploymentId", "HOST"));
    _controller = _server.getVersionController();
  }

  @AfterEach
  void shutdown() throws Exception {
    PLDependencies.getCommonDependencies().setCurrentUser(null);
    _server.shutdown();
  }

  /**
   * The user is committed in its own bundle and returned as loaded from the shared bundle. Called
   * with no permissions, as for the clerk, it makes a user who holds none.
   */
  private static User createUser(String name, SystemPermissionType... permissions) {
    Key[] key = new Key[1];
    Transaction.runWithNewBundle(bundle -> {
      User user = new User(bundle);
      user.setUserName(name);
      user.grant(permissions);
      key[0] = user.getID();
    });
    return (User) ReadOnlyBundle.getSharedInstance().loadBean(key[0]);
  }

  /**
   * Passing null goes back to no current user; in these tests every operation then succeeds, as
   * the after-each hook and the guard test rely on.
   */
  private static void actAs(User user) {
    PLDependencies.getCommonDependencies().setCurrentUser(user);
  }

  /**
   * Runs as the current user, which is unset whenever the tests call it. The name is set in the
   * creating bundle so it is committed with the new rule.
   */
  private RuleHead createRule() {
    String[] ruleId = new String[1];
    Transaction.runWithNewBundle(bundle -> {
      RuleHead head = _controller.createNewRule(bundle, PolicyRule.TYPE);
      head.getHeadVersion().getRule().setName("Large premium");
      ruleId[0] = head.getGlobalRuleID();
    });
    return storedHead(ruleId[0]);
  }

  private RuleHead storedHead(String ruleId) {
    return _controller.loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), ruleId, false);
  }

  /** Changes the stored head in a new bundle, as the current user. */
  private void change(RuleHead head, Function<RuleHead, Object> change) {
    Transaction.runWithNewBundle(bundle -> {
      change.apply(_controller.loadHeadByRuleId(bundle, head.getGlobalRuleID(), false));
    });
  }

  @Test
  void checksEachPermissionForEachUser() {
    Rule rule = createRule().getHeadVersion().getRule();
    // CREATE and DELETE need the same permission as EDIT. For example, a user holding only
    // TC_RULEEDIT passes EDIT, CREATE and DELETE and fails VIEW, DEPLOY, IMPORT and APPROVE.
    Map<RulePermission, SystemPermissionType> needed = Map.of(
        RulePermission.VIEW, SystemPermissionType.TC_RULEVIEW, RulePermission.EDIT, SystemPermissionType.TC_RULEEDIT,
        RulePermission.CREATE, SystemPermissionType.TC_RULEEDIT, RulePermission.DELETE, SystemPermissionType.TC_RULEEDIT,
        RulePermission.DEPLOY, SystemPermissionType.TC_RULEDEPLOY, RulePermission.IMPORT, SystemPermissionType.TC_RULEIMPORT,
        RulePermission.APPROVE, SystemPermissionType.TC_RULEAPPROVE);
    // the server's user holds every permission, each other user one of them
    for (SystemPermissionType held : SystemPermissionType.getTypeKeys(false)) {
      for (User user : new User[] {_server.getUser(), createUser(held.getCode(), held)}) {
        actAs(user);
        for (RulePermission permission : RulePermission.values()) {
          // The server's user passes every check, and any other user passes only checks whose
          // needed type is the one type it holds.
          boolean expected = user == _server.getUser() || needed.get(permission) == held;
          String what = permission + " for " + user.getUserName();
          PermissionKey key = permission.getPermissionKey();
          assertEquals(expected, key.hasPermission(user, null), what);
          // a rule subtype to create, a rule otherwise
          assertEquals(expected, key.hasPermission(user, permission == RulePermission.CREATE ? PolicyRule.TYPE.get() : rule), what);
          assertEquals(expected, permission.hasPermission(PolicyRule.TYPE.get(), _controller), what);
          assertEquals(expected, permission.hasAnyPermission(_controller), what);
          // CREATE is checked against a rule type, never a rule, and its key rejects a rule with
          // IllegalArgumentException, as shown below.
          if (permission != RulePermission.CREATE) {
            assertEquals(expected, permission.hasPermission(rule, _controller), what);
          }
        }
      }
    }

    // no user is refused; a wrong object is a caller error
    PermissionKey edit = RulePermission.EDIT.getPermissionKey();
    PermissionKey create = RulePermission.CREATE.getPermissionKey();
    assertFalse(edit.hasPermission(null, rule));
    assertFalse(create.hasPermission(null, PolicyRule.TYPE.get()));
    assertThrows(IllegalArgumentException.class, () -> edit.hasPermission(_server.getUser(), PolicyRule.TYPE.get()));
    assertThrows(IllegalArgumentException.class, () -> create.hasPermission(_server.getUser(), rule));
    assertThrows(IllegalArgumentException.class, () -> create.hasPermission(_server.getUser(), User.TYPE.get()));
  }

  @Test
  void readsThePermissionKeysOnATurkishServerToo() {
    List<PermissionKey> keys = Arrays.stream(RulePermission.values()).map(RulePermission::getPermissionKey).collect(Collectors.toList());
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.forLanguageTag("tr-TR"));
    try {
      assertEquals(RulePermission.VIEW.getPermissionKey(), RulePermission.constructRulePermissionToPermissionKeyMap(keys).get(RulePermission.VIEW));
    } finally {
      Locale.setDefault(locale);
    }
  }

  @Test
  void guardsOperationsForPermittedUserOnly() throws Exception {
    RuleHead head = createRule();
    Rule rule = head.getHeadVersion().getRule();
    change(head, h -> _controller.changeHeadVersionStatus(h, RuleStatus.TC_APPROVED));
    change(head, h -> {
      _controller.deploy(h.getBundle(), h.getHeadVersion());
      return null;
    });
    RuleVersion deployed = storedHead(head.getGlobalRuleID()).getDeployedVersion();
    BizRulesExportImportControllerInternal exim = _controller.getExportImportController();
    byte[] file = exim.createExportAllRequest(PolicyRule.TYPE).startExportToFile().getData().getBytes();
    User clerk = createUser("clerk");

    // the permitted user runs the block
    assertEquals("ran", RulePermission.EDIT.withPermissionCheck(() -> "ran"));
    assertEquals("ran", RulePermission.DEPLOY.withPermissionCheck(rule, _controller, () -> "ran"));
    assertEquals("ran", RulePermission.CREATE.withPermissionCheck(PolicyRule.TYPE.get(), _controller, () -> "ran"));
    assertEquals("ran", RulePermission.IMPORT.withAnyPermissionCheck(_controller, () -> "ran"));

    // another is refused with the handler's message, the block not run and the thread not left marked
    actAs(clerk);
    assertRefused("BizRules.Permission.Error.CannotEdit", () -> RulePermission.EDIT.withPermissionCheck(() -> fail("ran")));
    assertRefused("BizRules.Permission.Error.CannotDeploy",
        () -> RulePermission.DEPLOY.withPermissionCheck(rule, _controller, () -> fail("ran")));
    assertRefused("BizRules.Permission.Error.CannotCreate",
        () -> RulePermission.CREATE.withPermissionCheck(PolicyRule.TYPE.get(), _controller, () -> fail("ran")));
    assertRefused("BizRules.Permission.Error.CannotImport",
        () -> RulePermission.IMPORT.withAnyPermissionCheck(_controller, () -> fail("ran")));
    assertFalse(PermCheck.isPermitted());

    // the version controller's and export/import's operations refuse the clerk and change nothing
    int rules = _controller.createHeadVersionsQuery().select().getCount();
    assertRefused("BizRules.Permission.Error.CannotCreate",
        () -> Transaction.runWithNewBundle(bundle -> _controller.createNewRule(bundle, PolicyRule.TYPE)));
    assertEquals(rules, _controller.createHeadVersionsQuery().select().getCount());
    assertRefused("BizRules.Permission.Error.CannotEdit", () -> change(head, h -> _controller.changeHeadVersionStatus(h, RuleStatus.TC_DRAFT)));
    // Importing the file exported earlier is refused for lack of the import permission.
    assertRefused("BizRules.Permission.Error.CannotImport",
        () -> exim.startSynchronousRulesImportFromStream("rules.gwrules", new ByteArrayInputStream(file)));
    // Export does not throw for the clerk. Its refusal appears instead as a failed task status
    // whose reason begins with the cannot-view message.
    RuleExportTask export = exim.createExportAllRequest(PolicyRule.TYPE).startExportToFile();
    RuleExportImportTaskStatus exportStatus = RuleExportImportTaskStatus.of(exim, export);
    assertEquals(RuleExportImportTaskStatus.StatusType.FAILURE, exportStatus.getStatus());
    assertTrue(exportStatus.getFailureReason().startsWith(DisplayKey.get("BizRules.Permission.Error.CannotView")));
    actAs(null);
    // A draft is made with no user set, so the clerk's delete-draft and approve attempts have a
    // draft head to act on.
    change(head, h -> _controller.changeHeadVersionStatus(h, RuleStatus.TC_DRAFT));
    actAs(clerk);
    assertRefused("BizRules.Permission.Error.CannotEdit", () -> change(head, h -> _controller.deleteDraft(h)));
    assertRefused("BizRules.Permission.Error.CannotApprove",
        () -> change(head, h -> _controller.changeHeadVersionStatus(h, RuleStatus.TC_APPROVED)));
    actAs(null);
    // The head is approved again with no user set, so the clerk's refused deploy starts from an
    // approved head.
    change(head, h -> _controller.changeHeadVersionStatus(h, RuleStatus.TC_APPROVED));
    actAs(clerk);
    assertRefused("BizRules.Permission.Error.CannotDeploy", () -> change(head, h -> {
      _controller.deploy(h.getBundle(), h.getHeadVersion());
      return null;
    }));
    RuleHead stored = storedHead(head.getGlobalRuleID());
    assertEquals(RuleStatus.TC_APPROVED, stored.getHeadVersion().getStatus());
    assertEquals(deployed, stored.getDeployedVersion());
  }

  private static void assertRefused(String messageKey, Executable operation) {
    // The refusal's message must equal the display-key text exactly, not just contain it.
    InsufficientPermissionException refused = assertThrows(InsufficientPermissionException.class, operation);
    assertEquals(DisplayKey.get(messageKey), refused.getMessage());
  }
}
