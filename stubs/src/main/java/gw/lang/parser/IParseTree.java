// Stand-in for the host platform, not module code: the location of a parse tree node.
package gw.lang.parser;

import java.util.Collection;
import java.util.List;

/**
 * Where a parsed element is in the source, and the locations of its children. The extent is the offset of the
 * element's last character ({@code offset + length - 1}).
 */
public interface IParseTree {

  IParsedElement getParsedElement();

  List<IParseTree> getChildren();

  int getOffset();

  int getLength();

  int getExtent();

  /** This location and its descendants whose element is of that class, in source order. */
  Collection<IParseTree> findDescendantsWithParsedElementType(Class<?> parsedElementType);

  /**
   * Finds locations by source position.
   */
  class Search {

    private Search() {
    }

    /**
     * The deepest location that holds the position ({@code offset <= position <= extent + 1}), searched from the
     * roots; the first matching child wins. Null if no root holds it.
     */
    public static IParseTree getDeepestLocation(List<IParseTree> roots, int position, boolean strict) {
      for (IParseTree root : roots) {
        if (root != null && holds(root, position, strict)) {
          IParseTree deeper = getDeepestLocation(root.getChildren(), position, strict);
          return deeper == null ? root : deeper;
        }
      }
      return null;
    }

    private static boolean holds(IParseTree tree, int position, boolean strict) {
      return tree.getOffset() <= position && (strict ? position <= tree.getExtent() : position <= tree.getExtent() + 1);
    }
  }
}
