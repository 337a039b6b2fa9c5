// Stand-in for the host application, not module code: the business object its rules look at.
package hostapp;

import java.math.BigDecimal;

/**
 * An insurance policy of the host application: the one business object its rules are written against.
 */
public class Policy {
  private final String _policyNumber;
  private final String _state;
  private final BigDecimal _premium;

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

  @Override
  public String toString() {
    return "Policy " + _policyNumber;
  }
}
