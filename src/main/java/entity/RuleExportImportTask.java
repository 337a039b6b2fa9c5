/*
 * The abstract base bean shared by rule export and import tasks. It stores the batch process id
 * and completion time, the time a termination was requested, the rule type, the start time, the
 * starting user, and a link to a RuleData bean holding the rules file. Field access uses
 * getFieldValue and setFieldValue. The process id and the data blob are reached through a single
 * domain helper built in each constructor. Subclasses such as RuleExportTask add their own columns
 * on top of this one.
 */
package entity;

import com.elnovio._generated.entity.RuleExportImportTaskInternal;
import com.elnovio.bizrules.domain.RuleExportImportTaskDomainMethods;
import com.elnovio.bizrules.domain.RuleExportImportTaskImpl;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.api.tools.ProcessID;
import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.lang.Blob;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * A rule export or import run as a batch process, with its data (the rules file).
 */
public abstract class RuleExportImportTask extends BeanBase implements RuleExportImportTaskDomainMethods,
    RuleExportImportTaskInternal {

  public static final EntityTypeReference<RuleExportImportTask> TYPE =
      new EntityTypeReference<>(RuleExportImportTask.class);
  /**
   * BatchProcessID has a getter but no setter in this class.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> BATCHPROCESSID_PROP =
      TYPE.column("BatchProcessID", Long.class);
  /**
   * The completion, termination request and start times are all java.util.Date columns.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> BATCHPROCESSCOMPLETED_PROP =
      TYPE.column("BatchProcessCompleted", java.util.Date.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> TERMINATIONREQUESTED_PROP =
      TYPE.column("TerminationRequested", java.util.Date.class);
  /**
   * The rule type is written as typekey.Rule because entity.Rule, the class that RuleCondition
   * links to, is also in scope in this package.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> RULETYPE_PROP =
      TYPE.column("RuleType", typekey.Rule.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> STARTTIME_PROP =
      TYPE.column("StartTime", java.util.Date.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> STARTEDBY_PROP =
      TYPE.link("StartedBy", User.class);
  /**
   * The rules file itself is a Blob column on the separate RuleData bean, reached through this
   * link.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULEDATA_PROP =
      TYPE.link("RuleData", RuleData.class);

  /**
   * This is the only helper, and it serves the process id and the data methods.
   */
  private final RuleExportImportTaskImpl _ruleExportImportTaskImpl;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  protected RuleExportImportTask() {
    // The constructors are protected because the class is abstract, so they run only through a
    // subclass's constructor.
    super();
    _ruleExportImportTaskImpl = new RuleExportImportTaskImpl(this);
    delegates(_ruleExportImportTaskImpl);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  protected RuleExportImportTask(Bundle bundle) {
    super(bundle);
    _ruleExportImportTaskImpl = new RuleExportImportTaskImpl(this);
    // The single helper is passed to delegates, as in the no-argument constructor.
    delegates(_ruleExportImportTaskImpl);
  }

  public Long getBatchProcessID() {
    return (Long) getFieldValue(BATCHPROCESSID_PROP.get());
  }

  public java.util.Date getBatchProcessCompleted() {
    return (java.util.Date) getFieldValue(BATCHPROCESSCOMPLETED_PROP.get());
  }

  public void setBatchProcessCompleted(java.util.Date value) {
    setFieldValue(BATCHPROCESSCOMPLETED_PROP.get(), value);
  }

  public java.util.Date getTerminationRequested() {
    return (java.util.Date) getFieldValue(TERMINATIONREQUESTED_PROP.get());
  }

  public void setTerminationRequested(java.util.Date value) {
    setFieldValue(TERMINATIONREQUESTED_PROP.get(), value);
  }

  public typekey.Rule getRuleType() {
    return (typekey.Rule) getFieldValue(RULETYPE_PROP.get());
  }

  public void setRuleType(typekey.Rule value) {
    setFieldValue(RULETYPE_PROP.get(), value);
  }

  public java.util.Date getStartTime() {
    return (java.util.Date) getFieldValue(STARTTIME_PROP.get());
  }

  public void setStartTime(java.util.Date value) {
    setFieldValue(STARTTIME_PROP.get(), value);
  }

  public User getStartedBy() {
    return (User) getFieldValue(STARTEDBY_PROP.get());
  }

  public void setStartedBy(User value) {
    setFieldValue(STARTEDBY_PROP.get(), value);
  }

  public Key getRuleDataID() {
    // This reads the stored raw value of the RuleData link, cast to Key, whereas getRuleData
    // returns the linked bean.
    return (Key) getRawFieldValue(RULEDATA_PROP.get());
  }

  public RuleData getRuleData() {
    return (RuleData) getFieldValue(RULEDATA_PROP.get());
  }

  public void setRuleData(RuleData value) {
    setFieldValue(RULEDATA_PROP.get(), value);
  }

  @Override
  public ProcessID getProcessID() {
    // The ProcessID comes from the helper, not straight from the BatchProcessID column.
    return _ruleExportImportTaskImpl.getProcessID();
  }

  @Override
  public boolean hasData() {
    // hasData, getData and setData all go through the helper rather than the RuleData link
    // accessors above.
    return _ruleExportImportTaskImpl.hasData();
  }

  @Override
  public Blob getData() {
    return _ruleExportImportTaskImpl.getData();
  }

  @Override
  public void setData(Blob blob) {
    _ruleExportImportTaskImpl.setData(blob);
  }
}
