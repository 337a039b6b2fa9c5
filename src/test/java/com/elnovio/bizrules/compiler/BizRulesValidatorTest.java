/*
 * Boots its own server with the plugin setting that hides PolicyNumber, then checks
 * BizRulesValidator messages for rule code, rule templates and condition Gosu code against the
 * policy context. validateRuleCode and validateRuleTemplate return a result holding the errors
 * and, for code, the parsed element. validateGosuCode returns its messages directly. The server is
 * shut down in finally, so a failed assertion does not leave it running.
 */
package com.elnovio.bizrules.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;

import gw.bizrules.IRuleContextDefinition;

import hostapp.HostRuleContextDefinitionKeys;
import hostapp.PolicyRulesPlugin;
import hostapp.Server;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Rule code and templates checked against the policy context, with the policy number hidden by the host's plugin.
 */
class BizRulesValidatorTest {

  @Test
  void ruleCodeTemplatesAndConditionCodeAreChecked() throws Exception {
    // The map passes the plugin a setting naming PolicyNumber as a hidden property of Policy.
    Server server = Server.boot(Map.of(PolicyRulesPlugin.HIDDEN_POLICY_PROPERTIES, "PolicyNumber"));
    try {
      BizRulesValidator validator = BizRulesDependencies.getBizRulesValidator();
      IRuleContextDefinition policy = RuleContextDefinitionProviders.forKey(HostRuleContextDefinitionKeys.TC_POLICY).get();

      BizRulesValidator.Result premium = validator.validateRuleCode("policy.Premium * 2 + 1", policy);
      assertEquals(List.of(), premium.getErrors());
      // The parsed element gives the expression's return type; arithmetic on the premium yields
      // BigDecimal.
      assertEquals("java.math.BigDecimal", premium.getParsedElement().getReturnType().getName());
      assertEquals(List.of(), validator.validateRuleCode("typekey.ReferralPriority.TC_HIGH", policy).getErrors());
      assertEquals(List.of(), validator.validateRuleTemplate("Premium of ${policy.Premium}", policy).getErrors());
      // validateGosuCode checks condition code, here a comparison combined with a negated
      // contains.
      assertEquals(List.of(), validator.validateGosuCode("policy.Premium > 1000 and not policy.Claims.toList().contains(5)", policy));

      // hidden features
      assertEquals(List.of("The property PolicyNumber of Policy cannot be used in rules."),
          validator.validateRuleCode("policy.PolicyNumber", policy).getErrors());
      assertEquals(List.of("The property PolicyNumber of Policy cannot be used in rules."),
          validator.validateRuleTemplate("Policy ${policy.PolicyNumber}", policy).getErrors());
      // toString() is refused as well, although only PolicyNumber is named in the setting.
      assertEquals(List.of("The method toString() of Policy cannot be used in rules."),
          validator.validateRuleCode("policy.toString()", policy).getErrors());
      // constructs outside the allow-list, which conditions may still use
      assertEquals(List.of("This expression is not allowed here."), validator.validateRuleCode("policy.Premium == 1", policy).getErrors());
      // Object creation is refused in rule code, just as the == comparison is.
      assertEquals(List.of("This expression is not allowed here."), validator.validateRuleCode("new java.util.Date(1)", policy).getErrors());
      assertEquals(List.of(), validator.validateGosuCode("policy.Premium == 1", policy));
      // unknown names and broken text
      assertEquals(List.of("The type Policy has no property Nope."), validator.validateRuleCode("policy.Nope", policy).getErrors());
      // Broken text gets a message of its own, naming the unclosed text.
      assertEquals(List.of("The text abc has no closing quote."), validator.validateRuleCode("\"abc", policy).getErrors());
      // An incomplete comparison in condition code returns the parser's message as it is.
      assertEquals(List.of("Expecting an expression"), validator.validateGosuCode("policy.Premium >", policy));
    } finally {
      server.shutdown();
    }
  }
}
