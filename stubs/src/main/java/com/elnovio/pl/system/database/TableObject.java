// Stand-in for the host platform, not module code: one table of a query (its root, a join, a subselect's root).
package com.elnovio.pl.system.database;

import com.elnovio.pl.system.database.impl.QueryModel;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One table of a query: the root table, or a table joined to a parent table through a link, forward (the link
 * belongs to the parent's type) or in reverse (the link belongs to this table's type and points at the parent).
 */
public final class TableObject {

  private final QueryModel _model;
  private final TableObject _parent;
  private final ILinkPropertyInfo _link;
  private final boolean _reverse;
  private IEntityType _entityType;
  private final List<TableObject> _joins = new ArrayList<>();

  /** The root table of a query over that entity type. */
  public TableObject(QueryModel model, IEntityType entityType) {
    this(model, null, null, false, entityType);
  }

  private TableObject(QueryModel model, TableObject parent, ILinkPropertyInfo link, boolean reverse,
                      IEntityType entityType) {
    _model = model;
    _parent = parent;
    _link = link;
    _reverse = reverse;
    _entityType = entityType;
  }

  /**
   * Joins the table the link reaches: forward when the link belongs to this table's type, else in reverse (the
   * rows of the link's owner that point at this table's row).
   */
  public TableObject join(ILinkPropertyInfo link) {
    IEntityType owner = link.getOwnersType_Entity();
    boolean forward = isA(_entityType, owner);
    TableObject joined = forward
        ? new TableObject(_model, this, link, false, link.getFeatureType_Entity())
        : new TableObject(_model, this, link, true, owner);
    _joins.add(joined);
    _model.addTable(joined);
    return joined;
  }

  /** The table this table already joined through that link, or null. */
  public TableObject findExistingJoin(ILinkPropertyInfo link) {
    for (TableObject joined : _joins) {
      if (joined._link == link || joined._link.getName().equals(link.getName())
          && joined._link.getOwnersType_Entity() == link.getOwnersType_Entity()) {
        return joined;
      }
    }
    return null;
  }

  /** Limits the rows of this table to those of the subtype. */
  public void cast(IEntityType subtype) {
    _entityType = subtype;
  }

  public QueryModel getModel() {
    return _model;
  }

  public TableObject getParent() {
    return _parent;
  }

  public ILinkPropertyInfo getLink() {
    return _link;
  }

  public boolean isReverse() {
    return _reverse;
  }

  public IEntityType getEntityType() {
    return _entityType;
  }

  /** Whether the type is the other type or one of its subtypes. */
  public static boolean isA(IEntityType type, IEntityType other) {
    return other.getBackingClass().isAssignableFrom(type.getBackingClass());
  }

  @Override
  public String toString() {
    String join = _link == null ? "" : "(" + (_reverse ? "<-" : "->") + _link.getName() + ")";
    return _entityType.getRelativeName() + join;
  }
}
