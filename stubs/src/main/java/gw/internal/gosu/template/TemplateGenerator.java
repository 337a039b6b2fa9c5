// Stand-in for the host platform, not module code: renders templates.
package gw.internal.gosu.template;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.GosuParser;
import gw.internal.gosu.parser.ParsedElement;
import gw.lang.parser.ExternalSymbolMapSymbolTableWrapper;
import gw.lang.parser.IParseIssue;
import gw.lang.parser.ISymbolTable;
import gw.lang.parser.template.TemplateParseException;

/**
 * A template: text with {@code ${expression}} holes, rendered with the values of a symbol table. The holes are
 * parsed against the symbols of each rendering.
 */
public class TemplateGenerator {
  private final String _text;

  private TemplateGenerator(String text) {
    _text = text;
  }

  /** Reads the template text. */
  public static TemplateGenerator getTemplate(Reader reader) {
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[4096];
    try {
      for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
        text.append(buffer, 0, read);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return new TemplateGenerator(text.toString());
  }

  /** Writes the text with each hole replaced by its value for the symbols of the table. */
  public void execute(Writer writer, ISymbolTable symbolTable) throws TemplateParseException {
    ParsedElement template = (ParsedElement) new GosuParser(_text, symbolTable).parseTemplate();
    List<IParseIssue> issues = new ArrayList<>();
    template.collectParseIssues(issues);
    if (!issues.isEmpty()) {
      throw new TemplateParseException(issues.get(0).getPlainMessage(), null);
    }
    Object value = template.evaluate(new EvaluationFrame(new ExternalSymbolMapSymbolTableWrapper(symbolTable)));
    try {
      writer.write(String.valueOf(value));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
