// Stand-in for the host platform, not module code: the key of a parser message.
package gw.lang.parser;

/**
 * The key of a parser message, e.g. {@code MSG_UNTERMINATED_STRING_LITERAL}.
 */
public class ResourceKey {
  private final String _key;

  public ResourceKey(String key) {
    _key = key;
  }

  public String getKey() {
    return _key;
  }

  @Override
  public String toString() {
    return _key;
  }
}
