// Stand-in for the host application, not module code: the business object its rules look at.
package hostapp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * An insurance policy of the host application: the one business object its rules are written against.
 */
public class Policy {
  private final String _policyNumber;
  private final String _state;
  private final BigDecimal _premium;
  private final List<BigDecimal> _claims = new ArrayList<>();

  public Policy(String policyNumber, String state, BigDecimal premium) {
    _policyNumber = policyNumber;
    _state = state;
    _premium = premium;
  }

  public String getPolicyNumber() {
    return _policyNumber;
  }

  public String getState() {
    return _state;
  }

  public BigDecimal getPremium() {
    return _premium;
  }

  /** The amounts of the claims made on the policy (modifiable). */
  public List<BigDecimal> getClaims() {
    return _claims;
  }

  @Override
  public String toString() {
    return "Policy " + _policyNumber;
  }
}
