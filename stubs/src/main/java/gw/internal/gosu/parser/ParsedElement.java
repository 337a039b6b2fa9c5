// Stand-in for the host platform, not module code: the base of the parse tree nodes.
package gw.internal.gosu.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import gw.lang.parser.IParseIssue;
import gw.lang.parser.IParseTree;
import gw.lang.parser.IParsedElement;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;

/**
 * A node of the parse tree: its source range, children in source order, static type and parse issues; and the
 * evaluation of the node against symbol values.
 */
public abstract class ParsedElement implements IParsedElement {
  private final List<ParsedElement> _children = new ArrayList<>();
  private final List<IParseIssue> _parseIssues = new ArrayList<>();
  private ParsedElement _parent;
  private IType _type;
  private int _offset;
  private int _length;
  private String _source = "";
  private ParseTree _location;

  /** Sets the source range, {@code [offset, offset + length)} of the parsed text. */
  public void setRange(int offset, int length, String text) {
    _offset = offset;
    _length = length;
    int end = Math.min(text.length(), offset + Math.max(length, 0));
    _source = offset <= end ? text.substring(offset, end) : "";
  }

  public int getOffset() {
    return _offset;
  }

  public int getLength() {
    return _length;
  }

  /** Adds a child; children must be added in source order. */
  public <T extends ParsedElement> T addChild(T child) {
    if (child != null) {
      _children.add(child);
      ((ParsedElement) child)._parent = this;
    }
    return child;
  }

  public List<ParsedElement> getChildElements() {
    return Collections.unmodifiableList(_children);
  }

  public void setType(IType type) {
    _type = type;
  }

  public void addParseIssue(IParseIssue issue) {
    _parseIssues.add(issue);
  }

  @Override
  public IParseTree getLocation() {
    if (_location == null) {
      _location = new ParseTree(this);
    }
    return _location;
  }

  @Override
  public IType getReturnType() {
    return _type == null ? TypeSystem.get(Object.class) : _type;
  }

  @Override
  public IParsedElement getParent() {
    return _parent;
  }

  @Override
  public boolean hasParseExceptions() {
    return !_parseIssues.isEmpty();
  }

  @Override
  public boolean hasParseIssues() {
    if (hasParseExceptions()) {
      return true;
    }
    for (ParsedElement child : _children) {
      if (child.hasParseIssues()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public List<IParseIssue> getParseExceptions() {
    return Collections.unmodifiableList(_parseIssues);
  }

  /** Adds the issues of this element and its descendants to the list, in source order. */
  public void collectParseIssues(List<IParseIssue> result) {
    result.addAll(_parseIssues);
    for (ParsedElement child : _children) {
      child.collectParseIssues(result);
    }
  }

  @Override
  public <E extends IParsedElement> boolean getContainedParsedElementsByType(Class<E> parsedElementType, List<E> result) {
    int before = result.size();
    if (parsedElementType.isInstance(this)) {
      result.add(parsedElementType.cast(this));
    }
    for (ParsedElement child : _children) {
      child.getContainedParsedElementsByType(parsedElementType, result);
    }
    return result.size() > before;
  }

  /** The value of the element for the symbol values of the frame. */
  public abstract Object evaluate(EvaluationFrame frame);

  @Override
  public String toString() {
    return _source;
  }
}
