package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * A rule import task.
 */
public class RuleImportTask extends RuleExportImportTask {

  public static final EntityTypeReference<RuleImportTask> TYPE = new EntityTypeReference<>(RuleImportTask.class);

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleImportTask() {
    super();
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleImportTask(Bundle bundle) {
    super(bundle);
  }


}
