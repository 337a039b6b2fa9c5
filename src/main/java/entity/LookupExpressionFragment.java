/*
 * A condition expression fragment that stores a lookup expression string and a link to a rule
 * lookup request definition, on top of what ConditionExpressionFragment holds. Each constructor
 * builds a domain helper and a Gosu text builder for this bean and registers both with delegates.
 * The two protected overrides hand these helpers to the base class, and validating the lookup
 * expression goes to the text builder rather than the domain helper.
 */
package entity;

import com.elnovio._generated.entity.LookupExpressionFragmentInternal;
import com.elnovio.bizrules.codegenerator.LookupExpressionFragmentGosuTextBuilder;
import com.elnovio.bizrules.domain.LookupExpressionFragmentImpl;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;
import gw.plugin.lookup.LookupMetadata;

import java.util.Map;

/**
 * A value looked up in a lookup table, with the nested condition on its parameters.
 */
public class LookupExpressionFragment extends ConditionExpressionFragment implements LookupExpressionFragmentInternal {

  public static final EntityTypeReference<LookupExpressionFragment> TYPE =
      new EntityTypeReference<>(LookupExpressionFragment.class);
  /**
   * setLookupExpression stores the text without checking it; validation is a separate call,
   * validateLookupExpression below.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> LOOKUPEXPRESSION_PROP =
      TYPE.column("LookupExpression", String.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULELOOKUPREQUESTDEF_PROP =
      TYPE.link("RuleLookupRequestDef", RuleLookupRequestDef.class);

  private final LookupExpressionFragmentImpl _impl;
  private final LookupExpressionFragmentGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public LookupExpressionFragment() {
    super();
    _impl = new LookupExpressionFragmentImpl(this);
    _gosuTextBuilder = new LookupExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public LookupExpressionFragment(Bundle bundle) {
    super(bundle);
    _impl = new LookupExpressionFragmentImpl(this);
    _gosuTextBuilder = new LookupExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  /**
   * The covariant return type gives base-class callers the lookup-specific helper without a cast.
   */
  @Override
  protected LookupExpressionFragmentImpl getExpressionFragmentImpl() {
    return _impl;
  }

  @Override
  protected LookupExpressionFragmentGosuTextBuilder getGosuTextBuilder() {
    return _gosuTextBuilder;
  }

  public String getLookupExpression() {
    return (String) getFieldValue(LOOKUPEXPRESSION_PROP.get());
  }

  public void setLookupExpression(String value) {
    setFieldValue(LOOKUPEXPRESSION_PROP.get(), value);
  }

  public RuleLookupRequestDef getRuleLookupRequestDef() {
    return (RuleLookupRequestDef) getFieldValue(RULELOOKUPREQUESTDEF_PROP.get());
  }

  public void setRuleLookupRequestDef(RuleLookupRequestDef value) {
    setFieldValue(RULELOOKUPREQUESTDEF_PROP.get(), value);
  }

  /**
   * Takes the request definition and lookup metadata as arguments instead of reading the stored
   * link, so a caller can check an expression against a definition before linking it. The text
   * builder produces the result, a map from each String key to an array of Strings.
   */
  @Override
  public Map<String, String[]> validateLookupExpression(RuleContextDefinitionProvider ruleContext,
      RuleLookupRequestDef ruleLookupRequestDef,
      LookupMetadata lookupMetadata) {
    return _gosuTextBuilder.validateLookupExpression(ruleContext, ruleLookupRequestDef, lookupMetadata);
  }
}
