package entity;

import com.elnovio._generated.entity.RuleHeadInternal;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * The entry point of a rule across its versions: the head (latest) version and the deployed version.
 */
public class RuleHead extends BeanBase implements Versionable, RuleHeadInternal {

  public static final EntityTypeReference<RuleHead> TYPE = new EntityTypeReference<>(RuleHead.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> HEADVERSION_PROP =
      TYPE.link("HeadVersion", RuleVersion.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> DEPLOYEDVERSION_PROP =
      TYPE.link("DeployedVersion", RuleVersion.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> INPROGRESSIMPORTTASKENTRY_PROP =
      TYPE.link("InProgressImportTaskEntry", RuleImportTaskEntry.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> GLOBALRULEID_PROP =
      TYPE.column("GlobalRuleID", String.class);

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleHead() {
    super();
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleHead(Bundle bundle) {
    super(bundle);
  }

  public RuleVersion getHeadVersion() {
    return (RuleVersion) getFieldValue(HEADVERSION_PROP.get());
  }

  public void setHeadVersion(RuleVersion value) {
    setFieldValue(HEADVERSION_PROP.get(), value);
  }

  public RuleVersion getDeployedVersion() {
    return (RuleVersion) getFieldValue(DEPLOYEDVERSION_PROP.get());
  }

  public void setDeployedVersion(RuleVersion value) {
    setFieldValue(DEPLOYEDVERSION_PROP.get(), value);
  }

  public RuleImportTaskEntry getInProgressImportTaskEntry() {
    return (RuleImportTaskEntry) getFieldValue(INPROGRESSIMPORTTASKENTRY_PROP.get());
  }

  public void setInProgressImportTaskEntry(RuleImportTaskEntry value) {
    setFieldValue(INPROGRESSIMPORTTASKENTRY_PROP.get(), value);
  }

  public String getGlobalRuleID() {
    return (String) getFieldValue(GLOBALRULEID_PROP.get());
  }

  public void setGlobalRuleID(String value) {
    setFieldValue(GLOBALRULEID_PROP.get(), value);
  }
}
