// Stand-in for the host platform, not module code: what a bundle will do with a bean at commit.
package com.elnovio.commons.entity;

/**
 * The status of a bean in its bundle, and the kind of change a commit callback is called for.
 */
public enum BeanStatus {
  INSERT,
  UPDATE,
  DELETE,
  READONLY;

  /** Whether the bean is inserted. */
  public boolean isInsert() {
    return this == INSERT;
  }

  /** Whether the bean is updated. */
  public boolean isUpdate() {
    return this == UPDATE;
  }

  /** Whether the bean is removed. */
  public boolean isDelete() {
    return this == DELETE;
  }

  /** Whether the bean is unchanged (nothing is written for it). */
  public boolean isReadOnly() {
    return this == READONLY;
  }
}
