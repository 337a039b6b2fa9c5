/*
 * Renders a parse tree, and optionally the deepest parse tree, as indented text for debug logging.
 * The constructor only stores both trees and the error flag; toString writes a status header and
 * then walks each tree through the recursive printParseTree, which emits one line per node with
 * box-drawing connectors.
 */
package com.elnovio.bizrules.autocomplete;

import gw.lang.parser.IParseTree;
import gw.lang.parser.IParsedElement;

import java.util.List;

/**
 * Helper class that prints the parse tree in a nice format.
 */
public class ParseTreePrinter {

  private final IParseTree _parsedElement;
  private final IParseTree _deepestParsedTree;
  private final boolean _hasParseErrors;

  public ParseTreePrinter(IParseTree parsedElement, IParseTree deepestParsedTree, boolean hasParseErrors) {
    _parsedElement = parsedElement;
    _deepestParsedTree = deepestParsedTree;
    _hasParseErrors = hasParseErrors;
  }

  @Override
  public String toString() {
    final StringBuilder logMessage = new StringBuilder();

    logMessage.append("* ").append(_hasParseErrors ? "Parsed with errors" : "Parsed successfully").append(" *\n");
    logMessage.append("* Parse tree:\n");
    printParseTree(logMessage, _parsedElement, "", true);

    logMessage.append("* Deepest parse tree:\n");
    // The deepest tree may be null, in which case a placeholder line is printed instead.
    if (_deepestParsedTree == null) {
      logMessage.append("--> None\n");
    } else {
      printParseTree(logMessage, _deepestParsedTree, "", true);
    }
    return logMessage.toString();
  }


  /**
   * Simple visualization of the parse tree makes troubleshooting much easier.
   *
   * @param logMessage utility to store the output
   * @param parseTree root node
   * @param prefix tree connection utility
   * @param isTail tree connection utility
   */
  private static void printParseTree(StringBuilder logMessage, IParseTree parseTree, String prefix, boolean isTail) {
    IParsedElement parsedElem = parseTree.getParsedElement();
    // A null parsed element is labelled with the fallback name, giving "ParsedElement: null".
    String parsedElemStr = (parsedElem != null ? parsedElem.getClass().getSimpleName() : "ParsedElement") + ": " + parsedElem;
    // Newlines are flattened so each node stays on exactly one output line.
    parsedElemStr = parsedElemStr.replace("\n"," ").replace("\r"," ");
    int offset = parseTree.getOffset();
    int len = parseTree.getLength();
    logMessage.append(prefix)
            .append(isTail ? "└── " : "├── ").append("(")
            .append(offset).append(", ")
            .append(len).append(") - ")
            .append(parsedElemStr).append(")\n");

    List<IParseTree> children = parseTree.getChildren();
    // Every child except the last is drawn with a branch connector here; the last is drawn
    // afterwards as the tail.
    for (int i = 0; i < children.size(); i++) {
      IParseTree child = children.get(i);
      if (i < parseTree.getChildren().size() - 1) {
        // Under a tail node the prefix grows by four spaces, otherwise by a vertical bar, so an
        // ancestor's pending siblings keep their connecting line.
        printParseTree(logMessage, child, prefix + (isTail ? "    " : "│   "), false);
      }
    }
    if (!parseTree.getChildren().isEmpty()) {
      List<IParseTree> parsedElementChildren = parseTree.getChildren();
      // print the last child as the tail
      printParseTree(logMessage, parsedElementChildren.get(parsedElementChildren.size() - 1), prefix + (isTail ? "    " : "│   "), true);
    }
  }

}
