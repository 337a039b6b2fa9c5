/*
 * Validates a RuleVariable and works out the type of its expression. Name and expression are
 * validated separately, and their errors are stored in a map keyed by the localized field labels;
 * validate flattens that map into name errors followed by expression errors. The expression type
 * comes from parsing the fragment's generated Gosu text with the BizRules compiler against a rule
 * context. When parsing throws, the error is logged and the type is null, and validation reports a
 * null or void type only if it found no other expression error. accept hands the variable itself
 * to the visitor.
 */
package com.elnovio.bizrules.codegenerator;

import com.elnovio._generated.entity.ExpressionFragmentInternal;
import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;
import com.elnovio.bizrules.domain.RuleVariableDomainMethods;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.CodeExpressionFragment;
import entity.DateExpressionFragment;
import entity.ExpressionFragment;
import entity.GosuTemplateExpressionFragment;
import entity.RuleVariable;
import entity.TypeKeyExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.parser.IParseResult;
import gw.lang.parser.Keyword;
import gw.lang.reflect.IType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class RuleVariableGosuTextBuilder extends GosuTextBuilderBase<RuleVariable>
  implements RuleVariableDomainMethods, RuleVariableValidationMethods {
  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;
  private final RuleVariable _ruleVariable;
  /**
   * A letter followed by letters or digits: "total2" passes, while "2total" and "my_var" fail.
   */
  private final static String LEGAL_NAME_REGEX_EXP="^[a-zA-Z][a-zA-Z0-9]*";

  public RuleVariableGosuTextBuilder(RuleVariable ruleVariable) {
    _ruleVariable = ruleVariable;
  }

  @Override
  public RuleVariable getBean() {
    return _ruleVariable;
  }

  @Override
  protected GosuTextBuilder getInternal(RuleVariable bean) {
    return InternalMethods.asRuleVariableInternal(bean);
  }

  @Override
  public boolean isEmpty() {
    // Stricter than the fragment's own isEmpty: both countsAsEmptyForValidation and isEmpty must
    // hold for the expression to count as missing.
    return _ruleVariable.getExpression()==null || isExpressionEmpty(InternalMethods.asExpressionFragmentInternal(_ruleVariable.getExpression()));
  }

  @Override
  public boolean isAllFieldsEmpty() {
    // True only when the expression, the name and the description are all empty, using the
    // fragment's plain isEmpty.
    return (_ruleVariable.getExpression()==null || InternalMethods.asExpressionFragmentInternal(_ruleVariable.getExpression()).isEmpty())
           && StringUtils.isEmpty(_ruleVariable.getName())
           && StringUtils.isEmpty(_ruleVariable.getDescription());
  }

  @Override
  public IType getExpressionType(ExpressionFragment expressionFragment, IRuleContextDefinition ruleContextDefinition) {
    IType type = null;
    // A null or empty fragment is not parsed, and null is returned.
    Optional<ExpressionFragment> fragment = Optional.ofNullable(expressionFragment);
    if(fragment.isPresent() && !InternalMethods.asExpressionFragmentInternal(fragment.get()).isEmpty()) {
      try {
        IParseResult result = BizRulesDependencies.getBizRulesCompiler().parseCode(InternalMethods.asExpressionFragmentInternal(fragment.get()).getGosuText(), ruleContextDefinition);
        type = result.getType();
      }  catch(Exception e) {
        // The exception is swallowed after logging, so the caller sees a null type rather than a
        // failure.
        _logger.error("Symbols in Rule Variable expression cannot be found in " + ruleContextDefinition.getKey()+" context");
      }
    }
    return type;
  }

  @Override
  public void accept(RuleGraphVisitor text) {
    text.visit(getBean());
  }

  /**
   * Returns the name and expression errors as a single list.
   * From this list it is not evident which field each of the errors belongs to; the map returned by
   * {@link #validateRuleVariable(RuleContextDefinitionProvider)} keeps them separated by field.
   */
  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    List<String> errors = new ArrayList<>();
    Map<String, List<String>> errorMap=validateRuleVariable(ruleContextDefinitionProvider);
    // These labels must equal the keys used in validateRuleVariable, which always puts both lists,
    // even when they are empty.
    List<String> nameErrors = errorMap.get(DisplayKey.get("BizRules.RuleVariablePanelSet.Name"));
    if (!nameErrors.isEmpty()) {
      errors.addAll(nameErrors);
    }
    List<String> expressionErrors = errorMap.get(DisplayKey.get("BizRules.RuleVariablePanelSet.Expression.Operand"));
    if (!expressionErrors.isEmpty()) {
      errors.addAll(expressionErrors);
    }
    return errors;
  }

  @Override
  public Map<String, List<String>> validateRuleVariable(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    Map<String, List<String>> errors = new HashMap<>();
    errors.put(DisplayKey.get("BizRules.RuleVariablePanelSet.Name"), validateRuleVariableName(ruleContextDefinitionProvider));
    // The name is checked against the given provider, while the expression uses a provider looked
    // up again by that provider's context key.
    errors.put(DisplayKey.get("BizRules.RuleVariablePanelSet.Expression.Operand"), validateRuleVariableExpression(RuleContextDefinitionProviders.contextForKey(ruleContextDefinitionProvider.get().getKey())));
    return errors;
  }

  private List<String> validateRuleVariableName(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    List<String> errors = new ArrayList<>();
    // Rules are tried in order and only the first failing one is reported, so the name gets at
    // most one error. For example, "class" matches the pattern but is rejected as a keyword.
    if (_ruleVariable == null || StringUtils.isEmpty(_ruleVariable.getName())) {
      errors.add(DisplayKey.get("BizRules.Validation.Variable.MissingField"));
    } else {
      String name = _ruleVariable.getName();
      if (!name.matches(LEGAL_NAME_REGEX_EXP)) {
        errors.add(DisplayKey.get("BizRules.Validation.Variable.SyntacticallyIncorrectName"));
      } else if (! SourceVersion.isName(name) || Keyword.isReservedKeyword(name)) {
        errors.add(DisplayKey.get("BizRules.Validation.Variable.IllegalCharacters"));
      } else if (ruleContextDefinitionProvider.get().getSymbolNames().contains(name)) {
        errors.add(DisplayKey.get("BizRules.Validation.Variable.ConflictingSymbolNames", name));
      } else if ( isVariableNameAlreadyInUse(ruleContextDefinitionProvider)) {
        errors.add(DisplayKey.get("BizRules.Validation.Variable.ConflictingNames", name));
      }
    }
    return errors;
  }

  private List<String> validateRuleVariableExpression(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    List<String> errors = new ArrayList<>();
    if (_ruleVariable.getExpression() == null || isExpressionEmpty(InternalMethods.asExpressionFragmentInternal(_ruleVariable.getExpression()))) {
      errors.add(DisplayKey.get("BizRules.Validation.Variable.MissingField"));
    } else {
      ExpressionFragment expression = _ruleVariable.getExpression();
      String name = _ruleVariable.getName();
      List<String> expressionInternalErrors = InternalMethods.asExpressionFragmentInternal(expression).validate(ruleContextDefinitionProvider);
      // && binds tighter than ||, so the fragment's own messages are kept when its type gives
      // exact messages and there are errors, or when the only error is the empty-lookup or
      // empty-filtered-iterable message; any other errors collapse into a single HasNestedErrors
      // message.
      if (isExactErrorMessageGivenForFragment() && !expressionInternalErrors.isEmpty() ||
        expressionInternalErrors.size() == 1
          && (expressionInternalErrors.get(0).equals(DisplayKey.get("BizRules.Validation.EmptyLookupExpressionFrag")) ||
              expressionInternalErrors.get(0).equals(DisplayKey.get("BizRules.Validation.EmptyFilteredIterableFrag")))) {
        errors.addAll(expressionInternalErrors);
      } else if (!expressionInternalErrors.isEmpty()) {
        errors.add(DisplayKey.get("BizRules.Validation.Variable.HasNestedErrors"));
      }
      if(!StringUtils.isEmpty(name)) {
        String expressionText = InternalMethods.asExpressionFragmentInternal(expression).getGosuText();
        // The expression must not be just a variable reference: with name "x", the expression "x"
        // is rejected, as is the text of any variable name in the context.
        if (expressionText.equals(name) || ruleContextDefinitionProvider.get().getVariableNames().contains(expressionText)) {
          errors.add(DisplayKey.get("BizRules.Validation.Variable.ExpressionContainsName"));
        }
      }
      // A null or void type adds ExpressionTypeNull only when nothing else was reported; the
      // finally block runs this check even if getExpressionType throws, and the exception still
      // propagates afterwards.
      IType type = null;
      try {
        type = _ruleVariable.getExpressionType(expression, ruleContextDefinitionProvider.get());
      } finally {
        if (type == null || type.getName().equals(void.class.getName())) {
          if(errors.isEmpty()) {
            errors.add(DisplayKey.get("BizRules.Validation.Variable.ExpressionTypeNull"));
          }
        }
      }
    }
    return errors;
  }

  private boolean isExpressionEmpty(ExpressionFragmentInternal fragment) {
    return fragment.countsAsEmptyForValidation() && fragment.isEmpty();
  }

  /**
   * Gathers the names of every variable-type entry except the one keyed by this variable's public
   * ID, so that the variable does not conflict with itself.
   */
  private boolean isVariableNameAlreadyInUse(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return ruleContextDefinitionProvider.get().getVariableTypesByName().entrySet().stream()
            .filter(entry -> !entry.getKey().equals(_ruleVariable.getPublicID()))
            .map(entry -> entry.getValue().keySet())
            .flatMap(Collection::stream).collect(Collectors.toSet()).contains(_ruleVariable.getName());
  }

  /**
   * These fragments give exact validation messages of their own, so their errors are reported as they are
   * rather than as a generic nested-errors message.
   */
  private boolean isExactErrorMessageGivenForFragment() {
    // Code, date, type key and Gosu template fragments return true; any other fragment type, or a
    // null expression, returns false.
    ExpressionFragment expression = InternalMethods.asRuleVariableInternal(_ruleVariable).getExpression();
    if(expression instanceof CodeExpressionFragment) {
      return true;
    } else if(expression instanceof DateExpressionFragment) {
      return true;
    } else if(expression instanceof TypeKeyExpressionFragment) {
      return true;
    } else if (expression instanceof GosuTemplateExpressionFragment) {
      return true;
    }
    return false;
  }

}
