/*
 * Domain and internal behavior for a rule: ordered command definitions and variables kept in
 * bean-backed lists, an editability check based on owning versions, and validation whose result is
 * stored on a RuleValidationInfo record. Before insert or update the rule drops empty variables,
 * drops condition lines when its condition is always true, and then validates. Validation checks
 * variables, then the condition, then commands, and stops at the first part with errors. Each
 * valid variable is added to the context definition that the later checks receive. The
 * _shouldValidate flag lets a caller skip one pending validation.
 */
package com.elnovio.bizrules.domain;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.elnovio._generated.entity.RuleValidationInfoInternal;
import com.elnovio._generated.entity.RuleValidationInfoInternalAccess;
import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;
import com.elnovio.bizrules.management.RuleVersionDependentImpl;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.commons.metadata.collections.BeanArrayList;
import com.elnovio.pl.persistence.code.InstantiableEntityFriendAccess;

import entity.Rule;
import entity.RuleCommandDefinition;
import entity.RuleConditionLine;
import entity.RuleValidationInfo;
import entity.RuleVariable;
import entity.RuleVersion;
import entity.RuleVersionAware;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.bizrules.domain.RuleVersionDependent;
import gw.entity.IArrayPropertyInfo;
import gw.entity.IColumnPropertyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import typekey.RuleConditionType;
import typekey.RuleContextDefinitionKey;

public class RuleImpl<T extends Rule> extends RuleVersionDependentImpl<T> implements RuleVersionDependent, RuleDomainMethods, RuleInternalMethods {


  /**
   * Built over the rule's array properties, with each element's ORDERNUMBER property passed in;
   * adds, removes and moves all go through these lists.
   */
  private final BeanArrayList<RuleCommandDefinition> _ruleCommandDefinitionsBeanArrayList;
  private final BeanArrayList<RuleVariable> _ruleVariablesBeanArrayList;

  /**
   * When false, the next saveValidationInfo call stores nothing.
   */
  private boolean _shouldValidate;

  public RuleImpl(T owner) {
    super(owner);
    _ruleCommandDefinitionsBeanArrayList = new BeanArrayList<>(owner,
                                                               (IArrayPropertyInfo) Rule.RULECOMMANDDEFINITIONS_PROP.get(),
                                                               (IColumnPropertyInfo) RuleCommandDefinition.ORDERNUMBER_PROP.get());
    _ruleVariablesBeanArrayList = new BeanArrayList<>(owner, (IArrayPropertyInfo) Rule.RULEVARIABLES_PROP.get(), (IColumnPropertyInfo) RuleVariable.ORDERNUMBER_PROP.get());
    _shouldValidate = true;
  }

  @Override
  public void beforeInsert() {
    super.beforeInsert();
    prepareRuleBeforeCommit();
  }

  @Override
  public void beforeUpdate() {
    super.beforeUpdate();
    prepareRuleBeforeCommit();
  }

  /**
   * Cleanup runs before validation so that the stored flag is computed after the removals.
   */
  private void prepareRuleBeforeCommit() {
    // At this time we should do many things:
    //    a. remove all rule variables with all fields empty
    removeEmptyRuleVariables();
    //    b. remove all condition lines if the rule is condition type == always
    if (RuleConditionType.TC_ALWAYSTRUE.equals(getOwner().getRuleCondition().getType())) {
      removeAllConditionLines();
    }
    //    c. validate rule and set valid flag as true/false
    saveValidationInfo(true);

  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    // Owners are all the versions the rule belongs to, read through the internal interface.
    return Arrays.asList(InternalMethods.asRuleInternal(getOwner()).getVersions());
  }

  @Override
  public Boolean isValid() {
    RuleValidationInfo validationInfo = getOwner().getValidationInfo();
    // Null means no validation record exists yet; checkIfValid then falls back to computing.
    return validationInfo == null ? null : validationInfo.isValid();
  }

  @Override
  public void saveValidationInfoNow() {
    saveValidationInfo(true);
  }


  @Override
  public void saveValidationInfoLater() {
    _shouldValidate = true;
    // Turns the flag on, overriding an earlier doNotValidateOnCommit, then defers computation to
    // the record's commit callbacks.
    saveValidationInfo(false);
  }

  private void saveValidationInfo(boolean doItNow) {
    if (_shouldValidate) {
      RuleValidationInfo validationInfo = getOwner().getValidationInfo();
      // A missing record is created in the rule's bundle and linked to the rule before its flag is
      // set or deferred.
      if (validationInfo == null) {
        validationInfo = new RuleValidationInfo(getOwner().getBundle());
        validationInfo.setRule(getOwner());
        maybeSetValidationInfo(doItNow, validationInfo);
      }
      else if (!validationInfo.isChanged()) {
        /* If the info is already changed in this bundle, leave it as it is. */
        validationInfo.touch();
        maybeSetValidationInfo(doItNow, validationInfo);
      }
    }
    // Reset even when skipped, so doNotValidateOnCommit suppresses only a single call.
    _shouldValidate = true;
  }

  private void maybeSetValidationInfo(boolean doItNow, RuleValidationInfo validationInfo) {
    if (doItNow) {
      // Valid means computeIsValid returned no error messages.
      validationInfo.setValid(computeIsValid().isEmpty());
    }
    else {
      // RuleValidationInfoImpl then computes the flag in its beforeInsert or beforeUpdate
      // callback.
      asRuleValidationInfoInternal(validationInfo).deferValidationTillCommit();
    }
  }

  @Override
  public void doNotValidateOnCommit() {
    _shouldValidate = false;
  }

  private static RuleValidationInfoInternal asRuleValidationInfoInternal(RuleValidationInfo bean) {
    return (RuleValidationInfoInternal) ((InstantiableEntityFriendAccess) RuleValidationInfoInternalAccess.FRIEND_ACCESSOR.access())
        .getInternalInterface(bean);
  }

  @Override
  public List<String> computeIsValid() {
    BizRulesLoggerCategory.BIZRULES_VALIDATION.debug(VALIDATION_DEBUG_MESSAGE);
    List<String> errors = new ArrayList<>();
    RuleContextDefinitionKey ruleContextDefinitionKey = getOwner().getRuleContextDefinitionKey();
    // Without a context definition key nothing else can be checked, so the result is that single
    // error message.
    if (ruleContextDefinitionKey == null) {
      errors = Collections.singletonList(DisplayKey.get("BizRules.Validation.Error.MissingContextDefinitionKey"));
    }
    else {
      RuleContextDefinitionProvider contextDefinitionProvider = RuleContextDefinitionProviders.forKey(ruleContextDefinitionKey);
      //Validate Variables if any exist
      if (errors.isEmpty()) {
        for (RuleVariable ruleVariable : getOwner().getOrderedRuleVariables()) {
          // Each variable's result replaces errors; the first variable with errors ends validation
          // at once, after logging, so later variables, the condition and the commands are not
          // checked.
          errors = InternalMethods.asRuleVariableInternal(ruleVariable).deepValidate(contextDefinitionProvider);
          if (!errors.isEmpty()) {
            logErrors(errors);
            return errors;
          }
          // A valid variable is added to the provider's context definition, which the condition
          // and command checks below receive.
          addRuleVariableToContextSymbols(contextDefinitionProvider, ruleVariable);
        }
      }
      // Reached only when all variables are valid; this result replaces the empty one left by the
      // variable loop.
      errors = InternalMethods.asRuleConditionInternal(getOwner().getRuleCondition()).deepValidate(contextDefinitionProvider);
      if (errors.isEmpty()) {
        // Commands are checked only if the condition passed; the errors of the first failing
        // command are returned.
        for (RuleCommandDefinition ruleCommandDefinition : getOwner().getOrderedRuleCommandDefinitions()) {
          errors = InternalMethods.asRuleCommandDefinitionInternal(ruleCommandDefinition).deepValidate(contextDefinitionProvider);
          if (!errors.isEmpty())
            break;
        }
      }
    }
    logErrors(errors);
    return errors;
  }

  private void logErrors(List<String> errors) {
    // Logs one error line per message, naming the rule.
    if (!errors.isEmpty()) {
      for (String error : errors) {
        BizRulesLoggerCategory.BIZRULES_VALIDATION.error("Rule {} has validation error: {}", getOwner().getName(), error);
      }
    }
  }

  @Override
  public boolean checkIfValid() {
    // A stored flag takes precedence; only a rule without a validation record is recomputed here,
    // and that result is not stored.
    Boolean isValid = isValid();
    if (isValid != null)
      return isValid;

    return computeIsValid().isEmpty();
  }


  @Override
  public boolean isEditable() {
    List<RuleVersionAware> versions = ImmutableList.copyOf(RuleVersionDependentImpl.getOwners((entity.RuleVersionDependent) getOwner()));
    // Example: no owning versions gives true; one editable version gives true; two versions give
    // false even if both are editable.
    return versions.isEmpty() ||
           versions.size() == 1 && ((RuleVersion) Iterables.getOnlyElement(versions)).isEditable();
  }


  @Override
  public List<RuleCommandDefinition> getOrderedRuleCommandDefinitions() {
    return _ruleCommandDefinitionsBeanArrayList;
  }


  @Override
  public RuleCommandDefinition appendRuleCommandDefinition() {
    // The new definition is created in the rule's bundle and added at the end of the ordered list.
    final RuleCommandDefinition newDef = new RuleCommandDefinition(getOwner().getBundle());
    getOrderedRuleCommandDefinitions().add(newDef);
    return newDef;
  }


  @Override
  public void removeRuleCommandDefinition(RuleCommandDefinition def) {
    getOrderedRuleCommandDefinitions().remove(def);
  }


  @Override
  public void move(RuleCommandDefinition definition, RuleCommandDefinition otherDefinition) {
    // Both indexes are taken from the current order, and the definition is moved to
    // otherDefinition's index.
    int firstLineNumber = _ruleCommandDefinitionsBeanArrayList.indexOf(definition);
    int secondLineNumber = _ruleCommandDefinitionsBeanArrayList.indexOf(otherDefinition);
    _ruleCommandDefinitionsBeanArrayList.move(firstLineNumber, secondLineNumber);
  }

  @Override
  public List<RuleVariable> getOrderedRuleVariables() {
    return _ruleVariablesBeanArrayList;
  }

  @Override
  public RuleVariable appendRuleVariable() {
    final RuleVariable newDef = new RuleVariable(getOwner().getBundle());
    getOrderedRuleVariables().add(newDef);
    return newDef;
  }

  @Override
  public void removeRuleVariable(RuleVariable def) {
    getOrderedRuleVariables().remove(def);
  }

  @Override
  public void removeEmptyRuleVariables() {
    // Only variables whose fields are all empty are removed, each together with its expression.
    getOrderedRuleVariables().stream().filter(RuleVariable::isAllFieldsEmpty).forEach(RuleVariable::removeAndCascade);
  }

  @Override
  public void removeAllConditionLines() {
    // Each condition line removes its operands along with itself.
    InternalMethods.asRuleInternal(getOwner()).getRuleCondition().getOrderedRuleConditionLines().forEach(RuleConditionLine::removeAndCascade);
  }

  private void addRuleVariableToContextSymbols(RuleContextDefinitionProvider contextDefinitionProvider, RuleVariable ruleVariable) {
    // The variable is registered by public ID and name, with a type derived from its expression
    // against the same context definition.
    contextDefinitionProvider.get().addVariable(ruleVariable.getPublicID(), ruleVariable.getName(),
                                                InternalMethods.asRuleVariableInternal(ruleVariable).getExpressionType(ruleVariable.getExpression(), contextDefinitionProvider.get()));
  }

  /**
   * Logged at debug level each time computeIsValid runs.
   */
  public static final String VALIDATION_DEBUG_MESSAGE = "Computing validation bit for rule";
}
