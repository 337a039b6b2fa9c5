/*
 * Lets a domain entity remove itself together with the entities it holds.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

@EntityInterface(InterfaceVisibility.DOMAIN)
public interface RulesCascadingRemovable {
    void removeAndCascade();
}
