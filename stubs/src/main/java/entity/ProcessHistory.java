// Stand-in for the host platform, not module code: the platform entity recording one batch process run.
package entity;

import gw.entity.IColumnPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import com.elnovio.pl.persistence.code.BeanBase;

import typekey.BatchProcessType;

import java.util.Date;

/**
 * One run of a batch process or work queue: its type, times, operation counts and outcome. Its ID is the run's
 * process ID.
 */
public class ProcessHistory extends BeanBase {

  public static final EntityTypeReference<ProcessHistory> TYPE =
      new EntityTypeReference<>(ProcessHistory.class, "Process History");
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> PROCESSTYPE_PROP =
      TYPE.column("ProcessType", BatchProcessType.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> DESCRIPTION_PROP =
      TYPE.column("Description", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> STARTDATE_PROP =
      TYPE.column("StartDate", Date.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> COMPLETIONTIME_PROP =
      TYPE.column("CompletionTime", Date.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> OPSEXPECTED_PROP =
      TYPE.column("OpsExpected", Integer.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> OPSCOMPLETED_PROP =
      TYPE.column("OpsCompleted", Integer.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> FAILEDOPS_PROP =
      TYPE.column("FailedOps", Integer.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> FAILUREREASON_PROP =
      TYPE.column("FailureReason", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> SUCCESS_PROP =
      TYPE.column("Success", Boolean.class);

  public ProcessHistory() {
    super();
  }

  public ProcessHistory(Bundle bundle) {
    super(bundle);
  }

  public BatchProcessType getProcessType() {
    return (BatchProcessType) getFieldValue(PROCESSTYPE_PROP.get());
  }

  public void setProcessType(BatchProcessType value) {
    setFieldValue(PROCESSTYPE_PROP.get(), value);
  }

  public String getDescription() {
    return (String) getFieldValue(DESCRIPTION_PROP.get());
  }

  public void setDescription(String value) {
    setFieldValue(DESCRIPTION_PROP.get(), value);
  }

  public Date getStartDate() {
    return (Date) getFieldValue(STARTDATE_PROP.get());
  }

  public void setStartDate(Date value) {
    setFieldValue(STARTDATE_PROP.get(), value);
  }

  public Date getCompletionTime() {
    return (Date) getFieldValue(COMPLETIONTIME_PROP.get());
  }

  public void setCompletionTime(Date value) {
    setFieldValue(COMPLETIONTIME_PROP.get(), value);
  }

  public Integer getOpsExpected() {
    return (Integer) getFieldValue(OPSEXPECTED_PROP.get());
  }

  public void setOpsExpected(Integer value) {
    setFieldValue(OPSEXPECTED_PROP.get(), value);
  }

  public Integer getOpsCompleted() {
    return (Integer) getFieldValue(OPSCOMPLETED_PROP.get());
  }

  public void setOpsCompleted(Integer value) {
    setFieldValue(OPSCOMPLETED_PROP.get(), value);
  }

  public Integer getFailedOps() {
    return (Integer) getFieldValue(FAILEDOPS_PROP.get());
  }

  public void setFailedOps(Integer value) {
    setFieldValue(FAILEDOPS_PROP.get(), value);
  }

  public String getFailureReason() {
    return (String) getFieldValue(FAILUREREASON_PROP.get());
  }

  public void setFailureReason(String value) {
    setFieldValue(FAILUREREASON_PROP.get(), value);
  }

  public Boolean getSuccess() {
    return (Boolean) getFieldValue(SUCCESS_PROP.get());
  }

  public void setSuccess(Boolean value) {
    setFieldValue(SUCCESS_PROP.get(), value);
  }
}
