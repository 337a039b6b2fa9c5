// Stand-in for the host platform, not module code: the iterable enhancements the generated rule code calls.
package gw.internal.gosu.parser;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import gw.internal.gosu.parser.expressions.BlockType;
import gw.lang.function.IBlock;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;

/**
 * The members the type system adds to iterables and arrays: {@code toList()}, {@code where(block)},
 * {@code hasMatch(block)}, {@code sum(block)}, {@code toTypedArray()} and the property {@code Count}.
 */
public class Enhancements {

  private Enhancements() {
  }

  static void addIterableEnhancements(IType ownersType, List<IPropertyInfo> properties, List<IMethodInfo> methods) {
    IType elementType = TypeRelations.getElementType(ownersType);
    IType listType = TypeSystem.get(List.class).getParameterizedType(elementType);
    IType booleanType = TypeSystem.get(boolean.class);
    IType predicateType = new BlockType(new IType[] {elementType}, booleanType);
    IType transformType = new BlockType(new IType[] {elementType}, TypeSystem.get(Number.class));
    properties.add(new EnhancementPropertyInfo(ownersType, "Count", false, TypeSystem.get(int.class),
        value -> Coercions.toList(value).size()));
    methods.add(new EnhancementMethodInfo(ownersType, "toList", new IType[0], listType, null,
        (context, arguments) -> Coercions.toList(context)));
    methods.add(new EnhancementMethodInfo(ownersType, "where", new IType[] {predicateType}, listType, null,
        (context, arguments) -> {
          List<Object> result = new ArrayList<>();
          for (Object element : Coercions.toList(context)) {
            if (Boolean.TRUE.equals(((IBlock) arguments[0]).invokeWithArgs(element))) {
              result.add(element);
            }
          }
          return result;
        }));
    methods.add(new EnhancementMethodInfo(ownersType, "hasMatch", new IType[] {predicateType}, booleanType, null,
        (context, arguments) -> {
          for (Object element : Coercions.toList(context)) {
            if (Boolean.TRUE.equals(((IBlock) arguments[0]).invokeWithArgs(element))) {
              return true;
            }
          }
          return false;
        }));
    methods.add(new EnhancementMethodInfo(ownersType, "sum", new IType[] {transformType}, TypeSystem.get(Number.class),
        argumentTypes -> sumType(argumentTypes[0]),
        (context, arguments) -> {
          Number sum = 0;
          for (Object element : Coercions.toList(context)) {
            Number value = (Number) ((IBlock) arguments[0]).invokeWithArgs(element);
            if (value != null) {
              sum = Coercions.arithmetic('+', sum, value);
            }
          }
          return sum;
        }));
    methods.add(new EnhancementMethodInfo(ownersType, "toTypedArray", new IType[0], elementType.getArrayType(), null,
        (context, arguments) -> {
          List<Object> elements = Coercions.toList(context);
          Class<?> componentClass = elementType.getBackingClass();
          if (componentClass == null || componentClass.isPrimitive()) {
            componentClass = Object.class;
          }
          Object array = Array.newInstance(componentClass, elements.size());
          for (int i = 0; i < elements.size(); i++) {
            Array.set(array, i, elements.get(i));
          }
          return array;
        }));
  }

  private static IType sumType(IType blockType) {
    if (blockType instanceof BlockType) {
      IType returnType = ((BlockType) blockType).getReturnType();
      if (TypeSystem.isNumericType(returnType)) {
        return TypeSystem.getBoxType(returnType);
      }
    }
    return TypeSystem.get(Number.class);
  }
}
