/*
 * The bean for an audit record of one import. It stores the global rule id as a string, the import
 * time, the importing user's name as a string, and links to a deployment tag and a rule version.
 * Every accessor reads or writes its field through getFieldValue and setFieldValue, and there are
 * no helpers or domain methods.
 */
package entity;

import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * When and by whom an imported rule version or deployment was imported.
 */
public class RuleImportAuditRecord extends BeanBase {

  public static final EntityTypeReference<RuleImportAuditRecord> TYPE =
      new EntityTypeReference<>(RuleImportAuditRecord.class);
  /**
   * The global rule id is kept as a plain string, the same kind of column as RuleHead's
   * GlobalRuleID, rather than as a link to that head.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> GLOBALRULEID_PROP =
      TYPE.column("GlobalRuleID", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> IMPORTTIME_PROP =
      TYPE.column("ImportTime", java.util.Date.class);
  /**
   * The importing user is stored as a name string, unlike the StartedBy link to User on export and
   * import tasks.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> IMPORTUSERNAME_PROP =
      TYPE.column("ImportUserName", String.class);
  /**
   * The record has links to both a deployment tag and a rule version, and either one may be used
   * for a given import.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> DEPLOYMENTTAG_PROP =
      TYPE.link("DeploymentTag", DeployedRuleTag.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULEVERSION_PROP =
      TYPE.link("RuleVersion", RuleVersion.class);

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleImportAuditRecord() {
    // Nothing is passed to delegates, because this bean has no helpers.
    super();
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleImportAuditRecord(Bundle bundle) {
    super(bundle);
  }

  public String getGlobalRuleID() {
    return (String) getFieldValue(GLOBALRULEID_PROP.get());
  }

  public void setGlobalRuleID(String value) {
    setFieldValue(GLOBALRULEID_PROP.get(), value);
  }

  public java.util.Date getImportTime() {
    return (java.util.Date) getFieldValue(IMPORTTIME_PROP.get());
  }

  public void setImportTime(java.util.Date value) {
    setFieldValue(IMPORTTIME_PROP.get(), value);
  }

  public String getImportUserName() {
    return (String) getFieldValue(IMPORTUSERNAME_PROP.get());
  }

  public void setImportUserName(String value) {
    setFieldValue(IMPORTUSERNAME_PROP.get(), value);
  }

  public DeployedRuleTag getDeploymentTag() {
    return (DeployedRuleTag) getFieldValue(DEPLOYMENTTAG_PROP.get());
  }

  public void setDeploymentTag(DeployedRuleTag value) {
    setFieldValue(DEPLOYMENTTAG_PROP.get(), value);
  }

  public RuleVersion getRuleVersion() {
    return (RuleVersion) getFieldValue(RULEVERSION_PROP.get());
  }

  public void setRuleVersion(RuleVersion value) {
    setFieldValue(RULEVERSION_PROP.get(), value);
  }
}
