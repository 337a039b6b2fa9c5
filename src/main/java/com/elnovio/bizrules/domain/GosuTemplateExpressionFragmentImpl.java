/*
 * Gives Gosu template fragments their domain behaviour, which centres on the owner's template
 * text. Equality compares that single string and merge copies it. Symbol renaming passes the text
 * to the inherited replaceSymbol along with a parse operation that runs the shared bizrules
 * compiler's template parser, then writes the rewritten text back onto the owner. No state is kept
 * beyond the owner passed to the constructor.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.bizrules.system.dependency.BizRulesDependencies;

import entity.ExpressionFragment;
import entity.GosuTemplateExpressionFragment;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.Objects;

public class GosuTemplateExpressionFragmentImpl extends ExpressionFragmentImpl<GosuTemplateExpressionFragment> implements ExpressionFragmentDomainMethods {

  public GosuTemplateExpressionFragmentImpl(GosuTemplateExpressionFragment owner) {
    super(owner);
  }

  @Override
  public boolean equalsTo(ExpressionFragment other) {
    // Objects.equals makes two fragments with null template text equal. A null or differently
    // typed other gives false.
    return (other instanceof GosuTemplateExpressionFragment) && Objects.equals(getOwner().getTemplateText(), ((GosuTemplateExpressionFragment) other).getTemplateText());
  }

  @Override
  public void merge(GosuTemplateExpressionFragment other) {
    getOwner().setTemplateText(other.getTemplateText());
  }

  /**
   * Static and stateless, so one instance serves every fragment. provider.get() is evaluated on
   * each parse call, not when this field is built.
   */
  private final static ParseOperation PARSE_TEMPLATE_OPERATION = (text, provider) -> {
    return BizRulesDependencies.getBizRulesCompiler().parseTemplate(text, provider.get()).getParsedElement();
  };

    @Override
  public void renameSymbol(RuleContextDefinitionProvider ctx, String oldSymbol, String newSymbol, boolean renameTriggeredBySelf) {
    // Only the template text changes, and renameTriggeredBySelf is not consulted.
    getOwner().setTemplateText(
            replaceSymbol(
                    ctx,
                    getOwner().getTemplateText(),
                    oldSymbol,
                    newSymbol,
                    PARSE_TEMPLATE_OPERATION));
  }
}
