/*
 * Records one edge of the rule version graph. The Owner version has the Parent version among its
 * parents, with an order number and a flag marking the audit-trail parent. Columns and links go
 * through the inherited field store. Two companions split the work: the edge companion answers the
 * owner lookup, and a generic version-dependent companion takes every lifecycle hook. Because the
 * edge is itself a RuleVersionDependent, adding or changing an edge counts as a change to the
 * version that owns it.
 */
package entity;

import com.elnovio.bizrules.domain.RuleVersionParentEdgeImpl;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;
import com.elnovio.bizrules.management.RuleVersionDependentImpl;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * An edge of the version graph: the owner version has the parent version as one of its parents.
 */
public class RuleVersionParentEdge extends BeanBase implements RuleVersionDependent,
    gw.bizrules.domain.RuleVersionDependent, RuleVersionAwareInternal {

  public static final EntityTypeReference<RuleVersionParentEdge> TYPE =
      new EntityTypeReference<>(RuleVersionParentEdge.class);
  /**
   * This is the back-reference named by RuleVersion's ParentEdges array, so setting it places the
   * edge among that version's edges.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> OWNER_PROP =
      TYPE.link("Owner", RuleVersion.class);
  /**
   * Nothing here prevents Parent from equalling Owner or from forming a cycle.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> PARENT_PROP =
      TYPE.link("Parent", RuleVersion.class);
  /**
   * The flag is a nullable Boolean, and nothing in this class limits how many of a version's edges
   * carry it.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> AUDITTRAILPARENT_PROP =
      TYPE.column("AuditTrailParent", Boolean.class);
  /**
   * The position of this parent among the owner's parents; no ordering rule is enforced here.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> ORDERNUMBER_PROP =
      TYPE.column("OrderNumber", Integer.class);

  private final RuleVersionParentEdgeImpl _ruleVersionParentEdgeImpl;
  /**
   * A generic dependent companion typed to this class, which handles every lifecycle hook in place
   * of the edge companion.
   */
  private final RuleVersionDependentImpl<RuleVersionParentEdge> _ruleVersionDependentImpl;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleVersionParentEdge() {
    super();
    _ruleVersionParentEdgeImpl = new RuleVersionParentEdgeImpl(this);
    _ruleVersionDependentImpl = new RuleVersionDependentImpl<>(this);
    // Both companions are registered together, in the same order in both constructors.
    delegates(_ruleVersionParentEdgeImpl, _ruleVersionDependentImpl);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleVersionParentEdge(Bundle bundle) {
    super(bundle);
    _ruleVersionParentEdgeImpl = new RuleVersionParentEdgeImpl(this);
    _ruleVersionDependentImpl = new RuleVersionDependentImpl<>(this);
    delegates(_ruleVersionParentEdgeImpl, _ruleVersionDependentImpl);
  }

  public RuleVersion getOwner() {
    return (RuleVersion) getFieldValue(OWNER_PROP.get());
  }

  public void setOwner(RuleVersion value) {
    setFieldValue(OWNER_PROP.get(), value);
  }

  public RuleVersion getParent() {
    return (RuleVersion) getFieldValue(PARENT_PROP.get());
  }

  public void setParent(RuleVersion value) {
    setFieldValue(PARENT_PROP.get(), value);
  }

  public Boolean isAuditTrailParent() {
    return (Boolean) getFieldValue(AUDITTRAILPARENT_PROP.get());
  }

  public void setAuditTrailParent(Boolean value) {
    setFieldValue(AUDITTRAILPARENT_PROP.get(), value);
  }

  public Integer getOrderNumber() {
    return (Integer) getFieldValue(ORDERNUMBER_PROP.get());
  }

  public void setOrderNumber(Integer value) {
    setFieldValue(ORDERNUMBER_PROP.get(), value);
  }

  /**
   * The owner lookup comes from the edge companion, while every hook below goes to the dependent
   * companion. Changing which companion handles what changes how edges join their versions.
   */
  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return _ruleVersionParentEdgeImpl.getOwners();
  }

  /**
   * Pre-init, insert, update, remove and public id assignment all go to the generic dependent
   * companion.
   */
  @Override
  public void onPreInit() {
    _ruleVersionDependentImpl.onPreInit();
  }

  @Override
  public void beforeInsert() {
    _ruleVersionDependentImpl.beforeInsert();
  }

  @Override
  public void beforeUpdate() {
    _ruleVersionDependentImpl.beforeUpdate();
  }

  @Override
  public void beforeRemove() {
    _ruleVersionDependentImpl.beforeRemove();
  }

  @Override
  public void assignUniquePublicId() {
    _ruleVersionDependentImpl.assignUniquePublicId();
  }
}
