package gw.bizrules.context;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;

import gw.bizrules.IRuleContext;
import gw.bizrules.IRuleContextDefinition;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import typekey.RuleContextDefinitionKey;

/**
 * Builder for creating {@link gw.bizrules.IRuleContext}. Note that the builder adds each symbol with a name (Key)
 * and a value (Value) to the context to be built.
 *
 */
public class RuleContextBuilder {
  private final Map<String, Object> _symbolValuesByName = Maps.newHashMap();

  private IRuleContextDefinition _definition;

  /**
   * Specifies the RuleContextDefinition to use by key. The definition is looked up from the component mapper
   * provided by {@link BizRulesDependencies}.
   * @param key the unique identifier for the definition, which is generally specific to the clients domain
   * @return this builder for further configuration
   */
  public RuleContextBuilder forContextDefinitionKey( RuleContextDefinitionKey key ) {
    // An unknown key fails here with a message naming the key, rather than later in build().
    _definition = BizRulesDependencies.getBizRulesComponentMapper().getContextDefinition(key);
    Preconditions.checkNotNull(_definition, "No definition found for key '%s'", key);
    return this;
  }

  /**
   *  Specifies the RuleContextDefinition to use by instance.
   * @param definition the runtime definition for this context
   * @return this builder for further configuration
   */
  public RuleContextBuilder forContextDefinition( IRuleContextDefinition definition ) {
    // A null definition is not rejected here; build() fails on it instead.
    _definition = definition;
    return this;
  }

  /**
   * Specifies a symbol name and value for this context. <b>It is the responsibility of the client using
   * the builder to verify that symbols and values are appropriate for the given context definition.</b>
   * @param symbolName   the display name of the symbol to add
   * @param symbolValue  the value to add for this symbol
   * @return this builder for further configuration
   */
  public RuleContextBuilder withSymbol( String symbolName, Object symbolValue ) {
    Preconditions.checkNotNull(symbolName, "Symbol name cannot be null");
    // The check runs before the put, so a rejected duplicate leaves the first value in place.
    // A name whose earlier value was null is also treated as a duplicate.
    Preconditions.checkArgument( !_symbolValuesByName.containsKey( symbolName ), "Cannot add duplicate symbol %s", symbolName );
    _symbolValuesByName.put( symbolName, symbolValue );
    return this;
  }

  /**
   * @return a new RuleContext based on the provided arguments
   */
  public IRuleContext build() {
    // Symbols are optional; only the definition is required.
    Preconditions.checkNotNull(_definition, "context definition cannot be null");

    // This is a read-only copy of the builder's map. Symbols added to the builder
    // after build() do not appear in contexts built earlier.
    return new RuleContext( _definition, Collections.unmodifiableMap(Maps.newHashMap(_symbolValuesByName)) );
  }

  private static class RuleContext implements IRuleContext {
    private final Map<String, Object> _symbolsByName;
    private final IRuleContextDefinition _definition;

    private RuleContext( IRuleContextDefinition definition, Map<String, Object> symbols ) {
      _symbolsByName = symbols;
      _definition = definition;
    }

    @Override
    public IRuleContextDefinition getDefinition() {
      return _definition;
    }

    @Nullable
    @Override
    public <T> T getValue( String symbolName ) {
      //noinspection unchecked
      return (T)_symbolsByName.get( symbolName );
    }

    @Override
    public Map<String, Object> getNameValueMap() {
      // This is a view of the context's own copy, so later builder changes do not show here.
      return Collections.unmodifiableMap(_symbolsByName);
    }
  }

}
