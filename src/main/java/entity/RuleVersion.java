/*
 * Models one version of a rule. It holds its rule, status, global rule id, a raw lock flag,
 * creator name and system id, its parent edges and deployment tags, and an import record. Plain
 * fields, arrays and links are read through the inherited field store. Version-graph logic
 * (parents, the audit-trail parent, global version id, locking, editability) and all lifecycle
 * hooks are forwarded to one companion built in each constructor. Parts of a rule's content point
 * back at versions through RuleVersionDependent owners, while a version links to its parents
 * through RuleVersionParentEdge beans rather than holding them directly.
 */
package entity;

import com.elnovio._generated.entity.RuleVersionInternal;
import com.elnovio.bizrules.domain.RuleVersionDomainMethods;
import com.elnovio.bizrules.domain.RuleVersionImpl;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IArrayPropertyInfo;
import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;

import typekey.RuleStatus;

/**
 * One version of a rule: the rule's content as of that version, its status and its parents in the version graph.
 */
public class RuleVersion extends BeanBase implements RuleVersionAware, RuleVersionDomainMethods, Versionable,
    RuleVersionInternal {

  public static final EntityTypeReference<RuleVersion> TYPE = new EntityTypeReference<>(RuleVersion.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULE_PROP =
      TYPE.link("Rule", Rule.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> STATUS_PROP =
      TYPE.column("Status", RuleStatus.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> GLOBALRULEID_PROP =
      TYPE.column("GlobalRuleID", String.class);
  /**
   * This is the stored, nullable lock flag. isLocked and setLocked, which use a primitive boolean,
   * go through the companion, which may add rules on top of this column.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> LOCKEDINTERNAL_PROP =
      TYPE.column("LockedInternal", Boolean.class);
  /**
   * The edges are stored on RuleVersionParentEdge through its Owner link. An edge is in this array
   * exactly when its Owner is this version, and its Parent is one parent.
   */
  public static final EntityPropertyInfoReference<IArrayPropertyInfo> PARENTEDGES_PROP =
      TYPE.array("ParentEdges", RuleVersionParentEdge.class, "Owner");
  /**
   * Deployment tags point here through their RuleVersion link; this array is read-only in this
   * class.
   */
  public static final EntityPropertyInfoReference<IArrayPropertyInfo> DEPLOYMENTTAGS_PROP =
      TYPE.array("DeploymentTags", DeployedRuleTag.class, "RuleVersion");
  /**
   * This is the inverse side of a one-to-one held by RuleImportAuditRecord through "RuleVersion",
   * so only a getter is declared.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> IMPORTRECORD_PROP =
      TYPE.oneToOne("ImportRecord", RuleImportAuditRecord.class, "RuleVersion");
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> CREATEUSERNAME_PROP =
      TYPE.column("CreateUserName", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> CREATESYSTEMID_PROP =
      TYPE.column("CreateSystemId", String.class);

  /**
   * A single final companion serves every graph, locking and lifecycle call, so it sees all
   * changes made through this bean.
   */
  private final RuleVersionImpl _ruleVersionImpl;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleVersion() {
    super();
    _ruleVersionImpl = new RuleVersionImpl(this);
    delegates(_ruleVersionImpl);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleVersion(Bundle bundle) {
    super(bundle);
    _ruleVersionImpl = new RuleVersionImpl(this);
    delegates(_ruleVersionImpl);
  }

  public Rule getRule() {
    return (Rule) getFieldValue(RULE_PROP.get());
  }

  public void setRule(Rule value) {
    setFieldValue(RULE_PROP.get(), value);
  }

  public RuleStatus getStatus() {
    return (RuleStatus) getFieldValue(STATUS_PROP.get());
  }

  public void setStatus(RuleStatus value) {
    setFieldValue(STATUS_PROP.get(), value);
  }

  public String getGlobalRuleID() {
    return (String) getFieldValue(GLOBALRULEID_PROP.get());
  }

  public void setGlobalRuleID(String value) {
    setFieldValue(GLOBALRULEID_PROP.get(), value);
  }

  public Boolean isLockedInternal() {
    return (Boolean) getFieldValue(LOCKEDINTERNAL_PROP.get());
  }

  public void setLockedInternal(Boolean value) {
    setFieldValue(LOCKEDINTERNAL_PROP.get(), value);
  }

  /**
   * Returns the raw edge beans, including their audit-trail flag and order number. getParents is
   * the call that yields the parent versions.
   */
  public RuleVersionParentEdge[] getParentEdges() {
    return getArray(PARENTEDGES_PROP.get());
  }

  public DeployedRuleTag[] getDeploymentTags() {
    return getArray(DEPLOYMENTTAGS_PROP.get());
  }

  public RuleImportAuditRecord getImportRecord() {
    return (RuleImportAuditRecord) getFieldValue(IMPORTRECORD_PROP.get());
  }

  public String getCreateUserName() {
    return (String) getFieldValue(CREATEUSERNAME_PROP.get());
  }

  public void setCreateUserName(String value) {
    setFieldValue(CREATEUSERNAME_PROP.get(), value);
  }

  public String getCreateSystemId() {
    return (String) getFieldValue(CREATESYSTEMID_PROP.get());
  }

  public void setCreateSystemId(String value) {
    setFieldValue(CREATESYSTEMID_PROP.get(), value);
  }

  /**
   * The global version id is computed by the companion rather than stored in any column declared
   * here.
   */
  @Override
  public String getGlobalVersionID() {
    return _ruleVersionImpl.getGlobalVersionID();
  }

  /**
   * Editability is decided by the companion; nothing in this class links it to Status or
   * LockedInternal directly.
   */
  @Override
  public boolean isEditable() {
    return _ruleVersionImpl.isEditable();
  }

  @Override
  public List<RuleVersion> getParents() {
    return _ruleVersionImpl.getParents();
  }

  /**
   * Parents are added through the companion. The flag asks it to make the new parent the
   * audit-trail parent, which the edge beans record with their AuditTrailParent column.
   */
  @Override
  public void addParent(RuleVersion parent, boolean moveAuditTrailParentHere) {
    _ruleVersionImpl.addParent(parent, moveAuditTrailParentHere);
  }

  /**
   * This is the parent reached through the edge marked as audit-trail parent, as worked out by the
   * companion.
   */
  @Override
  public RuleVersion getAuditTrailParent() {
    return _ruleVersionImpl.getAuditTrailParent();
  }

  @Override
  public boolean isLocked() {
    return _ruleVersionImpl.isLocked();
  }

  /**
   * Takes a primitive boolean, unlike setLockedInternal, so null cannot be passed here.
   */
  @Override
  public void setLocked(boolean value) {
    _ruleVersionImpl.setLocked(value);
  }

  /**
   * Every lifecycle hook is forwarded unchanged, so rules on insert, update or remove live in the
   * companion.
   */
  @Override
  public void onPreInit() {
    _ruleVersionImpl.onPreInit();
  }

  @Override
  public void beforeInsert() {
    _ruleVersionImpl.beforeInsert();
  }

  @Override
  public void beforeUpdate() {
    _ruleVersionImpl.beforeUpdate();
  }

  @Override
  public void beforeRemove() {
    _ruleVersionImpl.beforeRemove();
  }

  @Override
  public void assignUniquePublicId() {
    _ruleVersionImpl.assignUniquePublicId();
  }
}
