package com.elnovio._generated.entity;

import com.elnovio.bizrules.domain.RuleExportImportTaskDomainMethods;

import entity.RuleData;

import gw.pl.persistence.core.Key;

/**
 * The internal view of a RuleExportImportTask: the batch process and the data link.
 */
public interface RuleExportImportTaskInternal extends RuleExportImportTaskDomainMethods {

  Long getBatchProcessID();
  RuleData getRuleData();
  void setRuleData(RuleData value);
  Key getRuleDataID();
  void setRuleType(typekey.Rule value);
}
