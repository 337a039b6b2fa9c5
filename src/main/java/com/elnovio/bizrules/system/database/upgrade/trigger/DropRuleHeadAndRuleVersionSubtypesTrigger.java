/*
 * Before-upgrade step that drops the Subtype column from the RuleVersion and RuleHead tables.
 * execute calls one helper per entity type. The helper resolves the table name through
 * TableMetadata and skips a table that does not exist yet.
 */
package com.elnovio.bizrules.system.database.upgrade.trigger;

import com.elnovio.pl.system.database.metadata.TableMetadata;

import entity.RuleHead;
import entity.RuleVersion;

import gw.api.database.upgrade.before.BeforeUpgradeVersionTrigger;
import gw.api.database.upgrade.before.IBeforeUpgradeColumn;
import gw.api.database.upgrade.before.IBeforeUpgradeTable;
import gw.entity.IEntityType;

public class DropRuleHeadAndRuleVersionSubtypesTrigger extends BeforeUpgradeVersionTrigger {

  public DropRuleHeadAndRuleVersionSubtypesTrigger(int minorVersionWhenTriggerIsApplicable) {
    super(minorVersionWhenTriggerIsApplicable);
  }

  public void execute() {

    // RuleVersion is handled before RuleHead, and each table is checked on its own, so a missing
    // RuleVersion table does not stop RuleHead from being upgraded.
    upgradeSubtypeColumn(RuleVersion.TYPE.get());
    upgradeSubtypeColumn(RuleHead.TYPE.get());
  }

  private void upgradeSubtypeColumn(IEntityType entityType) {

    IBeforeUpgradeTable versionTable = getTable(TableMetadata.getTableName(entityType));

    if (versionTable.exists()) {

      // The column is looked up by the literal name Subtype, not through TableMetadata as the
      // table name is.
      IBeforeUpgradeColumn subTypeColumn = versionTable.getColumn("Subtype");
      subTypeColumn.drop();
    }
  }

  @Override
  public boolean hasVersionCheck() {
    return false;
  }

  @Override
  public String getDescription() {
    return "Updates the RuleHead and RuleVersion tables to drop the subtype column.";
  }
}
