/*
 * Serves as the abstract base of every kind of rule expression piece stored as a bean, splitting
 * its behaviour between two delegates that each concrete subclass creates and returns. Merging,
 * equality, cascading removal, symbol renaming, lifecycle hooks, public ids and owner lookup go to
 * the ExpressionFragmentImpl. Gosu text, display text, emptiness, validation, visitor traversal
 * and expression typing go to the GosuTextBuilder. Seven one-to-one back-references name the
 * places a fragment can sit: a condition line side, a command parameter, a list join, a filtered
 * iterable join, a sum join or a rule variable.
 */
package entity;

import com.elnovio._generated.entity.ExpressionFragmentInternal;
import com.elnovio.bizrules.codegenerator.GosuTextBuilder;
import com.elnovio.bizrules.codegenerator.RuleGraphVisitor;
import com.elnovio.bizrules.domain.ExpressionFragmentDomainMethods;
import com.elnovio.bizrules.domain.ExpressionFragmentImpl;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.entity.ILinkPropertyInfo;
import gw.lang.reflect.IType;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;

/**
 * A piece of expression in a rule (an operand, a parameter value, a variable's value).
 */
public abstract class ExpressionFragment extends BeanBase implements RuleVersionDependent,
    ExpressionFragmentDomainMethods, ExpressionFragmentInternal {

  /**
   * TYPE must stay above the property references, which are built from it in static initializers
   * that Java runs in textual order.
   */
  public static final EntityTypeReference<ExpressionFragment> TYPE =
      new EntityTypeReference<>(ExpressionFragment.class);
  /**
   * Each oneToOne reference names the owning entity and its foreign key property, here
   * RuleConditionLine.LeftOperand; the key lives on the owner, so the getters below have no
   * setters and a fragment is attached by setting the owner's property.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> INLEFTCONDITION_PROP =
      TYPE.oneToOne("InLeftCondition", RuleConditionLine.class, "LeftOperand");
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> INRIGHTCONDITION_PROP =
      TYPE.oneToOne("InRightCondition", RuleConditionLine.class, "RightOperand");
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> INCOMMANDPARAMETER_PROP =
      TYPE.oneToOne("InCommandParameter", RuleCommandParameter.class, "Expression");
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> INLISTEXPRESSIONFRAGMENTJOIN_PROP =
      TYPE.oneToOne("InListExpressionFragmentJoin", ListExpressionFragmentJoin.class, "ExpressionFragment");
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> INFILTEREDITERABLEEXPRESSIONFRAGMENT_PROP =
      TYPE.oneToOne("InFilteredIterableExpressionFragment", FilteredIterableExpressionFragmentJoin.class,
          "IterableExpression");
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> INSUMEXPRESSIONFRAGMENT_PROP =
      TYPE.oneToOne("InSumExpressionFragment", SumExpressionFragmentJoin.class, "NumericTransformExpression");
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> INRULEVARIABLE_PROP =
      TYPE.oneToOne("InRuleVariable", RuleVariable.class, "Expression");

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  protected ExpressionFragment() {
    super();
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  protected ExpressionFragment(Bundle bundle) {
    super(bundle);
  }

  /** The delegate of the concrete fragment type. */
  protected abstract ExpressionFragmentImpl<?> getExpressionFragmentImpl();

  /** The delegate of the concrete fragment type. */
  protected abstract GosuTextBuilder<?> getGosuTextBuilder();

  /**
   * Returns the condition line whose LeftOperand refers to this fragment, found through the
   * back-reference; getInRightCondition does the same for RightOperand.
   */
  public RuleConditionLine getInLeftCondition() {
    return (RuleConditionLine) getFieldValue(INLEFTCONDITION_PROP.get());
  }

  public RuleConditionLine getInRightCondition() {
    return (RuleConditionLine) getFieldValue(INRIGHTCONDITION_PROP.get());
  }

  public RuleCommandParameter getInCommandParameter() {
    return (RuleCommandParameter) getFieldValue(INCOMMANDPARAMETER_PROP.get());
  }

  public ListExpressionFragmentJoin getInListExpressionFragmentJoin() {
    return (ListExpressionFragmentJoin) getFieldValue(INLISTEXPRESSIONFRAGMENTJOIN_PROP.get());
  }

  public FilteredIterableExpressionFragmentJoin getInFilteredIterableExpressionFragment() {
    return (FilteredIterableExpressionFragmentJoin) getFieldValue(INFILTEREDITERABLEEXPRESSIONFRAGMENT_PROP.get());
  }

  public SumExpressionFragmentJoin getInSumExpressionFragment() {
    return (SumExpressionFragmentJoin) getFieldValue(INSUMEXPRESSIONFRAGMENT_PROP.get());
  }

  public RuleVariable getInRuleVariable() {
    return (RuleVariable) getFieldValue(INRULEVARIABLE_PROP.get());
  }

  /**
   * Returns this fragment itself, so code that holds it only through one of the implemented
   * interfaces can get back to the KeyableBean.
   */
  @Override
  public KeyableBean getBean() {
    return this;
  }

  /**
   * Every domain method from here through getOwners calls getExpressionFragmentImpl() each time,
   * so the subclass's own delegate is used; in the subclasses shown that delegate is assigned only
   * after super() returns, so these methods rely on construction having finished.
   */
  @Override
  public ExpressionFragment mergeOrReplace(ExpressionFragment otherFrag) {
    return getExpressionFragmentImpl().mergeOrReplace(otherFrag);
  }

  @Override
  public boolean equalsTo(ExpressionFragment otherFrag) {
    return getExpressionFragmentImpl().equalsTo(otherFrag);
  }

  @Override
  public void removeAndCascade() {
    getExpressionFragmentImpl().removeAndCascade();
  }

  @Override
  public void renameSymbol(RuleContextDefinitionProvider contextDefinitionProvider,
      String oldName,
      String newName,
      boolean stringReferenceAssumed) {
    getExpressionFragmentImpl().renameSymbol(contextDefinitionProvider, oldName, newName, stringReferenceAssumed);
  }

  /**
   * The persistence hooks forward to the domain delegate, so init, insert, update and remove
   * behaviour for each fragment kind is changed in that kind's delegate, not here.
   */
  @Override
  public void onPreInit() {
    getExpressionFragmentImpl().onPreInit();
  }

  @Override
  public void beforeInsert() {
    getExpressionFragmentImpl().beforeInsert();
  }

  @Override
  public void beforeUpdate() {
    getExpressionFragmentImpl().beforeUpdate();
  }

  @Override
  public void beforeRemove() {
    getExpressionFragmentImpl().beforeRemove();
  }

  @Override
  public void assignUniquePublicId() {
    getExpressionFragmentImpl().assignUniquePublicId();
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return getExpressionFragmentImpl().getOwners();
  }

  /**
   * From here to the end every method forwards to the text builder returned by the subclass, which
   * produces the Gosu source, display forms, HTML, validation messages and typing for this
   * fragment.
   */
  @Override
  public String getGosuText() {
    return getGosuTextBuilder().getGosuText();
  }

  @Override
  public String getDisplayText() {
    return getGosuTextBuilder().getDisplayText();
  }

  @Override
  public String getFormattedDisplayText() {
    return getGosuTextBuilder().getFormattedDisplayText();
  }

  /**
   * The given condition fragment is handed to the builder unchanged as the context for the HTML
   * rendering.
   */
  @Override
  public String getHtmlText(ConditionExpressionFragment context) {
    return getGosuTextBuilder().getHtmlText(context);
  }

  @Override
  public boolean isEmpty() {
    return getGosuTextBuilder().isEmpty();
  }

  @Override
  public boolean countsAsEmptyForValidation() {
    return getGosuTextBuilder().countsAsEmptyForValidation();
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return getGosuTextBuilder().validate(ruleContextDefinitionProvider);
  }

  @Override
  public List<String> deepValidate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return getGosuTextBuilder().deepValidate(ruleContextDefinitionProvider);
  }

  @Override
  public void accept(RuleGraphVisitor visitor) {
    getGosuTextBuilder().accept(visitor);
  }

  @Override
  public IType getExpressionType() {
    return getGosuTextBuilder().getExpressionType();
  }

  /**
   * The type is stored through the text builder, so getExpressionType reads back whatever that
   * builder keeps.
   */
  @Override
  public void setExpressionType(IType type) {
    getGosuTextBuilder().setExpressionType(type);
  }

  @Override
  public IType getListOrArrayElementType(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return getGosuTextBuilder().getListOrArrayElementType(ruleContextDefinitionProvider);
  }
}
