/*
 * Stores a context definition's symbols as name-to-type entries and its variables grouped by id,
 * with each id holding a map from the name rules use to its type. Subclasses supply only getKey.
 * Symbols come from the constructor that copies both maps, or from writes to the map
 * getSymbolTypesByName returns; variables are added and removed by id. Name queries return freshly
 * sorted TreeSet copies, while the two map getters hand out the live mutable maps.
 */
package gw.bizrules;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import gw.lang.reflect.IType;
import gw.lang.reflect.ReflectUtil;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import typekey.RuleContextDefinitionKey;

public abstract class RuleContextDefinitionBase implements IRuleContextDefinition
{
  private final Map<String, IType> _symbolTypesByName;
  private final Map<String, Map<String, IType>> _variableTypesByName;

  public RuleContextDefinitionBase()
  {
    _variableTypesByName = Maps.newHashMap();
    _symbolTypesByName = Maps.newHashMap();
  }

  /**
   * Copies only the outer maps; the inner per-id variable maps stay shared with the maps passed
   * in.
   */
  public RuleContextDefinitionBase(Map<String, IType> _symbolTypesByName, Map<String, Map<String, IType>> _variableTypesByName)
  {
    this._symbolTypesByName = Maps.newHashMap(_symbolTypesByName);
    this._variableTypesByName = Maps.newHashMap(_variableTypesByName);
  }
  
  @Override
  abstract public RuleContextDefinitionKey getKey();

  @Override
  public Set<String> getSymbolNames()
  {
    return sort(_symbolTypesByName.keySet());
  }

  @Override
  public IType getSymbolType( String symbolName )
  {
    return _symbolTypesByName.get( symbolName );
  }

  @Override
  public Set<String> getVariableNames()
  {
    // Flattens every id's inner map into one set, so a name used under two ids appears once.
    return sort(_variableTypesByName.entrySet().stream().flatMap(ele -> ele.getValue().keySet().stream()).collect(Collectors.toSet()));
  }

  @Override
  public IType getVariableType(String variableName)
  {
    // Takes the first inner map holding a non-null type for the name. HashMap order is
    // unspecified, so if two ids give the same name different types, the result is not fixed.
    Optional<Map<String, IType>> result = _variableTypesByName.values().stream()
      .filter(e -> e.get(variableName) != null).findFirst();
    if (result.isPresent()) {
      return result.get().get(variableName);
    }
    return null;
  }

  @Override
  public Set<String> getSymbolAndVariableNames()
  {
    // A sorted copy of the union of two fresh copies, so later variable changes do not appear in it.
    return sort(Sets.union(getVariableNames(), getSymbolNames()));
  }

  @Override
  public void addVariable(String id, String name, IType type)
  {
    // Each id holds exactly one name. Calling again with the same id replaces the entry:
    // addVariable("v1","Amount",t1) then addVariable("v1","Total",t2) leaves only Total.
    _variableTypesByName.put(id, Maps.newHashMap(ImmutableMap.of(name, type)));
  }

  @Override
  public void removeVariable(String id)
  {
    _variableTypesByName.remove(id);
  }

  @Override
  public IRuleContextDefinition copyRuleContextDefinition()
  {
    // Builds a new instance from the class name alone, so none of this instance's symbols or added
    // variables are passed to the copy.
    return (IRuleContextDefinition)ReflectUtil.construct(getClass().getName());
  }

  @Override
  public Map<String, Map<String, IType>> getVariableTypesByName()
  {
    return _variableTypesByName;
  }

  public Map<String, IType> getSymbolTypesByName()
  {
    return _symbolTypesByName;
  }

  protected SortedSet<String> sort(Set<String> elements)
  {
    // TreeSet uses natural String order, so sorting is case-sensitive (uppercase before
    // lowercase), and a null name throws.
    SortedSet<String> elementsSorted = new TreeSet<String>();
    elementsSorted.addAll(elements);
    return elementsSorted;
  }

}
