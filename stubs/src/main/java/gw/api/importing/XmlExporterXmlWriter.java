// Stand-in for the host platform, not module code: writes exported beans as an XML document.
package gw.api.importing;

import com.google.common.collect.ImmutableList;

import gw.entity.IEntityType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An {@link XmlExporter} writing an XML document (UTF-8): a {@value XmlExporter#ROOT_ELEMENT} root
 * carrying the platform and application versions, with one child element per exported bean and
 * per referenced bean, one per line, as {@link gw.api.importing.graph.MapBackedGraph} reads it
 * back.
 */
public class XmlExporterXmlWriter extends XmlExporter {
  private ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
  private final XMLStreamWriter _writer;
  private boolean _finished;

  public XmlExporterXmlWriter() throws IOException {
    super(ImmutableList.of());
    try {
      _writer = XMLOutputFactory.newFactory().createXMLStreamWriter(_buffer, "UTF-8");
      _writer.writeStartDocument("UTF-8", "1.0");
      _writer.writeStartElement(ROOT_ELEMENT);
      _writer.writeDefaultNamespace(NAMESPACE);
      _writer.writeAttribute(PLATFORM_MAJOR_VERSION_ATTRIBUTE, Integer.toString(PLATFORM_MAJOR_VERSION));
      _writer.writeAttribute(PLATFORM_MINOR_VERSION_ATTRIBUTE, Integer.toString(PLATFORM_MINOR_VERSION));
      _writer.writeAttribute(APPLICATION_MAJOR_VERSION_ATTRIBUTE, Integer.toString(PLATFORM_MAJOR_VERSION));
      _writer.writeAttribute(APPLICATION_MINOR_VERSION_ATTRIBUTE, Integer.toString(PLATFORM_MINOR_VERSION));
      _writer.writeAttribute(EXTENSION_VERSION_ATTRIBUTE, "0");
    } catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }

  @Override
  String getNamespace(IEntityType entityType) {
    return NAMESPACE;
  }

  @Override
  protected void createElement(QName qName) {
    try {
      _writer.writeCharacters("\n  ");
      _writer.writeStartElement(qName.getLocalPart());
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void setAttributeValue(String name, String value) {
    try {
      _writer.writeAttribute(name, value);
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  void endElement() {
    try {
      _writer.writeEndElement();
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected void writeSimpleStringBody(String bodyString) {
    try {
      _writer.writeCharacters(bodyString);
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  void endDocument() {
    try {
      _writer.writeCharacters("\n");
      _writer.writeEndElement();
      _writer.writeEndDocument();
      _writer.flush();
      _finished = true;
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The written document.
   *
   * @throws IllegalStateException before {@link #finishExport} or after {@link #releaseResources()}.
   */
  @Override
  public InputStream getInputStream() {
    if (!_finished || _buffer == null) {
      throw new IllegalStateException("The export is not finished");
    }
    return new ByteArrayInputStream(_buffer.toByteArray());
  }

  @Override
  public void releaseResources() {
    try {
      _writer.close();
    } catch (XMLStreamException e) {
      throw new IllegalStateException(e);
    }
    _buffer = null;
  }
}
