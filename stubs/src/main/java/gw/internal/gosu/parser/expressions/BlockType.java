// Stand-in for the host platform, not module code: the type of a block.
package gw.internal.gosu.parser.expressions;

import java.util.Arrays;
import java.util.stream.Collectors;

import gw.lang.function.IBlock;
import gw.lang.reflect.AbstractType;
import gw.lang.reflect.IType;

/**
 * The type of a block: its parameter types and its return type.
 */
public class BlockType extends AbstractType {
  private final IType[] _parameterTypes;
  private final IType _returnType;

  public BlockType(IType[] parameterTypes, IType returnType) {
    _parameterTypes = parameterTypes;
    _returnType = returnType;
  }

  public IType[] getParameterTypes() {
    return _parameterTypes.clone();
  }

  public IType getReturnType() {
    return _returnType;
  }

  @Override
  public String getName() {
    return "block(" + Arrays.stream(_parameterTypes).map(IType::getName).collect(Collectors.joining(", ")) + "):"
        + _returnType.getName();
  }

  @Override
  public String getRelativeName() {
    return "block(" + Arrays.stream(_parameterTypes).map(IType::getRelativeName).collect(Collectors.joining(", "))
        + "):" + _returnType.getRelativeName();
  }

  @Override
  public Class<?> getBackingClass() {
    return IBlock.class;
  }

  /**
   * Only the number of parameters is compared in this stub; Gosu's own block types also check the
   * parameter and return types.
   */
  @Override
  public boolean isAssignableFrom(IType type) {
    return type instanceof BlockType && ((BlockType) type)._parameterTypes.length == _parameterTypes.length;
  }
}
