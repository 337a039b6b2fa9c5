package entity;

import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IColumnPropertyInfo;
import gw.lang.Blob;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * The data (a rules file) of an export or import task.
 */
public class RuleData extends BeanBase {

  public static final EntityTypeReference<RuleData> TYPE = new EntityTypeReference<>(RuleData.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> BLOB_PROP =
      TYPE.column("Blob", gw.lang.Blob.class);

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleData() {
    super();
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleData(Bundle bundle) {
    super(bundle);
  }

  public gw.lang.Blob getBlob() {
    return (gw.lang.Blob) getFieldValue(BLOB_PROP.get());
  }

  public void setBlob(gw.lang.Blob value) {
    setFieldValue(BLOB_PROP.get(), value);
  }
}
