package gw.api.importing;

import com.google.common.collect.ImmutableList;

import gw.entity.IEntityType;
import gw.util.StreamUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.xml.namespace.QName;

/**
 * Parses a set of data in XML and calculates a checksum from the data.
 * The checksum is intended for that data to be compared with other sets of data with correct XML node ordering.
 * The checksum ensures that the order of elements (e.g., tags) and element attributes (e.g., XML attributes)
 * do not impact the outcome.
 */
public final class ChecksumXmlExporter extends XmlExporter implements AutoCloseable
{
  /**
   * Element strings are added in end order but sorted again before hashing, so this order never
   * reaches the checksum.
   */
  private final List<ExportedElement> _exportedElements = new ArrayList<>();
  private ExportedElement _currentElement;

  public ChecksumXmlExporter()
  {
    super(ImmutableList.of());
  }

  @Override
  public InputStream getInputStream()
  {
    return null;
  }

  @Override
  String getNamespace(IEntityType entityType)
  {
    return null;
  }

  @Override
  public void setAttributeValue(String type, String value)
  {
    // createElement must run first; before any element is created _currentElement is null and this
    // throws.
    _currentElement.addProperty(type, value);
  }

  @Override
  void endElement()
  {
    _exportedElements.add(_currentElement);
  }

  @Override
  protected void createElement(QName qName)
  {
    _currentElement = new ExportedElement(qName.toString());
  }

  /**
   * Text bodies are dropped, so only element names and attributes feed the checksum.
   */
  @Override
  protected void writeSimpleStringBody(String bodyString) { }

  /**
   * Checksum for the exported XML (based upon XML sorting)
   */
  public long getChecksum()
  {
    Checksum checksum = new CRC32();

    // Sorting the element strings makes the CRC32 independent of element order; elements "b|" and
    // "a|x|1" always join as "a|x|1|b|".
    String accumulated = _exportedElements.stream()
            .map(ExportedElement::getValueForHashing)
            .sorted()
            .collect(Collectors.joining(ExportedElement.ELEMENT_SEPARATOR));

    byte[] bytes = StreamUtil.toBytes(accumulated);
    checksum.update(bytes, 0, bytes.length);
    return checksum.getValue();
  }

  @Override
  public void close()
  {
    releaseResources();
  }

  private static class ExportedElement
  {
    private static final CharSequence ELEMENT_SEPARATOR = "|";

    private final String _name;
    private final List<String> _properties = new ArrayList<>();

    ExportedElement(String name)
    {
      _name = name;
    }

    void addProperty(String name, String value)
    {
      _properties.add(name + ELEMENT_SEPARATOR + value);
    }

    String getValueForHashing()
    {
      // Properties are sorted so attribute order doesn't matter; "y|2" then "x|1" on element "a"
      // gives "a|x|1|y|2".
      return _name + ELEMENT_SEPARATOR +
              _properties.stream()
                      .sorted()
                      .collect(Collectors.joining(ELEMENT_SEPARATOR));
    }
  }
}
