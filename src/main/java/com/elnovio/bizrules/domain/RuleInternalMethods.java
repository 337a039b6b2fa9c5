/*
 * Internal rule operations for controlling when validation runs and whether its result is stored
 * or only computed.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import java.util.List;

@EntityInterface(InterfaceVisibility.INTERNAL)
public interface RuleInternalMethods {

  void saveValidationInfoNow();

  void saveValidationInfoLater();

  void doNotValidateOnCommit();

  List<String> computeIsValid();

  boolean checkIfValid();

}
