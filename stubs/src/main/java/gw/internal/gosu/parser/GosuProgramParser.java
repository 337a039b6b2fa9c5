// Stand-in for the host platform, not module code: parses expressions and templates.
package gw.internal.gosu.parser;

import java.util.ArrayList;
import java.util.List;

import gw.internal.gosu.parser.statements.ReturnStatement;
import gw.internal.gosu.parser.statements.StatementList;
import gw.lang.parser.IGosuProgramParser;
import gw.lang.parser.IParseIssue;
import gw.lang.parser.IParseResult;
import gw.lang.parser.ISymbolTable;
import gw.lang.parser.ParserOptions;
import gw.lang.parser.exceptions.ParseResultsException;

/**
 * Parses an expression or a template with {@link GosuParser}. On errors it throws {@link ParseResultsException}
 * with the partial tree: for an expression, a {@link StatementList} holding a {@link ReturnStatement} holding the
 * partial expression, all three over the whole text; for a template, the partial template.
 */
public class GosuProgramParser implements IGosuProgramParser {

  @Override
  public IParseResult parseExpressionOrProgram(String text, ISymbolTable symbolTable, ParserOptions options)
      throws ParseResultsException {
    Expression expression = new GosuParser(text, symbolTable).parseWholeExpression();
    List<IParseIssue> issues = new ArrayList<>();
    expression.collectParseIssues(issues);
    if (issues.isEmpty()) {
      return new ParseResult(expression);
    }
    ReturnStatement returnStatement = new ReturnStatement(expression);
    returnStatement.setRange(0, text.length(), text);
    StatementList statementList = new StatementList(returnStatement);
    statementList.setRange(0, text.length(), text);
    throw new ParseResultsException(statementList, issues);
  }

  @Override
  public IParseResult parseTemplate(String text, ISymbolTable symbolTable, ParserOptions options)
      throws ParseResultsException {
    Expression template = new GosuParser(text, symbolTable).parseTemplate();
    List<IParseIssue> issues = new ArrayList<>();
    template.collectParseIssues(issues);
    if (issues.isEmpty()) {
      return new ParseResult(template);
    }
    throw new ParseResultsException(template, issues);
  }
}
