// Stand-in for the host application, not module code: the business object its rules look at.
package entity;

import gw.entity.IColumnPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import com.elnovio.pl.persistence.code.BeanBase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * An insurance policy of the host application: the one business object its rules are written against. An entity
 * whose number, state and premium are stored columns; its claims are held by the bean only.
 */
public class Policy extends BeanBase {
  public static final EntityTypeReference<Policy> TYPE = new EntityTypeReference<>(Policy.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> POLICYNUMBER_PROP =
      TYPE.column("PolicyNumber", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> STATE_PROP = TYPE.column("State", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> PREMIUM_PROP =
      TYPE.column("Premium", BigDecimal.class);

  private final List<BigDecimal> _claims = new ArrayList<>();

  /** A new policy in the thread's current bundle (or in none). */
  public Policy(String policyNumber, String state, BigDecimal premium) {
    super();
    setFieldValue(POLICYNUMBER_PROP.get(), policyNumber);
    setFieldValue(STATE_PROP.get(), state);
    setFieldValue(PREMIUM_PROP.get(), premium);
  }

  public Policy(Bundle bundle) {
    super(bundle);
  }

  public String getPolicyNumber() {
    return (String) getFieldValue(POLICYNUMBER_PROP.get());
  }

  public String getState() {
    return (String) getFieldValue(STATE_PROP.get());
  }

  public BigDecimal getPremium() {
    return (BigDecimal) getFieldValue(PREMIUM_PROP.get());
  }

  public void setPremium(BigDecimal value) {
    setFieldValue(PREMIUM_PROP.get(), value);
  }

  /** The amounts of the claims made on the policy (modifiable). */
  public List<BigDecimal> getClaims() {
    return _claims;
  }

  @Override
  public String getDisplayName() {
    return "Policy " + getPolicyNumber();
  }

  @Override
  public String toString() {
    return getDisplayName();
  }
}
