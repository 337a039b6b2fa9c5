// Stand-in for the host platform, not module code: a problem found by the parser.
package gw.lang.parser;

/**
 * A parse error: its message key and its message.
 */
public interface IParseIssue {

  ResourceKey getMessageKey();

  /** The message without location details. */
  String getPlainMessage();
}
