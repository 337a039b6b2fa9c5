// Stand-in for the host platform, not module code: a node of a configuration XML file, read into a typed tree.
package gw.xml.parser2;

import gw.xml.FileNameAndLineNumber;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An element of a configuration XML file read as an instance of a node class. A node class declares its
 * attributes ({@link XMLAttributeDeclaration}) and repeated children ({@link XMLChildListDeclaration}) in
 * static fields; {@link #parse} reads a file into such a tree and {@link #validateSchema()} checks it.
 */
public abstract class PLXMLNode {
  private String _elementName;
  private FileNameAndLineNumber _location;
  private final Map<String, String> _attributeTexts = new LinkedHashMap<>();
  private final List<PLXMLNode> _children = new ArrayList<>();
  private final List<String> _readErrors = new ArrayList<>();

  protected PLXMLNode() {
  }

  public String getElementName() {
    return _elementName;
  }

  public FileNameAndLineNumber getLocation() {
    return _location;
  }

  /**
   * The children read for the declaration, in file order.
   */
  public <T extends PLXMLNode> List<T> getChildList(XMLChildListDeclaration<T> declaration) {
    List<T> result = new ArrayList<>();
    for (PLXMLNode child : _children) {
      if (child._elementName.equals(declaration.getElementName()) && declaration.getNodeClass().isInstance(child)) {
        result.add(declaration.getNodeClass().cast(child));
      }
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * The value of the attribute, or null if the element does not have it.
   */
  public <T> T getAttributeValue(XMLAttributeDeclaration<T> declaration) {
    return declaration.convert(_attributeTexts.get(declaration.getAttributeName()));
  }

  /**
   * Checks this tree: unknown elements and attributes, missing required attributes, then each node's own
   * checks ({@link #onValidateSchema}).
   */
  public SchemaValidationResults validateSchema() {
    SchemaValidationResults results = new SchemaValidationResults();
    validateTree(results);
    return results;
  }

  private void validateTree(SchemaValidationResults results) {
    for (String error : _readErrors) {
      results.addError(this, error);
    }
    for (XMLAttributeDeclaration<?> attribute : declarationsOf(getClass(), XMLAttributeDeclaration.class)) {
      if (attribute.isRequired() && !_attributeTexts.containsKey(attribute.getAttributeName())) {
        results.addError(this, "Element " + _elementName + " lacks the required attribute " + attribute.getAttributeName());
      }
    }
    onValidateSchema(results);
    for (PLXMLNode child : _children) {
      child.validateTree(results);
    }
  }

  /**
   * A node class's own checks; subclasses call super first.
   */
  protected void onValidateSchema(SchemaValidationResults svr) {
  }

  /**
   * Reads the XML from the stream as a tree whose root is a node of the given class.
   */
  public static <T extends PLXMLNode> T parse(Class<T> rootClass, InputStream in, String fileName) throws IOException {
    TreeBuilder<T> builder = new TreeBuilder<>(rootClass, fileName);
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(in, builder);
    } catch (SAXException | ParserConfigurationException e) {
      throw new IOException("Cannot read " + fileName + ": " + e.getMessage(), e);
    }
    return builder._root;
  }

  @SuppressWarnings("unchecked")
  private static <D> List<D> declarationsOf(Class<?> nodeClass, Class<D> declarationType) {
    List<D> declarations = new ArrayList<>();
    for (Class<?> current = nodeClass; current != null && current != PLXMLNode.class; current = current.getSuperclass()) {
      for (Field field : current.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) && declarationType.isAssignableFrom(field.getType())) {
          try {
            field.setAccessible(true);
            declarations.add((D) field.get(null));
          } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    }
    return declarations;
  }

  private static PLXMLNode instantiate(Class<? extends PLXMLNode> nodeClass) {
    try {
      java.lang.reflect.Constructor<? extends PLXMLNode> constructor = nodeClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create XML node " + nodeClass.getName(), e);
    }
  }

  /**
   * Builds the node tree from SAX events; elements no declaration accepts are recorded as errors and skipped.
   */
  private static final class TreeBuilder<T extends PLXMLNode> extends DefaultHandler {
    private final Class<T> _rootClass;
    private final String _fileName;
    private final Deque<PLXMLNode> _open = new ArrayDeque<>();
    private Locator _locator;
    private int _skippedDepth;
    private T _root;

    private TreeBuilder(Class<T> rootClass, String fileName) {
      _rootClass = rootClass;
      _fileName = fileName;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
      _locator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qualifiedName, Attributes attributes) {
      String name = localName == null || localName.isEmpty() ? qualifiedName : localName;
      if (_skippedDepth > 0) {
        _skippedDepth++;
        return;
      }
      Class<? extends PLXMLNode> nodeClass;
      PLXMLNode parent = _open.peek();
      if (parent == null) {
        nodeClass = _rootClass;
      } else {
        nodeClass = null;
        for (XMLChildListDeclaration<?> childList : declarationsOf(parent.getClass(), XMLChildListDeclaration.class)) {
          if (childList.getElementName().equals(name)) {
            nodeClass = childList.getNodeClass();
          }
        }
        if (nodeClass == null) {
          parent._readErrors.add("Element " + parent._elementName + " cannot contain element " + name);
          _skippedDepth = 1;
          return;
        }
      }
      PLXMLNode node = instantiate(nodeClass);
      node._elementName = name;
      node._location = new FileNameAndLineNumber(_fileName, _locator == null ? 0 : _locator.getLineNumber());
      List<XMLAttributeDeclaration<?>> known = new ArrayList<>();
      for (XMLAttributeDeclaration<?> declaration : declarationsOf(nodeClass, XMLAttributeDeclaration.class)) {
        known.add(declaration);
      }
      for (int index = 0; index < attributes.getLength(); index++) {
        String attributeName = attributes.getLocalName(index);
        if (attributeName == null || attributeName.isEmpty()) {
          attributeName = attributes.getQName(index);
        }
        boolean declared = false;
        for (XMLAttributeDeclaration<?> declaration : known) {
          declared |= declaration.getAttributeName().equals(attributeName);
        }
        if (!declared && !attributes.getQName(index).startsWith("xmlns")) {
          node._readErrors.add("Element " + name + " has no attribute " + attributeName);
        }
        node._attributeTexts.put(attributeName, attributes.getValue(index));
      }
      if (parent == null) {
        _root = _rootClass.cast(node);
      } else {
        parent._children.add(node);
      }
      _open.push(node);
    }

    @Override
    public void endElement(String uri, String localName, String qualifiedName) {
      if (_skippedDepth > 0) {
        _skippedDepth--;
        return;
      }
      _open.pop();
    }
  }
}
