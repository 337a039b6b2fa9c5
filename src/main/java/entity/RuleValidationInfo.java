package entity;

import com.elnovio._generated.entity.RuleValidationInfoInternal;
import com.elnovio.bizrules.domain.RuleValidationInfoImpl;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * Whether a rule was valid when last saved.
 */
public class RuleValidationInfo extends BeanBase implements RuleValidationInfoInternal {

  public static final EntityTypeReference<RuleValidationInfo> TYPE =
      new EntityTypeReference<>(RuleValidationInfo.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULE_PROP =
      TYPE.link("Rule", Rule.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> VALID_PROP =
      TYPE.column("Valid", Boolean.class);

  private final RuleValidationInfoImpl _ruleValidationInfoImpl;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleValidationInfo() {
    super();
    _ruleValidationInfoImpl = new RuleValidationInfoImpl(this);
    delegates(_ruleValidationInfoImpl);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleValidationInfo(Bundle bundle) {
    super(bundle);
    _ruleValidationInfoImpl = new RuleValidationInfoImpl(this);
    delegates(_ruleValidationInfoImpl);
  }

  public Rule getRule() {
    return (Rule) getFieldValue(RULE_PROP.get());
  }

  public void setRule(Rule value) {
    setFieldValue(RULE_PROP.get(), value);
  }

  public Boolean isValid() {
    return (Boolean) getFieldValue(VALID_PROP.get());
  }

  public void setValid(Boolean value) {
    setFieldValue(VALID_PROP.get(), value);
  }

  @Override
  public void beforeUpdate() {
    _ruleValidationInfoImpl.beforeUpdate();
  }

  @Override
  public void beforeInsert() {
    _ruleValidationInfoImpl.beforeInsert();
  }

  @Override
  public void afterDatabaseWrite() {
    _ruleValidationInfoImpl.afterDatabaseWrite();
  }

  @Override
  public void deferValidationTillCommit() {
    _ruleValidationInfoImpl.deferValidationTillCommit();
  }
}
