package entity;

import gw.pl.persistence.type.EntityTypeReference;

/**
 * A part of a rule version's content (the rule, its condition, fragments, variables, actions, ...): a change to it is
 * a change to the version that owns it.
 */
public interface RuleVersionDependent extends RuleVersionAware {

  EntityTypeReference<RuleVersionDependent> TYPE = new EntityTypeReference<>(RuleVersionDependent.class);
}
