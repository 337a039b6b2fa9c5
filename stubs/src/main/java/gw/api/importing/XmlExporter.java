// Stand-in for the host platform, not module code: turns beans into export elements.
package gw.api.importing;

import com.elnovio.commons.entity.type2.ILinkPropInfoInternal;
import com.elnovio.pl.persistence.code.BeanBase;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;

import com.google.common.collect.ImmutableList;

import entity.KeyableBean;
import entity.Versionable;

import gw.api.importing.graph.MapBackedGraph;
import gw.entity.IArrayPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.entity.TypeKey;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Turns beans into flat export elements, one per bean, through the element hooks
 * ({@link #createElement(QName)}, {@link #setAttributeValue}, {@link #endElement()}) that a
 * subclass writes somewhere. A bean's element is named by its entity and holds its public ID
 * ({@value #PUBLIC_ID_ATTRIBUTE}) and one attribute per column and link it declares or inherits, in
 * property name order: a column holds its value as text (a typekey its code), a link the element
 * id ({@code <Entity>:<publicId>}) of the bean it points to. Arrays, one-to-one links and the
 * platform's columns (ID, public ID, create and update times, bean version) are not written, so
 * nothing depends on the installation. {@link #finishExport} then writes a
 * {@value #REFERENCE_ELEMENT} element for each bean a link points to that was not exported itself.
 */
public class XmlExporter {

  public static final String NAMESPACE = "http://elnovio.com/pl/importing/1.0";
  public static final String ROOT_ELEMENT = "Import";
  public static final String REFERENCE_ELEMENT = "Reference";
  public static final String PUBLIC_ID_ATTRIBUTE = "public-id";
  public static final String ENTITY_ATTRIBUTE = "entity";
  public static final String APPLICATION_MAJOR_VERSION_ATTRIBUTE = "application-major-version";
  public static final String APPLICATION_MINOR_VERSION_ATTRIBUTE = "application-minor-version";
  public static final String PLATFORM_MAJOR_VERSION_ATTRIBUTE = "platform-major-version";
  public static final String PLATFORM_MINOR_VERSION_ATTRIBUTE = "platform-minor-version";
  public static final String EXTENSION_VERSION_ATTRIBUTE = "extension-version";

  /**
   * The version of the stand-in platform, written on every document.
   */
  public static final int PLATFORM_MAJOR_VERSION = 1;
  public static final int PLATFORM_MINOR_VERSION = 0;

  private final ImmutableList<? extends IEntityPropertyInfo> _excludedProperties;
  /**
   * Keys of the beans exported as elements.
   */
  private final Set<Key> _exported = new LinkedHashSet<>();
  /**
   * Keys of the beans links point to, with the element id written for each.
   */
  private final Map<Key, String> _referenced = new LinkedHashMap<>();

  /**
   * @param excludedProperties properties never written.
   */
  protected XmlExporter(ImmutableList<? extends IEntityPropertyInfo> excludedProperties) {
    _excludedProperties = excludedProperties;
  }

  /**
   * Writes the element of a bean.
   */
  public void createElement(KeyableBean bean) {
    IEntityType type = bean.getIntrinsicType();
    createElement(new QName(getNamespace(type), type.getRelativeName()));
    setAttributeValue(PUBLIC_ID_ATTRIBUTE, bean.getPublicID());
    for (IEntityPropertyInfo property : exportedProperties(type)) {
      if (property instanceof ILinkPropInfoInternal && ((ILinkPropInfoInternal) property).isOneToOneLink()) {
        handleVirtualLink(bean, (ILinkPropertyInfo) property);
      } else if (property instanceof ILinkPropertyInfo) {
        Key target = (Key) ((BeanBase) bean).getRawFieldValue(property);
        if (target != null) {
          setAttributeValue(property.getName(), elementIdOf(bean, target));
        }
      } else {
        Object value = bean.getFieldValue(property);
        if (value != null) {
          setAttributeValue(property.getName(), toAttributeValue(value));
        }
      }
    }
    _exported.add(bean.getID());
    endElement();
  }

  /**
   * Writes, as an attribute of the element being written, a link of {@code fromBean} to the bean
   * with the given key.
   */
  protected void alreadySeenElementReference(KeyableBean fromBean, ILinkPropertyInfo link, Key key) {
    setAttributeValue(link.getName(), elementIdOf(fromBean, key));
  }

  /**
   * Called for each one-to-one link of a bean being written: the link is the other bean's foreign
   * key, written with that bean, so nothing is written here.
   */
  protected void handleVirtualLink(KeyableBean fromBean, ILinkPropertyInfo virtualLinkInfo) {
  }

  /**
   * Writes a reference element for each bean a link points to that was not exported, reading it
   * from the given bundle, then ends the document.
   */
  public void finishExport(Bundle bundle) {
    for (Map.Entry<Key, String> entry : new ArrayList<>(_referenced.entrySet())) {
      if (_exported.contains(entry.getKey())) {
        continue;
      }
      KeyableBean bean = bundle.loadBean(entry.getKey());
      if (bean == null) {
        throw new IllegalStateException("Linked bean not found: " + entry.getKey());
      }
      createElement(new QName(getNamespace(bean.getIntrinsicType()), REFERENCE_ELEMENT));
      setAttributeValue(ENTITY_ATTRIBUTE, bean.getIntrinsicType().getRelativeName());
      setAttributeValue(PUBLIC_ID_ATTRIBUTE, bean.getPublicID());
      endElement();
    }
    endDocument();
  }

  /**
   * The written document, once {@link #finishExport} ran; null when this exporter writes no
   * document.
   */
  public InputStream getInputStream() {
    return null;
  }

  /**
   * Frees what the export holds.
   */
  public void releaseResources() {
  }

  // ---- element hooks

  String getNamespace(IEntityType entityType) {
    return NAMESPACE;
  }

  /**
   * Starts the element of a bean.
   */
  protected void createElement(QName qName) {
  }

  public void setAttributeValue(String name, String value) {
  }

  void endElement() {
  }

  /**
   * Writes text as the body of the element being written.
   */
  protected void writeSimpleStringBody(String bodyString) {
  }

  /**
   * Ends the document after the last element.
   */
  void endDocument() {
  }

  // ---- values

  private List<IEntityPropertyInfo> exportedProperties(IEntityType type) {
    List<IEntityPropertyInfo> properties = new ArrayList<>();
    for (IEntityPropertyInfo property : type.getTypeInfo_Entity().getProperties()) {
      if (property instanceof IArrayPropertyInfo || isPlatformProperty(property)
          || _excludedProperties.contains(property)) {
        continue;
      }
      properties.add(property);
    }
    properties.sort(Comparator.comparing(IEntityPropertyInfo::getName));
    return properties;
  }

  /**
   * The columns every bean has (ID, public ID, create and update times, bean version).
   */
  static boolean isPlatformProperty(IEntityPropertyInfo property) {
    IEntityType owner = property.getOwnersType_Entity();
    return owner == KeyableBean.TYPE.get() || owner == Versionable.TYPE.get();
  }

  private String elementIdOf(KeyableBean fromBean, Key key) {
    String elementId = _referenced.get(key);
    if (elementId == null) {
      Bundle bundle = fromBean.getBundle() != null ? fromBean.getBundle() : ReadOnlyBundle.getSharedInstance();
      KeyableBean target = bundle.loadBean(key);
      if (target == null) {
        target = ReadOnlyBundle.getSharedInstance().loadBean(key);
      }
      if (target == null) {
        throw new IllegalStateException("Linked bean not found: " + key);
      }
      elementId = MapBackedGraph.elementId(target.getIntrinsicType().getRelativeName(), target.getPublicID());
      _referenced.put(key, elementId);
    }
    return elementId;
  }

  /**
   * The text of a column value.
   */
  static String toAttributeValue(Object value) {
    if (value instanceof TypeKey) {
      return ((TypeKey) value).getCode();
    }
    if (value instanceof Date) {
      return ((Date) value).toInstant().toString();
    }
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).toPlainString();
    }
    if (value instanceof byte[]) {
      return Base64.getEncoder().encodeToString((byte[]) value);
    }
    if (value instanceof Key) {
      return Long.toString(((Key) value).getValue());
    }
    return value.toString();
  }
}
