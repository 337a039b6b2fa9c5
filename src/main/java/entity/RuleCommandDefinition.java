/*
 * One action of a rule, holding a link to its Rule, an OrderNumber, an action type key and an
 * array of parameters. Each constructor builds three helpers for this bean and registers them with
 * delegates. The domain helper answers display texts, cascading removal and owners, and the
 * rule-version helper takes every lifecycle hook and public-id assignment. The Gosu text builder
 * answers text, validation, visiting and expression types, while getBean returns the bean itself.
 */
package entity;

import com.elnovio._generated.entity.RuleCommandDefinitionInternal;
import com.elnovio.bizrules.codegenerator.RuleCommandDefinitionGosuTextBuilder;
import com.elnovio.bizrules.codegenerator.RuleGraphVisitor;
import com.elnovio.bizrules.domain.RuleCommandDefinitionDomainMethods;
import com.elnovio.bizrules.domain.RuleCommandDefinitionImpl;
import com.elnovio.bizrules.domain.RulesCascadingRemovable;
import com.elnovio.bizrules.management.RuleVersionDependentImpl;
import com.elnovio.pl.persistence.code.BeanBase;
import com.google.common.collect.Multimap;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.entity.IArrayPropertyInfo;
import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.lang.reflect.IType;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;
import java.util.Map;

import typekey.RuleActionKey;

/**
 * One action of a rule, with its parameters.
 */
public class RuleCommandDefinition extends BeanBase implements RuleVersionDependent, RuleCommandDefinitionDomainMethods,
    RulesCascadingRemovable, RuleCommandDefinitionInternal {

  public static final EntityTypeReference<RuleCommandDefinition> TYPE =
      new EntityTypeReference<>(RuleCommandDefinition.class);
  /**
   * This is the back link named by Rule.RULECOMMANDDEFINITIONS_PROP, so its value decides which
   * rule's array holds this action.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULE_PROP =
      TYPE.link("Rule", Rule.class);
  /**
   * Typed as Integer rather than int, so it can read as null; setOrderNumber stores any value
   * without checking sibling actions.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> ORDERNUMBER_PROP =
      TYPE.column("OrderNumber", Integer.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> RULEACTIONKEY_PROP =
      TYPE.column("RuleActionKey", RuleActionKey.class);
  /**
   * Parameters link back through their own RuleCommandDefinition property; this class adds
   * parameters only through addToRuleCommandParameters and offers no method to remove them.
   */
  public static final EntityPropertyInfoReference<IArrayPropertyInfo> RULECOMMANDPARAMETERS_PROP =
      TYPE.array("RuleCommandParameters", RuleCommandParameter.class, "RuleCommandDefinition");

  private final RuleCommandDefinitionImpl _ruleCommandDefinitionImpl;
  private final RuleVersionDependentImpl<RuleCommandDefinition> _ruleVersionDependentImpl;
  private final RuleCommandDefinitionGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleCommandDefinition() {
    super();
    _ruleCommandDefinitionImpl = new RuleCommandDefinitionImpl(this);
    _ruleVersionDependentImpl = new RuleVersionDependentImpl<>(this);
    _gosuTextBuilder = new RuleCommandDefinitionGosuTextBuilder(this);
    // All three helpers are built, each holding this bean, before delegates runs; the order is the
    // same in both constructors.
    delegates(_ruleCommandDefinitionImpl, _ruleVersionDependentImpl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleCommandDefinition(Bundle bundle) {
    super(bundle);
    _ruleCommandDefinitionImpl = new RuleCommandDefinitionImpl(this);
    _ruleVersionDependentImpl = new RuleVersionDependentImpl<>(this);
    _gosuTextBuilder = new RuleCommandDefinitionGosuTextBuilder(this);
    delegates(_ruleCommandDefinitionImpl, _ruleVersionDependentImpl, _gosuTextBuilder);
  }

  public Rule getRule() {
    return (Rule) getFieldValue(RULE_PROP.get());
  }

  public void setRule(Rule value) {
    setFieldValue(RULE_PROP.get(), value);
  }

  public Integer getOrderNumber() {
    return (Integer) getFieldValue(ORDERNUMBER_PROP.get());
  }

  public void setOrderNumber(Integer value) {
    setFieldValue(ORDERNUMBER_PROP.get(), value);
  }

  public RuleActionKey getRuleActionKey() {
    return (RuleActionKey) getFieldValue(RULEACTIONKEY_PROP.get());
  }

  public void setRuleActionKey(RuleActionKey value) {
    setFieldValue(RULEACTIONKEY_PROP.get(), value);
  }

  public RuleCommandParameter[] getRuleCommandParameters() {
    return getArray(RULECOMMANDPARAMETERS_PROP.get());
  }

  /**
   * Goes through addToArray on the bean rather than setting the parameter's link directly.
   */
  public void addToRuleCommandParameters(RuleCommandParameter element) {
    addToArray(RULECOMMANDPARAMETERS_PROP.get(), element);
  }

  /**
   * Returns this, so a caller holding the action through an interface can reach the concrete
   * entity without a cast.
   */
  @Override
  public RuleCommandDefinition getBean() {
    return this;
  }

  @Override
  public Map<String, String> parameterDisplayTexts() {
    return _ruleCommandDefinitionImpl.parameterDisplayTexts();
  }

  /**
   * Removal with cascade goes to the domain helper, not to the text builder or the rule-version
   * helper.
   */
  @Override
  public void removeAndCascade() {
    _ruleCommandDefinitionImpl.removeAndCascade();
  }

  /**
   * Owners come from the domain helper, while the hooks below use the rule-version helper.
   */
  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return _ruleCommandDefinitionImpl.getOwners();
  }

  @Override
  public void onPreInit() {
    _ruleVersionDependentImpl.onPreInit();
  }

  @Override
  public void beforeInsert() {
    _ruleVersionDependentImpl.beforeInsert();
  }

  @Override
  public void beforeUpdate() {
    _ruleVersionDependentImpl.beforeUpdate();
  }

  @Override
  public void beforeRemove() {
    _ruleVersionDependentImpl.beforeRemove();
  }

  @Override
  public void assignUniquePublicId() {
    _ruleVersionDependentImpl.assignUniquePublicId();
  }

  @Override
  public String getGosuText() {
    return _gosuTextBuilder.getGosuText();
  }

  @Override
  public String getDisplayText() {
    return _gosuTextBuilder.getDisplayText();
  }

  @Override
  public String getFormattedDisplayText() {
    return _gosuTextBuilder.getFormattedDisplayText();
  }

  /**
   * Takes a condition fragment as context, unlike the other text getters, which take no argument.
   */
  @Override
  public String getHtmlText(ConditionExpressionFragment context) {
    return _gosuTextBuilder.getHtmlText(context);
  }

  /**
   * isEmpty and countsAsEmptyForValidation are two separate calls to the builder.
   */
  @Override
  public boolean isEmpty() {
    return _gosuTextBuilder.isEmpty();
  }

  @Override
  public boolean countsAsEmptyForValidation() {
    return _gosuTextBuilder.countsAsEmptyForValidation();
  }

  /**
   * validate and deepValidate take the same provider and both return string lists from the text
   * builder, which decides what checks each one runs.
   */
  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return _gosuTextBuilder.validate(ruleContextDefinitionProvider);
  }

  @Override
  public List<String> deepValidate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return _gosuTextBuilder.deepValidate(ruleContextDefinitionProvider);
  }

  /**
   * The visitor is passed on unchanged to the text builder.
   */
  @Override
  public void accept(RuleGraphVisitor visitor) {
    _gosuTextBuilder.accept(visitor);
  }

  @Override
  public IType getExpressionType() {
    return _gosuTextBuilder.getExpressionType();
  }

  /**
   * The expression type is set and read on the text builder rather than on a persisted column of
   * this entity.
   */
  @Override
  public void setExpressionType(IType type) {
    _gosuTextBuilder.setExpressionType(type);
  }

  @Override
  public IType getListOrArrayElementType(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return _gosuTextBuilder.getListOrArrayElementType(ruleContextDefinitionProvider);
  }

  /**
   * Returns a Multimap, so one key can carry several values.
   */
  @Override
  public Multimap<String, String> validateCommandDefinition() {
    return _gosuTextBuilder.validateCommandDefinition();
  }
}
