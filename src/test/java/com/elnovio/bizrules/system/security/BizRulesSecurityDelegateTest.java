/*
 * Writes a security configuration file with one rule access profile for PolicyRule into a
 * temporary config root, boots the host on that root, and checks the edit, create and deploy
 * permission keys for three users holding different system permissions. Profiles are read at boot,
 * so the file must exist before Server.boot is called. The second boot, made without the root,
 * shows the default permissions alone. The users and the rule made under the first boot are reused
 * after the reboot, so the test depends on them outliving the shutdown.
 */
package com.elnovio.bizrules.system.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.bizrules.management.RulePermission;
import com.elnovio.modules.file.VirtualDirectory;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.security.PermissionKey;

import entity.PolicyRule;
import entity.Rule;
import entity.User;

import gw.pl.persistence.core.Key;
import gw.transaction.Transaction;

import hostapp.Server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import typekey.SystemPermissionType;

/**
 * Rule access profiles of the host application's security configuration file, read at boot.
 */
class BizRulesSecurityDelegateTest {

  private static User createUser(String name, SystemPermissionType... permissions) {
    // A one-element array carries the new user's key out of the lambda; the user is then loaded
    // again from the shared read-only bundle once the transaction has run.
    Key[] key = new Key[1];
    Transaction.runWithNewBundle(bundle -> {
      User user = new User(bundle);
      user.setUserName(name);
      user.grant(permissions);
      key[0] = user.getID();
    });
    return (User) ReadOnlyBundle.getSharedInstance().loadBean(key[0]);
  }

  private static Rule createRule(Server server) {
    // The rule is likewise reloaded by ID from the shared read-only bundle after its creating
    // transaction has run.
    Rule[] rule = new Rule[1];
    Transaction.runWithNewBundle(bundle -> {
      rule[0] = server.getVersionController().createNewRule(bundle, PolicyRule.TYPE).getHeadVersion().getRule();
    });
    return (Rule) ReadOnlyBundle.getSharedInstance().loadBean(rule[0].getID());
  }

  private static BizRulesSecurityManager securityManager() {
    return (BizRulesSecurityManager) PLDependencies.getGWSecurityManager();
  }

  @Test
  void profilesOfTheSecurityConfigurationAddPermissionSets(@TempDir Path configRoot) throws Exception {
    File folder = new File(configRoot.toFile(), Server.SECURITY_CONFIG_DIR.toString());
    // The temporary directory starts empty, so mkdirs returns true only when the folder was
    // actually made.
    assertTrue(folder.mkdirs());
    // For PolicyRule, edit is granted by ruleview together with ruleapprove, and deploy by
    // ruleapprove; the profile names no create set.
    Files.writeString(new File(folder, Server.SECURITY_CONFIG_FILE).toPath(), String.join("\n",
        "<BizRulesPermissions>",
        "  <RuleSubtypeAccessProfile entity=\"PolicyRule\">",
        "    <RuleEditPermission permission=\"ruleview\"/>",
        "    <RuleEditPermission permission=\"ruleapprove\"/>",
        "    <RuleDeployPermission permission=\"ruleapprove\"/>",
        "  </RuleSubtypeAccessProfile>",
        "</BizRulesPermissions>"));

    Server server = Server.boot(Map.of(VirtualDirectory.CONFIG_ROOT_PROPERTY, configRoot.toString()));
    Rule rule = createRule(server);
    PermissionKey edit = RulePermission.EDIT.getPermissionKey();
    PermissionKey create = RulePermission.CREATE.getPermissionKey();
    PermissionKey deploy = RulePermission.DEPLOY.getPermissionKey();
    User reviewer = createUser("reviewer", SystemPermissionType.TC_RULEVIEW, SystemPermissionType.TC_RULEAPPROVE);
    User viewer = createUser("viewer", SystemPermissionType.TC_RULEVIEW);
    User editor = createUser("editor", SystemPermissionType.TC_RULEEDIT);
    // the profile's set, or else the default permission
    assertTrue(edit.hasPermission(reviewer, rule));
    assertTrue(create.hasPermission(reviewer, PolicyRule.TYPE.get()));
    assertTrue(deploy.hasPermission(reviewer, rule));
    // The viewer holds ruleview but not ruleapprove, so a set grants only when every permission in
    // it is held. The default edit permission, ruleedit, still lets the editor in.
    assertFalse(edit.hasPermission(viewer, rule));
    assertTrue(edit.hasPermission(editor, rule));
    assertFalse(deploy.hasPermission(editor, rule));
    // without a rule only the default permission counts
    assertFalse(edit.hasPermission(reviewer, null));
    // The related edit permissions are the profile's set joined with the default ruleedit; no view
    // profile exists, so view stays at ruleview.
    assertEquals(Set.of(SystemPermissionType.TC_RULEVIEW, SystemPermissionType.TC_RULEAPPROVE, SystemPermissionType.TC_RULEEDIT),
        securityManager().getAllRelatedRuleEditPermissions());
    assertEquals(Set.of(SystemPermissionType.TC_RULEVIEW), securityManager().getAllRelatedRuleViewPermissions());
    server.shutdown();

    // with no profiles the default permission decides
    server = Server.boot();
    // Without the config root no profile is loaded: the reviewer, lacking ruleedit, loses all
    // three permissions, and the related edit set shrinks to ruleedit.
    assertFalse(edit.hasPermission(reviewer, rule));
    assertFalse(create.hasPermission(reviewer, PolicyRule.TYPE.get()));
    assertFalse(deploy.hasPermission(reviewer, rule));
    assertTrue(edit.hasPermission(editor, rule));
    assertEquals(Set.of(SystemPermissionType.TC_RULEEDIT), securityManager().getAllRelatedRuleEditPermissions());
    server.shutdown();
  }
}
