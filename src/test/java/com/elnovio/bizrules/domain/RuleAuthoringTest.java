/*
 * Tests authoring and storing policy rules through the entity model and version controller, on one
 * host server booted for the whole class. createRule makes a draft in a new bundle, names it,
 * gives it the policy context key and lets a test author it before the commit. headVersion reloads
 * that rule's head version in a later bundle. Most tests author in one transaction and assert in
 * the next, so the checks see what the commit kept: ordering and public IDs, cleanup and
 * validation on commit, and refused edits to locked, approved or shared rules. They also cover
 * comparing, merging and cascading removal of parts, unique element-symbol names, export-task data
 * and version parents.
 */
package com.elnovio.bizrules.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;
import com.elnovio.bizrules.management.BizRulesVersionControllerImpl;
import com.elnovio.bizrules.management.RuleLockedForUpdateException;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.CodeExpressionFragment;
import entity.ContainsExpressionFragment;
import entity.DateExpressionFragment;
import entity.ExpressionFragment;
import entity.ListExpressionFragment;
import entity.ListExpressionFragmentJoin;
import entity.Policy;
import entity.PolicyRule;
import entity.Rule;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleCondition;
import entity.RuleConditionLine;
import entity.RuleExportTask;
import entity.RuleHead;
import entity.RuleVariable;
import entity.RuleVersion;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.Blob;
import gw.lang.reflect.TypeSystem;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.type.EntityTypeReference;
import gw.transaction.Transaction;

import hostapp.HostRuleActionKeys;
import hostapp.HostRuleContextDefinitionKeys;
import hostapp.NotifyUnderwriterAction;
import hostapp.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import typekey.RuleBooleanOperator;
import typekey.RuleConditionType;
import typekey.RuleOperator;
import typekey.RuleStatus;

/**
 * Rules authored and stored through the data model and the domain delegates, from the host's boot.
 */
class RuleAuthoringTest {
  /**
   * Public IDs must be "app:" followed by lowercase hex in 8-4-4-4-12 groups, the UUID layout.
   */
  private static final String PUBLIC_ID = "app:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

  private static Server _server;
  /**
   * Shared by every test; all rules are created and loaded through it.
   */
  private static BizRulesVersionControllerImpl<PolicyRule> _controller;

  @BeforeAll
  static void boot() throws Exception {
    _server = Server.boot();
    _controller = _server.getVersionController();
  }

  @AfterAll
  static void shutdown() throws Exception {
    _server.shutdown();
  }

  /** Creates a draft rule in a new bundle, lets the body author it, commits, and returns the rule ID. */
  private static String createRule(BiConsumer<Bundle, RuleVersion> body) {
    // Single-slot array so the lambda can hand the rule ID out of the transaction.
    String[] ruleId = new String[1];
    Transaction.runWithNewBundle(bundle -> {
      RuleHead head = _controller.createNewRule(bundle, PolicyRule.TYPE);
      Rule rule = head.getHeadVersion().getRule();
      rule.setName("Rule");
      rule.setRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY);
      // The body runs before the bundle commits, so whatever it authors is saved with the new
      // rule.
      body.accept(bundle, head.getHeadVersion());
      ruleId[0] = head.getGlobalRuleID();
    });
    return ruleId[0];
  }

  /** The head version of the rule, loaded in the bundle. */
  private static RuleVersion headVersion(Bundle bundle, String ruleId) {
    return _controller.loadHeadByRuleId(bundle, ruleId, false).getHeadVersion();
  }

  @Test
  void buildRuleOrdersItsPartsAndGivesThemPublicIds() {
    // An empty rule that only serves as the audit-trail parent below.
    String parentRuleId = createRule((bundle, draft) -> { });
    String ruleId = createRule((bundle, draft) -> {
      Rule rule = draft.getRule();
      RuleCommandDefinition first = rule.appendRuleCommandDefinition();
      first.setRuleActionKey(HostRuleActionKeys.TC_NOTIFYUNDERWRITER);
      RuleCommandDefinition second = rule.appendRuleCommandDefinition();
      // move places its first argument before its second, so after commit index 0 is the empty
      // command and index 1 carries the notify action.
      rule.move(second, first);
      RuleVariable variable = rule.appendRuleVariable();
      variable.setName("premium");
      // The fragment is created in the authoring bundle, so it commits with the rule.
      CodeExpressionFragment expression = new CodeExpressionFragment(bundle);
      expression.setCodeText("policy.Premium");
      variable.setExpression(expression);

      RuleCondition condition = rule.getRuleCondition();
      condition.setType(RuleConditionType.TC_ALLOR);
      // Inserting at 1 adds a second line after the draft's existing one; the move then puts it
      // first, where it reads back with OR while the original line has AND.
      RuleConditionLine added = condition.createLineAndInsertAt(1);
      condition.move(added, condition.getOrderedRuleConditionLines().get(0));
      // true makes the parent the audit-trail parent, which is what getAuditTrailParent returns
      // after commit.
      draft.addParent(headVersion(bundle, parentRuleId), true);
    });

    Transaction.runWithNewBundle(bundle -> {
      RuleVersion version = headVersion(bundle, ruleId);
      Rule rule = version.getRule();
      List<RuleCommandDefinition> definitions = rule.getOrderedRuleCommandDefinitions();
      assertEquals(2, definitions.size());
      assertNull(definitions.get(0).getRuleActionKey());
      assertEquals(HostRuleActionKeys.TC_NOTIFYUNDERWRITER, definitions.get(1).getRuleActionKey());
      assertEquals("premium", rule.getOrderedRuleVariables().get(0).getName());
      List<RuleConditionLine> lines = rule.getRuleCondition().getOrderedRuleConditionLines();
      assertEquals(2, lines.size());
      RuleConditionLine moved = lines.get(0);
      assertEquals(RuleBooleanOperator.TC_OR, moved.getBooleanOperator());
      assertEquals(RuleBooleanOperator.TC_AND, lines.get(1).getBooleanOperator());
      // A newly created line starts with code fragments on both sides whose text is null.
      assertNull(((CodeExpressionFragment) moved.getLeftOperand()).getCodeText());
      assertNull(((CodeExpressionFragment) moved.getRightOperand()).getCodeText());
      assertEquals(parentRuleId, version.getAuditTrailParent().getGlobalRuleID());
      // Every part created above was given a public ID on commit; the ID itself is the failure
      // message.
      for (String publicId : List.of(version.getGlobalVersionID(), rule.getPublicID(), rule.getRuleCondition().getPublicID(),
          moved.getPublicID(), moved.getLeftOperand().getPublicID(), definitions.get(0).getPublicID(),
          rule.getOrderedRuleVariables().get(0).getPublicID())) {
        assertTrue(publicId.matches(PUBLIC_ID), publicId);
      }
    });
  }

  /** Makes the rule's condition "policy.Premium > 1000" and its one action a message to the underwriter. */
  private static void authorValidRule(Bundle bundle, Rule rule) {
    RuleCondition condition = rule.getRuleCondition();
    // With the all-and type, the one line must hold for the rule to apply.
    condition.setType(RuleConditionType.TC_ALLAND);
    // A new draft's condition already has one line, so it is filled rather than created.
    RuleConditionLine line = condition.getOrderedRuleConditionLines().get(0);
    ((CodeExpressionFragment) line.getLeftOperand()).setCodeText("policy.Premium");
    line.setOperator(RuleOperator.TC_GREATERTHAN);
    ((CodeExpressionFragment) line.getRightOperand()).setCodeText("1000");
    RuleCommandDefinition command = rule.appendRuleCommandDefinition();
    command.setRuleActionKey(HostRuleActionKeys.TC_NOTIFYUNDERWRITER);
    RuleCommandParameter message = new RuleCommandParameter(bundle);
    // The parameter name comes from the action's own constant, which matches the parameter to what
    // the action reads.
    message.setParameterName(NotifyUnderwriterAction.MESSAGE_PARAMETER);
    CodeExpressionFragment text = new CodeExpressionFragment(bundle);
    // The code text is a quoted string literal, not a plain word.
    text.setCodeText("\"Please review\"");
    message.setExpression(text);
    command.addToRuleCommandParameters(message);
  }

  @Test
  void saveRemovesEmptyPartsAndKeepsValidityCurrent() {
    String validRuleId = createRule((bundle, draft) -> {
      authorValidRule(bundle, draft.getRule());
      // An empty variable appended to a valid rule; the commit removes it, which the next
      // transaction checks.
      draft.getRule().appendRuleVariable();
    });
    // Nothing authored, so the commit removes the condition's empty starting line.
    String alwaysTrueRuleId = createRule((bundle, draft) -> { });
    Transaction.runWithNewBundle(bundle -> {
      Rule rule = headVersion(bundle, validRuleId).getRule();
      assertTrue(rule.getOrderedRuleVariables().isEmpty());
      assertEquals(Boolean.TRUE, rule.isValid());
      assertTrue(headVersion(bundle, alwaysTrueRuleId).getRule().getRuleCondition().getOrderedRuleConditionLines().isEmpty());
      // a change to a part of the saved draft validates its rule again
      ((CodeExpressionFragment) rule.getRuleCondition().getOrderedRuleConditionLines().get(0).getRightOperand())
          .setCodeText("\"high\"");
    });
    // Comparing Premium with a string makes the rule invalid, so the revalidation on commit turns
    // TRUE into FALSE.
    Transaction.runWithNewBundle(bundle -> assertEquals(Boolean.FALSE, headVersion(bundle, validRuleId).getRule().isValid()));

    // Skips validation on commit, so isValid reads back null.
    String skippedRuleId = createRule((bundle, draft) -> InternalMethods.asRuleInternal(draft.getRule()).doNotValidateOnCommit());
    String skippedOnceRuleId = createRule((bundle, draft) -> {
      RuleInternalMethods rule = InternalMethods.asRuleInternal(draft.getRule());
      rule.doNotValidateOnCommit();
      // Saving now while commit validation is skipped leaves the info null at this point, yet
      // after the commit isValid is set.
      rule.saveValidationInfoNow();
      assertNull(draft.getRule().getValidationInfo());
    });
    String laterRuleId = createRule((bundle, draft) -> {
      authorValidRule(bundle, draft.getRule());
      // Saving later gives info at once but no verdict; the commit validates, and this valid rule
      // reads back TRUE.
      InternalMethods.asRuleInternal(draft.getRule()).saveValidationInfoLater();
      assertNotNull(draft.getRule().getValidationInfo());
      assertNull(draft.getRule().isValid());
    });
    Transaction.runWithNewBundle(bundle -> {
      assertNull(headVersion(bundle, skippedRuleId).getRule().isValid());
      assertNotNull(headVersion(bundle, skippedOnceRuleId).getRule().isValid());
      assertEquals(Boolean.TRUE, headVersion(bundle, laterRuleId).getRule().isValid());
    });
  }

  /** Commits a change to the right operand of the rule's first condition line. */
  private static void changeFirstLine(String ruleId) {
    Transaction.runWithNewBundle(bundle -> {
      CodeExpressionFragment right = (CodeExpressionFragment) headVersion(bundle, ruleId).getRule().getRuleCondition()
          .getOrderedRuleConditionLines().get(0).getRightOperand();
      // Appends a zero, e.g. "1000" becomes "10000", so each call commits a real change.
      right.setCodeText(right.getCodeText() + "0");
    });
  }

  @Test
  void versionsStayImmutableWhileTheirDraftMayChange() {
    String ruleId = createRule((bundle, draft) -> authorValidRule(bundle, draft.getRule()));
    int[] beanVersion = new int[1];
    Transaction.runWithNewBundle(bundle -> beanVersion[0] = headVersion(bundle, ruleId).getBeanVersion());
    changeFirstLine(ruleId);
    Transaction.runWithNewBundle(bundle -> {
      RuleVersion draft = headVersion(bundle, ruleId);
      // Editing a condition part bumps the head version's bean version by exactly one.
      assertEquals(beanVersion[0] + 1, draft.getBeanVersion());
      assertTrue(draft.getRule().isEditable());
      // Locking the mutable draft makes the next committed change fail with the locked-for-update
      // exception.
      _controller.lockIfMutableDraft(draft);
    });
    assertThrows(RuleLockedForUpdateException.class, () -> changeFirstLine(ruleId));

    String approvedRuleId = createRule((bundle, draft) -> {
      authorValidRule(bundle, draft.getRule());
      // Approved within the authoring transaction, so the version is immutable from its first
      // commit.
      draft.setStatus(RuleStatus.TC_APPROVED);
    });
    IllegalStateException approved = assertThrows(IllegalStateException.class, () -> changeFirstLine(approvedRuleId));
    assertTrue(approved.getMessage().contains("immutable"), approved.getMessage());

    // approving a draft makes a second version of the same rule
    String sharedRuleId = createRule((bundle, draft) -> authorValidRule(bundle, draft.getRule()));
    Transaction.runWithNewBundle(bundle -> _controller.changeHeadVersionStatus(
        _controller.loadHeadByRuleId(bundle, sharedRuleId, false), RuleStatus.TC_APPROVED));
    IllegalStateException shared = assertThrows(IllegalStateException.class, () -> changeFirstLine(sharedRuleId));
    assertTrue(shared.getMessage().contains("shared by multiple versions"), shared.getMessage());
    Transaction.runWithNewBundle(bundle -> assertFalse(headVersion(bundle, sharedRuleId).getRule().isEditable()));
  }

  /** A list fragment of code fragments with the texts given, in the current bundle. */
  private static ListExpressionFragment list(String... codeTexts) {
    ListExpressionFragment list = new ListExpressionFragment();
    // Array generation is turned off so the fragment holds a plain list.
    list.setGenerateArray(false);
    for (String codeText : codeTexts) {
      ListExpressionFragmentJoin join = new ListExpressionFragmentJoin();
      // Each element is wrapped in a join, and joins are added in order, which equalsTo and
      // merging compare by.
      join.setExpressionFragment(code(codeText));
      list.getOrderedJoinElements().add(join);
    }
    return list;
  }

  private static CodeExpressionFragment code(String codeText) {
    // Created without a bundle argument, in whichever bundle is current.
    CodeExpressionFragment code = new CodeExpressionFragment();
    code.setCodeText(codeText);
    return code;
  }

  private static List<String> codeTexts(ExpressionFragment list) {
    // Casts fail for any element that is not a code fragment; callers only pass lists built by
    // list.
    return ((ListExpressionFragment) list).getOrderedElements().stream()
        .map(element -> ((CodeExpressionFragment) element).getCodeText()).collect(Collectors.toList());
  }

  @Test
  void partsAreComparedMergedAndRemovedWithTheirChildren() {
    String ruleId = createRule((bundle, draft) -> {
      Rule rule = draft.getRule();
      authorValidRule(bundle, rule);
      RuleConditionLine line = rule.getRuleCondition().createLineAndInsertAt(1);
      ((CodeExpressionFragment) line.getLeftOperand()).setCodeText("policy.State");
      line.setOperator(RuleOperator.TC_ISIN);
      // The line's default right operand is a code fragment, a different kind from a list, so
      // mergeOrReplace returns the list, which becomes the operand.
      line.setRightOperand(line.getRightOperand().mergeOrReplace(list("\"CA\"", "\"NY\"")));
      RuleVariable variable = rule.appendRuleVariable();
      variable.setName("premium");
      variable.setExpression(code("policy.Premium"));
    });
    List<Key> removed = new ArrayList<>();
    Transaction.runWithNewBundle(bundle -> {
      Rule rule = headVersion(bundle, ruleId).getRule();
      RuleCondition condition = rule.getRuleCondition();
      RuleConditionLine line = condition.getOrderedRuleConditionLines().get(1);
      ExpressionFragment states = line.getRightOperand();
      // Comparison is by element and order: the same two states in reverse are not equal.
      assertTrue(states.equalsTo(list("\"CA\"", "\"NY\"")));
      assertFalse(states.equalsTo(list("\"NY\"", "\"CA\"")));
      assertTrue(condition.equalsTo(condition));
      // The two lines differ in operands and operator, so they compare unequal.
      assertFalse(line.equalsTo(condition.getOrderedRuleConditionLines().get(0)));

      // a list merges element by element, dropping its surplus elements or adopting the other's
      ListExpressionFragment other = list("\"TX\"");
      // Merging a one-element list into two elements returns the same list, now holding only TX.
      assertSame(states, states.mergeOrReplace(other));
      assertEquals(List.of("\"TX\""), codeTexts(states));
      // Merging three into one adds the surplus, so the list reads WA, OR, ID.
      assertSame(states, states.mergeOrReplace(list("\"WA\"", "\"OR\"", "\"ID\"")));
      assertEquals(List.of("\"WA\"", "\"OR\"", "\"ID\""), codeTexts(states));
      // The list merged in is marked removed in its bundle, so it is not saved.
      assertTrue(other.getBundle().getRemovedBeans().contains(other));
      // a fragment of another kind replaces this one
      CodeExpressionFragment left = (CodeExpressionFragment) line.getLeftOperand();
      DateExpressionFragment date = new DateExpressionFragment();
      // The result is set on the line by the caller, as when the list was first attached.
      assertSame(date, left.mergeOrReplace(date));
      line.setLeftOperand(date);

      RuleVariable variable = rule.getOrderedRuleVariables().get(0);
      RuleCommandDefinition command = rule.getOrderedRuleCommandDefinitions().get(0);
      // The single parameter authorValidRule added.
      RuleCommandParameter parameter = command.getRuleCommandParameters()[0];
      // Every part that the removals below, or the earlier merges, should delete; after commit
      // each key must load null.
      removed.addAll(List.of(left.getID(), line.getID(), date.getID(), states.getID(), variable.getID(),
          variable.getExpression().getID(), command.getID(), parameter.getID(), parameter.getExpression().getID()));
      ((ListExpressionFragment) states).getOrderedElements().forEach(element -> removed.add(element.getID()));
      ((ListExpressionFragment) states).getOrderedJoinElements().forEach(join -> removed.add(join.getID()));
      // Removing the line takes its operands and their list elements and joins with it.
      condition.removeLineAndUpdateLineNumbers(line);
      variable.removeAndCascade();
      // Cascading removal also deletes the command's parameter and the parameter's expression.
      command.removeAndCascade();
    });
    Transaction.runWithNewBundle(bundle -> {
      for (Key key : removed) {
        assertNull(bundle.loadBean(key), key.toString());
      }
      // Only the first line is left on the condition.
      assertEquals(1, headVersion(bundle, ruleId).getRule().getRuleCondition().getOrderedRuleConditionLines().size());
    });
  }

  @Test
  void elementSymbolsGetUniqueNamesAndTheirUsesAreRenamed() {
    createRule((bundle, draft) -> {
      RuleCondition condition = draft.getRule().getRuleCondition();
      condition.setType(RuleConditionType.TC_ALLAND);
      RuleConditionLine line = condition.getOrderedRuleConditionLines().get(0);
      ContainsExpressionFragment contains = containsOver("policy.Premium");
      ContainsExpressionFragment nested = containsOver("policy.State");
      // The nested fragment starts out named policy, the same as the context's own symbol.
      nested.setAdditionalSymbolName("policy");
      nested.setAdditionalSymbolType(TypeSystem.get(Policy.class));
      contains.getRuleCondition().getOrderedRuleConditionLines().get(0).setRightOperand(nested);
      line.setRightOperand(contains);
      // Given the type and the policy context, the outer fragment becomes policy1 and the nested
      // one is renamed policy2, and each fragment's "policy." uses are rewritten to match.
      contains.updateAdditionalSymbolBasedOnType(TypeSystem.get(Policy.class),
          RuleContextDefinitionProviders.forKey(HostRuleContextDefinitionKeys.TC_POLICY));

      assertEquals("policy1", contains.getAdditionalSymbolName());
      assertEquals("policy2", nested.getAdditionalSymbolName());
      RuleConditionLine containsLine = contains.getRuleCondition().getOrderedRuleConditionLines().get(0);
      assertEquals("policy1.Premium", ((CodeExpressionFragment) containsLine.getLeftOperand()).getCodeText());
      assertEquals("policy2.State", ((CodeExpressionFragment) nested.getRuleCondition().getOrderedRuleConditionLines().get(0)
          .getLeftOperand()).getCodeText());

      // a keyword or primitive element symbol gets its suffix after the "Value" it was given
      RuleContextDefinitionProvider provider = RuleContextDefinitionProviders.forKey(HostRuleContextDefinitionKeys.TC_POLICY);
      // A context variable named longValue now occupies the base name, so the first update picks
      // longValue1.
      provider.get().addVariable("longValueId", "longValue", TypeSystem.get(Long.class));
      ContainsExpressionFragment longs = containsOver("policy.Premium");
      longs.updateAdditionalSymbolBasedOnType(TypeSystem.get(Long.class), provider);
      assertEquals("longValue1", longs.getAdditionalSymbolName());
      provider.get().addVariable("longValue1Id", "longValue1", TypeSystem.get(Long.class));
      // Registering longValue1 as well pushes the next update up to longValue2.
      longs.updateAdditionalSymbolBasedOnType(TypeSystem.get(Long.class), provider);
      assertEquals("longValue2", longs.getAdditionalSymbolName());
    });
  }

  /** A contains fragment whose condition has one line with the left operand given. */
  private static ContainsExpressionFragment containsOver(String leftCodeText) {
    ContainsExpressionFragment contains = new ContainsExpressionFragment();
    RuleCondition condition = new RuleCondition();
    condition.setType(RuleConditionType.TC_ALLAND);
    // Creates the condition's first line, which the next line fills.
    condition.initializeNewCondition();
    ((CodeExpressionFragment) condition.getOrderedRuleConditionLines().get(0).getLeftOperand()).setCodeText(leftCodeText);
    contains.setRuleCondition(condition);
    return contains;
  }

  @Test
  void exportTaskKeepsItsDataUntilCleared() {
    Key[] task = new Key[1];
    // Byte contents are arbitrary; the test only checks that the same blob comes back.
    Blob blob = new Blob(new byte[]{1, 2, 3});
    Transaction.runWithNewBundle(bundle -> {
      RuleExportTask exportTask = new RuleExportTask(bundle);
      assertFalse(exportTask.hasData());
      // Without data, getData throws instead of returning null.
      assertThrows(IllegalStateException.class, exportTask::getData);
      exportTask.setData(blob);
      task[0] = exportTask.getID();
    });
    Key[] data = new Key[1];
    Transaction.runWithNewBundle(bundle -> {
      RuleExportTask exportTask = (RuleExportTask) bundle.loadBean(task[0]);
      assertTrue(exportTask.hasData());
      assertEquals(blob, exportTask.getData());
      // The data is held in a separate bean whose key is kept to prove it is deleted.
      data[0] = InternalMethods.asRuleExportImportTaskInternal(exportTask).getRuleDataID();
      // Setting null clears the data; after commit the task has none and the data bean no longer
      // loads.
      exportTask.setData(null);
      assertFalse(exportTask.hasData());
    });
    Transaction.runWithNewBundle(bundle -> {
      assertFalse(((RuleExportTask) bundle.loadBean(task[0])).hasData());
      assertNull(bundle.loadBean(data[0]));
    });
  }

  /** A rule version of another entity subtype. */
  static class OtherRuleVersion extends RuleVersion {
    /**
     * The type reference for this subtype, kept on the class like those of the entity types.
     */
    static final EntityTypeReference<OtherRuleVersion> TYPE = new EntityTypeReference<>(OtherRuleVersion.class);

    OtherRuleVersion(Bundle bundle) {
      super(bundle);
    }
  }

  @Test
  void versionRefusesAParentOfAnotherTypeASecondAuditTrailParentAndSharingItsRuleWithADraft() {
    String ruleId = createRule((bundle, draft) -> { });
    IllegalStateException shared = assertThrows(IllegalStateException.class, () -> Transaction.runWithNewBundle(bundle -> {
      RuleVersion draft = headVersion(bundle, ruleId);
      // A raw approved version that reuses the draft's rule and gets the draft as its one parent.
      RuleVersion version = _controller.createNewVersionRaw(bundle, null, List.of(), draft, RuleStatus.TC_APPROVED,
          draft.getRule(), false);
      OtherRuleVersion other = new OtherRuleVersion(bundle);
      // A parent of a different subtype is refused.
      assertThrows(IllegalArgumentException.class, () -> version.addParent(other, false));
      // Removed so the stray version is not part of the commit.
      other.remove();
      // The version already has an audit-trail parent, so a second one is refused.
      assertThrows(IllegalArgumentException.class, () -> version.addParent(draft, true));
      // The refusals left the parent list as it was.
      assertEquals(List.of(draft), version.getParents());
    }));
    // The inner assertions pass, and the exception comes from the commit, because the approved
    // version and the draft share one rule.
    assertTrue(shared.getMessage().startsWith("Multiple versions share one rule"), shared.getMessage());
  }
}
