// Stand-in for the host platform, not module code: stream and byte conversions.
package gw.util;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between text and bytes.
 */
public final class StreamUtil {
  private StreamUtil() {
  }

  /**
   * The UTF-8 bytes of the text.
   */
  public static byte[] toBytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
