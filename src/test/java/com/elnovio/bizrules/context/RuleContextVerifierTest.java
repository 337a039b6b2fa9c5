/*
 * Tests how rule context definitions and contexts are built, checked, copied and merged, on one
 * server shared by both tests. The first test builds a definition with a symbol and a variable,
 * copies it, and verifies contexts built from an explicit definition and from a registered key. It
 * then shows that a provider for a key works on its own copy, and that merging keeps symbols and
 * variables apart. It also shows that variables are keyed by ID, and that a filtering copy drops
 * them. The second test checks the verifier's messages for missing, wrongly typed and extra
 * values, builder refusals and a merge conflict.
 */
package com.elnovio.bizrules.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;

import entity.Policy;

import gw.bizrules.IRuleContext;
import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.context.RuleContextBuilder;
import gw.bizrules.context.RuleContextDefinitionBuilder;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.TypeSystem;

import hostapp.HostRuleContextDefinitionKeys;
import hostapp.Server;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rule context definitions and contexts: defined, built, verified, merged and copied.
 */
class RuleContextVerifierTest {
  /**
   * One instance reused throughout, so assertSame can check that a context hands back the very
   * object it was given.
   */
  private static final Policy POLICY = new Policy("P-1", "CA", new BigDecimal("500"));

  private static Server _server;

  /**
   * Booted once before both tests and shut down after them, so the tests share registered
   * definitions.
   */
  @BeforeAll
  static void boot() throws Exception {
    _server = Server.boot();
  }

  @AfterAll
  static void shutdown() throws Exception {
    _server.shutdown();
  }

  private static IRuleContextDefinition definition() {
    // Each call builds a new definition under the policy key: symbol policy of type Policy and a
    // variable with ID v1 named doubled of type BigDecimal.
    return new RuleContextDefinitionBuilder().withRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY)
        .withSymbol("policy", TypeSystem.get(Policy.class)).withVariable("v1", "doubled", TypeSystem.get(BigDecimal.class)).build();
  }

  @Test
  void defineBuildVerifyMergeAndCopy() {
    IRuleContextDefinition definition = definition();
    assertEquals(Set.of("policy", "doubled"), definition.getSymbolAndVariableNames());
    assertEquals(TypeSystem.get(BigDecimal.class), definition.getVariableType("doubled"));
    // The copy keeps every name and the very same key instance.
    IRuleContextDefinition copy = definition.copyRuleContextDefinition();
    assertEquals(Set.of("policy", "doubled"), copy.getSymbolAndVariableNames());
    assertSame(HostRuleContextDefinitionKeys.TC_POLICY, copy.getKey());

    // The variable doubled is filled through withSymbol, like a symbol, and verification accepts
    // it.
    IRuleContext context = new RuleContextBuilder().forContextDefinition(definition)
        .withSymbol("policy", POLICY).withSymbol("doubled", new BigDecimal("1000")).build();
    RuleContextVerifier.verifyContextMatchesDefinition(context);
    assertSame(POLICY, context.getValue("policy"));
    // Built by key, so the registered policy-change definition applies: it expects policy and
    // previous, and a null for previous counts as a provided value.
    IRuleContext registered = new RuleContextBuilder().forContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICYCHANGE)
        .withSymbol("policy", POLICY).withSymbol("previous", null).build();
    RuleContextVerifier.verifyContextMatchesDefinition(registered);

    // the key's definition is copied, so variables added for one rule stay with it
    RuleContextDefinitionProvider forKey = RuleContextDefinitionProviders.forKey(HostRuleContextDefinitionKeys.TC_POLICYCHANGE);
    // contextForKey gives the registered definition, while the provider keeps a copy of its own;
    // each get on the same provider returns that copy, which is why the variable added next is
    // seen by the following get.
    IRuleContextDefinition own = RuleContextDefinitionProviders.contextForKey(HostRuleContextDefinitionKeys.TC_POLICYCHANGE).get();
    assertNotSame(own, forKey.get());
    forKey.get().addVariable("v1", "doubled", TypeSystem.get(BigDecimal.class));
    assertEquals(Set.of("policy", "previous", "doubled"), forKey.get().getSymbolAndVariableNames());
    // The added variable stayed in the provider's copy; the registered definition still has only
    // its two symbols.
    assertEquals(Set.of("policy", "previous"), own.getSymbolAndVariableNames());

    // The compile-time table's first map supplies symbols and its second variables; the copy's
    // variable doubled carries into the merge alongside tripled.
    IRuleContextDefinition merged = RuleContextDefinitionProviders.merge(forKey, RuleContextDefinitionProviders.forCompileTimeSymbolTable(
        Map.of("claim", TypeSystem.get(BigDecimal.class)), Map.of("tripled", TypeSystem.get(BigDecimal.class)))).get();
    assertEquals(Set.of("claim", "policy", "previous"), merged.getSymbolNames());
    assertEquals(Set.of("doubled", "tripled"), merged.getVariableNames());
    // a variable added to the merged definition is renamed and removed by its id
    merged.addVariable("v2", "halved", TypeSystem.get(BigDecimal.class));
    // The same ID v2 again renames the variable rather than adding one, so the set holds three
    // names, not four.
    merged.addVariable("v2", "quartered", TypeSystem.get(BigDecimal.class));
    assertEquals(Set.of("doubled", "tripled", "quartered"), merged.getVariableNames());
    merged.removeVariable("v2");
    assertEquals(Set.of("doubled", "tripled"), merged.getVariableNames());
    // The filtering copy keeps the symbols and drops the variables, so doubled is gone.
    assertEquals(Set.of("policy", "previous"),
        RuleContextDefinitionProviders.copyContextDefinitionProviderFilteringVariables(forKey.get()).get().getSymbolAndVariableNames());
  }

  @Test
  void mismatchesAreRefused() {
    IRuleContextDefinition definition = definition();
    // The context lacks doubled entirely; the message calls this variable a definition symbol.
    IllegalStateException missing = assertThrows(IllegalStateException.class, () -> RuleContextVerifier.verifyContextMatchesDefinition(
        new RuleContextBuilder().forContextDefinition(definition).withSymbol("policy", POLICY).build()));
    assertEquals("No value was provided for definition symbol doubled", missing.getMessage());
    IllegalStateException wrongType = assertThrows(IllegalStateException.class, () -> RuleContextVerifier.verifyContextMatchesDefinition(
        new RuleContextBuilder().forContextDefinition(definition).withSymbol("policy", "P-1").withSymbol("doubled", null).build()));
    assertEquals("Value of type String provided for symbol policy is not of expected type Policy", wrongType.getMessage());
    IllegalStateException extra = assertThrows(IllegalStateException.class, () -> RuleContextVerifier.verifyContextMatchesDefinition(
        new RuleContextBuilder().forContextDefinition(definition).withSymbol("policy", null).withSymbol("doubled", null)
            .withSymbol("claim", null).build()));
    assertEquals("Symbols defined in context that don't exist in definition: [claim]", extra.getMessage());

    // Repeating a name fails in withSymbol itself, before any build.
    assertThrows(IllegalArgumentException.class, () -> new RuleContextBuilder().withSymbol("policy", POLICY).withSymbol("policy", POLICY));
    // A definition builder given no key fails at build with NullPointerException.
    assertThrows(NullPointerException.class, () -> new RuleContextDefinitionBuilder().withSymbol("policy", TypeSystem.get(Policy.class)).build());
    IllegalStateException conflict = assertThrows(IllegalStateException.class, () -> RuleContextDefinitionProviders.merge(
        RuleContextDefinitionProviders.forKey(HostRuleContextDefinitionKeys.TC_POLICY),
        RuleContextDefinitionProviders.forCompileTimeSymbolTable(Map.of("policy", TypeSystem.get(String.class)), null)).get());
    assertEquals("Cannot merge context definition providers with same symbol names and different types", conflict.getMessage());
  }
}
