package entity;

import com.elnovio.bizrules.domain.ConditionExpressionFragmentDomainMethods;
import com.elnovio.bizrules.domain.ConditionExpressionFragmentImpl;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.lang.reflect.IType;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * An expression that holds a nested condition over the elements of a collection.
 */
public abstract class ConditionExpressionFragment extends ExpressionFragment
    implements ConditionExpressionFragmentDomainMethods {

  public static final EntityTypeReference<ConditionExpressionFragment> TYPE =
      new EntityTypeReference<>(ConditionExpressionFragment.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> ADDITIONALSYMBOLNAME_PROP =
      TYPE.column("AdditionalSymbolName", String.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULECONDITION_PROP =
      TYPE.link("RuleCondition", RuleCondition.class);

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  protected ConditionExpressionFragment() {
    super();
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  protected ConditionExpressionFragment(Bundle bundle) {
    super(bundle);
  }

  /** The delegate of the concrete fragment type. */
  @Override
  protected abstract ConditionExpressionFragmentImpl<?> getExpressionFragmentImpl();

  public String getAdditionalSymbolName() {
    return (String) getFieldValue(ADDITIONALSYMBOLNAME_PROP.get());
  }

  public void setAdditionalSymbolName(String value) {
    setFieldValue(ADDITIONALSYMBOLNAME_PROP.get(), value);
  }

  public RuleCondition getRuleCondition() {
    return (RuleCondition) getFieldValue(RULECONDITION_PROP.get());
  }

  public void setRuleCondition(RuleCondition value) {
    setFieldValue(RULECONDITION_PROP.get(), value);
  }

  @Override
  public void setAdditionalSymbolType(IType type) {
    getExpressionFragmentImpl().setAdditionalSymbolType(type);
  }

  @Override
  public IType getAdditionalSymbolType() {
    return getExpressionFragmentImpl().getAdditionalSymbolType();
  }

  @Override
  public void updateAdditionalSymbolBasedOnType(
      IType elementType, RuleContextDefinitionProvider runtimeContextProvider) {
    getExpressionFragmentImpl().updateAdditionalSymbolBasedOnType(elementType, runtimeContextProvider);
  }

  @Override
  public void ensureNoSymbolConflicts(RuleContextDefinitionProvider runtimeContextProvider) {
    getExpressionFragmentImpl().ensureNoSymbolConflicts(runtimeContextProvider);
  }
}
