/*
 * Compiles rule fragment text into Gosu programs or template generators and keeps the results in
 * caches keyed by bean identity and version. compile and generateTemplate follow the same path:
 * build the key, return the cached entry on a hit, and on a miss fetch the text, check the owning
 * rule's validity, then parse and store. parseCode and parseTemplate build a compile-time symbol
 * table from a rule context definition and parse without caching. A type-system listener,
 * registered by start and removed by stop, empties all four caches when Gosu types are refreshed.
 */
package com.elnovio.bizrules.compiler;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.elnovio.bizrules.codegenerator.GosuTextBuilder;
import com.elnovio.bizrules.pcf.BizRulesCounters;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.bizrules.system.profiler.BizRuleProfilerTag;
import com.elnovio.pl.system.dependency.Startable;

import entity.GosuTemplateExpressionFragment;
import entity.KeyableBean;
import entity.RuleVersion;

import gw.api.profiler.Profiler;
import gw.api.profiler.ProfilerFrame;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.IRuleContextDefinition;
import gw.internal.gosu.template.TemplateGenerator;
import gw.lang.GosuShop;
import gw.lang.parser.GosuParserFactory;
import gw.lang.parser.IGosuParser;
import gw.lang.parser.IGosuProgramParser;
import gw.lang.parser.IParseResult;
import gw.lang.parser.ISymbol;
import gw.lang.parser.ISymbolTable;
import gw.lang.parser.ParserOptions;
import gw.lang.parser.ScriptabilityModifiers;
import gw.lang.parser.StandardSymbolTable;
import gw.lang.parser.exceptions.ParseResultsException;
import gw.lang.reflect.AbstractTypeSystemListener;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.RefreshRequest;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.gs.IGosuProgram;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Implements <i>Gosu fragment</i> compilation for the {@link BizRulesEngine}.
 * <p>
 * Gosu fragments are compiled through the {@link #compile(GosuTextBuilder, RuleVersion, IRuleContextDefinition)} method. Results of the
 * compilation will be added to an LRU cache and in many cases the compiled result will be returned from the cache.
 * <p>
 * Additionally, this class implements {@link #parseCode(String, IRuleContextDefinition)}, which returns a Gosu parse result from which information
 * can be extracted.  The parse result is not cached and must therefore be re-parsed each time.
 * <p>
 * The class listens for refresh events in Gosu and clears out its caches in response. 
 */
public class BizRulesCompiler implements Startable {
  /**
   * Set on the profiler frame only on a cache miss, so profiles can tell compiles apart from cache
   * hits.
   */
  private static final String CACHE_MISS = "CacheMiss";
  private final Cache<IType, Set<IPropertyInfo>> _visiblePropertiesCache;
  private final Cache<IType, Set<IMethodInfo>> _visibleMethodsCache;
  private final Cache<String, IGosuProgram> _gosuProgramCache;
  private final Cache<String, TemplateGenerator> _gosuTemplateCache;
  private final TypeSystemAwareCacheClearer _cacheClearer;

  /**
   * Registers a new instance with BizRulesDependencies; BizRulesEvaluator.start reads the compiler
   * from there, so this must run before the evaluator starts.
   */
  public static void init() {
    BizRulesDependencies.setBizRulesCompiler(new BizRulesCompiler());
  }

  BizRulesCompiler() {
    // One builder configures both the program cache and the template cache, so they share the same
    // expiry and size bound.
    CacheBuilder cacheBuilder = CacheBuilder.newBuilder().expireAfterAccess(15, TimeUnit.MINUTES);
    // The size bound applies only when the com.elnovio.bizrules.CompileCacheSize system property
    // is positive. The default of -1 leaves these caches unbounded, with entries expiring 15
    // minutes after last access.
    int cacheSize = getCompileCacheSize();
    if (cacheSize > 0) {
      cacheBuilder.maximumSize(cacheSize);
    }
    this._gosuProgramCache = cacheBuilder.build();
    this._gosuTemplateCache = cacheBuilder.build();
    // The type-member caches are capped at 1000 types each. Nothing in this class fills them;
    // other code reaches them through the getters, and the clearer empties them along with the
    // compile caches.
    this._visibleMethodsCache = CacheBuilder.newBuilder().maximumSize(1000).expireAfterAccess(15, TimeUnit.MINUTES).build();
    this._visiblePropertiesCache = CacheBuilder.newBuilder().maximumSize(1000).expireAfterAccess(15, TimeUnit.MINUTES).build();

    // Registering all four caches means a type refresh or stop clears each one.
    _cacheClearer = new TypeSystemAwareCacheClearer()
        .withCache(_visibleMethodsCache)
        .withCache(_visiblePropertiesCache)
        .withCache(_gosuProgramCache)
        .withCache(_gosuTemplateCache);
  }

  private static int getCompileCacheSize() {
    return Integer.getInteger("com.elnovio.bizrules.CompileCacheSize", -1);
  }

  @Override
  public void start() throws Exception {
    // Listening begins here rather than in the constructor, so caches are cleared on refresh only
    // while the component is started.
    _cacheClearer.startListening();
  }

  @Override
  public void stop() throws Exception {
    _cacheClearer.stopListening();
    // Clearing on stop drops compiled programs that would otherwise outlive the listener that
    // keeps them in step with the type system.
    _cacheClearer.clearAllCaches();
  }

  private String getCacheKey(RuleVersion ruleVersion, KeyableBean bean) {
    // For simple class name X, public ID p1 and bean version 3 the key is X.p1.3; because the
    // version is part of the key, a changed bean gets a new key and its old entry just expires.
    return bean.getClass().getSimpleName() + "." + bean.getPublicID() + "." + ruleVersion.getBeanVersion();
  }

  IGosuProgram compile(GosuTextBuilder gosuTextBuilder, RuleVersion ruleVersion, IRuleContextDefinition ruleContextDefinition)
      throws ParseResultsException, BizRuleValidationFailedException {
    // Template fragments are rejected here; they must go through generateTemplate, which keeps
    // TemplateGenerator objects in a separate cache.
    Preconditions.checkArgument(!(gosuTextBuilder.getBean() instanceof GosuTemplateExpressionFragment));

    try(ProfilerFrame frame = Profiler.push(BizRuleProfilerTag.BIZ_RULES_COMPILE_GOSU)) {
      String cacheKey = getCacheKey(ruleVersion, gosuTextBuilder.getBean());
      IGosuProgram gosuProgram = _gosuProgramCache.getIfPresent(cacheKey);
      if (gosuProgram == null) {
        frame.setProperty(CACHE_MISS);

        String gosuText = gosuTextBuilder.getGosuText();
        BizRulesLoggerCategory.BIZRULES_COMPILER.debug("Compiling: [{}]", gosuText);

        // The rule is checked only on a miss, before parsing, so an invalid rule raises
        // BizRuleValidationFailedException rather than parse errors, while a cached program is
        // returned without a recheck.
        if (!InternalMethods.asRuleInternal(ruleVersion.getRule()).checkIfValid()) {
          throw new BizRuleValidationFailedException(ruleVersion);
        }

        // If parsing throws ParseResultsException nothing is cached, so the next call parses
        // again.
        gosuProgram = parseCode(gosuText, ruleContextDefinition).getProgram();
        _gosuProgramCache.put(cacheKey, gosuProgram);
      }

      return gosuProgram;
    }
  }

  TemplateGenerator generateTemplate(GosuTextBuilder templateTextBuilder, RuleVersion ruleVersion)
      throws ParseResultsException, BizRuleValidationFailedException {
    try(ProfilerFrame frame = Profiler.push(BizRuleProfilerTag.BIZ_RULES_COMPILE_GOSU)) {
      String cacheKey = getCacheKey(ruleVersion, templateTextBuilder.getBean());
      TemplateGenerator templateGenerator = _gosuTemplateCache.getIfPresent(cacheKey);
      if (templateGenerator == null) {
        frame.setProperty(CACHE_MISS);

        String gosuText = templateTextBuilder.getGosuText();
        BizRulesLoggerCategory.BIZRULES_COMPILER.debug("Compiling: [{}]", gosuText);

        if (!InternalMethods.asRuleInternal(ruleVersion.getRule()).checkIfValid()) {
          throw new BizRuleValidationFailedException(ruleVersion);
        }

        try (Reader reader = new StringReader(gosuText)) {
          // The template is built from the text alone, with no compile-time symbol table; symbols
          // and their values are supplied when the evaluator executes it.
          templateGenerator = TemplateGenerator.getTemplate(reader);
        } catch (IOException ex) {
          throw new UncheckedIOException(ex);
        }
        _gosuTemplateCache.put(cacheKey, templateGenerator);
      }

      return templateGenerator;
    }
  }

  /**
   * Each call rebuilds the symbol table and parses again, because parse results are not cached.
   */
  public IParseResult parseCode(String code, IRuleContextDefinition ruleContextDefinition) throws ParseResultsException {
    ISymbolTable symbolTable = constructCompileTimeSymbolTable(ruleContextDefinition);
    return parseCode(symbolTable, code);
  }

  public IParseResult parseCode(ISymbolTable symbolTable, String code) throws ParseResultsException {
    return parse(symbolTable, code, false);
  }

  public IParseResult parseTemplate(String code, IRuleContextDefinition ruleContextDefinition) throws ParseResultsException {
    ISymbolTable symbolTable = constructCompileTimeSymbolTable(ruleContextDefinition);
    return parseTemplate(symbolTable, code);
  }

  public IParseResult parseTemplate(ISymbolTable symbolTable, String template) throws ParseResultsException {
    return parse(symbolTable, template, true);
  }

  /**
   * Every parse is counted, whether it comes from a compile miss or a direct call. The template
   * flag decides between parseTemplate and parseExpressionOrProgram, so non-template text may be a
   * single expression or a program.
   */
  private IParseResult parse(ISymbolTable symbolTable, String text, boolean template) throws ParseResultsException {
    BizRulesCounters.counter("BizRulesCompiler-parse").increment();

    IGosuParser parser = GosuParserFactory.createParser(symbolTable, ScriptabilityModifiers.SCRIPTABLE);
    IGosuProgramParser gosuProgramParser = GosuParserFactory.createProgramParser();
    ParserOptions options = new ParserOptions().withParser(parser).asThrowawayProgram();
    if (template) {
      return gosuProgramParser.parseTemplate(text, parser.getSymbolTable(), options);
    }
    else {
      return gosuProgramParser.parseExpressionOrProgram(text, parser.getSymbolTable(), options);
    }
  }

  /**
   * Symbols and variables get null values because only their types matter when parsing; the
   * evaluator supplies the values at run time. Variables lacking a name or type are skipped, while
   * symbol names are added as given.
   */
  public ISymbolTable constructCompileTimeSymbolTable(IRuleContextDefinition ruleContextDefinition) {
    Preconditions.checkNotNull(ruleContextDefinition);

    ISymbolTable symbolTable = new StandardSymbolTable(false);
    for (String symbolName : ruleContextDefinition.getSymbolNames()) {
      IType symbolType = ruleContextDefinition.getSymbolType(symbolName);
      ISymbol symbol = GosuShop.createSymbol(symbolName, symbolType, null);
      symbolTable.putSymbol(symbol);
    }

    for (String variableName : ruleContextDefinition.getVariableNames()) {
      IType variableType = ruleContextDefinition.getVariableType(variableName);
      if(variableName == null || variableName.isEmpty() || variableType == null)  {
        continue;
      }

      ISymbol symbol = GosuShop.createSymbol(variableName, variableType, null);
      symbolTable.putSymbol(symbol);
    }

    return symbolTable;
  }

  /**
   * @return The cache that holds visible properties of different entities. When the entity type system is refreshed this cache needs to be cleared,
   * as the properties may no longer exist.
   */
  public Cache<IType, Set<IPropertyInfo>> getVisiblePropertiesCache() {
    return _visiblePropertiesCache;
  }

  /**
   * @return The cache that holds visible methods of different entities. When the entity type system is refreshed this cache needs to be cleared,
   * as the methods may no longer exist.
   */
  public Cache<IType, Set<IMethodInfo>> getVisibleMethodsCache() {
    return _visibleMethodsCache;
  }

  private class TypeSystemAwareCacheClearer extends AbstractTypeSystemListener {
    private final List<Cache> _caches = new ArrayList<Cache>();

    @Override
    public void refreshedTypes(RefreshRequest request) {
      // Both refresh callbacks clear every cache rather than only the entries for affected types.
      clearAllCaches();
    }

    @Override
    public void refreshed() {
      clearAllCaches();
    }

    private TypeSystemAwareCacheClearer withCache(Cache cache) {
      _caches.add(cache);
      return this;
    }

    private void startListening() {
      // Registered as a weak reference, so the type system's listener list does not keep the
      // clearer alive by itself; the compiler holds it through _cacheClearer.
      TypeSystem.addTypeLoaderListenerAsWeakRef(this);
    }

    private void stopListening() {
      TypeSystem.removeTypeLoaderListener(this);
    }

    private void clearAllCaches() {
      // invalidateAll drops the entries and cleanUp runs any pending cache maintenance right away.
      _caches.forEach((c) -> {c.invalidateAll(); c.cleanUp();});
    }
  }
}
