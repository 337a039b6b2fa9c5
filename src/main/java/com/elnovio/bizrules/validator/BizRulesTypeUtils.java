package com.elnovio.bizrules.validator;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ExpressionFragment;
import entity.ListExpressionFragment;

import gw.api.util.TypeUtil;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.internal.gosu.parser.TypeVariableType;
import gw.lang.parser.exceptions.ParseResultsException;
import gw.lang.reflect.IType;
import gw.lang.reflect.java.JavaTypes;
import gw.util.concurrent.LocklessLazyVar;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class BizRulesTypeUtils
{

  // "Normalizes" character, numeric and boolean types to Character, Number and Boolean respectively, so that
  // differences between primitive/boxed forms of these basic types are disregarded.  The first matching
  // predicate wins.
  private static final LocklessLazyVar<Map<Predicate<IType>, IType>> NORMALIZED_TYPES = new LocklessLazyVar<Map<Predicate<IType>, IType>>() {
    @Override
    protected Map<Predicate<IType>, IType> init() {
      // Insertion order is kept because the first matching predicate wins, so character is tested
      // before numeric and numeric before boolean.
      Map<Predicate<IType>, IType> result = Maps.newLinkedHashMap();

      result.put(BizRulesTypePredicates.isCharacterType(), JavaTypes.CHARACTER());
      result.put(BizRulesTypePredicates.isNumericType(), JavaTypes.NUMBER());
      result.put(BizRulesTypePredicates.isBooleanType(), JavaTypes.BOOLEAN());

      return result;
    }
  };

  public static boolean isMixedTypeListExpressionFragment(ListExpressionFragment listFrag,
      RuleContextDefinitionProvider contextDef)
      throws ParseResultsException {
    // An empty list also yields null and so counts as mixed.
    return getNormalizedListFragElementType(listFrag, contextDef) == null;
  }

  /**
   * Computes a common type of the normalized element types of the given list expression fragment, to which all
   * element types are assignable, or null if there is none (a mixed-type list).
   */
  public static IType getNormalizedListFragElementType(ListExpressionFragment listFrag,
      RuleContextDefinitionProvider contextDef) throws ParseResultsException {
    Set<IType> listTypes = Sets.newHashSet();

    for (ExpressionFragment listElement: listFrag.getOrderedElements()) {
      // Each element is compiled as Gosu against the rule context to get its type; a parse failure
      // propagates as ParseResultsException.
      IType elementType = BizRulesDependencies.getBizRulesCompiler().parseCode(
          InternalMethods.asExpressionFragmentInternal(listElement).getGosuText(),
          contextDef.get()).getProgram().getReturnType();

      // Reduce boxable primitives and numeric types to their normalized types.
      for (Map.Entry<Predicate<IType>, IType> normalizedType : NORMALIZED_TYPES.get().entrySet()) {
        if (normalizedType.getKey().test(elementType)) {
          elementType = normalizedType.getValue();
          break;
        }
      }

      // The set collapses duplicates; for example, char and Character both normalize to Character
      // and count once.
      listTypes.add(elementType);
    }

    // All elements share a single normalized type.
    if (listTypes.size() == 1) {
      return Iterables.getOnlyElement(listTypes);
    } else {
      // Find a type such that all other types in the list are "assignable" by that type.
      for (IType type: listTypes) {
        // Picks a type to which every other type is assignable; if several qualify, the HashSet
        // iteration order decides which one is returned.
        if (listTypes.stream().allMatch(aType -> {
          return TypeUtil.isNominallyOrStructurallyAssignable(type, aType);
        })) {
          return type;
        }
      }
    }

    // Reached for an empty list or when no type covers all the others.
    return null;
  }

  public static boolean isCollectionOrArray(IType type) {
    return type.isArray() || TypeUtil.isNominallyOrStructurallyAssignable(JavaTypes.COLLECTION(), type);
  }

  public static IType getCollectionOrArrayElementType(IType type) {
    if (type.isArray()) {
      return type.getComponentType();
    } else if (TypeUtil.isNominallyOrStructurallyAssignable(JavaTypes.COLLECTION(), type)) {
      // May return null, unlike the array branch, when the collection has no single concrete
      // element type.
      return getCollectionTypeIfParamaterizedByNonMixedType(type);
    }

    // Callers must check isCollectionOrArray first; any other type throws.
    throw new IllegalArgumentException("Expected array or collection type, but got " + type);
  }

  private static IType getCollectionTypeIfParamaterizedByNonMixedType(IType type) {
    // Collection types in the hierarchy that are parameterized by a concrete (non type-variable) type.
    Set<? extends IType> possibleParameterizedCollectionType = type.getAllTypesInHierarchy().stream()
      .filter(hierarchyType -> {
        IType genericType = hierarchyType.getGenericType();
        // Keeps only Collection parameterizations whose argument is not a type variable, so a raw
        // or still-generic Collection is excluded.
        return genericType != null &&
            genericType.equals(JavaTypes.COLLECTION()) &&
            hierarchyType.getTypeParameters() != null &&
            !(hierarchyType.getTypeParameters()[0] instanceof TypeVariableType);
      }).collect(Collectors.toSet());

    // No concrete Collection parameterization means the element type is unknown.
    if (possibleParameterizedCollectionType.isEmpty()) {
      return null;
    }

    // getOnlyElement throws IllegalArgumentException if the hierarchy holds more than one concrete
    // Collection parameterization.
    IType collectionType = Iterables.getOnlyElement(possibleParameterizedCollectionType);
    IType collectionElementType = collectionType.getTypeParameters()[0];

    // Object or compound element types are treated as mixed and yield null.
    if (collectionElementType.equals(JavaTypes.OBJECT()) ||
        collectionElementType.getCompoundTypeComponents() != null) {
      return null;
    }

    return collectionElementType;
  }
}
