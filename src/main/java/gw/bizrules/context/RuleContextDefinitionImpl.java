package gw.bizrules.context;

import gw.bizrules.RuleContextDefinitionBase;
import gw.lang.reflect.IType;

import java.util.Map;

import typekey.RuleContextDefinitionKey;

/**
 * Default implementation of {@link gw.bizrules.IRuleContextDefinition} that holds the
 * RuleContextDefinitionKey of the definition.
 *
 */
public class RuleContextDefinitionImpl extends RuleContextDefinitionBase {

  private RuleContextDefinitionKey _key;

  /**
   * Creates the definition for the given key.
   * @param key  the key of the definition
   */
  public RuleContextDefinitionImpl(RuleContextDefinitionKey key){
    _key = key;
  }

  /**
   * This creates a new definition.
   * @param key the unique identifier for the definition, which is generally specific to the clients domain
   * @param symbolTypesByName the symbols and underlying types that are contained in this context, keyed by name
   * @param variableTypesByName this is a map that contains a key identifying the symbol that is a list of variables, the variable name and type defined in a map.
   */
  public RuleContextDefinitionImpl( RuleContextDefinitionKey key, Map<String, IType> symbolTypesByName, Map<String, Map<String, IType>> variableTypesByName ) {
    // The maps are handed to the base class as given; they are not copied here.
    super(symbolTypesByName, variableTypesByName);
    _key = key;
  }

  @Override
  public RuleContextDefinitionKey getKey() {
    // There is no null check, so this may return null if a null key was passed in.
    return _key;
  }

}
