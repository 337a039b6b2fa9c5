// Stand-in for the host platform, not module code: the static TYPE constant of an entity class.
package gw.pl.persistence.type;

import gw.entity.IArrayPropertyInfo;
import gw.entity.IColumnPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.entity.ILinkPropertyInfo;

import com.elnovio.commons.entity.type2.ArrayPropertyInfoImpl;
import com.elnovio.commons.entity.type2.ColumnPropertyInfoImpl;
import com.elnovio.commons.entity.type2.EntityTypeImpl;
import com.elnovio.commons.entity.type2.LinkPropertyInfoImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The {@code TYPE} of an entity class: declares the entity's own properties and gives its one IEntityType.
 */
public class EntityTypeReference<T> {

  private final Class<T> _class;
  private final String _displayName;
  private final List<IEntityPropertyInfo> _declared = new ArrayList<>();

  public EntityTypeReference(Class<T> entityClass) {
    this(entityClass, entityClass.getSimpleName());
  }

  public EntityTypeReference(Class<T> entityClass, String displayName) {
    _class = entityClass;
    _displayName = displayName;
    EntityTypeImpl.register(this);
  }

  /** The entity's one IEntityType. */
  @SuppressWarnings("unchecked")
  public TypedEntityType<T> get() {
    return (TypedEntityType<T>) EntityTypeImpl.of(_class);
  }

  /** The entity class. */
  public Class<T> getBackingClass() {
    return _class;
  }

  /** The entity's display name. */
  public String getDisplayName() {
    return _displayName;
  }

  /** The properties this class declares itself (not inherited ones). */
  public List<IEntityPropertyInfo> getDeclaredProperties() {
    return Collections.unmodifiableList(_declared);
  }

  /** Declares a column (a typekey column when the class is a typekey class). */
  public EntityPropertyInfoReference<IColumnPropertyInfo> column(String name, Class<?> valueClass) {
    return declare(new ColumnPropertyInfoImpl(this, name, valueClass, null));
  }

  /** Declares a column whose value in a new bean (or an inserted row that does not give one) is the default. */
  public EntityPropertyInfoReference<IColumnPropertyInfo> column(String name, Class<?> valueClass,
                                                                 Object defaultValue) {
    return declare(new ColumnPropertyInfoImpl(this, name, valueClass, defaultValue));
  }

  /** Declares a foreign key to another entity; its value is stored as the target's Key. */
  public EntityPropertyInfoReference<ILinkPropertyInfo> link(String name, Class<?> targetClass) {
    return declare(new LinkPropertyInfoImpl(this, name, targetClass, null));
  }

  /** Declares a one-to-one: the single bean of the target type whose link {@code foreignKeyName} points here. */
  public EntityPropertyInfoReference<ILinkPropertyInfo> oneToOne(String name, Class<?> targetClass,
                                                                 String foreignKeyName) {
    return declare(new LinkPropertyInfoImpl(this, name, targetClass, foreignKeyName));
  }

  /** Declares an array: the beans of the element type whose link {@code foreignKeyName} points here. */
  public EntityPropertyInfoReference<IArrayPropertyInfo> array(String name, Class<?> elementClass,
                                                               String foreignKeyName) {
    return declare(new ArrayPropertyInfoImpl(this, name, elementClass, foreignKeyName));
  }

  private <P extends IEntityPropertyInfo> EntityPropertyInfoReference<P> declare(P property) {
    _declared.add(property);
    return new EntityPropertyInfoReference<>(property);
  }

  @Override
  public String toString() {
    return _class.getName();
  }
}
