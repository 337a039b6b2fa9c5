// Stand-in for the host platform, not module code: splits expression text into tokens.
package gw.internal.gosu.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a range of the text into tokens; offsets are offsets in the whole text.
 */
public class Tokenizer {

  /** The kinds of tokens. */
  public enum Kind { IDENTIFIER, NUMBER, STRING, CHAR, OPERATOR, END }

  /** A token: its kind, text, range, and for strings and chars the unescaped content. */
  public static class Token {
    final Kind _kind;
    final String _text;
    final int _offset;
    final int _end;
    String _content;
    boolean _unterminated;
    /** For strings: the offset in the whole text of each content character. */
    int[] _contentOffsets;

    Token(Kind kind, String text, int offset, int end) {
      _kind = kind;
      _text = text;
      _offset = offset;
      _end = end;
    }

    boolean is(String text) {
      return (_kind == Kind.OPERATOR || _kind == Kind.IDENTIFIER) && _text.equals(text);
    }

    @Override
    public String toString() {
      return _kind == Kind.END ? "end of text" : _text;
    }
  }

  private static final String[] OPERATORS = {"==", "!=", "<=", ">=", "->", "&&", "||", ".", ",", "(", ")", "{",
      "}", "[", "]", "#", "\\", "+", "-", "*", "/", "%", "<", ">", "!", "=", "?", ":", ";"};

  private Tokenizer() {
  }

  public static List<Token> tokenize(String text, int from, int to) {
    List<Token> tokens = new ArrayList<>();
    int i = from;
    while (i < to) {
      char c = text.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (Character.isJavaIdentifierStart(c) && c != '$') {
        int start = i;
        while (i < to && Character.isJavaIdentifierPart(text.charAt(i)) && text.charAt(i) != '$') {
          i++;
        }
        tokens.add(new Token(Kind.IDENTIFIER, text.substring(start, i), start, i));
      } else if (Character.isDigit(c)) {
        int start = i;
        while (i < to && Character.isDigit(text.charAt(i))) {
          i++;
        }
        if (i + 1 < to && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
          i++;
          while (i < to && Character.isDigit(text.charAt(i))) {
            i++;
          }
        }
        // Letters right after the digits end the number, so a hex literal such as 0x1F comes out
        // as the two tokens 0x and 1F, and 1e10 as 1e and 10, where Gosu, like Java, reads each as
        // one number literal.
        while (i < to && Character.isLetter(text.charAt(i))) {
          i++;
        }
        tokens.add(new Token(Kind.NUMBER, text.substring(start, i), start, i));
      } else if (c == '"' || c == '\'') {
        i = readQuoted(text, i, to, c, tokens);
      } else {
        String operator = null;
        for (String candidate : OPERATORS) {
          if (text.startsWith(candidate, i) && i + candidate.length() <= to) {
            operator = candidate;
            break;
          }
        }
        if (operator == null) {
          operator = String.valueOf(c);
        }
        tokens.add(new Token(Kind.OPERATOR, operator, i, i + operator.length()));
        i += operator.length();
      }
    }
    tokens.add(new Token(Kind.END, "", to, to));
    return tokens;
  }

  private static int readQuoted(String text, int start, int to, char quote, List<Token> tokens) {
    StringBuilder content = new StringBuilder();
    List<Integer> offsets = new ArrayList<>();
    int i = start + 1;
    boolean terminated = false;
    int braceDepth = 0;
    while (i < to) {
      char c = text.charAt(i);
      if (braceDepth == 0 && c == quote) {
        terminated = true;
        i++;
        break;
      }
      if (c == '\\' && i + 1 < to && braceDepth == 0) {
        char escaped = text.charAt(i + 1);
        offsets.add(i);
        switch (escaped) {
          case 'n': content.append('\n'); break;
          case 't': content.append('\t'); break;
          case 'r': content.append('\r'); break;
          // Any other escaped character stands for itself, so \b and \f give the letters b and f,
          // where Gosu, like Java, reads them as control characters.
          default: content.append(escaped); break;
        }
        i += 2;
        continue;
      }
      if (quote == '"' && c == '$' && i + 1 < to && text.charAt(i + 1) == '{') {
        braceDepth++;
        offsets.add(i);
        content.append(c);
        i++;
        continue;
      }
      if (braceDepth > 0 && c == '}') {
        braceDepth--;
      }
      offsets.add(i);
      content.append(c);
      i++;
    }
    Token token = new Token(quote == '"' ? Kind.STRING : Kind.CHAR, text.substring(start, i), start, i);
    token._content = content.toString();
    token._unterminated = !terminated;
    token._contentOffsets = offsets.stream().mapToInt(Integer::intValue).toArray();
    tokens.add(token);
    return i;
  }
}
