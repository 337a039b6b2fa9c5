// Stand-in for the host platform, not module code: the location of a parse tree node.
package gw.internal.gosu.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import gw.lang.parser.IParseTree;
import gw.lang.parser.IParsedElement;

/**
 * The source range of a parsed element and the locations of its children.
 */
public class ParseTree implements IParseTree {
  private final ParsedElement _element;

  public ParseTree(ParsedElement element) {
    _element = element;
  }

  @Override
  public IParsedElement getParsedElement() {
    return _element;
  }

  @Override
  public List<IParseTree> getChildren() {
    List<IParseTree> children = new ArrayList<>();
    for (ParsedElement child : _element.getChildElements()) {
      children.add(child.getLocation());
    }
    return children;
  }

  @Override
  public int getOffset() {
    return _element.getOffset();
  }

  @Override
  public int getLength() {
    return _element.getLength();
  }

  @Override
  public int getExtent() {
    return _element.getOffset() + _element.getLength() - 1;
  }

  @Override
  public Collection<IParseTree> findDescendantsWithParsedElementType(Class<?> parsedElementType) {
    List<IParseTree> result = new ArrayList<>();
    collect(this, parsedElementType, result);
    return result;
  }

  private static void collect(IParseTree tree, Class<?> parsedElementType, List<IParseTree> result) {
    if (parsedElementType.isInstance(tree.getParsedElement())) {
      result.add(tree);
    }
    for (IParseTree child : tree.getChildren()) {
      collect(child, parsedElementType, result);
    }
  }

  @Override
  public String toString() {
    return "[" + getOffset() + ", " + getExtent() + "] " + _element.getClass().getSimpleName();
  }
}
