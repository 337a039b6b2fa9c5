// Stand-in for the host platform, not module code: a property access through a getter.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.Expression;
import gw.lang.reflect.IMethodBackedPropertyInfo;

/**
 * A property access whose property is made from a getter method.
 */
public class SynthesizedMemberAccess extends MemberAccess {

  public SynthesizedMemberAccess(Expression rootExpression, String memberName, int memberOffset,
                                 IMethodBackedPropertyInfo propertyInfo) {
    super(rootExpression, memberName, memberOffset, propertyInfo);
  }
}
