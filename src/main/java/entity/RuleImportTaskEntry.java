/*
 * Represents one rule inside a rule import task as a persisted bean. It holds a link back to the
 * task, an import status, the side chosen for a conflict, and three rule-version links: the
 * existing version, the imported version and the new head version. Each getter and setter reads or
 * writes the inherited field store under its matching property reference, so the class keeps no
 * state of its own and adds no checks beyond the declared value types.
 */
package entity;

import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import typekey.RuleImportSide;
import typekey.RuleImportStatus;

/**
 * A rule in an import task: the versions involved, its status and the side chosen for a conflict.
 */
public class RuleImportTaskEntry extends BeanBase {

  /**
   * The property references below are all declared against this type reference, each by property
   * name and value class.
   */
  public static final EntityTypeReference<RuleImportTaskEntry> TYPE =
      new EntityTypeReference<>(RuleImportTaskEntry.class);
  /**
   * This is a plain link from the entry to its task; the task type shown declares no array of
   * entries.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> TASK_PROP =
      TYPE.link("Task", RuleImportTask.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> STATUS_PROP =
      TYPE.column("Status", RuleImportStatus.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> CHOSENSIDE_PROP =
      TYPE.column("ChosenSide", RuleImportSide.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> EXISTINGVERSION_PROP =
      TYPE.link("ExistingVersion", RuleVersion.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> IMPORTEDVERSION_PROP =
      TYPE.link("ImportedVersion", RuleVersion.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> NEWHEADVERSION_PROP =
      TYPE.link("NewHeadVersion", RuleVersion.class);

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleImportTaskEntry() {
    super();
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleImportTaskEntry(Bundle bundle) {
    super(bundle);
  }

  /**
   * The stored value is cast to the declared type. An unset link comes back as null, because
   * casting null never fails.
   */
  public RuleImportTask getTask() {
    return (RuleImportTask) getFieldValue(TASK_PROP.get());
  }

  public void setTask(RuleImportTask value) {
    setFieldValue(TASK_PROP.get(), value);
  }

  public RuleImportStatus getStatus() {
    return (RuleImportStatus) getFieldValue(STATUS_PROP.get());
  }

  /**
   * Stores whatever status value it is given; nothing here checks which transitions are allowed.
   */
  public void setStatus(RuleImportStatus value) {
    setFieldValue(STATUS_PROP.get(), value);
  }

  public RuleImportSide getChosenSide() {
    return (RuleImportSide) getFieldValue(CHOSENSIDE_PROP.get());
  }

  public void setChosenSide(RuleImportSide value) {
    setFieldValue(CHOSENSIDE_PROP.get(), value);
  }

  /**
   * The existing, imported and new head versions are three independent links, and nothing here
   * requires them to be set or to differ. A new entry starts with all three unset.
   */
  public RuleVersion getExistingVersion() {
    return (RuleVersion) getFieldValue(EXISTINGVERSION_PROP.get());
  }

  public void setExistingVersion(RuleVersion value) {
    setFieldValue(EXISTINGVERSION_PROP.get(), value);
  }

  public RuleVersion getImportedVersion() {
    return (RuleVersion) getFieldValue(IMPORTEDVERSION_PROP.get());
  }

  public void setImportedVersion(RuleVersion value) {
    setFieldValue(IMPORTEDVERSION_PROP.get(), value);
  }

  public RuleVersion getNewHeadVersion() {
    return (RuleVersion) getFieldValue(NEWHEADVERSION_PROP.get());
  }

  public void setNewHeadVersion(RuleVersion value) {
    setFieldValue(NEWHEADVERSION_PROP.get(), value);
  }
}
