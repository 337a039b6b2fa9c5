package gw.bizrules.context;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import gw.bizrules.IRuleContextDefinition;
import gw.lang.reflect.IType;

import java.util.Map;

import typekey.RuleContextDefinitionKey;

/**
 * Builder for creating {@link gw.bizrules.IRuleContextDefinition}. Note that the builder adds each symbol with a name (Key)
 * and a Type (Value) to the definition to be built.
 *
 */
public class RuleContextDefinitionBuilder {
  /**
   * Guava's ImmutableMap builder rejects null names or types on put, and duplicate names when
   * build() is called.
   */
  private final ImmutableMap.Builder<String, IType> _symbolTypesByName = ImmutableMap.builder();
  private final ImmutableMap.Builder<String, Map<String,IType>> _variableTypesByName = ImmutableMap.builder();

  private RuleContextDefinitionKey _key;

  /**
   * Specifies the key representing this Definition.
   * @param key the unique identifier for the definition, which is generally specific to the clients domain
   * @return this builder for further configuration
   */
  public RuleContextDefinitionBuilder withRuleContextDefinitionKey( RuleContextDefinitionKey key ) {
    _key = key;

    return this;
  }

  /**
   * Specifies a symbol name (key) and value (type) to store in the definition to be built.
   * @param symbolName   the name of the symbol to add
   * @param symbolType  the type to add for this symbol
   * @return this builder for further configuration
   */
  public RuleContextDefinitionBuilder withSymbol( String symbolName, IType symbolType ) {
    _symbolTypesByName.put(symbolName, symbolType);
    return this;
  }

  /**
   * Specifies an id that points to a variable name and type to store in the definition to be built.
   * @param id       the unique id of the variable
   * @param variableName   the name of the variable to add
   * @param variableType  the type to add for this variable
   * @return this builder for further configuration
   */
  public RuleContextDefinitionBuilder withVariable( String id, String variableName, IType variableType ) {
    // Each id holds a one-entry map, so calling again with the same id adds a duplicate key that
    // build() rejects.
    Map<String,IType> variableMap = Maps.newHashMap();
    variableMap.put( variableName, variableType );
    _variableTypesByName.put(id, variableMap);
    return this;
  }

  /**
   * @return a new RuleContextDefinition based on the provided arguments
   */
  public IRuleContextDefinition build() {
    // Only the key is required; a definition may have no symbols or variables.
    Preconditions.checkNotNull(_key, "Key cannot be null");

    // The definition keeps the key given to its constructor, so a later withRuleContextDefinitionKey
    // does not change it.
    final ImmutableMap<String, Map<String,IType>> variableTypesByName = _variableTypesByName.build();
    return new RuleContextDefinitionImpl(_key,  _symbolTypesByName.build(), variableTypesByName) {

      @Override
      public IRuleContextDefinition copyRuleContextDefinition() {
        // The copy is a plain RuleContextDefinitionImpl. Its symbols are in a new mutable map, and
        // its variables are in a new mutable map copied from the built variables.
        return new RuleContextDefinitionImpl( getKey(), Maps.newHashMap(getSymbolTypesByName()), Maps.newHashMap(variableTypesByName) );
      }

    };
  }
}
