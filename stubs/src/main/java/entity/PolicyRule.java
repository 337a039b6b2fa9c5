// Stand-in for the host application, not module code: its concrete rule subtype entity.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * The host application's kind of rule: rules about policies. It adds no properties of its own.
 */
public class PolicyRule extends Rule {
  public static final EntityTypeReference<PolicyRule> TYPE = new EntityTypeReference<>(PolicyRule.class);

  public PolicyRule() {
    super();
  }

  public PolicyRule(Bundle bundle) {
    super(bundle);
  }
}
