package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import gw.api.tools.ProcessID;
import gw.lang.Blob;

/**
 * Domain methods of an import or export task, whose data blob is stored in a separate linked
 * entity.
 */
@EntityInterface(InterfaceVisibility.DOMAIN)
public interface RuleExportImportTaskDomainMethods {
  /**
   * Returns the batch process ID if available.
   *
   * @return   The batch process ID, or null if not available.
   */
  ProcessID getProcessID();

  /**
   * True when data is linked. Check this before getData, which throws when there is none.
   */
  boolean hasData();

  Blob getData();

  /**
   * Sets the task data as a blob property.
   *
   * <p>If the given data is null, deletes the data.</p>
   *
   * @param blob    The data to store, or null to delete it.
   */
  void setData(Blob blob);
}
