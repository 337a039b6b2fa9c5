/*
 * Before-upgrade step that replaces the ruleversiontype column of the RuleExportImportTask table
 * with a ruletype column. It acts only when the table exists and has no ruletype column. It then
 * creates the column, sets every row to the type key of the version controller's rule type, and
 * drops ruleversiontype if that column is present. Once ruletype exists, a later run changes
 * nothing.
 */
package com.elnovio.bizrules.system.database.upgrade.trigger;

import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.pl.system.database.metadata.TableMetadata;

import entity.RuleExportImportTask;

import gw.api.database.upgrade.before.BeforeUpgradeVersionTrigger;
import gw.api.database.upgrade.before.IBeforeUpgradeColumn;
import gw.api.database.upgrade.before.IBeforeUpgradeTable;
import gw.api.database.upgrade.before.IBeforeUpgradeUpdateBuilder;

public class AddRuleTypeToRuleExportImportTaskTrigger extends BeforeUpgradeVersionTrigger {

  public AddRuleTypeToRuleExportImportTaskTrigger(int minorVersionWhenTriggerIsApplicable) {
    super(minorVersionWhenTriggerIsApplicable);
  }

  @Override
  public void execute() {

    IBeforeUpgradeTable expImpTaskTable = getTable(TableMetadata.getTableName(RuleExportImportTask.TYPE.get()));

    if (expImpTaskTable.exists()) {

      IBeforeUpgradeColumn ruleTypeColumn = expImpTaskTable.getColumn(TableMetadata.getColumnName(RuleExportImportTask.RULETYPE_PROP.get()));

      // The new column's existence is the only guard, so the row update and the drop run at most
      // once per database.
      if(!ruleTypeColumn.exists()) {

        // The key is resolved before any schema change, so a failure here leaves the table
        // untouched.
        Integer singleUseCaseRuleTypeTypeKey = getTypeKeyID(getVersionController().getRuleType());

        // Add ruletype column
        ruleTypeColumn.create();

        // Update all records to RuleType Single Use Case
        IBeforeUpgradeUpdateBuilder update = expImpTaskTable.update();
        // The update has no condition, so every existing row gets the same key.
        update.set(ruleTypeColumn, singleUseCaseRuleTypeTypeKey);
        update.execute();

        // Drop the ruleVersionType Column
        IBeforeUpgradeColumn ruleVersionTypeColumn = expImpTaskTable.getColumn("ruleversiontype");
        if( ruleVersionTypeColumn.exists() ) {
          ruleVersionTypeColumn.drop();
        }
      }
    }
  }

  @Override
  public boolean hasVersionCheck() {
    return false;
  }

  @Override
  public String getDescription() {
    return null;
  }

  private static BizRulesVersionControllerInternal getVersionController()
  {
    return BizRulesDependencies.getBizRulesVersionController();
  }
}
