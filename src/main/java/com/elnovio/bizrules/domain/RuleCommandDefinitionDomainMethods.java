/*
 * Declares the domain method that maps a rule command's parameter names to the display text of
 * each parameter's expression.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import java.util.Map;

@EntityInterface(InterfaceVisibility.DOMAIN)
public interface RuleCommandDefinitionDomainMethods {
  Map<String, String> parameterDisplayTexts();
}
