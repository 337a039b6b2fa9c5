// Stand-in for the host platform, not module code: the metadata of one entity type.
package com.elnovio.commons.entity.type2;

import gw.entity.IArrayPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.IEntityTypeInfo;
import gw.entity.ILinkPropertyInfo;
import gw.entity.IQueryablePropertyInfo;
import gw.entity.TypeKey;
import gw.lang.reflect.AbstractType;
import gw.pl.persistence.type.EntityTypeReference;
import gw.pl.persistence.type.TypedEntityType;

import com.elnovio.commons.typelist.TypeListImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The one IEntityType of an entity class (or entity-level interface), built from the class's static
 * {@link EntityTypeReference} and the references of its entity supertypes.
 */
@SuppressWarnings("rawtypes")
public class EntityTypeImpl extends AbstractType implements IEntityTypeInternal, IEntityTypeInfo, TypedEntityType {

  private static final Map<Class<?>, EntityTypeReference<?>> REFERENCES = new ConcurrentHashMap<>();
  private static final Map<Class<?>, EntityTypeImpl> TYPES = new ConcurrentHashMap<>();
  private static final Set<Class<?>> NOT_ENTITIES = ConcurrentHashMap.newKeySet();
  private static volatile boolean _scanned;

  private final EntityTypeReference<?> _reference;
  private final Class<?> _class;
  private volatile Map<String, IEntityPropertyInfo> _properties;

  private EntityTypeImpl(EntityTypeReference<?> reference) {
    _reference = reference;
    _class = reference.getBackingClass();
  }

  /** Called by each EntityTypeReference when its entity class initializes. */
  public static void register(EntityTypeReference<?> reference) {
    REFERENCES.put(reference.getBackingClass(), reference);
  }

  /** The canonical type of an entity class (or entity-level interface); null if the class is no entity. */
  public static EntityTypeImpl of(Class<?> cls) {
    EntityTypeImpl type = TYPES.get(cls);
    if (type != null) {
      return type;
    }
    EntityTypeReference<?> reference = REFERENCES.get(cls);
    if (reference == null) {
      if (NOT_ENTITIES.contains(cls)) {
        return null;
      }
      initialize(cls);
      reference = REFERENCES.get(cls);
      if (reference == null) {
        NOT_ENTITIES.add(cls);
        return null;
      }
    }
    return TYPES.computeIfAbsent(cls, c -> new EntityTypeImpl(REFERENCES.get(c)));
  }

  /** The canonical type of the entity named (relative name, e.g. "Rule", or full, e.g. "entity.Rule"), or null. */
  public static EntityTypeImpl forName(String name) {
    String relative = name.startsWith("entity.") ? name.substring("entity.".length()) : name;
    for (EntityTypeImpl type : getAllEntityTypes()) {
      if (type.getRelativeName().equals(relative)) {
        return type;
      }
    }
    return null;
  }

  /** The root of a type: the top of its class hierarchy. */
  public static IEntityType rootOf(IEntityType type) {
    IEntityType root = type;
    while (root.getSupertype_Entity() != null) {
      root = root.getSupertype_Entity();
    }
    return root;
  }

  /** Every entity type: those of the classes of package "entity" and any other registered one. */
  public static List<EntityTypeImpl> getAllEntityTypes() {
    if (!_scanned) {
      scanEntityPackage();
      _scanned = true;
    }
    List<EntityTypeImpl> all = new ArrayList<>();
    for (Class<?> cls : new ArrayList<>(REFERENCES.keySet())) {
      all.add(of(cls));
    }
    all.sort((a, b) -> a.getName().compareTo(b.getName()));
    return all;
  }

  private static void initialize(Class<?> cls) {
    try {
      Class.forName(cls.getName(), true, cls.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void scanEntityPackage() {
    ClassLoader loader = EntityTypeImpl.class.getClassLoader();
    Set<String> classNames = new LinkedHashSet<>();
    try {
      Enumeration<URL> urls = loader.getResources("entity");
      while (urls.hasMoreElements()) {
        URL url = urls.nextElement();
        if ("file".equals(url.getProtocol())) {
          File[] files = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)).listFiles();
          if (files != null) {
            for (File file : files) {
              addClassName(classNames, file.getName());
            }
          }
        } else if ("jar".equals(url.getProtocol())) {
          try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
              String entry = entries.nextElement().getName();
              if (entry.startsWith("entity/") && entry.indexOf('/', "entity/".length()) < 0) {
                addClassName(classNames, entry.substring("entity/".length()));
              }
            }
          }
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    for (String className : classNames) {
      try {
        Class.forName(className, true, loader);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private static void addClassName(Set<String> classNames, String fileName) {
    if (fileName.endsWith(".class") && fileName.indexOf('$') < 0) {
      classNames.add("entity." + fileName.substring(0, fileName.length() - ".class".length()));
    }
  }

  /** The static reference the entity class declared. */
  public EntityTypeReference<?> getReference() {
    return _reference;
  }

  @Override
  public Class<?> getBackingClass() {
    return _class;
  }

  @Override
  public String getName() {
    return _class.getName();
  }

  @Override
  public String getRelativeName() {
    return _class.getSimpleName();
  }

  @Override
  public String getDisplayName_Entity() {
    return _reference.getDisplayName();
  }

  @Override
  public IEntityType getSupertype_Entity() {
    if (_class.isInterface()) {
      return null;
    }
    Class<?> superclass = _class.getSuperclass();
    return superclass == null ? null : of(superclass);
  }

  @Override
  public List<IEntityType> getDirectSupertypes() {
    List<IEntityType> supertypes = new ArrayList<>();
    IEntityType supertype = getSupertype_Entity();
    if (supertype != null) {
      supertypes.add(supertype);
    }
    List<Class<?>> interfaces = new ArrayList<>(java.util.Arrays.asList(_class.getInterfaces()));
    if (!_class.isInterface()) {
      for (Class<?> superclass = _class.getSuperclass(); superclass != null && of(superclass) == null;
           superclass = superclass.getSuperclass()) {
        interfaces.addAll(java.util.Arrays.asList(superclass.getInterfaces()));
      }
    }
    for (Class<?> anInterface : interfaces) {
      EntityTypeImpl type = of(anInterface);
      if (type != null && !supertypes.contains(type)) {
        supertypes.add(type);
      }
    }
    return supertypes;
  }

  /** Whether a bean of the other type is a bean of this type. */
  public boolean isAssignableFrom(IEntityType other) {
    return _class.isAssignableFrom(other.getBackingClass());
  }

  @Override
  public Collection<IEntityType> getAllSubtypes() {
    List<IEntityType> subtypes = new ArrayList<>();
    for (EntityTypeImpl type : getAllEntityTypes()) {
      if (type != this && _class.isAssignableFrom(type._class)) {
        subtypes.add(type);
      }
    }
    return subtypes;
  }

  @Override
  public Collection<IEntityType> getImmediateSubtypes() {
    List<IEntityType> subtypes = new ArrayList<>();
    for (EntityTypeImpl type : getAllEntityTypes()) {
      if (type != this && type.getDirectSupertypes().contains(this)) {
        subtypes.add(type);
      }
    }
    return subtypes;
  }

  @Override
  public boolean isAbstract() {
    return _class.isInterface() || Modifier.isAbstract(_class.getModifiers());
  }

  /**
   * Every type reports persistent in this stub, entity-level interfaces included, unlike the
   * platform, whose data model also declares non-persistent entity types.
   */
  @Override
  public boolean isPersistent() {
    return true;
  }

  @Override
  public TypeKey getSubtypeTypeKey() {
    for (IEntityType type = this; type != null; type = type.getSupertype_Entity()) {
      TypeListImpl<?> subtypeList = TypeListImpl.forName("typekey." + type.getRelativeName());
      if (subtypeList != null) {
        return subtypeList.getTypeKey(getRelativeName());
      }
    }
    return null;
  }

  @Override
  public IEntityTypeInfo getTypeInfo_Entity() {
    return this;
  }

  @Override
  public Iterator<IEntityPropertyInfo> getEntityProperties() {
    return getProperties().iterator();
  }

  private Map<String, IEntityPropertyInfo> properties() {
    Map<String, IEntityPropertyInfo> properties = _properties;
    if (properties == null) {
      properties = new LinkedHashMap<>();
      for (IEntityType supertype : getDirectSupertypes()) {
        for (IEntityPropertyInfo property : supertype.getTypeInfo_Entity().getProperties()) {
          properties.putIfAbsent(property.getName(), property);
        }
      }
      for (IEntityPropertyInfo property : _reference.getDeclaredProperties()) {
        properties.put(property.getName(), property);
      }
      _properties = properties;
    }
    return properties;
  }

  @Override
  public IQueryablePropertyInfo getProperty(CharSequence name) {
    return properties().get(name.toString());
  }

  @Override
  public List<IEntityPropertyInfo> getProperties() {
    return Collections.unmodifiableList(new ArrayList<>(properties().values()));
  }

  @Override
  public List<IArrayPropertyInfo> getCachedOwnedArraysInDMFile() {
    List<IArrayPropertyInfo> arrays = new ArrayList<>();
    for (IEntityPropertyInfo property : properties().values()) {
      if (property instanceof IArrayPropertyInfo) {
        arrays.add((IArrayPropertyInfo) property);
      }
    }
    return arrays;
  }

  @Override
  public List<ILinkPropertyInfo> getCachedOwnerLinksInDMFile() {
    List<ILinkPropertyInfo> links = new ArrayList<>();
    for (EntityTypeImpl type : getAllEntityTypes()) {
      for (IArrayPropertyInfo array : type.getCachedOwnedArraysInDMFile()) {
        ILinkPropertyInfo foreignKey = array.getArrayForeignKey();
        if (foreignKey != null && foreignKey.getOwnersType_Entity().getBackingClass().isAssignableFrom(_class)
            && !links.contains(foreignKey)) {
          links.add(foreignKey);
        }
      }
    }
    return links;
  }

  @Override
  public List<ILinkPropertyInfo> getCachedArrayForeignKeysInDMFile() {
    List<ILinkPropertyInfo> links = new ArrayList<>();
    for (IArrayPropertyInfo array : getCachedOwnedArraysInDMFile()) {
      links.add(array.getArrayForeignKey());
    }
    return links;
  }

  @Override
  public String toString() {
    return getName();
  }
}
