package entity;

import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * A rule version exported by an export task.
 */
public class RuleExportTaskEntry extends BeanBase {

  public static final EntityTypeReference<RuleExportTaskEntry> TYPE =
      new EntityTypeReference<>(RuleExportTaskEntry.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> TASK_PROP =
      TYPE.link("Task", RuleExportTask.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULEVERSION_PROP =
      TYPE.link("RuleVersion", RuleVersion.class);

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleExportTaskEntry() {
    super();
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleExportTaskEntry(Bundle bundle) {
    super(bundle);
  }

  public RuleExportTask getTask() {
    return (RuleExportTask) getFieldValue(TASK_PROP.get());
  }

  public void setTask(RuleExportTask value) {
    setFieldValue(TASK_PROP.get(), value);
  }

  public RuleVersion getRuleVersion() {
    return (RuleVersion) getFieldValue(RULEVERSION_PROP.get());
  }

  public void setRuleVersion(RuleVersion value) {
    setFieldValue(RULEVERSION_PROP.get(), value);
  }
}
