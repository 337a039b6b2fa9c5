/*
 * Opens a PCF popup by name through the Gosu type system. Both public methods split a list of
 * (type, argument) pairs into parallel arrays of ITypes and argument values. The private overload
 * then resolves the type "pcf." plus the given name and calls its push method.
 */
package com.elnovio.bizrules.pcf;

import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.util.Pair;

import java.util.List;

public class ReflectivePopupPusher {
  public static void pushPopup(String popupFqp, List<Pair<Class, Object>> params) {
    IType[] paramTypes = params.stream().map(c -> TypeSystem.get((Class) c.getFirst())).toArray(IType[]::new);
    Object[] args = params.stream().map(Pair::getSecond).toArray(Object[]::new);
    pushPopup(popupFqp, paramTypes, args);
  }

  public static void pushPopupByIType(String popupFqp, List<Pair<IType, Object>> params) {
    IType[] paramTypes = params.stream().map(Pair::getFirst).toArray(IType[]::new);
    Object[] args = params.stream().map(Pair::getSecond).toArray(Object[]::new);
    pushPopup(popupFqp, paramTypes, args);
  }

  private static void pushPopup(String popupFqp, IType[] paramTypes, Object[] args) {
    IType type = TypeSystem.getByFullName("pcf." + popupFqp);
    // push is matched by exact parameter types, so the pair order must follow its signature.
    IMethodInfo member = type.getTypeInfo().getMethod("push", paramTypes);
    // A null receiver is passed, so push is called without an instance.
    member.getCallHandler().handleCall(null, args);
  }
}
