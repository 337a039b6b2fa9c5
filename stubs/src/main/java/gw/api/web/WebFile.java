// Stand-in for the host platform, not module code: a file uploaded through, or sent to, the browser.
package gw.api.web;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A named file with its content, as uploaded by a user or sent to the web client.
 */
public class WebFile {
  private final String _name;
  private final String _mimeType;
  private final byte[] _content;

  public WebFile(String name, byte[] content) {
    this(name, "application/octet-stream", content);
  }

  public WebFile(String name, String mimeType, byte[] content) {
    _name = name;
    _mimeType = mimeType;
    _content = content;
  }

  public String getName() {
    return _name;
  }

  public String getMIMEType() {
    return _mimeType;
  }

  public byte[] getBytes() {
    return _content;
  }

  public long getSize() {
    return _content.length;
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(_content);
  }
}
