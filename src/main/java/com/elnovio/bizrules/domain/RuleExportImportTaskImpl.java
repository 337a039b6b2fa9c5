/*
 * Domain behavior for an export/import task: it exposes the stored batch process ID and manages an
 * optional RuleData record that holds the task's blob. Every field read or write goes through the
 * generated internal interface obtained in asInternal.
 */
package com.elnovio.bizrules.domain;

import com.elnovio._generated.entity.RuleExportImportTaskInternal;
import com.elnovio._generated.entity.RuleExportImportTaskInternalAccess;
import com.elnovio.pl.persistence.code.EntityFriendAccess;

import entity.RuleData;
import entity.RuleExportImportTask;

import gw.api.tools.ProcessID;
import gw.lang.Blob;

public class RuleExportImportTaskImpl implements RuleExportImportTaskDomainMethods {
  private final RuleExportImportTask _owner;

  public RuleExportImportTaskImpl(RuleExportImportTask owner) {
    _owner = owner;
  }

  @Override
  public ProcessID getProcessID() {
    Long pid = asInternal(_owner).getBatchProcessID();
    return pid != null ? new ProcessID(pid) : null;
  }

  @Override
  public boolean hasData() {
    return asInternal(_owner).getRuleDataID() != null;
  }

  @Override
  public Blob getData() {
    RuleData data = asInternal(_owner).getRuleData();
    // Callers should check hasData first, because reading with no RuleData record throws.
    if (data == null) {
      throw new IllegalStateException("Nothing to read");
    }
    return data.getBlob();
  }

  @Override
  public void setData(Blob blob) {
    RuleData data = asInternal(_owner).getRuleData();

    if (blob != null) {
      // The RuleData record is created in the task's bundle on the first non-null blob, then
      // reused by later calls.
      if (data == null) {
        data = new RuleData(_owner.getBundle());

        asInternal(_owner).setRuleData(data);
      }
      data.setBlob(blob);
    } else if (data != null) {
      data.remove();
      asInternal(_owner).setRuleData(null);
    }
  }


  private RuleExportImportTaskInternal asInternal(RuleExportImportTask bean) {
    return (RuleExportImportTaskInternal) ((EntityFriendAccess) RuleExportImportTaskInternalAccess.FRIEND_ACCESSOR.access())
        .getInternalInterface(bean);
  }
}
