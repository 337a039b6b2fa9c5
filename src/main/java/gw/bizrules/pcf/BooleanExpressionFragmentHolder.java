/*
 * Presents a code expression fragment as a boolean input whose code text is kept to the literal
 * "true" or "false".
 */
package gw.bizrules.pcf;

import com.google.common.collect.ImmutableList;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.CodeExpressionFragment;

import gw.lang.reflect.IType;
import gw.lang.reflect.java.JavaTypes;

import java.util.List;

public class BooleanExpressionFragmentHolder extends ExpressionFragmentHolder<CodeExpressionFragment, Boolean> {
  public static final List<String> BOOLEAN_STRINGS = ImmutableList.of(Boolean.TRUE.toString(), Boolean.FALSE.toString());

  BooleanExpressionFragmentHolder(final CodeExpressionFragment fragment,
                                  final FragmentChangeListener fragmentListener,
                                  final GlobalRuleState state) {
    super(fragment, fragmentListener, state);
    // The check is an exact, case-sensitive list lookup, so text such as "TRUE" or "x > 1" is
    // replaced by "false" and the fragment's expression type is forced to primitive boolean.
    if (!BOOLEAN_STRINGS.contains(getFragment().getCodeText())) {
      getFragment().setCodeText(Boolean.FALSE.toString());
      InternalMethods.asExpressionFragmentInternal(getFragment()).setExpressionType(JavaTypes.pBOOLEAN());
    }
  }

  @Override
  public IType getType() {
    return JavaTypes.pBOOLEAN();
  }

  @Override
  protected BooleanExpressionFragmentHolder switchToBoolean() {
    return this;
  }

  @Override
  public ExpressionInputMode getMode() {
    return ExpressionInputMode.bool;
  }

  @Override
  public void setValue(final Boolean value) {
    getFragment().setCodeText(Boolean.toString(value));
  }

  @Override
  public Boolean getValue() {
    // parseBoolean ignores case and yields false for any text other than "true".
    return Boolean.parseBoolean(getFragment().getCodeText());
  }
}
