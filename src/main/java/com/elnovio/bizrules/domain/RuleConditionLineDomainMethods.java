package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import entity.RuleConditionLine;

/**
 * Domain-visible methods of a rule condition line. The first-line checks compare against the
 * condition's ordered line lists, so list order decides which line is first.
 */
@EntityInterface(InterfaceVisibility.DOMAIN)
public interface RuleConditionLineDomainMethods {

  /**
   * <p>
   * Indicates whether this is the first line.
   * </p>
   *
   * @return true if this is the first line.
   */
  boolean isFirstLine();

  /**
   * <p>
   * Indicates whether this is the first non-empty line.
   * </p>
   *
   * @return true if this is the first non-empty line.
   */
  boolean isFirstNonEmptyLine();

  /**
   * <p>
   * Indicates whether this line equals the given line.
   * </p>
   *
   * @param other      The other line.
   * @return           true if the two lines have equal data.
   */
  boolean equalsTo(RuleConditionLine other);
}
