// Stand-in for the host platform, not module code: the canonical types of common Java classes.
package gw.lang.reflect.java;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;

/**
 * The types of common Java classes; each call returns the same instance, so they can be compared with {@code ==}.
 */
public class JavaTypes {

  private JavaTypes() {
  }

  /** The type of any Java class. */
  public static IType getGosuType(Class<?> javaClass) {
    return TypeSystem.get(javaClass);
  }

  public static IType OBJECT() {
    return TypeSystem.get(Object.class);
  }

  public static IType STRING() {
    return TypeSystem.get(String.class);
  }

  public static IType BOOLEAN() {
    return TypeSystem.get(Boolean.class);
  }

  public static IType CHARACTER() {
    return TypeSystem.get(Character.class);
  }

  public static IType NUMBER() {
    return TypeSystem.get(Number.class);
  }

  public static IType LONG() {
    return TypeSystem.get(Long.class);
  }

  public static IType DOUBLE() {
    return TypeSystem.get(Double.class);
  }

  public static IType FLOAT() {
    return TypeSystem.get(Float.class);
  }

  public static IType DATE() {
    return TypeSystem.get(Date.class);
  }

  public static IType ITERABLE() {
    return TypeSystem.get(Iterable.class);
  }

  public static IType COLLECTION() {
    return TypeSystem.get(Collection.class);
  }

  public static IType LIST() {
    return TypeSystem.get(List.class);
  }

  public static IType ARRAY_LIST() {
    return TypeSystem.get(ArrayList.class);
  }

  public static IType pBOOLEAN() {
    return TypeSystem.get(boolean.class);
  }

  public static IType pBYTE() {
    return TypeSystem.get(byte.class);
  }

  public static IType pCHAR() {
    return TypeSystem.get(char.class);
  }

  public static IType pSHORT() {
    return TypeSystem.get(short.class);
  }

  public static IType pINT() {
    return TypeSystem.get(int.class);
  }

  public static IType pLONG() {
    return TypeSystem.get(long.class);
  }

  public static IType pFLOAT() {
    return TypeSystem.get(float.class);
  }

  public static IType pDOUBLE() {
    return TypeSystem.get(double.class);
  }

  public static IType pVOID() {
    return TypeSystem.get(void.class);
  }
}
