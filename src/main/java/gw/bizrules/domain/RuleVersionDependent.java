/*
 * Entity interface, marked internal, for types that expose their RuleVersionAware owners through
 * getOwners.
 */
package gw.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import entity.RuleVersionAware;

@EntityInterface(InterfaceVisibility.INTERNAL)
public interface RuleVersionDependent
{
  Iterable<? extends RuleVersionAware> getOwners();
}
