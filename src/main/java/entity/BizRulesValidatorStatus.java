package entity;

import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IColumnPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * The state of the validation of all rules after an upgrade: the configuration fingerprint and the last run.
 */
public class BizRulesValidatorStatus extends BeanBase {

  public static final EntityTypeReference<BizRulesValidatorStatus> TYPE =
      new EntityTypeReference<>(BizRulesValidatorStatus.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> CONFIGFP_PROP =
      TYPE.column("ConfigFP", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> VALIDATEPID_PROP =
      TYPE.column("ValidatePID", Long.class);

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public BizRulesValidatorStatus() {
    super();
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public BizRulesValidatorStatus(Bundle bundle) {
    super(bundle);
  }

  public String getConfigFP() {
    return (String) getFieldValue(CONFIGFP_PROP.get());
  }

  public Long getValidatePID() {
    return (Long) getFieldValue(VALIDATEPID_PROP.get());
  }
}
