// Stand-in for the host platform, not module code: a parse error.
package gw.internal.gosu.parser;

import gw.lang.parser.IParseIssue;
import gw.lang.parser.ResourceKey;

/**
 * A parse error at an offset, with its message key and message.
 */
public class ParseIssue implements IParseIssue {
  private final ResourceKey _messageKey;
  private final String _message;
  private final int _offset;

  public ParseIssue(String messageKey, String message, int offset) {
    _messageKey = new ResourceKey(messageKey);
    _message = message;
    _offset = offset;
  }

  @Override
  public ResourceKey getMessageKey() {
    return _messageKey;
  }

  @Override
  public String getPlainMessage() {
    return _message;
  }

  @Override
  public String toString() {
    return _message;
  }
}
