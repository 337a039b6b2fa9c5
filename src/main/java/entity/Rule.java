/*
 * Abstract persisted rule holding a name, a condition link, context and triggering-point type
 * keys, an AvailableToRun flag, update user and system strings, a one-to-one validation record,
 * and arrays of actions, variables and versions. Unlike the other entities here, it uses one
 * RuleImpl helper for everything: ordering, appending, removing and moving actions and variables,
 * validity checks, validation-info timing, owners and every lifecycle hook. The constructors are
 * protected, so rules are only ever created through subclasses, and getSubtype reports a bean's
 * subtype key through its intrinsic type.
 */
package entity;

import com.elnovio._generated.entity.RuleInternal;
import com.elnovio.bizrules.domain.RuleDomainMethods;
import com.elnovio.bizrules.domain.RuleImpl;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IArrayPropertyInfo;
import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;

import typekey.RuleContextDefinitionKey;
import typekey.TriggeringPointKey;

/**
 * A business rule: its condition, variables and actions. Abstract: a host application declares the concrete subtypes.
 */
public abstract class Rule extends BeanBase implements RuleVersionDependent, RuleDomainMethods, RuleInternal {

  /**
   * Declared before the property references that call TYPE, because static fields initialize in
   * textual order.
   */
  public static final EntityTypeReference<Rule> TYPE = new EntityTypeReference<>(Rule.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> NAME_PROP =
      TYPE.column("Name", String.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULECONDITION_PROP =
      TYPE.link("RuleCondition", RuleCondition.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> RULECONTEXTDEFINITIONKEY_PROP =
      TYPE.column("RuleContextDefinitionKey", RuleContextDefinitionKey.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> TRIGGERINGPOINTKEY_PROP =
      TYPE.column("TriggeringPointKey", TriggeringPointKey.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> AVAILABLETORUN_PROP =
      TYPE.column("AvailableToRun", Boolean.class);
  /**
   * One-to-one that names Rule as the property on the validation record's side; this class offers
   * only a getter for it.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> VALIDATIONINFO_PROP =
      TYPE.oneToOne("ValidationInfo", RuleValidationInfo.class, "Rule");
  /**
   * RuleCommandDefinition.RULE_PROP is the Rule link this array names, so an action's Rule value
   * decides whether it belongs to this array.
   */
  public static final EntityPropertyInfoReference<IArrayPropertyInfo> RULECOMMANDDEFINITIONS_PROP =
      TYPE.array("RuleCommandDefinitions", RuleCommandDefinition.class, "Rule");
  public static final EntityPropertyInfoReference<IArrayPropertyInfo> RULEVARIABLES_PROP =
      TYPE.array("RuleVariables", RuleVariable.class, "Rule");
  public static final EntityPropertyInfoReference<IArrayPropertyInfo> VERSIONS_PROP =
      TYPE.array("Versions", RuleVersion.class, "Rule");
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> UPDATEUSERNAME_PROP =
      TYPE.column("UpdateUserName", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> UPDATESYSTEMID_PROP =
      TYPE.column("UpdateSystemId", String.class);

  /**
   * The single helper for this class; it is final and built in each constructor.
   */
  private final RuleImpl<Rule> _ruleImpl;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  protected Rule() {
    super();
    _ruleImpl = new RuleImpl<>(this);
    delegates(_ruleImpl);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  protected Rule(Bundle bundle) {
    super(bundle);
    _ruleImpl = new RuleImpl<>(this);
    delegates(_ruleImpl);
  }

  /** The rule's subtype key in the typelist {@code typekey.Rule}. */
  public typekey.Rule getSubtype() {
    // Casts the intrinsic type's subtype key; a key that is not a typekey.Rule would fail here
    // with a ClassCastException.
    return (typekey.Rule) getIntrinsicType().getSubtypeTypeKey();
  }

  public String getName() {
    return (String) getFieldValue(NAME_PROP.get());
  }

  public void setName(String value) {
    setFieldValue(NAME_PROP.get(), value);
  }

  public RuleCondition getRuleCondition() {
    return (RuleCondition) getFieldValue(RULECONDITION_PROP.get());
  }

  public void setRuleCondition(RuleCondition value) {
    setFieldValue(RULECONDITION_PROP.get(), value);
  }

  public RuleContextDefinitionKey getRuleContextDefinitionKey() {
    return (RuleContextDefinitionKey) getFieldValue(RULECONTEXTDEFINITIONKEY_PROP.get());
  }

  public void setRuleContextDefinitionKey(RuleContextDefinitionKey value) {
    setFieldValue(RULECONTEXTDEFINITIONKEY_PROP.get(), value);
  }

  public TriggeringPointKey getTriggeringPointKey() {
    return (TriggeringPointKey) getFieldValue(TRIGGERINGPOINTKEY_PROP.get());
  }

  public void setTriggeringPointKey(TriggeringPointKey value) {
    setFieldValue(TRIGGERINGPOINTKEY_PROP.get(), value);
  }

  public Boolean isAvailableToRun() {
    return (Boolean) getFieldValue(AVAILABLETORUN_PROP.get());
  }

  public void setAvailableToRun(Boolean value) {
    setFieldValue(AVAILABLETORUN_PROP.get(), value);
  }

  public RuleValidationInfo getValidationInfo() {
    return (RuleValidationInfo) getFieldValue(VALIDATIONINFO_PROP.get());
  }

  /**
   * The three array getters return raw arrays from the bean with no ordering applied here;
   * getOrderedRuleCommandDefinitions and getOrderedRuleVariables give ordered views.
   */
  public RuleCommandDefinition[] getRuleCommandDefinitions() {
    return getArray(RULECOMMANDDEFINITIONS_PROP.get());
  }

  public RuleVariable[] getRuleVariables() {
    return getArray(RULEVARIABLES_PROP.get());
  }

  public RuleVersion[] getVersions() {
    return getArray(VERSIONS_PROP.get());
  }

  public String getUpdateUserName() {
    return (String) getFieldValue(UPDATEUSERNAME_PROP.get());
  }

  public void setUpdateUserName(String value) {
    setFieldValue(UPDATEUSERNAME_PROP.get(), value);
  }

  public String getUpdateSystemId() {
    return (String) getFieldValue(UPDATESYSTEMID_PROP.get());
  }

  public void setUpdateSystemId(String value) {
    setFieldValue(UPDATESYSTEMID_PROP.get(), value);
  }

  /**
   * isEditable returns a primitive boolean answered by RuleImpl; the setters above write their
   * fields directly and do not consult it.
   */
  @Override
  public boolean isEditable() {
    return _ruleImpl.isEditable();
  }

  @Override
  public List<RuleCommandDefinition> getOrderedRuleCommandDefinitions() {
    return _ruleImpl.getOrderedRuleCommandDefinitions();
  }

  /**
   * Returns the appended action, so the caller can set its fields.
   */
  @Override
  public RuleCommandDefinition appendRuleCommandDefinition() {
    return _ruleImpl.appendRuleCommandDefinition();
  }

  @Override
  public void removeRuleCommandDefinition(RuleCommandDefinition def) {
    _ruleImpl.removeRuleCommandDefinition(def);
  }

  /**
   * isValid returns a boxed Boolean, computeIsValid a list of strings and checkIfValid a primitive
   * boolean; RuleImpl answers all three.
   */
  @Override
  public Boolean isValid() {
    return _ruleImpl.isValid();
  }

  /**
   * Moves one action relative to another; RuleCommandDefinition carries an OrderNumber column,
   * which is the only position field shown for actions.
   */
  @Override
  public void move(RuleCommandDefinition definition, RuleCommandDefinition otherDefinition) {
    _ruleImpl.move(definition, otherDefinition);
  }

  @Override
  public List<RuleVariable> getOrderedRuleVariables() {
    return _ruleImpl.getOrderedRuleVariables();
  }

  @Override
  public RuleVariable appendRuleVariable() {
    return _ruleImpl.appendRuleVariable();
  }

  @Override
  public void removeRuleVariable(RuleVariable def) {
    _ruleImpl.removeRuleVariable(def);
  }

  @Override
  public void removeEmptyRuleVariables() {
    _ruleImpl.removeEmptyRuleVariables();
  }

  @Override
  public void removeAllConditionLines() {
    _ruleImpl.removeAllConditionLines();
  }

  /**
   * The Now and Later variants differ only inside RuleImpl; this class forwards both unchanged, as
   * it does doNotValidateOnCommit.
   */
  @Override
  public void saveValidationInfoNow() {
    _ruleImpl.saveValidationInfoNow();
  }

  @Override
  public void saveValidationInfoLater() {
    _ruleImpl.saveValidationInfoLater();
  }

  @Override
  public void doNotValidateOnCommit() {
    _ruleImpl.doNotValidateOnCommit();
  }

  @Override
  public List<String> computeIsValid() {
    return _ruleImpl.computeIsValid();
  }

  @Override
  public boolean checkIfValid() {
    return _ruleImpl.checkIfValid();
  }

  /**
   * Lifecycle hooks go to the same RuleImpl as the domain methods, not to a separate rule-version
   * helper as in the other entities.
   */
  @Override
  public void onPreInit() {
    _ruleImpl.onPreInit();
  }

  @Override
  public void beforeInsert() {
    _ruleImpl.beforeInsert();
  }

  @Override
  public void beforeUpdate() {
    _ruleImpl.beforeUpdate();
  }

  @Override
  public void beforeRemove() {
    _ruleImpl.beforeRemove();
  }

  @Override
  public void assignUniquePublicId() {
    _ruleImpl.assignUniquePublicId();
  }

  /**
   * Owners also come from RuleImpl.
   */
  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return _ruleImpl.getOwners();
  }
}
