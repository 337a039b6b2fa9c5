// Stand-in for the host platform, not module code: the keywords of the language.
package gw.lang.parser;

import java.util.Set;

/**
 * The keywords of the language.
 */
public class Keyword {
  private static final Set<String> RESERVED = Set.of("true", "false", "null", "and", "or", "not", "new", "return",
      "as", "typeis", "typeof", "if", "else", "for", "foreach", "while", "do", "switch", "case", "default", "break",
      "continue", "var", "function", "property", "get", "set", "class", "interface", "enum", "structure", "extends",
      "implements", "construct", "static", "final", "private", "public", "protected", "internal", "abstract",
      "override", "this", "super", "outer", "in", "try", "catch", "finally", "throw", "using", "eval", "assert",
      "statictypeof", "readonly", "transient", "delegate", "represents", "block", "void", "length", "index", "iterator",
      "execution", "request", "session", "application", "exists", "where", "find", "hide", "startswith",
      "contains", "NaN", "Infinity", "package", "uses", "enhancement", "annotation");
  private static final Set<String> NON_RESERVED = Set.of("get", "set", "length", "index", "iterator", "execution",
      "request", "session", "application", "exists", "where", "find", "hide", "startswith", "contains", "block",
      "readonly", "transient", "delegate", "represents", "structure", "outer", "enhancement", "annotation");

  private Keyword() {
  }

  /** Whether the word is a keyword, reserved or not. */
  public static boolean isKeyword(String word) {
    return RESERVED.contains(word);
  }

  /** Whether the word is a keyword that cannot be used as a name. */
  public static boolean isReservedKeyword(String word) {
    return RESERVED.contains(word) && !NON_RESERVED.contains(word);
  }
}
