package entity;

import gw.pl.persistence.type.EntityTypeReference;

/**
 * An entity that belongs to the versioned content of a rule: a rule version itself, or (through
 * {@link RuleVersionDependent}) a part of one.
 */
public interface RuleVersionAware extends KeyableBean {

  EntityTypeReference<RuleVersionAware> TYPE = new EntityTypeReference<>(RuleVersionAware.class);
}
