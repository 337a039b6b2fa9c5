// Stand-in for the host platform, not module code: declares a repeated child element of an XML node class.
package gw.xml.parser2;

/**
 * Declares that a node may hold any number of child elements of one name, each read as a node of one class.
 */
public class XMLChildListDeclaration<T extends PLXMLNode> {
  private final String _elementName;
  private final Class<T> _nodeClass;

  XMLChildListDeclaration(String elementName, Class<T> nodeClass) {
    _elementName = elementName;
    _nodeClass = nodeClass;
  }

  public String getElementName() {
    return _elementName;
  }

  public Class<T> getNodeClass() {
    return _nodeClass;
  }

  @Override
  public String toString() {
    return _elementName;
  }
}
