// Stand-in for the host platform, not module code: reads type names.
package gw.internal.gosu.parser;

import java.util.ArrayList;
import java.util.List;

import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;

/**
 * Reads a type name: a plain name, with type arguments ({@code java.util.List<java.lang.String>}) and array
 * brackets ({@code java.lang.String[]}).
 */
public class TypeNameParser {

  private TypeNameParser() {
  }

  /** The type of that name, or null if there is none. */
  public static IType parse(String name) {
    if (name.isEmpty()) {
      return null;
    }
    if (name.endsWith("[]")) {
      IType componentType = parse(name.substring(0, name.length() - 2).trim());
      return componentType == null ? null : componentType.getArrayType();
    }
    int open = name.indexOf('<');
    if (open < 0) {
      return TypeSystem.getByPlainName(name);
    }
    if (!name.endsWith(">")) {
      return null;
    }
    IType genericType = TypeSystem.getByPlainName(name.substring(0, open).trim());
    if (genericType == null) {
      return null;
    }
    List<IType> arguments = new ArrayList<>();
    int depth = 0;
    int start = open + 1;
    for (int i = open + 1; i < name.length() - 1; i++) {
      char c = name.charAt(i);
      if (c == '<') {
        depth++;
      } else if (c == '>') {
        depth--;
      } else if (c == ',' && depth == 0) {
        arguments.add(parse(name.substring(start, i).trim()));
        start = i + 1;
      }
    }
    arguments.add(parse(name.substring(start, name.length() - 1).trim()));
    if (arguments.contains(null)) {
      return null;
    }
    return genericType.getParameterizedType(arguments.toArray(new IType[0]));
  }
}
