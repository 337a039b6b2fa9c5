/*
 * Declares an internal entity interface that combines the pre-init, insert, update and remove
 * callbacks with one extra method for assigning a unique public ID.
 */
package com.elnovio.bizrules.management;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;
import com.elnovio.pl.system.bundle.InsertCallback;
import com.elnovio.pl.system.bundle.RemoveCallback;
import com.elnovio.pl.system.bundle.UpdateCallback;
import com.elnovio.pl.system.entity.PreInitCallback;

@EntityInterface(InterfaceVisibility.INTERNAL)
public interface RuleVersionAwareInternal extends PreInitCallback, UpdateCallback, InsertCallback, RemoveCallback
{
  public void assignUniquePublicId();
}
