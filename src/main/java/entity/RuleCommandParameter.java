/*
 * The bean for one parameter of a rule action. It stores a link to its command definition, a name
 * column and a link to an expression fragment, and each accessor reads or writes them through the
 * base class's getFieldValue and setFieldValue, keyed by the static property references. Every
 * other method forwards to one of three helpers that each constructor builds around this instance.
 * The domain helper handles cascading removal and owners. The version-dependent helper handles the
 * persistence lifecycle hooks and public ids. The text builder handles Gosu text, display and HTML
 * text, emptiness, validation, visitors and expression typing.
 */
package entity;

import com.elnovio._generated.entity.RuleCommandParameterInternal;
import com.elnovio.bizrules.codegenerator.RuleCommandParameterGosuTextBuilder;
import com.elnovio.bizrules.codegenerator.RuleGraphVisitor;
import com.elnovio.bizrules.domain.RuleCommandParameterDomainMethods;
import com.elnovio.bizrules.domain.RuleCommandParameterImpl;
import com.elnovio.bizrules.domain.RulesCascadingRemovable;
import com.elnovio.bizrules.management.RuleVersionDependentImpl;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.lang.reflect.IType;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;

/**
 * One parameter of a rule action: its name and its value expression.
 */
public class RuleCommandParameter extends BeanBase implements RuleVersionDependent, RuleCommandParameterDomainMethods,
    RulesCascadingRemovable, RuleCommandParameterInternal {

  /**
   * TYPE is the root that every property reference below is built from, and the strings passed to
   * it name the fields that the getters and setters read and write.
   */
  public static final EntityTypeReference<RuleCommandParameter> TYPE =
      new EntityTypeReference<>(RuleCommandParameter.class);
  /**
   * A link reference points to another entity class, while the column reference that follows holds
   * a plain value of the given Java class.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULECOMMANDDEFINITION_PROP =
      TYPE.link("RuleCommandDefinition", RuleCommandDefinition.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> PARAMETERNAME_PROP =
      TYPE.column("ParameterName", String.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> EXPRESSION_PROP =
      TYPE.link("Expression", ExpressionFragment.class);

  /**
   * These helpers are final, built once in each constructor with this bean passed in, and never
   * replaced.
   */
  private final RuleCommandParameterImpl _ruleCommandParameterImpl;
  private final RuleVersionDependentImpl<RuleCommandParameter> _ruleVersionDependentImpl;
  private final RuleCommandParameterGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleCommandParameter() {
    // The helpers are created only after the base constructor returns, so they exist from this
    // point onward.
    super();
    _ruleCommandParameterImpl = new RuleCommandParameterImpl(this);
    _ruleVersionDependentImpl = new RuleVersionDependentImpl<>(this);
    _gosuTextBuilder = new RuleCommandParameterGosuTextBuilder(this);
    // Both constructors hand the same three helpers to delegates, so a helper added to one
    // constructor must also be added to the other.
    delegates(_ruleCommandParameterImpl, _ruleVersionDependentImpl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleCommandParameter(Bundle bundle) {
    super(bundle);
    _ruleCommandParameterImpl = new RuleCommandParameterImpl(this);
    _ruleVersionDependentImpl = new RuleVersionDependentImpl<>(this);
    _gosuTextBuilder = new RuleCommandParameterGosuTextBuilder(this);
    delegates(_ruleCommandParameterImpl, _ruleVersionDependentImpl, _gosuTextBuilder);
  }

  public RuleCommandDefinition getRuleCommandDefinition() {
    // getFieldValue returns Object, so the value is cast to the class that the property reference
    // was declared with.
    return (RuleCommandDefinition) getFieldValue(RULECOMMANDDEFINITION_PROP.get());
  }

  public void setRuleCommandDefinition(RuleCommandDefinition value) {
    setFieldValue(RULECOMMANDDEFINITION_PROP.get(), value);
  }

  public String getParameterName() {
    return (String) getFieldValue(PARAMETERNAME_PROP.get());
  }

  public void setParameterName(String value) {
    setFieldValue(PARAMETERNAME_PROP.get(), value);
  }

  public ExpressionFragment getExpression() {
    return (ExpressionFragment) getFieldValue(EXPRESSION_PROP.get());
  }

  public void setExpression(ExpressionFragment value) {
    setFieldValue(EXPRESSION_PROP.get(), value);
  }

  @Override
  public RuleCommandParameter getBean() {
    // Returns this same object, so code that works through the domain interfaces operates on this
    // bean itself.
    return this;
  }

  @Override
  public void removeAndCascade() {
    // Removal and owner lookup go to the domain helper, not the version-dependent one.
    _ruleCommandParameterImpl.removeAndCascade();
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return _ruleCommandParameterImpl.getOwners();
  }

  @Override
  public void onPreInit() {
    // All five lifecycle hooks (pre-init, insert, update, remove and public id) go to the
    // version-dependent helper. RuleCondition and RuleConditionLine instead route theirs to their
    // own domain helper.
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
    // Text generation, validation and typing from here to the end of the class are all answered by
    // the text builder.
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

  @Override
  public String getHtmlText(ConditionExpressionFragment context) {
    return _gosuTextBuilder.getHtmlText(context);
  }

  @Override
  public boolean isEmpty() {
    return _gosuTextBuilder.isEmpty();
  }

  @Override
  public boolean countsAsEmptyForValidation() {
    return _gosuTextBuilder.countsAsEmptyForValidation();
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return _gosuTextBuilder.validate(ruleContextDefinitionProvider);
  }

  @Override
  public List<String> deepValidate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    // deepValidate has the same signature as validate, and both return the builder's list of
    // message strings.
    return _gosuTextBuilder.deepValidate(ruleContextDefinitionProvider);
  }

  @Override
  public void accept(RuleGraphVisitor visitor) {
    _gosuTextBuilder.accept(visitor);
  }

  @Override
  public IType getExpressionType() {
    return _gosuTextBuilder.getExpressionType();
  }

  @Override
  public void setExpressionType(IType type) {
    // The type is handed to the text builder and is not written with setFieldValue, so it is not
    // one of the property references above.
    _gosuTextBuilder.setExpressionType(type);
  }

  @Override
  public IType getListOrArrayElementType(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return _gosuTextBuilder.getListOrArrayElementType(ruleContextDefinitionProvider);
  }
}
