/*
 * Boots an installation with rule deployment on, creates approved policy rules and exports them as
 * zip bytes through BizRulesAPIHandler. A second installation, booted with another deployment ID,
 * then verifies and imports those bytes. Each boot clears the entity store and replaces _server
 * and _controller, shutting the previous server down first. The helpers that create, rename and
 * read rules all go through the current _controller, so they act on whichever installation booted
 * last. rewrite alters single files inside an exported zip to build changed or broken inputs.
 */
package gw.api.rest.bizrules.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.bizrules.management.BizRulesVersionControllerImpl;
import com.elnovio.pl.domain.persistence.core.impl.EntityStore;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;

import entity.PolicyRule;
import entity.RuleHead;

import gw.api.rest.exceptions.BadInputException;
import gw.transaction.Transaction;

import hostapp.HostRuleContextDefinitionKeys;
import hostapp.HostRuleTypes;
import hostapp.HostTriggeringPointKeys;
import hostapp.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jsonschema.gw.bizrules.bizrules.v1_0.Entity;
import jsonschema.gw.bizrules.bizrules.v1_0.VerificationResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import typekey.RuleStatus;

/**
 * The REST operations on rule files, called as the host's REST layer calls the handler: export, import (with the
 * conflicts overwritten), verification of the rules and of the data model.
 */
class BizRulesAPIHandlerTest {
  private Server _server;
  private BizRulesVersionControllerImpl<PolicyRule> _controller;

  /** Boots an installation on an empty store. */
  private BizRulesAPIHandler boot(String deploymentId) throws Exception {
    if (_server != null) {
      _server.shutdown();
    }
    // Clearing gives each installation a store without the rules of an earlier boot.
    EntityStore.get().clear();
    _server = Server.boot(Map.of("BizRulesDeploymentEnabled", "true", "BizRulesDeploymentId", deploymentId));
    _controller = _server.getVersionController();
    return new BizRulesAPIHandler();
  }

  @AfterEach
  void shutdown() throws Exception {
    _server.shutdown();
  }

  private String createApproved(String name) {
    // The rule is created in one transaction and approved in a second one, on the committed head.
    String[] ruleId = new String[1];
    Transaction.runWithNewBundle(bundle -> {
      RuleHead head = _controller.createNewRule(bundle, PolicyRule.TYPE);
      PolicyRule rule = (PolicyRule) head.getHeadVersion().getRule();
      rule.setName(name);
      rule.setTriggeringPointKey(HostTriggeringPointKeys.TC_POLICYSAVED);
      rule.setRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY);
      ruleId[0] = head.getGlobalRuleID();
    });
    change(ruleId[0], head -> _controller.changeHeadVersionStatus(head, RuleStatus.TC_APPROVED));
    return ruleId[0];
  }

  private void change(String ruleId, Consumer<RuleHead> change) {
    // The head is loaded into the new bundle so the change is committed with it.
    Transaction.runWithNewBundle(bundle -> change.accept(_controller.loadHeadByRuleId(bundle, ruleId, false)));
  }

  /** A new approved version of the rule, renamed. */
  private void rename(String ruleId, String name) {
    // Drafting the approved head opens a new version, which is renamed and then approved in its
    // own transaction.
    change(ruleId, head -> _controller.changeHeadVersionStatus(head, RuleStatus.TC_DRAFT).getRule().setName(name));
    change(ruleId, head -> _controller.changeHeadVersionStatus(head, RuleStatus.TC_APPROVED));
  }

  private RuleHead head(String ruleId) {
    return _controller.loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), ruleId, false);
  }

  private static Set<String> names(List<Entity> entities) {
    Set<String> names = new TreeSet<>();
    // A null list reads as empty, so results can be compared against Set.of().
    if (entities != null) {
      entities.forEach(entity -> names.add(entity.getName()));
    }
    return names;
  }

  /** The zip with each file passed through the change (null drops the file; the name is below the folder). */
  private static byte[] rewrite(byte[] zip, String fileName, UnaryOperator<String> change) throws IOException {
    // Only files whose entry name ends in a slash followed by the name are changed, so a file at
    // the top level of the zip is never matched; each entry is copied with its name alone.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
         ZipOutputStream zipOut = new ZipOutputStream(out)) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        byte[] content = in.readAllBytes();
        if (entry.getName().endsWith("/" + fileName)) {
          String changed = change.apply(new String(content, StandardCharsets.UTF_8));
          if (changed == null) {
            continue;
          }
          content = changed.getBytes(StandardCharsets.UTF_8);
        }
        zipOut.putNextEntry(new ZipEntry(entry.getName()));
        zipOut.write(content);
        zipOut.closeEntry();
      }
    }
    // The bytes are taken after the streams close, since closing the ZipOutputStream writes the
    // end of the archive.
    return out.toByteArray();
  }

  @Test
  void exportsImportsAndVerifiesRules() throws Exception {
    BizRulesAPIHandler handler = boot("ONE");
    String changed = createApproved("Changed");
    String added = createApproved("Added");
    byte[] base = handler.export(HostRuleTypes.TC_POLICYRULE.getCode());
    rename(changed, "Theirs");
    // base holds both rules as first approved; theirs, exported after the rename, holds the rule
    // named Theirs.
    byte[] theirs = handler.export(HostRuleTypes.TC_POLICYRULE.getCode());
    assertThrows(BadInputException.class, () -> handler.export("NoSuchRule"));

    BizRulesAPIHandler other = boot("TWO");
    // On the empty installation both rules of the file show as source additions, the file being
    // the source side.
    VerificationResult before = other.verify(base);
    assertEquals(Set.of(changed, added), names(before.getSourceAdditions()));
    other.import_(base, "base.gwrules", null);
    // After the import, verifying the same file finds nothing to add or change, and the imported
    // rule is left with no import task in progress.
    VerificationResult same = other.verify(base);
    assertEquals(Set.of(), names(same.getSourceAdditions()));
    assertEquals(Set.of(), names(same.getModifications()));
    assertEquals("Added", head(added).getHeadVersion().getRule().getName());
    assertNull(head(added).getInProgressImportTaskEntry());

    // a conflict: the file's side overwrites the one here
    rename(changed, "Ours");
    // Renaming the rule here to Ours makes it differ from the file, so it is reported as a
    // modification; importing with true lets the file's name win.
    assertEquals(Set.of(changed), names(other.verify(theirs).getModifications()));
    other.import_(theirs, "theirs.gwrules", true);
    assertEquals("Theirs", head(changed).getHeadVersion().getRule().getName());
    assertNull(head(changed).getInProgressImportTaskEntry());

    BadInputException noChecksums = assertThrows(BadInputException.class,
        () -> other.verify(rewrite(theirs, "checksums.json", content -> null)));
    assertTrue(noChecksums.getMessage().contains("checksums.json"));
  }

  @Test
  void verifiesDataModel() throws Exception {
    BizRulesAPIHandler handler = boot("ONE");
    createApproved("A");
    byte[] file = handler.export(HostRuleTypes.TC_POLICYRULE.getCode());
    // An unchanged export matches this installation's data model in all three lists.
    VerificationResult same = handler.verifyMetaData(file);
    assertEquals(Set.of(), names(same.getSourceAdditions()));
    assertEquals(Set.of(), names(same.getTargetAdditions()));
    assertEquals(Set.of(), names(same.getModifications()));

    // the file's data model: one entity more, one less, one changed
    byte[] other = rewrite(file, "datamodel.json", content -> content
        .replaceFirst("\"DeployedRuleTag\\.eti\":\"[0-9a-f]*\",?", "")
        .replaceFirst("\"PolicyRule\\.eti\":\"[0-9a-f]*\"", "\"PolicyRule.eti\":\"0\"")
        .replaceFirst("\\{", "{\"FileRule.eti\":\"0\","));
    VerificationResult result = handler.verifyMetaData(other);
    // Source additions are entities only in the file, target additions are entities only here, and
    // modifications are entities whose values differ.
    assertEquals(Set.of("FileRule"), names(result.getSourceAdditions()));
    assertEquals(Set.of("DeployedRuleTag"), names(result.getTargetAdditions()));
    assertEquals(Set.of("PolicyRule"), names(result.getModifications()));
  }
}
