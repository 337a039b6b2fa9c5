/*
 * Declares `validateCommandDefinition`, which returns validation messages grouped by key, as an
 * internal entity interface method.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.collect.Multimap;
import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

@EntityInterface(InterfaceVisibility.INTERNAL)
public interface RuleCommandDefinitionValidationMethods
{
  public Multimap<String, String> validateCommandDefinition();
}
