// Stand-in for the host platform, not module code: the platform entity interface of effective-dated branches.
package entity;

import gw.pl.persistence.type.EntityTypeReference;

/**
 * A branch of effective-dated data; no entity of this stand-in is one.
 */
public interface EffDatedBranch extends KeyableBean {

  EntityTypeReference<EffDatedBranch> TYPE = new EntityTypeReference<>(EffDatedBranch.class);
}
