/*
 * Holds one row of a side-by-side comparison: a label, a CSS class chosen by a highlight flag, and
 * the row's values, each wrapped as a Supplier. Each value is captured in a one-element array
 * inside a Function0 block, which a SupplierProxy exposes through Supplier.get. The type resolver
 * given at construction supplies the type argument that getIntrinsicType reports. Each class runs
 * Bootstrap.init in its static initializer.
 */
package gw.bizrules.pcf;

import gw.internal.gosu.runtime.GosuRuntimeMethods;
import gw.lang.enhancements.CoreIterableEnhancement;
import gw.lang.function.Function0;
import gw.lang.function.Function1;
import gw.lang.function.IBlock;
import gw.lang.reflect.ClassLazyTypeResolver;
import gw.lang.reflect.IType;
import gw.lang.reflect.LazyTypeResolver;
import gw.lang.reflect.gs.IGosuClassObject;

import java.util.List;
import java.util.function.Supplier;

import manifold.internal.runtime.Bootstrap;

public class RuleComparisonRow <T> implements IGosuClassObject {
  String _label;

  List <Supplier <T>>  _values;

  String _cssClass;

  public static final String CLASS_REGULAR = "bz-sxs-row";

  public static final String CLASS_HIGHLIGHTED = "bz-sxs-row-hilite";

  static {
    Bootstrap.init();
  }

  /**
   * Without a resolver, the row's type argument resolves to Object.
   */
  public RuleComparisonRow (String label, boolean highlight, List <T>  values) {
    this(ClassLazyTypeResolver.Object, label, highlight, values);
  }

  public RuleComparisonRow (LazyTypeResolver typeResolver, String label, boolean highlight, List <T>  values) {
    this.typeResolver = typeResolver;
    _label = label;
    // The block is applied to each value, giving one Supplier per input value.
    _values = CoreIterableEnhancement.map(values, new ValueSupplierBlock(typeResolver) ) ;
    _cssClass = cssClass(highlight);
  }

  /**
   * A true highlight flag gives CLASS_HIGHLIGHTED and false gives CLASS_REGULAR.
   */
  static String cssClass(boolean highlight) {
    return highlight ? CLASS_HIGHLIGHTED : CLASS_REGULAR;
  }

  public String getLabel() {
    return _label;
  }

  public List <Supplier <T> > getValues() {
    return _values;
  }

  public String getCssClass() {
    return _cssClass;
  }

  public IType getIntrinsicType() {
    // Parameterizes this row's generic runtime type with the type the resolver returns.
    return GosuRuntimeMethods.getType(this).getParameterizedType(new IType[]{(IType) typeResolver.get()});
  }

  final LazyTypeResolver typeResolver;

  // Wraps each value in a Supplier that returns it
  public class ValueSupplierBlock extends Function1 {
    final LazyTypeResolver typeResolver;

    static {
      Bootstrap.init();
    }

    public ValueSupplierBlock (LazyTypeResolver typeResolver) {
      this.typeResolver = typeResolver;
    }

    @Override()
    public final Object invoke(Object element) {
      // Wraps the element in a one-element array held by a no-argument block, then exposes that
      // block as a Supplier.
      return new SupplierProxy(new ValueSupplier(new Object[]{element}, typeResolver));
    }

    public class ValueSupplier extends Function0 {
      private final Object[] captured;

      final LazyTypeResolver typeResolver;

      static {
        Bootstrap.init();
      }

      public ValueSupplier (Object[] captured, LazyTypeResolver typeResolver) {
        this.captured = captured;
        this.typeResolver = typeResolver;
      }

      public final Object invoke() {
        return captured[0];
      }

    }

    public static class SupplierProxy implements Supplier <Object> , IGosuClassObject {
      final IBlock _block;

      static final String SUPPLIER_TYPE_NAME;

      static {
        Bootstrap.init();
        SUPPLIER_TYPE_NAME = "java.util.function.Supplier<java.lang.Object>";
      }

      public SupplierProxy (IBlock brock) {
        this._block = brock;
      }

      @Override()
      public String toString() {
        return _block.toString();
      }

      @Override()
      public Object get() {
        // Invokes the wrapped block with no arguments; for a ValueSupplier this returns the
        // captured element unchanged.
        return _block.invokeWithArgs(new Object[]{});
      }

      @Override()
      public IType getIntrinsicType() {
        return GosuRuntimeMethods.getType(this);
      }

    }

  }
}
