// Stand-in for the host platform, not module code: the type of a type literal.
package gw.lang.reflect;

/**
 * The type of a type used as a value (a type literal); its type info holds the type's static members.
 */
public interface IMetaType extends IType {

  /** The type this meta type stands for. */
  IType getType();

  /** Whether it is the type of a type literal written in the code. */
  boolean isLiteral();
}
