/*
 * Maps each operator name to one static method in this class at link time, so every later use is a
 * direct call.
 */
package fr.insalyon.citi.golo.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Objects;

/**
 * Links an operator to the method of the same name below taking arity Object operands. An unknown
 * operator fails at link time. Comparisons answer Boolean objects.
 */
public class OperatorSupport {

  public static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type, int arity) throws ReflectiveOperationException {
    // The lookup is this class's own, so the private methods below can be found; arity picks the
    // overload, for example not with arity 1.
    return new ConstantCallSite(MethodHandles.lookup().findStatic(OperatorSupport.class, name, MethodType.genericMethodType(arity)).asType(type));
  }

  private static Object not(Object x) {
    // A non-Boolean operand fails with ClassCastException, and null fails on unboxing.
    return !(Boolean) x;
  }

  private static Object equals(Object x, Object y) {
    return Objects.equals(x, y);
  }

  private static Object is(Object x, Object y) {
    // Compares references, unlike equals, which compares values and accepts null on either side.
    return x == y;
  }

  private static Object isnt(Object x, Object y) {
    return x != y;
  }

  // null is of no type.
  private static Object oftype(Object x, Object type) {
    return ((Class<?>) type).isInstance(x);
  }

  // String concatenation, where one operand is a String.
  private static Object plus(Object x, Object y) {
    return x instanceof String ? (String) x + y : x + (String) y;
  }
}
