// Stand-in for the host platform, not module code: imports a graph of exported beans into a bundle.
package gw.api.importing;

import com.elnovio.commons.entity.type2.ILinkPropInfoInternal;
import com.elnovio.commons.typelist.TypeListImpl;

import entity.KeyableBean;

import gw.api.importing.graph.Element;
import gw.api.importing.graph.Graph;
import gw.entity.IColumnPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.entity.ITypeList;
import gw.entity.TypeKey;
import gw.lang.reflect.TypeSystem;
import gw.pl.persistence.core.Bundle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Imports the elements of a {@link Graph} into a bundle.
 */
public class ImportingUtil {

  /**
   * Imports the graph into the bundle. For each bean element: when a bean with its public ID exists
   * ({@link ImportingUtilHelper#findEntityById}), the existing bean is used if
   * {@link ImportingUtilHelper#duplicateIsOkay} allows it (and takes the element's values if
   * {@link ImportingUtilHelper#overrideDatabase} says so), otherwise the import fails; when none
   * exists, a new bean of the element's entity is made in the bundle with the element's public ID.
   * Reference elements resolve to existing beans only. Then each new (or overridden) bean gets the
   * element's columns (typekeys by code; an unknown code goes to
   * {@link ImportingUtilHelper#handleTypeCodeNotFound} and is left unset) and links (to the bean
   * made or found for the linked element).
   *
   * @param commit whether the bundle is committed at the end.
   * @return the beans made, in element order.
   * @throws IllegalStateException for a duplicate that is not allowed, a missing referenced bean,
   *                               an unknown property or a value that cannot be read.
   */
  public static List<KeyableBean> processImport(Graph graph, ImportingUtilHelper helper, boolean commit, Bundle bundle) {
    Map<String, KeyableBean> beans = new LinkedHashMap<>();
    Map<String, KeyableBean> toFill = new LinkedHashMap<>();
    List<KeyableBean> created = new ArrayList<>();
    for (String id : graph.getElementIds()) {
      Element element = graph.getElement(id);
      if (element.isTypeKey()) {
        continue;
      }
      IEntityType type = entityType(element);
      Optional<KeyableBean> existing = helper.findEntityById(type, element.getPublicId());
      if (element.isReference()) {
        if (helper.excludeFromReferenceEntity(type)) {
          continue;
        }
        KeyableBean bean = existing.orElseThrow(() ->
            new IllegalStateException("Referenced bean not found: " + element.getDisplayName() + " in " + graph.getDisplayName()));
        beans.put(id, bundle.add(bean));
      } else if (existing.isPresent()) {
        KeyableBean bean = existing.get();
        if (helper.overrideDatabase(bean)) {
          bean = bundle.add(bean);
          toFill.put(id, bean);
        } else if (helper.duplicateIsOkay(bean)) {
          bean = bundle.add(bean);
        } else {
          throw new IllegalStateException("Duplicate bean: " + element.getDisplayName() + " already exists");
        }
        beans.put(id, bean);
      } else {
        KeyableBean bean = newBean(type, bundle);
        bean.setPublicID(element.getPublicId());
        helper.setIdOnBean(bean, id);
        beans.put(id, bean);
        toFill.put(id, bean);
        created.add(bean);
      }
    }
    for (Map.Entry<String, KeyableBean> entry : toFill.entrySet()) {
      fill(graph, graph.getElement(entry.getKey()), entry.getValue(), beans, helper);
    }
    if (commit) {
      bundle.commit();
    }
    return created;
  }

  private static void fill(Graph graph, Element element, KeyableBean bean, Map<String, KeyableBean> beans,
                           ImportingUtilHelper helper) {
    IEntityType type = bean.getIntrinsicType();
    for (String name : element.getAttributeNames()) {
      IEntityPropertyInfo property = (IEntityPropertyInfo) type.getTypeInfo_Entity().getProperty(name);
      if (property == null) {
        throw new IllegalStateException(type.getName() + " has no property " + name + " (" + element.getDisplayName() + ")");
      }
      String value = element.getAttribute(name);
      if (property instanceof ILinkPropInfoInternal && ((ILinkPropInfoInternal) property).isOneToOneLink()) {
        if (!helper.handleVirtualLink((ILinkPropertyInfo) property)) {
          throw new IllegalStateException("Virtual link not importable: " + type.getName() + "." + name);
        }
      } else if (property instanceof ILinkPropertyInfo) {
        KeyableBean target = beans.get(value);
        if (target == null) {
          Element targetElement = graph.getElement(value);
          if (helper.excludeFromReferenceEntity(entityType(targetElement))) {
            continue;
          }
          throw new IllegalStateException("Linked element not imported: " + value);
        }
        bean.setFieldValue(property, target);
      } else if (property instanceof IColumnPropertyInfo) {
        Class<?> columnClass = ((IColumnPropertyInfo) property).getColumnClass();
        if (TypeKey.class.isAssignableFrom(columnClass)) {
          @SuppressWarnings({"unchecked", "rawtypes"})
          ITypeList<?> typeList = TypeListImpl.of((Class) columnClass);
          TypeKey typeKey = typeList.getTypeKey(value);
          if (typeKey == null) {
            helper.handleTypeCodeNotFound(value, typeList.getRelativeName());
          } else {
            bean.setFieldValue(property, typeKey);
          }
        } else {
          bean.setFieldValue(property, parse(value, columnClass, type.getName() + "." + name));
        }
      } else {
        throw new IllegalStateException("Cannot import " + type.getName() + "." + name);
      }
    }
  }

  private static IEntityType entityType(Element element) {
    Object type = TypeSystem.getByFullName(element.getEntityTypeName());
    if (!(type instanceof IEntityType)) {
      throw new IllegalStateException("Not an entity: " + element.getEntityTypeName());
    }
    return (IEntityType) type;
  }

  private static KeyableBean newBean(IEntityType type, Bundle bundle) {
    Class<?> backingClass = type.getBackingClass();
    if (backingClass.isInterface() || Modifier.isAbstract(backingClass.getModifiers())) {
      throw new IllegalStateException("Cannot create a bean of abstract entity " + type.getName());
    }
    try {
      Constructor<?> constructor = backingClass.getConstructor(Bundle.class);
      return (KeyableBean) constructor.newInstance(bundle);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create a bean of " + type.getName(), e);
    }
  }

  private static Object parse(String value, Class<?> columnClass, String propertyName) {
    if (columnClass == String.class) {
      return value;
    }
    if (columnClass == Boolean.class || columnClass == boolean.class) {
      return Boolean.valueOf(value);
    }
    if (columnClass == Integer.class || columnClass == int.class) {
      return Integer.valueOf(value);
    }
    if (columnClass == Long.class || columnClass == long.class) {
      return Long.valueOf(value);
    }
    if (columnClass == Double.class || columnClass == double.class) {
      return Double.valueOf(value);
    }
    if (columnClass == BigDecimal.class) {
      return new BigDecimal(value);
    }
    if (columnClass == Date.class) {
      return Date.from(Instant.parse(value));
    }
    if (columnClass == byte[].class) {
      return Base64.getDecoder().decode(value);
    }
    throw new IllegalStateException("Cannot import a value of " + columnClass.getName() + " into " + propertyName);
  }

  private ImportingUtil() {
  }
}
