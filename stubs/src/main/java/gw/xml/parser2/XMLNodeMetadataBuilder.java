// Stand-in for the host platform, not module code: builds the declarations of XML node classes.
package gw.xml.parser2;

/**
 * Builds the child-list and attribute declarations that XML node classes hold in static fields.
 */
public final class XMLNodeMetadataBuilder {
  private XMLNodeMetadataBuilder() {
  }

  public static <T extends PLXMLNode> ChildListBuilder<T> childList(String elementName, Class<T> nodeClass) {
    return new ChildListBuilder<>(elementName, nodeClass);
  }

  public static <T> AttributeBuilder<T> attribute(String attributeName, Class<T> valueType) {
    return new AttributeBuilder<>(attributeName, valueType);
  }

  /**
   * Builds a child-list declaration.
   */
  public static final class ChildListBuilder<T extends PLXMLNode> {
    private final String _elementName;
    private final Class<T> _nodeClass;

    private ChildListBuilder(String elementName, Class<T> nodeClass) {
      _elementName = elementName;
      _nodeClass = nodeClass;
    }

    public XMLChildListDeclaration<T> build() {
      return new XMLChildListDeclaration<>(_elementName, _nodeClass);
    }
  }

  /**
   * Builds an attribute declaration.
   */
  public static final class AttributeBuilder<T> {
    private final String _attributeName;
    private final Class<T> _valueType;
    private boolean _required;

    private AttributeBuilder(String attributeName, Class<T> valueType) {
      _attributeName = attributeName;
      _valueType = valueType;
    }

    public AttributeBuilder<T> required() {
      _required = true;
      return this;
    }

    public XMLAttributeDeclaration<T> build() {
      return new XMLAttributeDeclaration<>(_attributeName, _valueType, _required);
    }
  }
}
