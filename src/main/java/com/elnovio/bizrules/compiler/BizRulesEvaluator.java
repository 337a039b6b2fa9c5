/*
 * Runs compiled rule fragments against the current values of a rule context. evaluate gets a
 * cached program or template from BizRulesCompiler, builds a fresh symbol table from the context's
 * name-value map on every call, and then either evaluates the program or renders the template into
 * a string. The compiler reference is taken from BizRulesDependencies in start and cleared in
 * stop.
 */
package com.elnovio.bizrules.compiler;

import com.elnovio.bizrules.codegenerator.GosuTextBuilder;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.pl.system.dependency.Startable;

import entity.GosuTemplateExpressionFragment;
import entity.RuleCondition;
import entity.RuleVersion;

import gw.api.profiler.Profiler;
import gw.api.profiler.ProfilerFrame;
import gw.api.profiler.ProfilerTag;
import gw.bizrules.IRuleContext;
import gw.internal.gosu.template.TemplateGenerator;
import gw.lang.GosuShop;
import gw.lang.parser.ExternalSymbolMapSymbolTableWrapper;
import gw.lang.parser.StandardSymbolTable;
import gw.lang.parser.exceptions.ParseResultsException;
import gw.lang.parser.template.TemplateParseException;
import gw.lang.reflect.IType;
import gw.lang.reflect.gs.IExternalSymbolMap;
import gw.lang.reflect.gs.IGosuProgram;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Implements <i>Gosu fragment</i> evaluation for the {@link BizRulesEngine}.
 * <p>
 * Gosu fragments are evaluated through the {@link #evaluate(RuleCondition, RuleVersion, IRuleContext)} method. A compiled Gosu program may be
 * cached and evaluated multiple times, with the symbols and their values supplied anew on each evaluation.
 */
public class BizRulesEvaluator implements Startable {
  private static final ProfilerTag EVALUATE_GOSU_TEXT_BUILDER_TAG = new ProfilerTag("EvaluateGosuTextBuilder");
  private static final ProfilerTag EXECUTE_GOSU_TAG = new ProfilerTag("ExecuteBizRuleGosuCode");

  /**
   * Null after init and after stop, and set by start, so evaluate needs the component started
   * unless a compiler was passed to the constructor.
   */
  private BizRulesCompiler _compiler;

  public static void init() {
    BizRulesDependencies.setBizRulesEvaluator(new BizRulesEvaluator(null));
  }

  BizRulesEvaluator(BizRulesCompiler compiler) {
    this._compiler = compiler;
  }

  @Override
  public void start() throws Exception {
    this._compiler = BizRulesDependencies.getBizRulesCompiler();
  }

  @Override
  public void stop() throws Exception {
    this._compiler = null;
  }

  public boolean evaluate(RuleCondition ruleCondition,
      RuleVersion ruleVersion, IRuleContext ruleContext)
          throws ParseResultsException, BizRuleValidationFailedException {
    // The condition's internal form is a GosuTextBuilder, and its result is cast to boolean, so
    // condition code must evaluate to a Boolean.
    return (boolean) evaluate(InternalMethods.asRuleConditionInternal(ruleCondition), ruleVersion, ruleContext);
  }

  public Object evaluate(GosuTextBuilder gosuTextBuilder, RuleVersion ruleVersion,
                       IRuleContext ruleContext) throws ParseResultsException, BizRuleValidationFailedException {
    try(ProfilerFrame frame = Profiler.push(EVALUATE_GOSU_TEXT_BUILDER_TAG)) {
      if (!(gosuTextBuilder.getBean() instanceof GosuTemplateExpressionFragment)) {
        // Compilation sees only the definition's types; values come in through the external symbol
        // map built next, so one cached program serves every context of that definition.
        IGosuProgram gosuProgram = _compiler.compile(gosuTextBuilder, ruleVersion, ruleContext.getDefinition());

        IExternalSymbolMap externalSymbolMap = constructRuntimeExternalSymbolMap(ruleContext);

        try (ProfilerFrame gosuFrame = Profiler.push(EXECUTE_GOSU_TAG)) {
          return gosuProgram.evaluate(externalSymbolMap);
        }
      }
      else {
        // Templates are executed with the runtime symbol table, their output is collected in a
        // StringWriter, and the rendered text is returned.
        TemplateGenerator templateGenerator = _compiler.generateTemplate(gosuTextBuilder, ruleVersion);
        StandardSymbolTable symbolTable = constructRuntimeSymbolTable(ruleContext);

        try (StringWriter writer = new StringWriter()) {
          try (ProfilerFrame gosuFrame = Profiler.push(EXECUTE_GOSU_TAG)) {
            templateGenerator.execute(writer, symbolTable);
          } catch (TemplateParseException ex) {
            // TemplateParseException is wrapped unchecked because this method declares only
            // parse-result and rule-validation failures.
            throw new RuntimeException(ex);
          }
          return writer.toString();
        } catch (IOException ex) {
          throw new UncheckedIOException(ex);
        }
      }
    }
  }

  private IExternalSymbolMap constructRuntimeExternalSymbolMap(IRuleContext ruleContext) {
    StandardSymbolTable symbolTable = constructRuntimeSymbolTable(ruleContext);
    return new ExternalSymbolMapSymbolTableWrapper(symbolTable);
  }

  @NotNull
  private StandardSymbolTable constructRuntimeSymbolTable(IRuleContext ruleContext) {
    StandardSymbolTable symbolTable = new StandardSymbolTable(false);
    for (Map.Entry<String, Object> nameValuePair : ruleContext.getNameValueMap().entrySet()) {
      String name = nameValuePair.getKey();
      // A name listed among the definition's symbols takes its symbol type; any other name takes
      // the definition's variable type.
      IType type = ruleContext.getDefinition().getSymbolNames().contains(name) ? ruleContext.getDefinition().getSymbolType(name) : ruleContext.getDefinition().getVariableType(name);
      Object value = nameValuePair.getValue();
      symbolTable.putSymbol(GosuShop.createSymbol(name, type, value));
    }
    return symbolTable;
  }
}
