// Stand-in for the host platform, not module code: binary data stored in a column.
package gw.lang;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An immutable block of bytes held in a blob column.
 */
public final class Blob {

  private final byte[] _bytes;

  public Blob(byte[] bytes) {
    _bytes = bytes.clone();
  }

  /** A copy of the bytes. */
  public byte[] getBytes() {
    return _bytes.clone();
  }

  /** A stream over the bytes. */
  public InputStream toInputStream() {
    return new ByteArrayInputStream(_bytes);
  }

  /** The number of bytes. */
  public long length() {
    return _bytes.length;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Blob && Arrays.equals(_bytes, ((Blob) o)._bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(_bytes);
  }
}
