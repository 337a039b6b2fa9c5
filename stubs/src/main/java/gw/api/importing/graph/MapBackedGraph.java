// Stand-in for the host platform, not module code: an import graph read from an export document.
package gw.api.importing.graph;

import gw.api.importing.XmlExporter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A {@link Graph} read from an export document written by {@link gw.api.importing.XmlExporterXmlWriter},
 * held in maps. Each child element of the document root is an element of the graph: a bean (named
 * by its entity), or a reference to a bean (a {@code Reference} element); element bodies are
 * ignored. An element's id is its
 * entity name and public ID, {@code <Entity>:<publicId>}, the id that link attributes hold.
 */
public class MapBackedGraph implements Graph {
  private final String _displayName;
  private final Map<String, MapElement> _elements = new LinkedHashMap<>();
  private final Map<String, String> _rootAttributes = new LinkedHashMap<>();

  public MapBackedGraph(String displayName, InputStream inputStream) {
    _displayName = displayName;
    try {
      read(inputStream);
    } catch (XMLStreamException e) {
      throw new IllegalArgumentException("Cannot read import document " + displayName + ": " + e.getMessage(), e);
    }
  }

  private void read(InputStream inputStream) throws XMLStreamException {
    XMLInputFactory factory = XMLInputFactory.newFactory();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    XMLStreamReader reader = factory.createXMLStreamReader(inputStream, "UTF-8");
    int depth = 0;
    MapElement current = null;
    while (reader.hasNext()) {
      int event = reader.next();
      if (event == XMLStreamConstants.START_ELEMENT) {
        depth++;
        Map<String, String> attributes = new LinkedHashMap<>();
        for (int i = 0; i < reader.getAttributeCount(); i++) {
          attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
        }
        if (depth == 1) {
          _rootAttributes.putAll(attributes);
        } else if (depth == 2) {
          current = createElement(reader.getLocalName(), attributes);
        }
      } else if (event == XMLStreamConstants.END_ELEMENT) {
        if (depth == 2 && current != null) {
          if (_elements.put(current.getId(), current) != null) {
            throw new IllegalArgumentException("Duplicate element " + current.getId() + " in " + _displayName);
          }
          current = null;
        }
        depth--;
      }
    }
    reader.close();
  }

  private static MapElement createElement(String localName, Map<String, String> attributes) {
    String publicId = attributes.remove(XmlExporter.PUBLIC_ID_ATTRIBUTE);
    if (publicId == null) {
      throw new IllegalArgumentException("Element " + localName + " has no " + XmlExporter.PUBLIC_ID_ATTRIBUTE);
    }
    if (XmlExporter.REFERENCE_ELEMENT.equals(localName)) {
      String entity = attributes.remove(XmlExporter.ENTITY_ATTRIBUTE);
      return new MapElement(entity, publicId, attributes, true);
    }
    return new MapElement(localName, publicId, attributes, false);
  }

  /**
   * The element id of the bean of the given entity (relative name) and public ID.
   */
  public static String elementId(String entityRelativeName, String publicId) {
    return entityRelativeName + ":" + publicId;
  }

  @Override
  public String getDisplayName() {
    return _displayName;
  }

  @Override
  public Collection<String> getElementIds() {
    return Collections.unmodifiableCollection(_elements.keySet());
  }

  @Override
  public Element getElement(String id) {
    MapElement element = _elements.get(id);
    if (element == null) {
      throw new NoSuchElementException("Unknown id: " + id);
    }
    return element;
  }

  @Override
  public CrossGraphInfo getCrossGraphInfo() {
    List<String> referenceIds = new ArrayList<>();
    for (MapElement element : _elements.values()) {
      if (element.isReference()) {
        referenceIds.add(element.getId());
      }
    }
    return () -> Collections.unmodifiableList(referenceIds);
  }

  @Override
  public int getApplicationMajorVersion() {
    return versionAttribute(XmlExporter.APPLICATION_MAJOR_VERSION_ATTRIBUTE);
  }

  @Override
  public int getApplicationMinorVersion() {
    return versionAttribute(XmlExporter.APPLICATION_MINOR_VERSION_ATTRIBUTE);
  }

  @Override
  public int getPlatformMajorVersion() {
    return versionAttribute(XmlExporter.PLATFORM_MAJOR_VERSION_ATTRIBUTE);
  }

  @Override
  public int getPlatformMinorVersion() {
    return versionAttribute(XmlExporter.PLATFORM_MINOR_VERSION_ATTRIBUTE);
  }

  @Override
  public int getExtensionVersion() {
    return versionAttribute(XmlExporter.EXTENSION_VERSION_ATTRIBUTE);
  }

  private int versionAttribute(String name) {
    String value = _rootAttributes.get(name);
    return value == null ? 0 : Integer.parseInt(value);
  }

  @Override
  public String toString() {
    return "MapBackedGraph(" + _displayName + ", " + _elements.size() + " elements)";
  }

  /**
   * An element held in a map of attributes.
   */
  private static final class MapElement implements Element {
    private final String _entityRelativeName;
    private final String _publicId;
    private final Map<String, String> _attributes;
    private final boolean _reference;

    MapElement(String entityRelativeName, String publicId, Map<String, String> attributes, boolean reference) {
      _entityRelativeName = entityRelativeName;
      _publicId = publicId;
      _attributes = attributes;
      _reference = reference;
    }

    String getId() {
      return elementId(_entityRelativeName, _publicId);
    }

    @Override
    public Collection<String> getAttributeNames() {
      return Collections.unmodifiableCollection(new ArrayList<>(_attributes.keySet()));
    }

    @Override
    public String getAttribute(String name) {
      return _attributes.get(name);
    }

    @Override
    public String getEntityTypeName() {
      return "entity." + _entityRelativeName;
    }

    @Override
    public String getPublicId() {
      return _publicId;
    }

    @Override
    public String getDisplayName() {
      return _entityRelativeName + " " + _publicId;
    }

    @Override
    public boolean isTypeKey() {
      return false;
    }

    @Override
    public boolean isReference() {
      return _reference;
    }

    @Override
    public void removeAttribute(String name) {
      _attributes.remove(name);
    }

    @Override
    public String toString() {
      return getDisplayName() + (_reference ? " (reference)" : "") + _attributes;
    }
  }
}
