/*
 * Binds a typekey-valued rule expression to its fragment. Values are read from and written to the
 * fragment's typekey. The choices offered come from the fragment's typelist, or else from the
 * constrained type. A constraint change can rename the fragment's list.
 */
package gw.bizrules.pcf;

import com.google.common.base.Preconditions;

import entity.TypeKeyExpressionFragment;

import gw.entity.ITypeList;
import gw.entity.TypeKey;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;

import java.util.Collections;
import java.util.List;

/**
 * Manages rendering and parsing for typekey expressions inside a RE rule.
 */
public class TypekeyExpressionFragmentHolder extends ExpressionFragmentHolder<TypeKeyExpressionFragment, TypeKey> {
  TypekeyExpressionFragmentHolder(TypeKeyExpressionFragment fragment, FragmentChangeListener fragmentListener, GlobalRuleState globalState) {
    super(fragment, fragmentListener, globalState);
  }

  /**
   * A null value clears the fragment's code rather than being passed on to setTypeKeyValue.
   */
  public void setTypeKeyValue(TypeKey newValue) {
    if (newValue != null) {
      getFragment().setTypeKeyValue(newValue);
    } else {
      getFragment().setCode(null);
    }
  }

  /**
   * Uses the fragment's typelist first. If that is null and the constrained type is itself a
   * typelist, that one is used instead. Otherwise the range is empty, for example with the generic
   * TypeKey constraint and no list on the fragment.
   */
  public List<TypeKey> getTypeKeyRange() {
    ITypeList typelist = getTypeKeyType();
    if (typelist == null) {
      //fall back to the constrained type when the fragment has no typelist yet
      IType type = getConstrainedType();
      if (type instanceof ITypeList) {
        typelist = (ITypeList) type;
      }
    }
    return typelist != null ? typelist.getTypeKeys(false) : Collections.emptyList();
  }

  public ITypeList getTypeKeyType() {
    return getFragment().getTypeList();
  }

  @Override
  public IType getType() {
    return getTypeKeyType();
  }

  @Override
  protected TypekeyExpressionFragmentHolder switchToTypeKey() {
    return this;
  }

  @Override
  public ExpressionInputMode getMode() {
    return ExpressionInputMode.typekey;
  }

  @Override
  public void setValue(TypeKey newValue) {
    setTypeKeyValue(newValue);
  }

  @Override
  public TypeKey getValue() {
    return getFragment().getTypeKeyValue();
  }

  @Override
  protected void setConstrainedType(IType constrainedType, boolean initializing) {
    // Only a specific typelist or the generic TypeKey type is accepted; anything else throws
    // IllegalStateException before the superclass is updated.
    Preconditions.checkState(constrainedType instanceof ITypeList || constrainedType==TypeSystem.get(TypeKey.class));
    super.setConstrainedType(constrainedType, initializing);
    // The list name is written only outside initialization and only for a specific typelist, since
    // the generic TypeKey type names no list.
    if(!initializing && constrainedType != TypeSystem.get(TypeKey.class)) {
      getFragment().setListName(constrainedType.getRelativeName());
    }
  }
}
