/*
 * Persists one deployment record of a rule version as a bean. Static property references describe
 * its columns and links, and the typed getters and setters read and write through getFieldValue
 * and setFieldValue on those references. Each constructor builds a DeployedRuleTagImpl around the
 * new bean and registers it with delegates. Every lifecycle hook, the public id assignment and the
 * owner lookup are then forwarded to that one delegate. The import audit record is reached by a
 * one-to-one link whose key sits on the record, not on this bean.
 */
package entity;

import com.elnovio.bizrules.domain.DeployedRuleTagImpl;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * A deployment of a rule version: the deployment id and the version number given there.
 */
public class DeployedRuleTag extends BeanBase implements RuleVersionDependent, gw.bizrules.domain.RuleVersionDependent,
    RuleVersionAwareInternal {

  /**
   * TYPE must stay declared above the property references because each of them is built from it in
   * a static initializer, and Java runs static initializers in textual order; placed below them,
   * TYPE would still be null when they are built.
   */
  public static final EntityTypeReference<DeployedRuleTag> TYPE = new EntityTypeReference<>(DeployedRuleTag.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULEVERSION_PROP =
      TYPE.link("RuleVersion", RuleVersion.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> DEPLOYMENTID_PROP =
      TYPE.column("DeploymentId", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> VERSIONNUMBER_PROP =
      TYPE.column("VersionNumber", Integer.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> GLOBALRULEID_PROP =
      TYPE.column("GlobalRuleID", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> IMPORTING_PROP =
      TYPE.column("Importing", Boolean.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> DEPLOYED_PROP =
      TYPE.column("Deployed", java.util.Date.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> DEPLOYEDBYUSERNAME_PROP =
      TYPE.column("DeployedByUserName", String.class);
  /**
   * A one-to-one back-reference whose foreign key is the DeploymentTag property of
   * RuleImportAuditRecord, so this class has only a getter and the link is made by setting the
   * record's property.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> IMPORTRECORD_PROP =
      TYPE.oneToOne("ImportRecord", RuleImportAuditRecord.class, "DeploymentTag");

  private final DeployedRuleTagImpl _deployedRuleTagImpl;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public DeployedRuleTag() {
    super();
    // The delegate is created after super() so that it wraps an already constructed bean; both
    // constructors repeat the same two steps, so a bean made in code and one loaded by a bundle
    // end up wired the same way.
    _deployedRuleTagImpl = new DeployedRuleTagImpl(this);
    delegates(_deployedRuleTagImpl);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public DeployedRuleTag(Bundle bundle) {
    super(bundle);
    _deployedRuleTagImpl = new DeployedRuleTagImpl(this);
    delegates(_deployedRuleTagImpl);
  }

  public RuleVersion getRuleVersion() {
    return (RuleVersion) getFieldValue(RULEVERSION_PROP.get());
  }

  public void setRuleVersion(RuleVersion value) {
    setFieldValue(RULEVERSION_PROP.get(), value);
  }

  public String getDeploymentId() {
    return (String) getFieldValue(DEPLOYMENTID_PROP.get());
  }

  public void setDeploymentId(String value) {
    setFieldValue(DEPLOYMENTID_PROP.get(), value);
  }

  public Integer getVersionNumber() {
    return (Integer) getFieldValue(VERSIONNUMBER_PROP.get());
  }

  public void setVersionNumber(Integer value) {
    setFieldValue(VERSIONNUMBER_PROP.get(), value);
  }

  public String getGlobalRuleID() {
    return (String) getFieldValue(GLOBALRULEID_PROP.get());
  }

  public void setGlobalRuleID(String value) {
    setFieldValue(GLOBALRULEID_PROP.get(), value);
  }

  /**
   * Returns the boxed Boolean exactly as getFieldValue gives it rather than a primitive, so
   * nothing is unboxed here.
   */
  public Boolean isImporting() {
    return (Boolean) getFieldValue(IMPORTING_PROP.get());
  }

  public void setImporting(Boolean value) {
    setFieldValue(IMPORTING_PROP.get(), value);
  }

  public java.util.Date getDeployed() {
    return (java.util.Date) getFieldValue(DEPLOYED_PROP.get());
  }

  public void setDeployed(java.util.Date value) {
    setFieldValue(DEPLOYED_PROP.get(), value);
  }

  public String getDeployedByUserName() {
    return (String) getFieldValue(DEPLOYEDBYUSERNAME_PROP.get());
  }

  public void setDeployedByUserName(String value) {
    setFieldValue(DEPLOYEDBYUSERNAME_PROP.get(), value);
  }

  public RuleImportAuditRecord getImportRecord() {
    return (RuleImportAuditRecord) getFieldValue(IMPORTRECORD_PROP.get());
  }

  /**
   * The owner lookup is computed entirely by the delegate; this method only exposes its result as
   * RuleVersionAware beans for the RuleVersionDependent contract.
   */
  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return _deployedRuleTagImpl.getOwners();
  }

  /**
   * The four lifecycle hooks below and assignUniquePublicId only forward to the delegate, so any
   * change to what happens on init, insert, update, remove or public id assignment belongs in
   * DeployedRuleTagImpl.
   */
  @Override
  public void onPreInit() {
    _deployedRuleTagImpl.onPreInit();
  }

  @Override
  public void beforeInsert() {
    _deployedRuleTagImpl.beforeInsert();
  }

  @Override
  public void beforeUpdate() {
    _deployedRuleTagImpl.beforeUpdate();
  }

  @Override
  public void beforeRemove() {
    _deployedRuleTagImpl.beforeRemove();
  }

  @Override
  public void assignUniquePublicId() {
    _deployedRuleTagImpl.assignUniquePublicId();
  }
}
