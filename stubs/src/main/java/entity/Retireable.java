// Stand-in for the host platform, not module code: the platform entity interface of retireable beans.
package entity;

import gw.pl.persistence.type.EntityTypeReference;

/**
 * An entity whose beans are retired rather than removed.
 */
public interface Retireable extends KeyableBean {

  EntityTypeReference<Retireable> TYPE = new EntityTypeReference<>(Retireable.class);
}
