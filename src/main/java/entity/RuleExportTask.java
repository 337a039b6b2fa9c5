package entity;

import gw.entity.IColumnPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * A rule export task.
 */
public class RuleExportTask extends RuleExportImportTask {

  public static final EntityTypeReference<RuleExportTask> TYPE = new EntityTypeReference<>(RuleExportTask.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> TARGETNAME_PROP =
      TYPE.column("TargetName", String.class);

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleExportTask() {
    super();
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleExportTask(Bundle bundle) {
    super(bundle);
  }

  public String getTargetName() {
    return (String) getFieldValue(TARGETNAME_PROP.get());
  }

  public void setTargetName(String value) {
    setFieldValue(TARGETNAME_PROP.get(), value);
  }
}
