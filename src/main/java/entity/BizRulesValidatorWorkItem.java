package entity;

import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IColumnPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import typekey.WorkItemStatusType;

/**
 * A work item of the rules validator: one rule to validate in a validation run.
 */
public class BizRulesValidatorWorkItem extends BeanBase {

  public static final EntityTypeReference<BizRulesValidatorWorkItem> TYPE =
      new EntityTypeReference<>(BizRulesValidatorWorkItem.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> RULEID_PROP =
      TYPE.column("RuleID", Long.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> PROCESSHISTORYID_PROP =
      TYPE.column("ProcessHistoryID", Long.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> CREATIONTIME_PROP =
      TYPE.column("CreationTime", java.util.Date.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> AVAILABLESINCE_PROP =
      TYPE.column("AvailableSince", java.math.BigDecimal.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> LASTUPDATETIME_PROP =
      TYPE.column("LastUpdateTime", java.util.Date.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> STATUS_PROP =
      TYPE.column("Status", WorkItemStatusType.class, WorkItemStatusType.TC_AVAILABLE);

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public BizRulesValidatorWorkItem() {
    super();
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public BizRulesValidatorWorkItem(Bundle bundle) {
    super(bundle);
  }

  public Long getRuleID() {
    return (Long) getFieldValue(RULEID_PROP.get());
  }

  public Long getProcessHistoryID() {
    return (Long) getFieldValue(PROCESSHISTORYID_PROP.get());
  }

  public java.util.Date getCreationTime() {
    return (java.util.Date) getFieldValue(CREATIONTIME_PROP.get());
  }

  public java.math.BigDecimal getAvailableSince() {
    return (java.math.BigDecimal) getFieldValue(AVAILABLESINCE_PROP.get());
  }

  public java.util.Date getLastUpdateTime() {
    return (java.util.Date) getFieldValue(LASTUPDATETIME_PROP.get());
  }

  public WorkItemStatusType getStatus() {
    return (WorkItemStatusType) getFieldValue(STATUS_PROP.get());
  }
}
