// Stand-in for the host platform, not module code: the base class of every entity bean.
package com.elnovio.pl.persistence.code;

import entity.KeyableBean;
import gw.entity.IArrayPropertyInfo;
import gw.entity.IColumnPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.entity.IQueryablePropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.transaction.Transaction;

import com.elnovio._generated.entity.KeyableBeanInternal;
import com.elnovio.commons.entity.type2.ArrayPropertyInfoImpl;
import com.elnovio.commons.entity.type2.EntityTypeImpl;
import com.elnovio.commons.entity.type2.ILinkPropInfoInternal;
import com.elnovio.pl.domain.persistence.core.impl.BeanInternal;
import com.elnovio.pl.domain.persistence.core.impl.BundleImpl;
import com.elnovio.pl.domain.persistence.core.impl.EntityRow;
import com.elnovio.pl.domain.persistence.core.impl.EntityStore;
import com.elnovio.pl.system.entity.PreInitCallback;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The base of every entity class: the bean's values by property name, its bundle, its state in the bundle and its
 * delegates. A link's value is stored as the target's Key and resolved in the bean's bundle; arrays and one-to-ones
 * are computed from the bundle (uncommitted changes included, removed beans left out). Beans are equal by ID.
 */
public abstract class BeanBase implements KeyableBean, BeanInternal, KeyableBeanInternal {

  private static final ThreadLocal<EntityRow> LOADING = new ThreadLocal<>();

  private final EntityTypeImpl _type;
  private final Key _id;
  private BundleImpl _bundle;
  private Map<String, Object> _values = new HashMap<>();
  private Map<String, Object> _original = new HashMap<>();
  private boolean _new;
  private boolean _removed;
  private boolean _touched;
  private final List<Object> _delegates = new ArrayList<>();
  private final Map<String, BeanBase> _detachedLinks = new HashMap<>();
  private final List<BeanBase> _detachedReferrers = new ArrayList<>();

  /** A new bean in the thread's current bundle (or in none until it is linked to a bean of a bundle). */
  protected BeanBase() {
    this(Transaction.getCurrent());
  }

  /** A new bean in the given bundle; also the constructor a bundle uses to load a bean. */
  protected BeanBase(Bundle bundle) {
    _type = EntityTypeImpl.of(getClass());
    EntityRow row = LOADING.get();
    if (row != null) {
      LOADING.remove();
      _id = row.getKey();
      _values = new HashMap<>(row.getValues());
      _values.put("BeanVersion", row.getVersion());
      _original = new HashMap<>(_values);
      _bundle = (BundleImpl) bundle;
    } else {
      _id = new Key(_type, EntityStore.get().nextId());
      _new = true;
      _values.put("BeanVersion", 0);
      for (IEntityPropertyInfo property : _type.getProperties()) {
        if (property instanceof IColumnPropertyInfo && ((IColumnPropertyInfo) property).getDefaultValue() != null) {
          _values.put(property.getName(), ((IColumnPropertyInfo) property).getDefaultValue());
        }
      }
      _bundle = (BundleImpl) bundle;
      if (_bundle != null) {
        _bundle.beanCreated(this);
      }
    }
  }

  /**
   * Records the bean's delegates: the commit callbacks (Insert/Update/Remove/CommitCallback) are called on them, and
   * for a new bean {@link PreInitCallback#onPreInit()} is called on each one now. Call once per delegate, from the
   * constructor, after creating it.
   */
  protected final void delegates(Object... delegates) {
    for (Object delegate : delegates) {
      _delegates.add(delegate);
      if (_new && delegate instanceof PreInitCallback) {
        ((PreInitCallback) delegate).onPreInit();
      }
    }
  }

  /** The delegates the bean recorded. */
  public final List<Object> getDelegates() {
    return Collections.unmodifiableList(_delegates);
  }

  /**
   * The bean's internal interface (its XInternal view), as the friend accessors and EntityInternalAccess give it.
   * This bean itself unless the entity class overrides it.
   */
  public Object getInternalInterface() {
    return this;
  }

  /** Loads a committed row as a bean of the given bundle (used by bundles). */
  public static BeanBase load(BundleImpl bundle, EntityRow row) {
    try {
      Constructor<?> constructor = row.getType().getBackingClass().getDeclaredConstructor(Bundle.class);
      constructor.setAccessible(true);
      LOADING.set(row);
      return (BeanBase) constructor.newInstance(bundle);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot load " + row.getKey(), e);
    } finally {
      LOADING.remove();
    }
  }

  // ---- identity

  @Override
  public Key getID() {
    return _id;
  }

  @Override
  public IEntityType getIntrinsicType() {
    return _type;
  }

  @Override
  public Bundle getBundle() {
    return _bundle;
  }

  @Override
  public String getPublicID() {
    return (String) _values.get("PublicID");
  }

  @Override
  public void setPublicID(String publicID) {
    setFieldValue("PublicID", publicID);
  }

  @Override
  public Date getCreateTime() {
    return (Date) _values.get("CreateTime");
  }

  @Override
  public Date getUpdateTime() {
    return (Date) _values.get("UpdateTime");
  }

  /** The bean's display name: the entity class may override it; by default its type and public ID. */
  @Override
  public String getDisplayName() {
    return _type.getDisplayName_Entity() + " " + getPublicID();
  }

  /** Whether the entity class defines its own display name. */
  @Override
  public boolean hasDisplayName() {
    try {
      return getClass().getMethod("getDisplayName").getDeclaringClass() != BeanBase.class;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof BeanBase && _id.equals(((BeanBase) o)._id);
  }

  @Override
  public int hashCode() {
    return _id.hashCode();
  }

  @Override
  public String toString() {
    return _type.getRelativeName() + "(" + _id.getValue() + ")";
  }

  // ---- state

  @Override
  public boolean isNew() {
    return _new;
  }

  /** The bean version the bean was loaded (or last committed) with; 0 for a new bean. */
  public int getLoadedBeanVersion() {
    Object version = _original.get("BeanVersion");
    return version == null ? 0 : (Integer) version;
  }

  /** Whether the bean is marked for removal in its bundle. */
  public boolean isRemoved() {
    return _removed;
  }

  /** Whether the bean was touched (it is updated at commit even without changed values). */
  public boolean isTouched() {
    return _touched;
  }

  @Override
  public boolean isChanged() {
    return _new || _removed || _touched || !changedColumnsAndLinks().isEmpty();
  }

  /** Whether any column or link differs from the committed value (arrays not counted). */
  public boolean hasChangedValues() {
    return !changedColumnsAndLinks().isEmpty();
  }

  @Override
  public void remove() {
    checkWritable();
    _removed = true;
    if (_bundle != null) {
      _bundle.beanChanged(this);
    }
  }

  @Override
  public void touch() {
    checkWritable();
    _touched = true;
    if (_bundle != null) {
      _bundle.beanChanged(this);
    }
  }

  @Override
  public KeyableBean refresh() {
    EntityRow row = EntityStore.get().getRow(_id);
    if (row == null) {
      return null;
    }
    reloadFrom(row);
    return this;
  }

  /** Replaces the bean's values with those of the committed row and drops its changes (used by bundles). */
  public void reloadFrom(EntityRow row) {
    _values = new HashMap<>(row.getValues());
    _values.put("BeanVersion", row.getVersion());
    _original = new HashMap<>(_values);
    _new = false;
    _removed = false;
    _touched = false;
  }

  /** Called by the bundle after the bean's row was written: the committed row becomes the original. */
  public void committed(EntityRow row) {
    reloadFrom(row);
  }

  /** Called by a bundle that takes in a bean created with no bundle. */
  public void attach(BundleImpl bundle) {
    _bundle = bundle;
    bundle.beanCreated(this);
    List<BeanBase> linked = new ArrayList<>(_detachedLinks.values());
    linked.addAll(_detachedReferrers);
    _detachedLinks.clear();
    _detachedReferrers.clear();
    for (BeanBase target : linked) {
      if (target._bundle == null) {
        target.attach(bundle);
      }
    }
  }

  private void checkWritable() {
    if (_bundle != null && _bundle.isReadOnly()) {
      throw new IllegalStateException(this + " is in a read-only bundle");
    }
  }

  // ---- values

  private IEntityPropertyInfo property(String name) {
    IQueryablePropertyInfo property = _type.getProperty(name);
    return property instanceof IEntityPropertyInfo ? (IEntityPropertyInfo) property : null;
  }

  @Override
  public Object getFieldValue(String propertyName) {
    IEntityPropertyInfo property = property(propertyName);
    return property != null ? getFieldValue(property) : _values.get(propertyName);
  }

  @Override
  public void setFieldValue(String propertyName, Object value) {
    IEntityPropertyInfo property = property(propertyName);
    if (property != null) {
      setFieldValue(property, value);
    } else {
      checkWritable();
      _values.put(propertyName, value);
      if (_bundle != null) {
        _bundle.beanChanged(this);
      }
    }
  }

  @Override
  public Object getFieldValue(IEntityPropertyInfo property) {
    String name = property.getName();
    if ("ID".equals(name)) {
      return _id;
    }
    if (property instanceof IArrayPropertyInfo) {
      return getArray((IArrayPropertyInfo) property);
    }
    if (property instanceof ILinkPropInfoInternal) {
      ILinkPropInfoInternal link = (ILinkPropInfoInternal) property;
      if (link.isOneToOneLink()) {
        List<KeyableBean> referrers = referrers(link.getOneToOneForeignKey());
        return referrers.isEmpty() ? null : referrers.get(0);
      }
      Key key = (Key) _values.get(name);
      if (key == null) {
        return null;
      }
      if (_bundle == null) {
        return _detachedLinks.get(name);
      }
      return _bundle.loadBean(key);
    }
    return _values.get(name);
  }

  @Override
  public void setFieldValue(IEntityPropertyInfo property, Object value) {
    checkWritable();
    String name = property.getName();
    if (property instanceof ILinkPropertyInfo) {
      BeanBase target = (BeanBase) value;
      if (target == null) {
        _values.put(name, null);
        _detachedLinks.remove(name);
      } else {
        if (_bundle == null && target._bundle != null) {
          attach(target._bundle);
        } else if (_bundle != null && target._bundle == null) {
          target.attach(_bundle);
        } else if (_bundle == null) {
          _detachedLinks.put(name, target);
          if (!target._detachedReferrers.contains(this)) {
            target._detachedReferrers.add(this);
          }
        }
        _values.put(name, target.getID());
      }
    } else if (property instanceof IArrayPropertyInfo) {
      throw new IllegalArgumentException("An array is changed through its elements: " + property);
    } else {
      _values.put(name, value);
    }
    if (_bundle != null) {
      _bundle.beanChanged(this);
    }
  }

  /** The stored value of a column or link (a link gives the target's Key), without resolving it. */
  @Override
  public Object getRawFieldValue(IEntityPropertyInfo property) {
    if ("ID".equals(property.getName())) {
      return _id;
    }
    return _values.get(property.getName());
  }

  /** The stored value as committed (a link gives the target's Key); null for a new bean. */
  @Override
  public Object getOriginalValue(IEntityPropertyInfo property) {
    if ("ID".equals(property.getName())) {
      return _id;
    }
    if (property instanceof IArrayPropertyInfo) {
      return null;
    }
    return _original.get(property.getName());
  }

  /** The elements of the array (beans of this bundle whose foreign key points here), as a typed Java array. */
  @SuppressWarnings("unchecked")
  public <E> E[] getArray(IArrayPropertyInfo array) {
    List<KeyableBean> elements = referrers(array.getArrayForeignKey());
    Class<?> elementClass = ((ArrayPropertyInfoImpl) array).getElementClass();
    E[] result = (E[]) Array.newInstance(elementClass, elements.size());
    for (int i = 0; i < result.length; i++) {
      result[i] = (E) elements.get(i);
    }
    return result;
  }

  /** Adds the element to the array: sets the element's foreign key to this bean. */
  public void addToArray(IArrayPropertyInfo array, KeyableBean element) {
    element.setFieldValue(array.getArrayForeignKey(), this);
  }

  /** Removes the element from the array: removes the element. */
  public void removeFromArray(IArrayPropertyInfo array, KeyableBean element) {
    element.remove();
  }

  private List<KeyableBean> referrers(ILinkPropertyInfo foreignKey) {
    if (_bundle == null) {
      List<KeyableBean> referrers = new ArrayList<>();
      Class<?> ownerClass = foreignKey.getOwnersType_Entity().getBackingClass();
      for (BeanBase referrer : _detachedReferrers) {
        if (!referrer._removed && ownerClass.isInstance(referrer)
            && _id.equals(referrer.getRawFieldValue(foreignKey))) {
          referrers.add(referrer);
        }
      }
      referrers.sort(java.util.Comparator.comparingLong(bean -> bean.getID().getValue()));
      return referrers;
    }
    return _bundle.findReferrers(foreignKey, _id);
  }

  // ---- changes

  private Set<String> changedColumnsAndLinks() {
    Set<String> changed = new LinkedHashSet<>();
    Set<String> names = new LinkedHashSet<>(_values.keySet());
    names.addAll(_original.keySet());
    names.remove("BeanVersion");
    for (String name : names) {
      if (!Objects.equals(_values.get(name), _original.get(name))) {
        changed.add(name);
      }
    }
    return changed;
  }

  @Override
  public Set<String> getChangedFields() {
    Set<String> changed = changedColumnsAndLinks();
    if (_bundle != null) {
      for (IEntityPropertyInfo property : _type.getProperties()) {
        if (property instanceof IArrayPropertyInfo
            && _bundle.isArrayChanged((IArrayPropertyInfo) property, _id)) {
          changed.add(property.getName());
        }
      }
    }
    return changed;
  }

  @Override
  public Collection<IEntityPropertyInfo> getChangedProperties() {
    List<IEntityPropertyInfo> properties = new ArrayList<>();
    for (String name : getChangedFields()) {
      IEntityPropertyInfo property = property(name);
      if (property != null) {
        properties.add(property);
      }
    }
    return properties;
  }

  @Override
  public boolean isFieldChanged(IEntityPropertyInfo property) {
    return getChangedFields().contains(property.getName());
  }

  /** The values to write at commit, by property name. */
  public Map<String, Object> getValuesForWrite() {
    return new HashMap<>(_values);
  }
}
