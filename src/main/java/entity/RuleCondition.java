/*
 * The bean for a rule's condition. It exposes a type column, the rule it belongs to, and two child
 * arrays: its condition lines and its condition expression fragments. None of the rule link or the
 * arrays has a setter here, so lines are added, removed and moved through the domain methods
 * instead. Two helpers built in each constructor do the work. The domain helper handles line
 * ordering and editing, comparison, symbol renaming, cascading removal, owners and the lifecycle
 * hooks. The text builder handles Gosu and display text, emptiness, validation, visitors and
 * typing.
 */
package entity;

import com.elnovio._generated.entity.RuleConditionInternal;
import com.elnovio.bizrules.codegenerator.RuleConditionGosuTextBuilder;
import com.elnovio.bizrules.codegenerator.RuleGraphVisitor;
import com.elnovio.bizrules.domain.RuleConditionDomainMethods;
import com.elnovio.bizrules.domain.RuleConditionImpl;
import com.elnovio.bizrules.domain.RulesCascadingRemovable;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.entity.IArrayPropertyInfo;
import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.lang.reflect.IType;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;

import typekey.RuleConditionType;

/**
 * The condition of a rule (or the nested condition of a condition fragment): an ordered list of lines.
 */
public class RuleCondition extends BeanBase implements RuleVersionDependent, RuleConditionDomainMethods,
    RulesCascadingRemovable, RuleConditionInternal {

  public static final EntityTypeReference<RuleCondition> TYPE = new EntityTypeReference<>(RuleCondition.class);
  /**
   * Type is a typekey column of RuleConditionType.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> TYPE_PROP =
      TYPE.column("Type", RuleConditionType.class);
  /**
   * The third argument names the back-link on the child. RuleConditionLine declares it as its
   * RuleCondition link, which pairs each line with this array.
   */
  public static final EntityPropertyInfoReference<IArrayPropertyInfo> RULECONDITIONLINES_PROP =
      TYPE.array("RuleConditionLines", RuleConditionLine.class, "RuleCondition");
  /**
   * This is a one-to-one link to Rule, with RuleCondition named as the property on the other side.
   * No setter is declared for it in this class.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULE_PROP =
      TYPE.oneToOne("Rule", Rule.class, "RuleCondition");
  public static final EntityPropertyInfoReference<IArrayPropertyInfo> CONDITIONEXPRESSIONFRAGMENTS_PROP =
      TYPE.array("ConditionExpressionFragments", ConditionExpressionFragment.class, "RuleCondition");

  /**
   * Unlike RuleCommandParameter, there is no separate version-dependent helper, so the domain
   * helper also takes the lifecycle hooks.
   */
  private final RuleConditionImpl _ruleConditionImpl;
  private final RuleConditionGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleCondition() {
    super();
    _ruleConditionImpl = new RuleConditionImpl(this);
    _gosuTextBuilder = new RuleConditionGosuTextBuilder(this);
    // Both constructors pass the same two helpers to delegates.
    delegates(_ruleConditionImpl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleCondition(Bundle bundle) {
    super(bundle);
    _ruleConditionImpl = new RuleConditionImpl(this);
    _gosuTextBuilder = new RuleConditionGosuTextBuilder(this);
    delegates(_ruleConditionImpl, _gosuTextBuilder);
  }

  public RuleConditionType getType() {
    return (RuleConditionType) getFieldValue(TYPE_PROP.get());
  }

  public void setType(RuleConditionType value) {
    setFieldValue(TYPE_PROP.get(), value);
  }

  public RuleConditionLine[] getRuleConditionLines() {
    // Returns the raw child array. Callers that need the lines in condition order use
    // getOrderedRuleConditionLines, which the domain helper builds.
    return getArray(RULECONDITIONLINES_PROP.get());
  }

  public Rule getRule() {
    return (Rule) getFieldValue(RULE_PROP.get());
  }

  public ConditionExpressionFragment[] getConditionExpressionFragments() {
    return getArray(CONDITIONEXPRESSIONFRAGMENTS_PROP.get());
  }

  @Override
  public RuleCondition getBean() {
    return this;
  }

  @Override
  public List<RuleConditionLine> getOrderedRuleConditionLines() {
    // Each line stores its position in its OrderNumber column, and the domain helper builds this
    // list from the lines.
    return _ruleConditionImpl.getOrderedRuleConditionLines();
  }

  @Override
  public List<RuleConditionLine> getOrderedNonEmptyRuleConditionLines() {
    // This is the same list with empty lines left out. RuleConditionLine.isFirstNonEmptyLine
    // refers to the first line of this reduced sequence.
    return _ruleConditionImpl.getOrderedNonEmptyRuleConditionLines();
  }

  @Override
  public RuleConditionLine createLineAndInsertAt(int index) {
    // Line insertion, removal and moving all go through the domain helper, so the positions stored
    // on the lines are changed in one place.
    return _ruleConditionImpl.createLineAndInsertAt(index);
  }

  @Override
  public void removeLineAndUpdateLineNumbers(RuleConditionLine line) {
    _ruleConditionImpl.removeLineAndUpdateLineNumbers(line);
  }

  @Override
  public void initializeNewCondition() {
    _ruleConditionImpl.initializeNewCondition();
  }

  @Override
  public void move(RuleConditionLine otherLine, RuleConditionLine targetToShift) {
    _ruleConditionImpl.move(otherLine, targetToShift);
  }

  @Override
  public boolean equalsTo(RuleCondition other) {
    // This compares the conditions through the domain helper. It is separate from Object.equals,
    // which this class does not override.
    return _ruleConditionImpl.equalsTo(other);
  }

  @Override
  public void renameSymbol(RuleContextDefinitionProvider contextDefinitionProvider,
      String oldName,
      String newName,
      boolean stringReferenceAssumed) {
    // All four arguments are passed through unchanged, including whether string references are
    // assumed.
    _ruleConditionImpl.renameSymbol(contextDefinitionProvider, oldName, newName, stringReferenceAssumed);
  }

  @Override
  public void removeAndCascade() {
    // Cascading removal is handled by the domain helper, the same helper that manages the line
    // array.
    _ruleConditionImpl.removeAndCascade();
  }

  @Override
  public void onPreInit() {
    // The lifecycle hooks (pre-init, insert, update, remove and public id) all go to the domain
    // helper.
    _ruleConditionImpl.onPreInit();
  }

  @Override
  public void beforeInsert() {
    _ruleConditionImpl.beforeInsert();
  }

  @Override
  public void beforeUpdate() {
    _ruleConditionImpl.beforeUpdate();
  }

  @Override
  public void beforeRemove() {
    _ruleConditionImpl.beforeRemove();
  }

  @Override
  public void assignUniquePublicId() {
    _ruleConditionImpl.assignUniquePublicId();
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    // Owners are resolved by the domain helper, like every editing operation above.
    return _ruleConditionImpl.getOwners();
  }

  @Override
  public String getGosuText() {
    // Gosu text, display text, HTML text, emptiness, validation, visitor and typing calls from
    // here on are answered by the text builder.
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
    // deepValidate takes the same provider as validate, and both return the builder's list of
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
    // The expression type is held by the text builder, not in any column declared above.
    _gosuTextBuilder.setExpressionType(type);
  }

  @Override
  public IType getListOrArrayElementType(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return _gosuTextBuilder.getListOrArrayElementType(ruleContextDefinitionProvider);
  }
}
