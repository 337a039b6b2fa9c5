// Stand-in for the host platform, not module code: declares an attribute of an XML node class.
package gw.xml.parser2;

/**
 * Declares an attribute of a node: its name, value type (String, Boolean or Integer) and whether it is required.
 */
public class XMLAttributeDeclaration<T> {
  private final String _attributeName;
  private final Class<T> _valueType;
  private final boolean _required;

  XMLAttributeDeclaration(String attributeName, Class<T> valueType, boolean required) {
    _attributeName = attributeName;
    _valueType = valueType;
    _required = required;
  }

  public String getAttributeName() {
    return _attributeName;
  }

  public Class<T> getValueType() {
    return _valueType;
  }

  public boolean isRequired() {
    return _required;
  }

  /**
   * Converts the attribute text to the value type.
   */
  T convert(String text) {
    if (text == null) {
      return null;
    }
    if (_valueType == String.class) {
      return _valueType.cast(text);
    }
    if (_valueType == Boolean.class) {
      return _valueType.cast(Boolean.valueOf(text.trim()));
    }
    if (_valueType == Integer.class) {
      return _valueType.cast(Integer.valueOf(text.trim()));
    }
    throw new IllegalStateException("Attribute " + _attributeName + " has an unsupported type " + _valueType.getName());
  }

  @Override
  public String toString() {
    return _attributeName;
  }
}
