package com.elnovio.bizrules.validator;

import com.google.common.collect.ImmutableList;

import gw.api.util.TypeUtil;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.java.JavaTypes;
import gw.util.concurrent.LocklessLazyVar;

import java.util.List;
import java.util.function.Predicate;

/**
 * Defines predicates recognizing boolean, date, character and numeric Gosu types.  Primitive and boxed forms
 * of booleans and characters are treated alike.
 */
public class BizRulesTypePredicates
{

  private BizRulesTypePredicates()
  {
    // no instances allowed
  }

  /**
   * Built on first call rather than at class load, so the type system is consulted only when the
   * predicate is first needed.
   */
  private static final LocklessLazyVar<Predicate<IType>> IS_BOOLEAN_TYPE = new LocklessLazyVar<Predicate<IType>>() {
    @Override
    protected Predicate<IType> init() {
      return new BizRulesTypePredicate(JavaTypes.pBOOLEAN(), JavaTypes.BOOLEAN());
    }
  };

  private static final LocklessLazyVar<Predicate<IType>> IS_DATE_TYPE = new LocklessLazyVar<Predicate<IType>>() {
    @Override
    protected Predicate<IType> init() {
      return new BizRulesTypePredicate(JavaTypes.DATE());
    }
  };

  private static final LocklessLazyVar<Predicate<IType>> IS_CHARACTER_TYPE = new LocklessLazyVar<Predicate<IType>>() {
    @Override
    protected Predicate<IType> init() {
      return new BizRulesTypePredicate(JavaTypes.CHARACTER(), JavaTypes.pCHAR());
    }
  };

  /**
   * Needs no lazy holder: a method reference resolves no type when it is created.
   */
  private static final Predicate<IType> IS_NUMERIC_TYPE = TypeSystem::isNumericType;

  /**
   * @return a predicate that is true if the given Gosu type "is a Boolean" (boxed or primitive), as defined by
   * "nominal/structural assignability" in {@link TypeUtil#isNominallyOrStructurallyAssignable(IType, IType)}.
   */
  public static Predicate<IType> isBooleanType() {
    return IS_BOOLEAN_TYPE.get();
  }

  /**
   * @return a predicate that is true if the given Gosu type "is a Date", as defined by
   * "nominal/structural assignability" in {@link TypeUtil#isNominallyOrStructurallyAssignable(IType, IType)}.
   */
  public static Predicate<IType> isDateType() {
    return IS_DATE_TYPE.get();
  }

  /**
   * @return a predicate that is true if the given Gosu type "is a Character" (boxed or primitive), as defined by
   * "nominal/structural assignability" in {@link TypeUtil#isNominallyOrStructurallyAssignable(IType, IType)}.
   */
  public static Predicate<IType> isCharacterType() {
    return IS_CHARACTER_TYPE.get();
  }

  /**
   * Unlike the other predicates, this delegates to TypeSystem.isNumericType instead of
   * assignability to listed types.
   */
  public static Predicate<IType> isNumericType() {
    return IS_NUMERIC_TYPE;
  }

  private static final class BizRulesTypePredicate implements Predicate<IType>{

    private final List<IType> iTypes;

    public BizRulesTypePredicate(IType... types) {
      this.iTypes = ImmutableList.copyOf(types);
    }

    @Override
    public boolean test(final IType assignableFrom) {
      // True if the tested type is assignable to any listed type, with the listed type as the
      // target; the Boolean predicate therefore accepts both boolean and Boolean.
      return iTypes.stream().anyMatch(assignableTo -> TypeUtil.isNominallyOrStructurallyAssignable(assignableTo,
          assignableFrom));
    }
  }
}
