// Stand-in for the host platform, not module code: value conversions and arithmetic of the evaluator.
package gw.internal.gosu.parser;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import gw.lang.reflect.features.BoundPropertyReference;

/**
 * Converts values between numeric classes, does arithmetic and comparison with numeric promotion, and turns
 * iterables and arrays into lists.
 */
public class Coercions {
  private static final List<Class<?>> RANKS = List.of(Byte.class, Short.class, Integer.class, Long.class,
      Float.class, Double.class, BigInteger.class, BigDecimal.class);

  private Coercions() {
  }

  /** The value converted to the class if it is a number and the class numeric; else the value itself. */
  public static Object coerce(Object value, Class<?> target) {
    if (value == null) {
      if (target.isPrimitive()) {
        throw new NullPointerException("null cannot be converted to " + target.getName());
      }
      return null;
    }
    Class<?> boxed = Primitives.box(target);
    if (boxed.isInstance(value)) {
      return value;
    }
    if (value instanceof Number && (Number.class.isAssignableFrom(boxed))) {
      return toNumberClass((Number) value, boxed);
    }
    if (value instanceof BoundPropertyReference && boxed.isInstance(((BoundPropertyReference<?, ?>) value).getPropertyInfo())) {
      return ((BoundPropertyReference<?, ?>) value).getPropertyInfo();
    }
    if (value instanceof Character && Number.class.isAssignableFrom(boxed)) {
      return toNumberClass((int) (Character) value, boxed);
    }
    return value;
  }

  /** The number converted to the numeric class (one of the boxes, BigInteger, BigDecimal, or Number). */
  public static Number toNumberClass(Number value, Class<?> numberClass) {
    if (numberClass == Integer.class) {
      return value.intValue();
    } else if (numberClass == Long.class) {
      return value.longValue();
    } else if (numberClass == Double.class) {
      return value.doubleValue();
    } else if (numberClass == Float.class) {
      return value.floatValue();
    } else if (numberClass == Short.class) {
      return value.shortValue();
    } else if (numberClass == Byte.class) {
      return value.byteValue();
    } else if (numberClass == BigDecimal.class) {
      return toBigDecimal(value);
    } else if (numberClass == BigInteger.class) {
      return toBigDecimal(value).toBigInteger();
    }
    return value;
  }

  public static BigDecimal toBigDecimal(Number value) {
    if (value instanceof BigDecimal) {
      return (BigDecimal) value;
    } else if (value instanceof BigInteger) {
      return new BigDecimal((BigInteger) value);
    } else if (value instanceof Double || value instanceof Float) {
      return new BigDecimal(value.toString());
    }
    return BigDecimal.valueOf(value.longValue());
  }

  /** The wider of two numeric classes (boxed), by the order byte, short, int, long, float, double, BigInteger, BigDecimal. */
  public static Class<?> widerNumberClass(Class<?> left, Class<?> right) {
    int leftRank = RANKS.indexOf(Primitives.box(left));
    int rightRank = RANKS.indexOf(Primitives.box(right));
    int rank = Math.max(Math.max(leftRank, rightRank), RANKS.indexOf(Integer.class));
    if (leftRank < 0 || rightRank < 0) {
      return BigDecimal.class;
    }
    return RANKS.get(rank);
  }

  /** Applies {@code + - * / %} to two numbers in their wider class. */
  public static Number arithmetic(char operator, Number left, Number right) {
    Class<?> numberClass = widerNumberClass(left.getClass(), right.getClass());
    if (numberClass == BigDecimal.class || numberClass == BigInteger.class) {
      BigDecimal a = toBigDecimal(left);
      BigDecimal b = toBigDecimal(right);
      BigDecimal result;
      switch (operator) {
        case '+': result = a.add(b); break;
        case '-': result = a.subtract(b); break;
        case '*': result = a.multiply(b); break;
        case '/': result = a.divide(b, MathContext.DECIMAL128); break;
        default: result = a.remainder(b); break;
      }
      return numberClass == BigInteger.class ? result.toBigInteger() : result;
    }
    if (numberClass == Double.class || numberClass == Float.class) {
      double a = left.doubleValue();
      double b = right.doubleValue();
      double result;
      switch (operator) {
        case '+': result = a + b; break;
        case '-': result = a - b; break;
        case '*': result = a * b; break;
        case '/': result = a / b; break;
        default: result = a % b; break;
      }
      return toNumberClass(result, numberClass);
    }
    long a = left.longValue();
    long b = right.longValue();
    long result;
    switch (operator) {
      case '+': result = a + b; break;
      case '-': result = a - b; break;
      case '*': result = a * b; break;
      case '/': result = a / b; break;
      default: result = a % b; break;
    }
    return toNumberClass(result, numberClass);
  }

  /** Gosu equality: numbers by value across classes, other values by {@code equals}. */
  public static boolean areEqual(Object left, Object right) {
    if (left instanceof Number && right instanceof Number) {
      return toBigDecimal((Number) left).compareTo(toBigDecimal((Number) right)) == 0;
    }
    return Objects.equals(left, right);
  }

  /** Orders two values: numbers by value across classes, others by {@link Comparable}. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static int compare(Object left, Object right) {
    if (left == null || right == null) {
      throw new NullPointerException("Cannot compare null");
    }
    if (left instanceof Number && right instanceof Number) {
      return toBigDecimal((Number) left).compareTo(toBigDecimal((Number) right));
    }
    return ((Comparable) left).compareTo(right);
  }

  /** The elements of an iterable or array as a new list. */
  public static List<Object> toList(Object iterableOrArray) {
    List<Object> result = new ArrayList<>();
    if (iterableOrArray.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(iterableOrArray); i++) {
        result.add(Array.get(iterableOrArray, i));
      }
    } else if (iterableOrArray instanceof Collection) {
      result.addAll((Collection<?>) iterableOrArray);
    } else {
      for (Object element : (Iterable<?>) iterableOrArray) {
        result.add(element);
      }
    }
    return result;
  }

  /** The throwable as an unchecked exception. */
  public static RuntimeException unchecked(Throwable throwable) {
    if (throwable instanceof RuntimeException) {
      return (RuntimeException) throwable;
    }
    if (throwable instanceof Error) {
      throw (Error) throwable;
    }
    return new RuntimeException(throwable);
  }
}
